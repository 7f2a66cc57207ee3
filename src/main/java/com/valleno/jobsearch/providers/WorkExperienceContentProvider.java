package com.valleno.jobsearch.providers;

import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.ProvenResumeDataSource;

/**
 * Serves the work experiences of one built resume, in sort order. The resume id is the last
 * path segment: CONTENT_URI + "/" + provenResumeId.
 */
public class WorkExperienceContentProvider extends AbstractListContentProvider {

	// database
	private ProvenResumeDataSource dataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.workexperience";
	private static final String BASE_PATH = "workexperience";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public boolean onCreate() {
		dataSource = new ProvenResumeDataSource(getContext());
		dataSource.open();
		return true;
	}

	@Override
	protected Cursor list(Uri uri) {
		return dataSource.listWorkExperiences(Long.parseLong(uri.getLastPathSegment()));
	}
}
