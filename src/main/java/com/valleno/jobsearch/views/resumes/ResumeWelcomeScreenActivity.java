/*
 * Welcome screen that offers to import a resume or to start searching without one. onCreate
 * records whether the splash-screen flag was passed. onResume logs a checkpoint and closes the
 * screen whenever MobileUser.authenticated is set. The "without a resume" link is inline HTML in a
 * WebView whose client intercepts every navigation and calls showSearchScreen.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.MobileUser;

import java.util.Hashtable;

public class ResumeWelcomeScreenActivity extends Activity {
	private boolean launchFromStartOfApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_welcome_screen);
		// The flag is false when the extra is absent.
		launchFromStartOfApp = getIntent().getBooleanExtra("com.valleno.jobsearch.SPLASH_SCREEN_LAUNCH", false);
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		// The checkpoint is named after the class's simple name and carries a flow property of
		// "1".
		properties.put("flow", "1");
		String name = getClass().getSimpleName();
		CheckpointLogger.getInstance().passCheckpoint(name, properties);
		
		// This check runs on every resume, so once MobileUser.authenticated is true the screen
		// closes the next time it comes to the front.
		if (MobileUser.authenticated) {
			finish();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		Typeface provenFont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.ttf");
		TextView titleText = (TextView) findViewById(R.id.ProvenText);
		titleText.setTypeface(provenFont);
		
		String html = "<html><head> \n" +
		        "<style type=\"text/css\"> \n" +
					"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
					"a { color: #0E1E2C; font-size: 14px; }" +
					"p { color: #0E1E2C; text-align:center;}\n" +
		        "</style> \n" +
		        "</head> \n" +
		      "<p><a href=\"search\"><b>Start job search without a resume</b></a></p>" +
		      "</html>";
		
		@SuppressWarnings("deprecation")
		WebView searchText = (WebView) findViewById(R.id.SearchText);
		// A fully transparent background lets the layout behind the WebView show through.
		searchText.setBackgroundColor(0x00000000);
		searchText.getSettings().setJavaScriptEnabled(true);
		searchText.setWebViewClient(new CustomWebViewClient());
		// The page has a single link with the relative href "search", but the client never loads
		// that URL.
		searchText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		searchText.clearView();
	}
	
	// Any link tapped in the embedded page leads to the search screen
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showSearchScreen();
			// Returning true tells the WebView the navigation is handled, so the page itself never
			// changes.
			return true;
		}
	}
	
	public void importResume(View button) {
		Intent intent = new Intent(this, ImportResumeActivity.class);
		startActivity(intent);		
		// Finishing after starting the import screen keeps Back from returning here.
		finish();
	}
	
	private void showSearchScreen() {
		CheckpointLogger.getInstance().passCheckpoint("Continue Without Resume");
		// The search screen opens only on the splash launch. Otherwise finishing alone returns to
		// the activity that opened this one.
		if (launchFromStartOfApp) {
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
		}
		
		finish();
	}
}
