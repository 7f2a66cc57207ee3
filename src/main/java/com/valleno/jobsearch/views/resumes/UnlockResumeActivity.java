/*
 * Asks the user to share the app before the resume is unlocked, and records analytics checkpoints
 * on creation and on every resume. shareNow starts ShareResumeActivity for a result, passing it
 * the threshold, the checkpoint names and a share link. When that activity returns with the finish
 * flag set, the resume is loaded, marked unlocked and saved. This activity then returns the same
 * flag to its own caller and finishes. The skip link, shown in a WebView, finishes the activity
 * without unlocking.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;

import java.util.Hashtable;

public class UnlockResumeActivity extends Activity {
	
	/**
	 * Defaults to 0 when the intent has no resume id, and is used in onActivityResult to load the
	 * resume to unlock.
	 */
	private long resumeId;

	/**
	 * Request code for the share screen, checked in onActivityResult.
	 */
	private static final int SHARE_RESUME_RESULT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_resume);
		
		// Get the resume ID from the previous window
		resumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		
		TextView shareText = (TextView) findViewById(R.id.ShareText);
		shareText.setText(Html.fromHtml("Thanks for creating your free resume.<br/><br/>To unlock it, all we ask is that you please share the <b>Proven App</b> with 5 friends."));
		
		String text = "<html><head> \n" +
			"<style type=\"text/css\"> \n" +
			"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
			"a { color: #0E1E2C; font-size: 14px; }" +
			"p { color: #0E1E2C; text-align:center;}\n" +  
			"</style> \n" +
		"</head> \n" + 
		"<p><a href=\"skip\"><b>Skip this for now</b></a></p>" + 
		"</html>";

		WebView myWebView = (WebView) findViewById(R.id.SkipText);
		// A colour of 0 is fully transparent, so the layout behind the WebView shows through.
		myWebView.setBackgroundColor(0);
	    // The custom client catches the click on the "skip" link instead of letting the WebView
	    // navigate to it.
	    myWebView.setWebViewClient(new CustomWebViewClient());
	    myWebView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		
		// The threshold is logged as a string, because the properties table holds only strings.
		properties.put("threshold", "" + MobileUser.resumeExportThreshold);
		
		String checkpoint = "Prompt for Share - Resume";
		CheckpointLogger.getInstance().passCheckpoint(checkpoint, properties);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		
		// Runs on every resume, so the checkpoint named after the class is logged again each time
		// the user returns.
		properties.put("flow", "1");
		String className = this.getClass().getSimpleName();
		CheckpointLogger.getInstance().passCheckpoint(className, properties);
		
		initUI();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		switch (requestCode) {
			case SHARE_RESUME_RESULT:
				try {
					// If the share screen returns no intent, this call throws, the catch swallows
					// the exception, and this activity stays open without setting a result.
					boolean finishActivity = data.getBooleanExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false);
					
					if (finishActivity) {
						// Unlock the resume
						ProvenResumeDataSource dataSource = new ProvenResumeDataSource(this);
						dataSource.open();
						ProvenResume resume = dataSource.getResume(resumeId);
						resume.setLocked(false);
						dataSource.saveResume(resume);
						
						// The finish flag is sent back only once the resume is unlocked, so the caller
						// goes on to use it only then.
						Intent i = new Intent(this, UnlockResumeActivity.class);
						i.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				} catch(Exception e) {}
				break;
		}
	}
	
	private void initUI() {
		// The font is loaded from assets each time initUI runs, which happens on every onResume.
		Typeface provenFont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.ttf"); 
				
		TextView titleText = (TextView) findViewById(R.id.UnlockText);
		titleText.setTypeface(provenFont);
	}
	
	// Opens the share screen that unlocks the resume
	public void shareNow(View view) {
    	Intent i = new Intent(this, ShareResumeActivity.class);
		
		String generalURL = Constants.getShareLink("35598");
    	// The threshold is added as the n query parameter; with a threshold of 5 the URL ends in
    	// "?n=5".
    	String url = generalURL + "?n=" + MobileUser.resumeExportThreshold;
    	
    	i.putExtra("com.valleno.jobsearch.SHARE_THRESHOLD", MobileUser.resumeExportThreshold);
    	i.putExtra("com.valleno.jobsearch.SHARE_FOLLOWED_THROUGH_CHECKPOINT", "Followed through to Share - Resume");
    	i.putExtra("com.valleno.jobsearch.SHARE_COMPLETE_CHECKPOINT", "Share with Contact - Resume");
    	i.putExtra("com.valleno.jobsearch.SHARE_LINK_URL", url);
    	i.putExtra("com.valleno.jobsearch.SHARE_SUCCESS_MESSAGE", "Your resume is unlocked. You can now use it to apply to jobs.\n\nGood luck!");
		
    	// The result is handled under SHARE_RESUME_RESULT in onActivityResult.
    	startActivityForResult(i, UnlockResumeActivity.SHARE_RESUME_RESULT);
    }

    private void closeJobTips() {
    	finish();
    }
    
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	closeJobTips();
	    	return true;
        }
    }
}
