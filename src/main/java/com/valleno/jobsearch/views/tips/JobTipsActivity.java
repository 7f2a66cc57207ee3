/*
 * Shows the search tips screen, which stays locked until the user shares the app. onCreate loads a
 * small HTML skip link; onResume runs initUI every time, so an unlock recorded in the static
 * MobileUser.searchTipUnlocked flag while ShareTipsActivity was open shows up on return. When
 * locked, the unlock prompt and splash background appear; when unlocked, the tips appear and the
 * side navigation and tip page are set up once. Link taps in both WebViews go through
 * CustomWebViewClient, which either finishes the screen or opens customer support.
 */
package com.valleno.jobsearch.views.tips;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.utility.CustomerSupportActivity;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

public class JobTipsActivity extends AbstractBaseActivity
{
	private SearchDataSource dataSource;
	private SideNavigationView sideNavigationView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_tips);
		
		CheckpointLogger.getInstance().passCheckpoint("Prompt for Share");
		
		// add an onclick listener to skip this tip
		String tipText = "<html><head> \n<style type=\"text/css\"> \n" +
		"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
		"a { color: #0E1E2C; font-size: 14px; }" +
		"p { color: #0E1E2C; text-align:center;}\n" +
		"</style> \n" +
		"</head> \n" +
		"<p><a href=\"skip\"><b>Skip this for now</b></a></p>" +
		"</html>";
		
		WebView skipText = (WebView) findViewById(R.id.SkipText);
		skipText.setBackgroundColor(0); // sets webview background as transparent
		skipText.setWebViewClient(new CustomWebViewClient());
		// The page uses only inline styles, so it needs no base URL for resources, and its links
		// are caught by CustomWebViewClient.
		skipText.loadDataWithBaseURL(null, tipText, "text/html", "UTF-8", null);
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		initUI();
	}
	
	private void initUI()
	{
		View lockedView = findViewById(R.id.UnlockingContainer);
        View tipView = findViewById(R.id.TipContainer);
        View rootView = findViewById(R.id.RootView);
		
        // The flag is static, so this reads the value ShareTipsActivity sets before it finishes.
        if(!MobileUser.searchTipUnlocked)
		{
        	//set custom font
			Typeface provenFont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.ttf");
			
			TextView titleText = (TextView) findViewById(R.id.UnlockText);
			titleText.setTypeface(provenFont);
			
        	lockedView.setVisibility(View.VISIBLE);
        	tipView.setVisibility(View.GONE);
        	rootView.setBackgroundResource(R.drawable.splash_screen_background);
		}
		else
		{
			lockedView.setVisibility(View.GONE);
        	tipView.setVisibility(View.VISIBLE);
        	rootView.setBackgroundResource(R.drawable.whitey);
			
			// sideNavigationView is null only before the first unlocked resume, so the data
			// source, navigation and tip page are set up once for each activity instance.
			if(this.sideNavigationView == null)
			{
				this.dataSource = new SearchDataSource(getApplicationContext());
				this.dataSource.open();
				
				this.sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				this.sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
				this.sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
				this.sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, dataSource));
				this.sideNavigationView.setHighlight("Search Tips");
		        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       
		        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
				
				String tipText = "<html><head> \n<style type=\"text/css\"> \n" +
				"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
				"p { color: #0E1E2C; text-align:center;}\n" +
				"ol li { color: #0E1E2C; font-size: 16px; margin-bottom: 10px; }\n" +
				"h2 {font-family: \"helvetica neue\"; font-size: 18px; line-height: 24px;}\n" +
				"</style> \n" +
				"</head> \n" +
				"<ol><li>Create a list of companies to target with your job search</li>" +
				"<li>Apply to jobs within the first 24 hours they're posted online</li>" +
				"<li>Don't include your SSN or home address on resumes to avoid scams</li>" +
				"<li>Place keywords in your resume to increase visibility</li>" +
				"<li>Write a customized cover letter for each job application</li>" +
				"<li>Examine your body language before job interviews</li>" +
				"<li>Connect with like-minded job seekers on social networks</li>" +
				"<li>Create a LinkedIn profile; update it every month</li>" +
				"<li>Volunteer, enroll in online classes to boost experience</li>" +
				"<li>Talk to people; most jobs are not advertised online</li></ol>" +
				"<p style='text-align: center; margin-top: 20px;'><a href=\"help\">Need help? Contact us</a></p>" +
				"</html>";
				
				WebView tipWebView = (WebView) findViewById(R.id.TipText);
				tipWebView.setBackgroundColor(0); // sets webview background as transparent
				tipWebView.setWebViewClient(new CustomWebViewClient());
				tipWebView.loadDataWithBaseURL(null, tipText, "text/html", "UTF-8", null);
			}
		}
	}
	
	/**
	 * Opens the customer support screen; the web client calls this for every link other than skip.
	 */
	public void customerSupport()
	{
		Intent intent = new Intent(this, CustomerSupportActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the share screen and passes as extras the threshold, checkpoint names, link and
	 * success message it needs.
	 */
	public void shareNow(View backButton)
	{
		Intent intent = new Intent(this, ShareTipsActivity.class);
		// Three sent shares is the threshold ShareTipsActivity compares against before it unlocks
		// the tips.
		intent.putExtra("com.valleno.jobsearch.SHARE_THRESHOLD", 3);
		intent.putExtra("com.valleno.jobsearch.SHARE_FOLLOWED_THROUGH_CHECKPOINT", "Followed through to Share");
		intent.putExtra("com.valleno.jobsearch.SHARE_COMPLETE_CHECKPOINT", "Share with Contact");
		intent.putExtra("com.valleno.jobsearch.SHARE_LINK_URL", Constants.getShareLink("35612"));
		intent.putExtra("com.valleno.jobsearch.SHARE_SUCCESS_MESSAGE", "Your search tips are now unlocked. You can access them at any time from the app menu.\n\nGood luck!");
		startActivity(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				// initUI turns home into the side menu toggle and enables it only when the tips
				// are unlocked.
				this.sideNavigationView.toggleMenu();
				break;
		}
		
		return true;
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Only a URL equal to "skip" finishes the screen; any other URL, such as the help
        	// link, opens customer support. Returning true stops the WebView from loading the URL
        	// itself.
        	if(url.equals("skip"))
        	{
        		closeJobTips();
        	}
        	else
        	{
        		customerSupport();
        	}
            
            return true;
        }
	}
	
	/**
	 * Finishes this activity and returns to whatever screen opened it.
	 */
	private void closeJobTips()
	{
		JobTipsActivity.this.finish();
	}
}
