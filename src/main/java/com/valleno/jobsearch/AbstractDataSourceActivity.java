/*
 * Makes every subclass activity create and open its own SearchDataSource during onCreate, so the
 * field is usable once super.onCreate returns.
 */
package com.valleno.jobsearch;

import android.os.Bundle;

import com.valleno.jobsearch.db.SearchDataSource;

public class AbstractDataSourceActivity extends AbstractBaseActivity {

	/**
	 * Opened in onCreate; the activity context is passed in, so this instance is tied to the
	 * activity.
	 */
	protected SearchDataSource searchDataSource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
	}
}
