/*
 * Shows one saved job post in an embedded WebView, with controls to favorite it and mark it as
 * applied. onCreate reads the post id from the intent and opens the data source, then initUI loads
 * the record and styles the favorite and apply controls from its flags before loading the post
 * URL. The progressDialog field is shared: initUI and onPageStarted create it only when it is
 * null, and onPageFinished dismisses it and resets it to null, so each page load gets one dialog.
 * toggleFavorite saves the change locally and then starts a favorites sync. showListActivity
 * reloads the record to recolor the apply button after an application is recorded.
 */
package com.valleno.jobsearch.views.jobpost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractApplicationActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;

import java.util.Hashtable;

public class ViewIndeedJobPostActivity extends AbstractApplicationActivity {
	
	private SearchResult jobPost;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_indeed_job_post);
		
		// A missing extra gives 0, and the lookup in initUI then depends on what the data source
		// returns for that id.
		jobPostId = getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);

		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initUI();
	}
	
	/**
	 * A post already marked as applied needs a Yes confirmation before the application prompt
	 * opens again, while a new one goes straight to the prompt.
	 */
	public void markAsApplied(View view) {
		if(jobPost.isHasApplication()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You already marked this as applied. Did you apply again?");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.cancel();
			    	showApplicationSentPrompt();
			    }
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();
			    }
			});
			 
			AlertDialog alert = builder.create();
			// Failures while showing the dialog, such as when the activity is finishing, are
			// ignored.
			try { alert.show(); } catch (Exception e) {}
    	} else {
    		showApplicationSentPrompt();
    	}
	}
	
	public void toggleFavorite(View view) {
		// The flag is flipped in memory first, and every later step reads the new value.
		jobPost.setFavorite(!jobPost.isFavorite());
		
		// A checkpoint is logged only when a post becomes a favorite, never when it is removed.
		if(jobPost.isFavorite()) {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("URL", jobPost.getUrl());
			CheckpointLogger.getInstance().passCheckpoint("Star Job", properties);
		}
		
		searchDataSource.saveSearchResult(jobPost);
		TextView favoriteText = (TextView) this.findViewById(R.id.FavoriteText);
		ImageView favoriteImage = (ImageView) this.findViewById(R.id.FavoriteImage);
		if(jobPost.isFavorite()) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			favoriteText.setTextColor(Color.parseColor("#333333"));
			Toast.makeText(this, "Saved to Favorites", Toast.LENGTH_SHORT).show();
		} else {
			favoriteImage.setImageResource(R.drawable.ic_not_favorite_dark);
			favoriteText.setTextColor(Color.parseColor("#777777"));
			Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show();
		}
		// The sync runs after the local save, so it sees the updated flag.
		SyncManager.getInstance(this).doFavoritesSync();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish(); 
	    		break;
    	}
    	// Returns true for every item, which marks unhandled items as consumed as well.
    	return true;
    }
	
	@SuppressLint("SetJavaScriptEnabled")
    protected void initUI() {
		try {
			if(this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(this, "", "Loading...");
			}
			
			// A NullPointerException from here on, for example when no post exists for the id, is
			// caught below and leaves the screen partly set up with the loading dialog still open.
			jobPost = searchDataSource.getJobPost(jobPostId);
			setTitle(jobPost.getTitle());
			
			TextView favoriteText = (TextView) this.findViewById(R.id.FavoriteText);
			ImageView favoriteImage = (ImageView) this.findViewById(R.id.FavoriteImage);
			if(jobPost.isFavorite()) {
				favoriteText.setTextColor(Color.parseColor("#333333"));
				favoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			} else {
				favoriteText.setTextColor(Color.parseColor("#777777"));
				favoriteImage.setImageResource(R.drawable.ic_not_favorite_dark);
			}

			Button applyButton = (Button) this.findViewById(R.id.ApplyButton);
			if(jobPost.isHasApplication()) {
				// Blue marks a post that already has an application and green one that does not,
				// the same rule showListActivity applies.
				applyButton.setBackgroundResource(R.drawable.blue_rounded_with_border);
			} else {
				applyButton.setBackgroundResource(R.drawable.green_rounded_with_border);
			}
			
			final WebView indeedWebView = (WebView)this.findViewById(R.id.IndeedWebView);
			indeedWebView.getSettings().setLoadWithOverviewMode(true);
			indeedWebView.getSettings().setUserAgentString("Mozilla/9.876 (X11; U; Linux 2.2.12-20 i686, en; rv:2.0) Gecko/25250101 Netscape/5.432b1 (C-MindSpring)");
			indeedWebView.getSettings().setUseWideViewPort(true);
			indeedWebView.getSettings().setBuiltInZoomControls(true);
			// The client keeps navigation inside this WebView and drives the loading dialog, and
			// the chrome client turns page alerts into native dialogs.
			indeedWebView.setWebViewClient(new MyWebViewClient());
			indeedWebView.setWebChromeClient(new MyWebChromeClient());
			indeedWebView.getSettings().setJavaScriptEnabled(true);
			indeedWebView.loadUrl(jobPost.getUrl());
		} catch(NullPointerException e) {
			
		}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView indeedWebView = (WebView)this.findViewById(R.id.IndeedWebView);
 
        // Back first steps through the WebView's page history, and only closes the activity when
        // no earlier page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && indeedWebView.canGoBack()) {
        	indeedWebView.goBack();
            return true;
        }
 
        return super.onKeyDown(keyCode, event);
    }
	
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Returning false lets the WebView load every link itself instead of handing it to
           // another app.
           return false;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	if(progressDialog == null) {
    			try {
    				// If the activity window is gone, BadTokenException is swallowed and the field
    				// stays null.
    				progressDialog = ProgressDialog.show(ViewIndeedJobPostActivity.this, "", "Loading...");
    			} catch (WindowManager.BadTokenException e){}
    		}
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	if(progressDialog != null) {
        		try {
        			progressDialog.dismiss();
        			// Resetting to null lets the next onPageStarted show a fresh dialog.
        			progressDialog = null;
        		} catch(Exception e){}
    		}
        }
    }
	
	private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setCancelable(true)
                    .show();
            result.confirm();
            return true;
        }
    }
	
	public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }
         
        public void closeMyActivity() {
        	ViewIndeedJobPostActivity.this.finish();
        }

    }
	
	@Override
	public void showListActivity() {
		jobPost = searchDataSource.getJobPost(jobPostId);
		Button applyButton = (Button) this.findViewById(R.id.ApplyButton);
		if(jobPost.isHasApplication()) {
			applyButton.setBackgroundResource(R.drawable.blue_rounded_with_border);
		} else {
			applyButton.setBackgroundResource(R.drawable.green_rounded_with_border);
		}
	}
}
