/*
 * Serves the applied-to job posts to screen loaders; onCreate opens one SearchDataSource, and each
 * query asks it for getApplications.
 */
package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;

/**
 * Serves the job posts the user has applied to, newest post first.
 */
public class AppliedToContentProvider extends AbstractListContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.appliedto";
	private static final String BASE_PATH = "appliedto";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		// Ignores the URI and every query argument, so the data source alone decides the rows and
		// their order.
		return searchDataSource.getApplications();
	}
}
