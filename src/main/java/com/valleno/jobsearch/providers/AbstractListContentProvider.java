package com.valleno.jobsearch.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the read-only providers that each serve one data-source list to a screen's loader. An
 * update on the URI notifies the loaders, which then query the list again.
 */
public abstract class AbstractListContentProvider extends ContentProvider {

	/** The rows for the URI, with _id as the row id. */
	protected abstract Cursor list(Uri uri);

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
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = list(uri);
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}
}
