/*
 * Shows the screen for importing a resume from paper. After the inherited setup, it fills a
 * WebView with fixed HTML instructions and sends any tapped link to the scanner app's store page
 * instead of loading it inside the view. Downloading is left to the parent class, and an analytics
 * checkpoint is recorded after that call returns.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.CheckpointLogger;

import java.util.Hashtable;

public class ImportResumeFromPaperActivity extends AbstractImportResumeFromEmailActivity
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_resume_from_external_app); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// initUI looks up views, so it must run after setContentView has inflated the layout.
		initUI();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
	    case android.R.id.home:
	    	finish();
	        break;
       
	    }
	    
	    // Returning true reports every menu item as handled, including ids that match no case.
	    return true;
	}	
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void initUI()
	{
		// The parent's setup runs before the help text is loaded into this screen's WebView.
		super.initUI();
		
		WebView topLevelInstruction = (WebView)findViewById(R.id.ImportResumeHelperText);
		// The null check lets this method run on a layout that has no help view.
		if (topLevelInstruction != null)
		{
			String html = "<html><head> \n"+
					"<style type=\"text/css\"> \n"+
					"body {font-family: \"helvetica\"; font-size: 16px;}\n" +
					"a { color: #15C; font-size: 16px; }"+
					"p { color: #555555; text-shadow: 0 1px 0 #FFFFFF; text-align:center;}\n"+
					"</style> \n"+
					"</head> \n"+
					"<p><a href=\"download\"><b>Download the free Handy Scanner</b></a></p>"+
					"<p>Use the app to scan your resume.</p>"+ 
					"<p>Send the file you create in Handy Scanner to <b>resumes@inbox.example</b>.</p>"+
					"<p>You'll receive an email with a code when your resume is ready to download.</p> \n" +
					"<p>Then enter the code to download your resume to your phone.</p> \n"+
					"</html>";

			// A colour of 0 is fully transparent, so the layout's background shows behind the
			// HTML.
			topLevelInstruction.setBackgroundColor(0);
			topLevelInstruction.getSettings().setJavaScriptEnabled(true);
			topLevelInstruction.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// The client is what routes taps: the relative "download" link is never loaded and
			// goes to shouldOverrideUrlLoading instead.
			topLevelInstruction.setWebViewClient(new CustomWebViewClient());
		}		
	}
	
	@Override
	public void downloadResume(View button)
	{
		// The checkpoint is logged after the parent's download call returns, whatever that call
		// did.
		super.downloadResume(button);
		
		Hashtable<String,String> properties = new Hashtable<String,String>();
		properties.put("Downloading Resume", "Resume Paper Type");
		CheckpointLogger.getInstance().passCheckpoint("Resume Download Option",  properties);
	}	
	
	public void showScannerAppPage()
	{
		String url = "https://play.google.com/store/apps/details?id=net.halfmobile.scannerfree";
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		// ACTION_VIEW on an https URI hands the page to whichever installed app handles such
		// links.
		startActivity(launchBrowser);		
	}
	
	// Any link tapped in the instructions opens the scanner app's store page
	private class CustomWebViewClient extends WebViewClient 
	{ 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{ 
			showScannerAppPage();
			
			// Returning true tells the WebView the URL was handled, so it never navigates away
			// from the instructions.
			return true;
		} 
	} 	
}
