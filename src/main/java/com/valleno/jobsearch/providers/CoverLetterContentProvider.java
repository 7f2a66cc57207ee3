/*
 * Serves the stored cover letters to screen loaders; onCreate opens one SearchDataSource, and each
 * query returns its listCoverLetters cursor.
 */
package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;

/**
 * Serves the stored cover letters, newest first.
 */
public class CoverLetterContentProvider extends AbstractListContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.coverletters";
	private static final String BASE_PATH = "coverletters";
	/**
	 * The loader's query and the base class's change notice both use this URI, so an update on it
	 * makes the loader query again.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		return searchDataSource.listCoverLetters();
	}
}
