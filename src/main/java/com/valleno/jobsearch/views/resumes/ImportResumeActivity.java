/*
 * Lists the ways to add a resume in two lists, one from ResumeOptionsAdapter built with true and
 * one with false, and starts the chosen activity for a result. Each tap first logs a "Resume
 * Download Option" checkpoint naming the chosen source, then launches it under IMPORT_RESUME. When
 * that activity returns with FINISH_THIS_ACTIVITY set, this screen records the import in
 * MobileUser and closes, so the user goes back past the chooser.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.ResumeOptionsAdapter;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.MobileUser;

import java.util.Hashtable;

public class ImportResumeActivity extends SherlockActivity
{
	private ResumeOptionsAdapter resumeOptionsAdapter;

	/**
	 * Request code for every activity started from either list; onActivityResult acts only on this
	 * code.
	 */
	public static final int IMPORT_RESUME = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_resume);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initUI();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI()
	{
		try
		{
			ListView createResumeOptionsListView = (ListView) this
					.findViewById(R.id.ResumeCreateOptionsListView);

			// Both lists share this one field, which ends up holding the second adapter; each
			// click listener reads its item through parent.getAdapter, so each list still resolves
			// its own rows.
			resumeOptionsAdapter = new ResumeOptionsAdapter(this, true);
			createResumeOptionsListView.setAdapter(resumeOptionsAdapter);
			createResumeOptionsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id)
						{
							final ResumeImportOption currentItem = (ResumeImportOption) parent
									.getAdapter().getItem(position);

							saveCheckpoint(currentItem.getActivity());
							launchActivity(currentItem.getActivity());
						}
					});

			ListView resumeOptionsListView = (ListView) this
					.findViewById(R.id.ResumeImportOptionsListView);

			resumeOptionsAdapter = new ResumeOptionsAdapter(this, false);
			resumeOptionsListView.setAdapter(resumeOptionsAdapter);
			resumeOptionsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id)
						{
							final ResumeImportOption currentItem = (ResumeImportOption) parent
									.getAdapter().getItem(position);

							saveCheckpoint(currentItem.getActivity());
							launchActivity(currentItem.getActivity());
						}
					});
		}
		catch (NullPointerException e)
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{
		case IMPORT_RESUME:

			// Returning with no result data, such as after pressing back, leaves the chooser open.
			if (data != null)
			{
				boolean hideThisActivity = data.getBooleanExtra(
						"com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false);

				if (hideThisActivity == true)
				{
					MobileUser.resumeSuccessfullyImported = true;
					
					finish();
				}
			}

			break;

		default:
			break;
		}
	}

	private void saveCheckpoint(Class activity)
	{
		Hashtable<String, String> properties = new Hashtable<String, String>();

		// Class names are compared to pick a label for the chosen activity; a class matching none
		// still logs the checkpoint, with empty properties.
		if (activity.getName().equals(CreateResumeActivity.class.getName()))
		{
			properties.put("Resume Type", "No Resume Type");
		}
		else if (activity.getName().equals(
				ImportResumeFromComputerActivity.class.getName()))
		{
			properties.put("Resume Type", "Resume Computer Type");
		}
		else if (activity.getName().equals(
				ImportResumeFromDropboxActivity.class.getName()))
		{
			properties.put("Resume Type", "Resume Dropbox Type");
		}
		else if (activity.getName().equals(
				ImportResumeFromEmailActivity.class.getName()))
		{
			properties.put("Resume Type", "Resume Email Type");
		}
		else if (activity.getName().equals(
				ImportResumeFromPaperActivity.class.getName()))
		{
			properties.put("Resume Type", "Resume Paper Type");
		}
		else if (activity.getName().equals(
				SuggestResumeImportActivity.class.getName()))
		{
			properties.put("Resume Type", "Somewhere Else");
		}

		CheckpointLogger.getInstance().passCheckpoint("Resume Download Option",
				properties);
	}

	private void launchActivity(Class activity)
	{
		Intent intent = new Intent(this, activity);

		startActivityForResult(intent, IMPORT_RESUME);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		default:
		}

		// After handling Home this still passes the item to the superclass, whose return value is
		// used.
		return super.onOptionsItemSelected(item);
	}
}
