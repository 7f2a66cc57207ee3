package com.valleno.jobsearch.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.ProvenResumeDataSource;

/**
 * Serves the work experiences of one built resume, in sort order. The resume id is the last
 * path segment: CONTENT_URI + "/" + provenResumeId.
 */
public class WorkExperienceContentProvider extends ContentProvider {

	// database
	private ProvenResumeDataSource dataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.workexperience";
	private static final String BASE_PATH = "workexperience";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		dataSource = new ProvenResumeDataSource(getContext());
		dataSource.open();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dataSource.listWorkExperiences(Long.parseLong(uri.getLastPathSegment()));
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		ContentResolver contentResolver = this.getContext()
				.getContentResolver();
		contentResolver.notifyChange(uri, null);
		return 1;
	}

}
