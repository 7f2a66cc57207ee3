/*
 * Email variant of resume import. It sets up the screen, then fills a transparent WebView with
 * HTML instructions for emailing a resume and later entering a code, using the inherited fontSize.
 * The download itself is done by the base class, and this class only adds a checkpoint recording
 * that the email option was used.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.CheckpointLogger;

import java.util.Hashtable;

public class ImportResumeFromEmailActivity extends AbstractImportResumeFromEmailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_import_resume_from_email);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initUI();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void initUI() {
		super.initUI();
		
		WebView webView = (WebView) findViewById(R.id.ImportResumeHelperText);
		
		if (webView != null) {
			// fontSize comes from the base class and is inserted into both the body and the link
			// styles.
			String customHtml = "<html><head> \n<style type=\"text/css\"> \nbody {font-family: \"helvetica\"; font-size: "+fontSize+"px;}\n" +
					"a { color: #0E1E2C; font-size: "+fontSize+"px; }" +
					"p { color: #555555; text-shadow: 0 1px 0 #FFFFFF; text-align:center;}\n" +
					"</style> \n</head> \n<p>Email an attached copy of your resume to <b>resumes@mail.example</b></p> \n<p>You'll receive an email with a code when your resume is ready to download.</p> \n<p>Then enter the code to download your resume to your phone.</p> \n</html>";
			
			// Color 0 is fully transparent, so the layout's background shows behind the text.
			webView.setBackgroundColor(0);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL(null, customHtml, "text/html", "UTF-8", null);
		}
	}

	/* (non-Javadoc)
	 * @see com.valleno.jobsearch.views.resumes.AbstractImportResumeFromEmailActivity#downloadResume(android.view.View)
	 */
	@Override
	public void downloadResume(View v) {
		// The base download runs first, and the checkpoint is logged after it.
		super.downloadResume(v);
		
		Hashtable<String, String> downloadingResumeDetails = new Hashtable<String, String>();
		downloadingResumeDetails.put("Downloading Resume", "Resume Email Type");
		
		CheckpointLogger.getInstance().passCheckpoint("Resume Download Option", downloadingResumeDetails);
	}
}
