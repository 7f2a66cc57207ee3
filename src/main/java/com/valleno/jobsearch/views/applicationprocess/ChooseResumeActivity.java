/*
 * First step of a new job application, started from a job post with extra JOB_POST_ID: lists the
 * stored resumes and passes the tapped one on to ChooseCoverLetterActivity. A locked built resume
 * first goes through UnlockResumeActivity; once it is unlocked and exported, the exported resume
 * is passed on instead.
 */
package com.valleno.jobsearch.views.applicationprocess;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractJobPostActivity;
import com.valleno.jobsearch.AbstractResumeListActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.ResumeAdapter;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.providers.ResumeContentProvider;
import com.valleno.jobsearch.views.resumes.UnlockResumeActivity;

public class ChooseResumeActivity extends AbstractResumeListActivity {

	private long jobPostId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jobPostId = getIntent().getLongExtra(AbstractJobPostActivity.JOB_POST_ID, 0);
		setTitle("Choose a Resume");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		resumeAdapter = new ResumeAdapter(this, null, R.layout.resume_row_list_layout);
		((ListView) findViewById(R.id.ResumeListView)).setAdapter(resumeAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		int lockedIndex = cursor.getColumnIndex("locked");
		// A locked built resume must be unlocked first; the base class then exports it by its
		// built resume id (column "id") and calls resumeExportComplete.
		if (lockedIndex > -1 && cursor.getInt(lockedIndex) == 1) {
			currentResumeId = cursor.getLong(cursor.getColumnIndex("id"));
			Intent intent = new Intent(this, UnlockResumeActivity.class);
			intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", currentResumeId);
			startActivityForResult(intent, SHARE_RESUME_RESULT);
			return;
		}
		showChooseCoverLetterActivity(id);
	}

	@Override
	public void resumeExportComplete() {
		Resume resume = searchDataSource.getResumeByProvenResumeId(currentResumeId);
		if (resume != null)
			showChooseCoverLetterActivity(resume.getId());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, ResumeContentProvider.CONTENT_URI, null, null, null, null);
	}

	private void showChooseCoverLetterActivity(long resumeId) {
		Intent intent = new Intent(this, ChooseCoverLetterActivity.class);
		intent.putExtra(AbstractJobPostActivity.JOB_POST_ID, jobPostId);
		intent.putExtra("com.valleno.jobsearch.RESUME_ID", resumeId);
		startActivity(intent);
	}
}
