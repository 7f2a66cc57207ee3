/*
 * Drop-down adapter that suggests saved search keywords. Rows reuse the location row layout, with
 * the keywords in its title view and a marker image shown only on the row whose _id equals the
 * selected id. Typing triggers runQueryOnBackgroundThread. It uses a filter query provider if one
 * is set, and otherwise asks the data source for matching queries.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;

public class KeywordAutoTextAdapter extends CursorAdapter
{
	private SearchDataSource searchDataSource;
	/**
	 * Until it is set this stays 0, so the marker shows only on a row whose _id is 0.
	 */
	private long selectedId;

	public KeywordAutoTextAdapter(Context context, Cursor cursor, SearchDataSource searchDataSource)
	{
		super(context, cursor);

		this.searchDataSource = searchDataSource;
	}

	public void setSelectedId(long selectedId)
	{
		this.selectedId = selectedId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView keywordsTitleText = (TextView) view.getTag(R.id.LocationTitleText);
		int keywordCol = cursor.getColumnIndex("keywords");
		String keywords = cursor.getString(keywordCol);

		keywordsTitleText.setText(keywords);

		ImageView selectedImage = (ImageView) view.getTag(R.id.SelectedImage);

		// The comparison runs on each bind, so a new selectedId shows up once rows are bound
		// again.
		if (selectedId == cursor.getLong(cursor.getColumnIndex("_id")))
		{
			selectedImage.setVisibility(View.VISIBLE);
		}
		else
		{
			selectedImage.setVisibility(View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.craigslist_location_row_layout, parent, false);
		// The views are stored as tags so bindView can fetch them without a search.
		view.setTag(R.id.LocationTitleText, view.findViewById(R.id.LocationTitleText));
		view.setTag(R.id.SelectedImage, view.findViewById(R.id.SelectedImage));

		return view;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();

	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		Cursor currentCursor;

		if (getFilterQueryProvider() != null)
		{
			currentCursor = getFilterQueryProvider().runQuery(constraint);
		}
		else
		{
			String args = "";

			// A null constraint becomes an empty string before the lookup.
			if (constraint != null)
			{
				args = constraint.toString();
			}

			currentCursor = searchDataSource.listAllQueries(args, 10);
		}

		return currentCursor;
	}
}
