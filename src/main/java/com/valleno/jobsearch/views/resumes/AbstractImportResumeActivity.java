/*
 * Provides the shared base for resume-import screens. onCreate picks a font size for the device
 * class. initUI, which subclasses call once their layout is set, fills an optional help WebView
 * with one link. Taps on that link are routed to the customer-support screen instead of being
 * loaded.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.CustomerSupportActivity;

@SuppressLint("SetJavaScriptEnabled")
public class AbstractImportResumeActivity extends AbstractBaseActivity {
	/**
	 * Set once in onCreate: 24 on extra-large tablets and 18 otherwise. It is not read in this
	 * class, so it serves subclasses.
	 */
	protected int fontSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if(ViewHelper.isExtraLargeTabletDevice(this)){
			fontSize = 24;
		}else{
			fontSize = 18;
		}
	}
	
	public void customerSupport(){
		Intent intent = new Intent(this, CustomerSupportActivity.class);
		startActivity(intent);
	}
	
	protected void initUI() {
		WebView helperText = (WebView)findViewById(R.id.NeedHelpText);
		
		// Layouts without the NeedHelpText view skip the help text, so initUI can be called from
		// any subclass layout.
		if(helperText != null){
			String data = "<html><head> \n" +
					"<style type=\"text/css\"> \n" +
					"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
					"a { color: #15C; font-size: 14px; }" +
					"p { color: #555555; text-shadow: 0 1px 0 #FFFFFF; text-align:center;}\n" +
					"</style> \n" + 
					"</head> \n" +
					"<p style='text-align: center;'>" +
					"<a href=\"help\">Need help? Contact us</a>" +
					"</p>" + 
					"</html>";
			
			// A color of 0 is fully transparent ARGB, so the screen behind shows through the help
			// text.
			helperText.setBackgroundColor(0);
			helperText.getSettings().setJavaScriptEnabled(true);
			helperText.setWebViewClient(new CustomWebViewClient());
			helperText.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		}
	}
	
	// Any link tapped in the help text opens customer support
	private class CustomWebViewClient extends WebViewClient {
	    public boolean shouldOverrideUrlLoading(WebView webView, String url){
	    	customerSupport();
	        // Returning true tells the WebView the URL was handled, so the relative "help" link is
	        // never actually loaded.
	        return true;
	    }
	}
}
