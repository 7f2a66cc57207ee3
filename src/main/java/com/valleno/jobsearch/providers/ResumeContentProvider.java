package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;

/**
 * Serves the stored resumes with the lock state of their linked built resume, newest first.
 */
public class ResumeContentProvider extends AbstractListContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.resumes";
	private static final String BASE_PATH = "resumes";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		return searchDataSource.listResumes();
	}
}
