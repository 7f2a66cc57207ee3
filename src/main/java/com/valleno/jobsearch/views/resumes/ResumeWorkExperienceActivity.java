/*
 * Edits one work-experience entry of a resume. onCreate reads both ids, takes month names from the
 * default locale and builds a year list from 1970 to the current year. initUI loads the record and
 * maps its dates to spinner positions by subtracting 1970. saveExperience reverses that mapping
 * and rebuilds dates from the spinner choices. A checked "currently working" box hides the end
 * date and is stored as an end date of epoch 0, which initUI reads back as a current position.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.WorkExperience;
import com.valleno.jobsearch.util.ViewHelper;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ResumeWorkExperienceActivity extends AbstractBaseActivity {
	/**
	 * A four-digit year in the English locale, so Integer.parseInt can read its output.
	 */
	private SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", Locale.ENGLISH);
	private long experienceId;
	private long provenResumeId;
	private ProvenResumeDataSource dataSource;
	private ProgressDialog progressDialog;
	private WorkExperience experience;
	private String[] monthArray;
	/**
	 * Position n holds the year 1970 + n, so positions and years convert by adding or subtracting
	 * 1970.
	 */
	private List<String> yearArray;
	private int currentYear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_experience_section);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// Both ids are 0 when their extras are absent, and experienceId goes straight to
		// getWorkExperience.
		experienceId = intent.getLongExtra("com.valleno.jobsearch.WORK_EXPERIENCE_ID", 0);
		provenResumeId = intent.getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		
		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		
		monthArray = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
		yearArray = new ArrayList<String>();
		Date date = new Date(System.currentTimeMillis());
		currentYear = Integer.parseInt(yearFormatter.format(date));
		// The loop is inclusive, so the last position is always the current year.
		for (int i = 1970; i <= currentYear; i++) {
			yearArray.add("" + i);
		}
		
		initUI();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_save:
				saveExperience(null);
				break;
				
			default:
				break;
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_contact_info_section, menu);
		return true;
	}
	
	private void initUI() {
		// The rest of initUI relies on getWorkExperience returning a non-null record.
		experience = dataSource.getWorkExperience(experienceId);
		
		EditText jobTitleText = (EditText) findViewById(R.id.JobTitleText);
		EditText companyNameText = (EditText) findViewById(R.id.CompanyNameText);
		EditText descriptionText = (EditText) findViewById(R.id.DescriptionText);
		final View endDateContainer = findViewById(R.id.EndDateContainer);
		CheckBox currentlyWorkingCheck = (CheckBox) findViewById(R.id.CurrentWorkCheck);
		final TextView presentlyWorkingText = (TextView) findViewById(R.id.PresentlyWorkingText);
		Spinner startMonthSpinner = (Spinner) findViewById(R.id.StartMonthSpinner);
		// Adapter positions line up with the 0-based month that Date.getMonth returns, so
		// setSelection(getMonth()) picks the matching name.
		ArrayAdapter<String> monthSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, monthArray);
		startMonthSpinner.setAdapter(monthSpinnerArrayAdapter);
		
		Spinner startYearSpinner = (Spinner) findViewById(R.id.StartYearSpinner);
		ArrayAdapter<String> yearSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearArray);
		startYearSpinner.setAdapter(yearSpinnerArrayAdapter);
		
		Spinner endMonthSpinner = (Spinner) findViewById(R.id.EndMonthSpinner);
		ArrayAdapter<String> endMonthSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, monthArray);
		endMonthSpinner.setAdapter(endMonthSpinnerArrayAdapter);
		
		Spinner endYearSpinner = (Spinner) findViewById(R.id.EndYearSpinner);
		ArrayAdapter<String> endYearSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearArray);
		endYearSpinner.setAdapter(endYearSpinnerArrayAdapter);

		jobTitleText.setText(experience.getJobTitle());
		companyNameText.setText(experience.getCompanyName());
		descriptionText.setText(experience.getDescription());
		
		if (experience.getStartDate() != null) {
			int year = Integer.parseInt(yearFormatter.format(experience.getStartDate()));
			startMonthSpinner.setSelection(experience.getStartDate().getMonth());
			startYearSpinner.setSelection(year - 1970);
		} else {
			// With no start date, the year defaults to the current year and the month spinner
			// stays on its first entry.
			startYearSpinner.setSelection(currentYear - 1970);
		}
		
		// The listener is registered before the stored end date is applied, so the setChecked call
		// below also triggers it.
		currentlyWorkingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					presentlyWorkingText.setVisibility(View.VISIBLE);
					endDateContainer.setVisibility(View.GONE);
				} else {
					presentlyWorkingText.setVisibility(View.GONE);
					endDateContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		
		if (experience.getEndDate() != null) {
			// An end date at epoch 0 marks a current position
			if (experience.getEndDate().getTime() == 0) {
				presentlyWorkingText.setVisibility(View.VISIBLE);
				endDateContainer.setVisibility(View.GONE);
				currentlyWorkingCheck.setChecked(true);
			} else {
				presentlyWorkingText.setVisibility(View.GONE);
				endDateContainer.setVisibility(View.VISIBLE);
				
				int year = Integer.parseInt(yearFormatter.format(experience.getEndDate()));
				endMonthSpinner.setSelection(experience.getEndDate().getMonth());
				endYearSpinner.setSelection(year - 1970);
			}
		} else {
			// With no end date, the end year also defaults to the current year.
			endYearSpinner.setSelection(currentYear - 1970);
		}
	}
	
	public void saveExperience(View button) {
		EditText jobTitleText = (EditText) findViewById(R.id.JobTitleText);
		EditText companyNameText = (EditText) findViewById(R.id.CompanyNameText);
		EditText descriptionText = (EditText) findViewById(R.id.DescriptionText);
		Spinner startMonthSpinner = (Spinner) findViewById(R.id.StartMonthSpinner);
		Spinner startYearSpinner = (Spinner) findViewById(R.id.StartYearSpinner);
		Spinner endMonthSpinner = (Spinner) findViewById(R.id.EndMonthSpinner);
		Spinner endYearSpinner = (Spinner) findViewById(R.id.EndYearSpinner);
		CheckBox currentlyWorkingCheck = (CheckBox) findViewById(R.id.CurrentWorkCheck);
		// Parses strings such as "March 1985", built from month name March and year position 15.
		// The result is the first day of that month.
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
		
		// A sort order of 0 marks a new entry, which goes after the existing count, so with three
		// existing entries it gets 4.
		if (experience.getSortOrder() == 0) {
			experience.setSortOrder(dataSource.getWorkExperienceCount() + 1);
		}
		experience.setProvenResumeId(provenResumeId);
		experience.setJobTitle(jobTitleText.getText().toString());
		experience.setCompanyName(companyNameText.getText().toString());
		experience.setDescription(descriptionText.getText().toString());
		
		try {
			// Spinners report -1 when nothing is selected, and in that case the stored start date
			// is left unchanged.
			if (startMonthSpinner.getSelectedItemPosition() >= 0 && startYearSpinner.getSelectedItemPosition() >= 0) {
				experience.setStartDate(formatter.parse(startMonthSpinner.getSelectedItem() + " " + (startYearSpinner.getSelectedItemPosition() + 1970)));
			}
			if (!currentlyWorkingCheck.isChecked()) {
				if (endMonthSpinner.getSelectedItemPosition() >= 0 && endYearSpinner.getSelectedItemPosition() >= 0) {
					experience.setEndDate(formatter.parse(endMonthSpinner.getSelectedItem() + " " + (endYearSpinner.getSelectedItemPosition() + 1970)));
				}
			} else {
				// A checked box stores epoch 0 whatever the end spinners show.
				experience.setEndDate(new Date(0));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Only the job title and company are required. The description and dates are not checked.
		if (experience.getJobTitle().length() > 0 && experience.getCompanyName().length() > 0) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", "Saving...");
			}
			// The save is synchronous, with the dialog shown before the call and dismissed right
			// after it.
			long id = dataSource.saveWorkExperience(experience);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Only a positive id counts as success. Otherwise the screen stays open with an error
			// message.
			if (id > 0) {
				finish();
			} else {
				ViewHelper.showBasicMessage("Sorry, unable to save your experience.", "Error", this);
			}
		} else {
			ViewHelper.showBasicMessage("You must supply the job title and company you worked for.", "Missing Data", this);
		}
	}
}
