/*
 * Second step of a new job application: lists the stored cover letters and passes the tapped one,
 * or none through the Skip action, on to SendApplicationActivity together with the job post and
 * resume chosen before.
 */
package com.valleno.jobsearch.views.applicationprocess;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractCoverLetterListActivity;
import com.valleno.jobsearch.AbstractJobPostActivity;

public class ChooseCoverLetterActivity extends AbstractCoverLetterListActivity {

	private static final int MENU_SKIP = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Choose a Cover Letter");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SKIP, Menu.NONE, "Skip")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case MENU_SKIP:
				showAttachLetterActivity(0);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void showAttachLetterActivity(long id) {
		Intent intent = new Intent(this, SendApplicationActivity.class);
		intent.putExtra(AbstractJobPostActivity.JOB_POST_ID,
				getIntent().getLongExtra(AbstractJobPostActivity.JOB_POST_ID, 0));
		intent.putExtra("com.valleno.jobsearch.RESUME_ID",
				getIntent().getLongExtra("com.valleno.jobsearch.RESUME_ID", 0));
		intent.putExtra("com.valleno.jobsearch.COVER_LETTER_ID", id);
		startActivity(intent);
	}
}
