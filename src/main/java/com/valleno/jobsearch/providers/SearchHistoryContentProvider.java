/*
 * Serves the saved search queries to screen loaders; onCreate opens one SearchDataSource, and each
 * query returns listAllQueries(-1).
 */
package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;

/**
 * Serves every saved search query, newest first.
 */
public class SearchHistoryContentProvider extends AbstractListContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.searchhistory";
	private static final String BASE_PATH = "searchhistory";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		// The argument is fixed, so every loader of this provider gets the same list, whatever the
		// URI carries.
		return searchDataSource.listAllQueries(-1);
	}
}
