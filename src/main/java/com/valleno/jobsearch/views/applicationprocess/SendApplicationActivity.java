/*
 * Last step of a new job application: asks how to send the resume chosen before (attached, as
 * text in the body, or both), then sends the email application with the chosen cover letter. When
 * the email client returns, it asks whether the application was sent and, on Yes, saves it and
 * returns to the search results.
 */
package com.valleno.jobsearch.views.applicationprocess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valleno.jobsearch.AbstractApplicationActivity;
import com.valleno.jobsearch.AbstractJobPostActivity;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.db.SearchDataSource;

public class SendApplicationActivity extends AbstractApplicationActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Apply to Job");
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();

		Intent intent = getIntent();
		jobPostId = intent.getLongExtra(AbstractJobPostActivity.JOB_POST_ID, 0);
		currentResumeId = intent.getLongExtra("com.valleno.jobsearch.RESUME_ID", 0);
		currentLetterId = intent.getLongExtra("com.valleno.jobsearch.COVER_LETTER_ID", 0);
		if (currentLetterId > 0)
			currentCoverLetter = searchDataSource.getCoverLetterById(currentLetterId);

		if (savedInstanceState == null)
			showResumeFormatDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EMAIL_INTENT_RESULT)
			showApplicationSentPrompt();
	}

	@Override
	public void showListActivity() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", true);
		intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", jobPostId);
		intent.putExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED", lastActivityUsed);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets resumeFormat to 1 (attach), 2 (text in the body) or 3 (both); cancelling closes the
	 * screen.
	 */
	private void showResumeFormatDialog() {
		new AlertDialog.Builder(this)
			.setTitle("Send your resume as...")
			.setItems(new String[] { "An attachment", "Text in the email", "Both" },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resumeFormat = which + 1;
							showEmailApplication();
						}
					})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}
}
