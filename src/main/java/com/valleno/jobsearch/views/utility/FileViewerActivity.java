/*
 * Shows the page at extra FILE_URL in a WebView, titled with extra FILE_TITLE. Links followed in
 * the page stay inside the WebView, and the action bar's up button closes the screen.
 */
package com.valleno.jobsearch.views.utility;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;

/**
 * The screen for viewing a document such as the terms of service
 */
public class FileViewerActivity extends AbstractBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getIntent().getStringExtra("com.valleno.jobsearch.FILE_TITLE"));

		WebView fileView = (WebView) findViewById(R.id.FileWebView);
		fileView.setWebViewClient(new WebViewClient());
		fileView.loadUrl(getIntent().getStringExtra("com.valleno.jobsearch.FILE_URL"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
