/*
 * Sends the user back to UnlockResumeActivity with RESULT_OK and a finish flag, and that activity
 * reads the flag to unlock the resume.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.Activity;
import android.content.Intent;

import com.valleno.jobsearch.views.AbstractShareProvenActivity;

public class ShareResumeActivity extends AbstractShareProvenActivity {
	
	@Override
	public void goBack() {
		Intent i = new Intent(this, UnlockResumeActivity.class);
		i.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
		setResult(Activity.RESULT_OK, i);
		finish(); // finishing this activity will come back to UnlockResume and will in turn remove it as well
	} 
}
