/*
 * Shows the advice blog in a WebView with JavaScript enabled, inside a screen with side
 * navigation. onCreate loads the blog URL and then opens a data source for the navigation toggle
 * callback. The two inner clients share the progressDialog field: a page start shows a dialog if
 * none is open, and a page finish or any progress report dismisses it and clears the field, so the
 * next page can show a new one. The back key walks back through the WebView's history before it
 * leaves the activity.
 */
package com.valleno.jobsearch.views.tips;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

@SuppressLint("SetJavaScriptEnabled") 
public class BlogActivity extends AbstractBaseActivity
{
	/**
	 * Null whenever no dialog is open; both web clients use this to decide whether to show or
	 * dismiss.
	 */
	private ProgressDialog progressDialog;
	private SearchDataSource dataSource;
	private SideNavigationView sideNavigationView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_advice);
		
		CheckpointLogger.getInstance().passCheckpoint("Viewing Blog");
		
		WebView blogView = (WebView) findViewById(R.id.BlogWebView);
        blogView.setBackgroundColor(0); // sets webview background as transparent
		blogView.getSettings().setJavaScriptEnabled(true);
		blogView.setWebViewClient(new MyWebViewClient());
		blogView.setWebChromeClient(new MyWebChromeClient());
		
		blogView.loadUrl(Constants.getBlogURL());
		
		this.dataSource = new SearchDataSource(getApplicationContext());
		this.dataSource.open();
		
		this.sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		this.sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		this.sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
		// The toggle callback receives the data source, so the source must be opened before this
		// line.
		this.sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, dataSource));
		this.sideNavigationView.setHighlight("Expert Advice");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       
        // The home icon becomes the navigation icon because home opens the side menu here rather
        // than going Up.
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				this.sideNavigationView.toggleMenu();
				break;
		}
		
		// Every item is reported as handled, so no option reaches the base class.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		WebView blogWebView = (WebView) findViewById(R.id.BlogWebView);
		boolean returnValue = false;
		
		// Back first steps through pages visited inside the WebView; only when no history is left
		// does the key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && blogWebView.canGoBack())
		{
			blogWebView.goBack();
			returnValue = true;
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}
	
	private class MyWebViewClient extends WebViewClient
	{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false lets the WebView load every link itself, which keeps navigation
            // inside this screen.
            return false;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	super.onPageStarted(view, url, favicon);
        	
            if(progressDialog == null)
            {
            	try
            	{
	            	// show throws BadTokenException when the activity's window is no longer valid;
	            	// the dialog is then skipped and the field stays null.
	            	progressDialog = ProgressDialog.show(BlogActivity.this, "", "Loading...");
            	}
            	catch(WindowManager.BadTokenException e)
            	{
            		//do nothing
            	}
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if(progressDialog != null)
            {
            	try
            	{
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            	catch(Exception e)
            	{
            		//do nothing
            	}
            }
        }

    }
	
	private class MyWebChromeClient extends WebChromeClient
	{
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Shows the page's alert text in a native dialog and confirms at once, so the page
            // script goes on without waiting for the user.
            new AlertDialog.Builder(view.getContext())
            	.setMessage(message)
                .setCancelable(true)
                .show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            // Any progress report, not just completion, closes the dialog, so it can vanish before
            // onPageFinished runs.
            if(progressDialog != null)
            {
            	try
            	{
		            progressDialog.dismiss();
		            progressDialog = null;
            	}
            	catch(Exception e)
            	{
            		//do nothing
            	}
            }
        }

    }
   
    /**
     * Exposes closeMyActivity, which finishes the enclosing activity; mContext is only stored.
     */
    public class JavaScriptInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context context)
        {
            mContext = context;
        }
        
        public void closeMyActivity()
        {
        	BlogActivity.this.finish();
        }
    }
}
