/*
 * Drop-down adapter that suggests locations as "city, state" rows and marks the row whose _id
 * equals the selected id. The setters store the query type, location type, parent id and selected
 * id. runQueryOnBackgroundThread reads those values to choose between two data source lookups, so
 * they must be set before filtering starts. After each data change, the optional completion
 * callback is told of success.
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
import com.valleno.jobsearch.network.OnTaskCompleted;

public class LocationAutoTextAdapter extends CursorAdapter
{
	private SearchDataSource searchDataSource;
	private OnTaskCompleted taskCompleted;

	private int queryType;
	/**
	 * Stays -1 until set and is passed as-is to the type-0 lookup.
	 */
	private int locationType = -1;

	private long parentId;
	private long selectedId;

	public LocationAutoTextAdapter(Context context, Cursor cursor, SearchDataSource searchDataSource, OnTaskCompleted taskCompleted)
	{
		super(context, cursor);

		this.searchDataSource = searchDataSource;
		this.taskCompleted = taskCompleted;
	}

	public void setQueryType(int queryType)
	{
		this.queryType = queryType;
	}

	public void setLocationType(int locationType)
	{
		this.locationType = locationType;
	}

	public void setParentId(long parentId)
	{
		this.parentId = parentId;
	}

	public void setSelectedId(long selectedId)
	{
		this.selectedId = selectedId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView locationTitleText = (TextView) view.getTag(R.id.LocationTitleText);
		int cityCol = cursor.getColumnIndex("city");
		int statePrefixCol = cursor.getColumnIndex("state_prefix");

		String city = cursor.getString(cityCol);
		String statePrefix = cursor.getString(statePrefixCol);

		// For example, city "Austin" and prefix "TX" are shown as "Austin, TX".
		locationTitleText.setText(city + ", " + statePrefix);

		ImageView selectedImage = (ImageView) view.getTag(R.id.SelectedImage);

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

		View rowView = inflater.inflate(R.layout.craigslist_location_row_layout, parent, false);

		rowView.setTag(R.id.LocationTitleText, rowView.findViewById(R.id.LocationTitleText));
		rowView.setTag(R.id.SelectedImage, rowView.findViewById(R.id.SelectedImage));

		return rowView;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// super runs first, so the callback sees the adapter already updated.
		super.notifyDataSetChanged();

		if (taskCompleted != null)
		{
			taskCompleted.onTaskCompleted(true);
		}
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

			if (constraint != null)
			{
				args = constraint.toString();
			}

			// Type 0, the default, runs the lookup that also takes the location type, selected id
			// and parent id; any other value is passed alone beside the typed text.
			if (queryType == 0)
			{
				currentCursor = searchDataSource.getMatchingLocationsByQuery(args, locationType, selectedId, parentId);
			}
			else
			{
				currentCursor = searchDataSource.getMatchingLocationsByQuery(args, queryType);
			}
		}

		return currentCursor;
	}
}
