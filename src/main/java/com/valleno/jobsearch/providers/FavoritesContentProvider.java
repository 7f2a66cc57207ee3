/*
 * Serves the favorite job posts to screen loaders; onCreate opens one SearchDataSource, and each
 * query returns its getFavorites cursor.
 */
package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;

/**
 * Serves the job posts the user has marked as favorites, newest post first.
 */
public class FavoritesContentProvider extends AbstractListContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.favorites";
	private static final String BASE_PATH = "favorites";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		// The base query passes no projection, selection or sort argument on, so callers cannot
		// filter or reorder this list.
		return searchDataSource.getFavorites();
	}
}
