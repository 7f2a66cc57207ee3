/*
 * Serves the resumes built in the app to screen loaders; onCreate opens one
 * ProvenResumeDataSource, and each query returns its listResumes cursor.
 */
package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.ProvenResumeDataSource;

/**
 * Serves the resumes built in the app, newest first.
 */
public class ProvenResumeContentProvider extends AbstractListContentProvider {

	// database
	private ProvenResumeDataSource dataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.provenresumes";
	private static final String BASE_PATH = "provenresumes";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		dataSource = new ProvenResumeDataSource(getContext());
		dataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		// This is not the list ResumeContentProvider serves, which comes from
		// SearchDataSource.listResumes.
		return dataSource.listResumes();
	}
}
