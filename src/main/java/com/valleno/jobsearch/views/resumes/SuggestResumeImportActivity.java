/*
 * Collects an email address and a suggestion about where the user's resume is, and sends them
 * through ProvenAPI from the action bar's send item. Both fields must be non-empty, otherwise a
 * message explains what is missing. After sending, a thank-you dialog is shown, and confirming it
 * closes the activity.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.ViewHelper;

public class SuggestResumeImportActivity extends SherlockActivity {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion_resume_import);
	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void sendSuggestion() {
		EditText emailText = (EditText) findViewById(R.id.EmailText);
		EditText suggestionText = (EditText) findViewById(R.id.SuggestionText);
	
		
		// The fields must exist and contain at least one character each, so a field holding only a
		// space still passes.
		if (emailText != null && suggestionText != null &&
				emailText.getText().toString().length() > 0 && suggestionText.getText().toString().length() > 0) {
			
			// The completion callback does nothing, so the thank-you dialog appears right away
			// whatever the request's outcome.
			ProvenAPI.sendSuggestion(emailText.getText().toString(), suggestionText.getText().toString(), new OnTaskCompleted() {
				@Override
				public void onTaskCompleted(Object object) { }
			});
			
			try {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Thank you");
				dialogBuilder.setMessage("Thank you for your feedback. We will contact you soon.");
				// The dialog cannot be cancelled, so the activity closes only through the OK
				// button.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						SuggestResumeImportActivity.this.finish();
					}
				});
	
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
			} catch(WindowManager.BadTokenException e) {}
		} else {
			ViewHelper.showBasicMessage("You must supply your email and tell use where your resume is located.", "Missing critical data", this);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_suggest_resume_import, menu);

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_send:
        	sendSuggestion();
        	break;
		}
		
		// Returns true for every item, handled or not.
		return true;
	}
}
