/*
 * Shows one resume's sections as a tappable list and drives its preview, export and first-time
 * creation. onCreate reads the resume id from the launching intent and opens the database. An id
 * above zero loads the stored resume. Zero starts a new one and opens the title dialog, whose save
 * button calls createResume to store it and convert it to a file. Every section, preview and
 * unlock screen gets the same resume id extra, and the shared progressDialog field is shown before
 * each network call and cleared in its callback, so a later call reuses an open dialog instead of
 * stacking one.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.ResumeSectionsAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenResumeConverter;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.Date;

@SuppressLint("InlinedApi")
public class CreateResumeSectionsActivity extends AbstractBaseActivity
{
	/**
	 * Request code used when exportResume opens the unlock screen; onActivityResult matches on it
	 * to decide whether to export.
	 */
	private static final int SHARE_RESUME_RESULT = 0;

	private ProvenResumeDataSource dataSource;

	private ProvenResume resume;

	/**
	 * Database id of the resume; 0 means not yet saved, and createResume replaces it with the id
	 * that dataSource.saveResume returns.
	 */
	private long resumeId;
	/**
	 * Shared by preview, export and save; null means no dialog is showing, which is what each
	 * action checks before creating one.
	 */
	private ProgressDialog progressDialog;
	private ResumeSectionsAdapter resumeSectionsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_resume_sections);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A missing extra yields 0, which sends the activity down the new-resume path below.
		resumeId = getIntent().getLongExtra(
				"com.valleno.jobsearch.PROVEN_RESUME_ID", 0);

		dataSource = new ProvenResumeDataSource(this);
		// Opened here and kept for the activity's life because createResume later saves through
		// the same data source.
		dataSource.open();

		if (resumeId > 0)
		{
			resume = dataSource.getResume(resumeId);
			setTitle(resume.getTitle());
		}
		else
		{
			resume = new ProvenResume();
			setTitle("New Resume");

			// Opens the title dialog; the new resume has no title until that dialog's save button
			// runs.
			saveResume(null);
		}

		initUI();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI()
	{
		try
		{
			LinearLayout resumeOptionsListView = (LinearLayout) this
					.findViewById(R.id.ResumeOptionsListView);

			resumeSectionsAdapter = new ResumeSectionsAdapter(this);

			// Rows are built straight from the adapter and added to a LinearLayout rather than
			// bound to a ListView, so each row gets its own click listener that opens that
			// section's activity.
			int len = resumeSectionsAdapter.getCount();
			for (int i = 0; i < len; i++)
			{

				final ResumeSection currentItem = (ResumeSection) resumeSectionsAdapter
						.getItem(i);
				final View item = resumeSectionsAdapter.getView(i, null, null);
				item.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						launchActivity(currentItem.getActivity());
					}
				});
				resumeOptionsListView.addView(item);
			}

		}
		catch (NullPointerException e)
		{
		}
	}

	private void launchActivity(Class activity)
	{
		// Section screens get the current resumeId, which is still 0 if the new resume has not
		// been saved yet.
		Intent intent = new Intent(this, activity);
		intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", resumeId);

		startActivity(intent);
	}

	public void previewResume(View button)
	{
		// Reuses a dialog that is already showing instead of stacking a second one.
		if (progressDialog == null)
		{
			progressDialog = ProgressDialog.show(this, "", "Loading preview");
		}
		ProvenResumeConverter.previewResume(resumeId, this,
				new OnTaskCompleted()
				{

					@Override
					public void onTaskCompleted(Object object)
					{
						// The result is a String array: element 0 is parsed as a boolean success
						// flag, element 1 is the preview HTML on success or an error message
						// otherwise.
						String results[] = (String[]) object;

						if (progressDialog != null)
						{
							try
							{
								progressDialog.dismiss();
								progressDialog = null;
							}
							catch (Exception e)
							{
							}
						}

						// parseBoolean is true only for "true" in any case, so e.g. "false" or any
						// other text shows results[1] in an error dialog.
						boolean result = Boolean.parseBoolean(results[0]);
						if (result == true)
						{

							Intent intent = new Intent(
									CreateResumeSectionsActivity.this,
									ResumePreviewActivity.class);

							intent.putExtra(
									"com.valleno.jobsearch.RESUME_PREVIEW_HTML",
									results[1]);
							intent.putExtra(
									"com.valleno.jobsearch.PROVEN_RESUME_ID",
									resumeId);

							startActivity(intent);

						}
						else
						{

							ViewHelper.showBasicMessage(results[1], "Error",
									CreateResumeSectionsActivity.this);
						}

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case SHARE_RESUME_RESULT:

			try
			{
				// The unlock screen reports success through this extra, and only then does the
				// export run; with no result data the exception is caught and nothing is exported.
				boolean complete = data.getBooleanExtra(
						"com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false);

				if (complete == true)
				{
					// The unlock screen stored the new lock state; reread it for the next export.
					resume = dataSource.getResume(resumeId);
					exportResumeAsFile();
				}

			}
			catch (Exception e)
			{

			}

			break;

		default:
			break;
		}
	}

	private void exportResumeAsFile()
	{
		if (progressDialog == null)
		{
			progressDialog = ProgressDialog.show(this, "", "Preparing resume");
		}
		// The dialog is handed to the converter, and this callback only clears the field rather
		// than dismissing it.
		ProvenResumeConverter.exportResumeAsFile(resumeId, this,
				progressDialog, new OnTaskCompleted()
				{

					@Override
					public void onTaskCompleted(Object object)
					{
						progressDialog = null;
					}
				});
	}

	public void exportResume(View button)
	{
		// A locked resume goes through UnlockResumeActivity first; its answer comes back through
		// onActivityResult under SHARE_RESUME_RESULT.
		if (resume.isLocked() == true)
		{
			Intent intent = new Intent(this, UnlockResumeActivity.class);
			intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", resumeId);

			startActivityForResult(intent, SHARE_RESUME_RESULT);
		}
		else
		{
			exportResumeAsFile();
		}
	}

	public void saveResume(View button)
	{
		final Dialog createResumeDialog = new Dialog(this,
				android.R.style.Theme_Holo_Dialog);

		createResumeDialog.setContentView(R.layout.dialog_add_proven_resume);
		createResumeDialog.setTitle("New Resume");

		Button saveLetterButton = (Button) createResumeDialog
				.findViewById(R.id.ButtonSaveLetter);
		saveLetterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText titleText = (EditText) createResumeDialog
						.findViewById(R.id.ResumeTitleText);
				String title = titleText.getText().toString();

				// An empty title does nothing and leaves the dialog open, so the user must type a
				// title or cancel.
				if (title.length() > 0)
				{
					resume.setTitle(title);

					createResumeDialog.dismiss();

					// Save the newly created object.
					createResume(null);
				}

			}
		});

		Button cancelButton = (Button) createResumeDialog
				.findViewById(R.id.ButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancelling also closes the activity, since a new resume cannot continue without
				// a title.
				createResumeDialog.dismiss();

				finish();
			}
		});

		createResumeDialog.show();
	}

	public void createResume(View button)
	{
		String title = resume.getTitle();

		if (title.length() > 0)
		{
			if (progressDialog == null)
			{
				progressDialog = ProgressDialog.show(this, "", "Saving...");
			}

			// A fresh ProvenResume carrying only id, title, creation time and locked=true replaces
			// the field, so after saving, exportResume always routes through the unlock screen.
			resume = new ProvenResume();
			resume.setId(resumeId);
			resume.setTitle(title);
			resume.setCreatedDate(new Date(System.currentTimeMillis()));
			resume.setLocked(true);

			CheckpointLogger.getInstance().passCheckpoint(
					"Create Proven Resume");

			// Only a first save (resumeId 0) takes the id the database assigns and then converts
			// the resume to a file; saving an existing id only writes the record.
			if (resumeId == 0)
			{
				resumeId = dataSource.saveResume(resume);

				ProvenResumeConverter.convertToResumeFile(resumeId,
						CreateResumeSectionsActivity.this,
						new OnTaskCompleted()
						{

							@Override
							public void onTaskCompleted(Object object)
							{
								String results[] = (String[]) object;

								try
								{
									if (progressDialog != null)
									{
										progressDialog.dismiss();
										progressDialog = null;
									}
								}
								catch (Exception e)
								{
								} // Do nothing.

								boolean result = Boolean
										.parseBoolean(results[0]);
								if (result == true)
								{

									CheckpointLogger.getInstance()
											.passCheckpoint("Exported Resume");
									Toast.makeText(
											CreateResumeSectionsActivity.this,
											"Resume created.", Toast.LENGTH_LONG)
											.show();
								}
								else
								{
									ViewHelper.showBasicMessage(results[1],
											"Error",
											CreateResumeSectionsActivity.this);
								}
							}
						});
			}
			else
			{
				resumeId = dataSource.saveResume(resume);
			}
		}
		else
		{
			ViewHelper.showBasicMessage(
					"Please supply a title for this resume.",
					"Missing resume name", this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getSupportMenuInflater().inflate(
				R.menu.activity_creation_resume_sections, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_export_resume:
			exportResume(null);
			break;
		default:
		}

		// Returning true marks every item as handled, including ones matching no case.
		return true;
	}
}
