package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.views.utility.ChangeListener;

/**
 *	Custom cursor adapter for displaying SearchResult rows.
 * 
 */
public class SearchResultsAdapter extends CursorAdapter {	
	private SearchDataSource searchDataSource;
	private ChangeListener changeListener;
	/**
	 *  Constructor passing in a cursor of results. Opens
	 *  a data source connection used to convert cursor rows
	 *  into search results.
	 */
	public SearchResultsAdapter(Context context, Cursor cursor) {
		// Flag 0 turns off auto-requery; the owner must swap or change the cursor to refresh.
		super(context, cursor, 0);
		searchDataSource = new SearchDataSource(context);
		searchDataSource.open();
	}

	/**
	 *	Sets the listener notified when a row's icon is clicked
	 *  on a result without an application.
	 */
	public void addOnFavoriteChangeListener(ChangeListener listener) {
		// Only one listener is kept; a later call replaces the earlier one.
		changeListener = listener;
	}
		
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Converts the row at the cursor's current position, which CursorAdapter sets before
		// calling bindView.
		SearchResult result = searchDataSource.cursorToSearchResult(cursor);
		SearchResultAdapterHelper.renderJobPost(view, result, changeListener, context);
	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflator = (LayoutInflater) 
							context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each child view is cached as a tag under its own id so bindView avoids findViewById on
		// every bind.
		View result = inflator.inflate(R.layout.row_layout, parent, false);
		result.setTag(R.id.title, result.findViewById(R.id.title));
		result.setTag(R.id.description, result.findViewById(R.id.description));
		result.setTag(R.id.AppliedToText, result.findViewById(R.id.AppliedToText));
		result.setTag(R.id.LocationText, result.findViewById(R.id.LocationText));
		result.setTag(R.id.date, result.findViewById(R.id.date));
		result.setTag(R.id.company, result.findViewById(R.id.company));
		result.setTag(R.id.NewPostingText, result.findViewById(R.id.NewPostingText));		
		result.setTag(R.id.ResultIcon, result.findViewById(R.id.ResultIcon));		
		return result;

	}
}
