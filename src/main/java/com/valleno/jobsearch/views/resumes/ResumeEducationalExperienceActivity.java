/*
 * Edits one education entry of a resume; the entry id and resume id come from the launching
 * intent. onCreate builds the month and year choice lists, then initUI fills the form from the
 * stored entry. Years start at 1970, so a year spinner's position is always the year minus 1970,
 * both when showing stored dates and when saveExperience turns choices back into dates. The
 * "currently" checkbox swaps the end-date pickers for a label, and a checked box is stored as an
 * end date at epoch 0. Saving needs a degree and an institution; it writes through the data source
 * and closes on success.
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
import com.valleno.jobsearch.models.EducationalExperience;
import com.valleno.jobsearch.util.ViewHelper;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ResumeEducationalExperienceActivity extends AbstractBaseActivity
{
	private long experienceId;
	private long provenResumeId;
	private ProvenResumeDataSource dataSource;
	private EducationalExperience experience;
	/**
	 * Locale.ENGLISH keeps the four-digit year in ASCII digits, so Integer.parseInt can read what
	 * format returns.
	 */
	private SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", Locale.ENGLISH);
	private List<String> yearArray;
	/**
	 * These are month names in the default locale, where index 0 is January, the same numbering
	 * Date.getMonth uses.
	 */
	private String[] monthArray;
	/**
	 * The current year is both the last year offered and the default year selection.
	 */
	private int currentYear;
	private ProgressDialog progressDialog;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_educational_experience_section); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		Intent intent = getIntent();
		experienceId = intent.getLongExtra("com.valleno.jobsearch.EDUCATIONAL_EXPERIENCE_ID",0);
		provenResumeId = intent.getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID",0);
		
		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		
		monthArray = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
		yearArray = new ArrayList<String>();
		
		Date date = new Date(System.currentTimeMillis());
		// For example, a clock in 2015 gives currentYear 2015 and 46 year choices, 1970 to 2015.
		currentYear = Integer.parseInt(yearFormatter.format(date));
		
		// Year choices run from 1970 up to the current year
		for (int i = 1970; i <= currentYear; ++i)
		{
			yearArray.add(i+"");
		}
		
		initUI();
	}	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
		    	finish();
		        break;

        case R.id.menu_save:
        	saveExperience(null);
            break;
		}
	    
	    return true;
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		 getSupportMenuInflater().inflate(R.menu.activity_contact_info_section, menu);
		 return true;
	 }	
	
	private void initUI()
	{
		experience = dataSource.getEducationalExperience(experienceId);
		
		EditText degreeText = (EditText)findViewById(R.id.DegreeText);
		EditText institutionText = (EditText)findViewById(R.id.InstitutionText);
		// These views are final because the anonymous checkbox listener below reads them.
		final CheckBox currentlyWorkingCheck = (CheckBox)findViewById(R.id.CurrentWorkCheck);		
		final TextView presentlyWorkingText = (TextView)findViewById(R.id.PresentlyWorkingText);		
		EditText descriptionText = (EditText)findViewById(R.id.DescriptionText);
		final View endDateContainer = findViewById(R.id.EndDateContainer);
		
		Spinner startMonthSpinner = (Spinner)findViewById(R.id.StartMonthSpinner);
		// Start and end spinners get separate adapters over the same month and year arrays.
		ArrayAdapter<String> monthSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, monthArray);
		startMonthSpinner.setAdapter(monthSpinnerArrayAdapter);		
		Spinner startYearSpinner = (Spinner)findViewById(R.id.StartYearSpinner);
		ArrayAdapter<String> yearSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearArray);
		startYearSpinner.setAdapter(yearSpinnerArrayAdapter);
		
		Spinner endMonthSpinner = (Spinner)findViewById(R.id.EndMonthSpinner);
		ArrayAdapter<String> endMonthSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, monthArray);
		endMonthSpinner.setAdapter(endMonthSpinnerArrayAdapter);		
		Spinner endYearSpinner = (Spinner)findViewById(R.id.EndYearSpinner);
		ArrayAdapter<String> endYearSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, yearArray);
		endYearSpinner.setAdapter(endYearSpinnerArrayAdapter);		
		
		degreeText.setText(this.experience.getDegree());
		institutionText.setText(this.experience.getInstitution());
		descriptionText.setText(this.experience.getDescription());
		
		if (this.experience.getStartDate() != null)
		{
			int year = Integer.parseInt(yearFormatter.format(this.experience.getStartDate()));
			
			// getMonth is zero-based, which matches the month spinner's positions.
			startMonthSpinner.setSelection(this.experience.getStartDate().getMonth());
			// For example, a start date in 2012 selects position 42.
			startYearSpinner.setSelection(year-1970);
		}
		else
		{
			// With no start date, the year defaults to the current year and the month stays at the
			// first entry.
			startYearSpinner.setSelection(currentYear-1970);
		}
		
		// The listener is attached before setChecked(true) below, so restoring a checked box also
		// runs it; the visibility is also set directly in that branch.
		currentlyWorkingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				if (isChecked)
				{
					presentlyWorkingText.setVisibility(View.VISIBLE);
					endDateContainer.setVisibility(View.GONE);
				}
				else
				{
					presentlyWorkingText.setVisibility(View.GONE);
					endDateContainer.setVisibility(View.VISIBLE);
				}				
			}

		});	
		
		// A null end date shows the end pickers defaulting to the current year, with the box left
		// unchecked.
		if (this.experience.getEndDate() != null)
		{
			// An end date of 0 marks an ongoing experience
			if (this.experience.getEndDate().getTime() == 0)
			{
				presentlyWorkingText.setVisibility(View.VISIBLE);
				endDateContainer.setVisibility(View.GONE);
				currentlyWorkingCheck.setChecked(true);
			}
			else
			{
				presentlyWorkingText.setVisibility(View.GONE);
				endDateContainer.setVisibility(View.VISIBLE);
				
				int year = Integer.parseInt(yearFormatter.format(this.experience.getEndDate()));
				endMonthSpinner.setSelection(this.experience.getEndDate().getMonth());
				endYearSpinner.setSelection(year-1970);	
			}
		}	
		else
		{
			endYearSpinner.setSelection(currentYear-1970);	
		}
	}	
	
	public void saveExperience(View button)
	{
		EditText degreeText = (EditText)findViewById(R.id.DegreeText);
		EditText institutionText = (EditText)findViewById(R.id.InstitutionText);
		CheckBox currentlyWorkingCheck = (CheckBox)findViewById(R.id.CurrentWorkCheck);
		EditText descriptionText = (EditText)findViewById(R.id.DescriptionText);
		
		Spinner startMonthSpinner = (Spinner)findViewById(R.id.StartMonthSpinner);

		Spinner startYearSpinner = (Spinner)findViewById(R.id.StartYearSpinner);

		Spinner endMonthSpinner = (Spinner)findViewById(R.id.EndMonthSpinner);

		Spinner endYearSpinner = (Spinner)findViewById(R.id.EndYearSpinner);
		
		// This pattern reverses the spinner labels: a month name plus a four-digit year, such as
		// "March 2015".
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");	
		
		// Sort order 0 means the entry has no place yet; it goes after the current count, so with
		// 3 entries it gets 4.
		if (this.experience.getSortOrder() == 0)
			this.experience.setSortOrder(dataSource.getEducationalExperienceCount() + 1);
		
		this.experience.setProvenResumeId(this.provenResumeId);
		this.experience.setDegree(degreeText.getText().toString());
		this.experience.setInstitution(institutionText.getText().toString());
		this.experience.setDescription(descriptionText.getText().toString());

		try 
		{
			// A position of -1 means nothing is selected, so the date is left as it was.
			if (startMonthSpinner.getSelectedItemPosition() >= 0 &&
				startYearSpinner.getSelectedItemPosition() >= 0)
			{
				// The year comes from the position, not the item text: position 45 plus 1970 gives
				// 2015, so the string parsed is, for example, "March 2015".
				this.experience.setStartDate(formatter.parse(startMonthSpinner.getSelectedItem() + " " + (startYearSpinner.getSelectedItemPosition()+1970)));
			}
			
			if (!currentlyWorkingCheck.isChecked())
			{
				if (endMonthSpinner.getSelectedItemPosition() >= 0 &&
						endYearSpinner.getSelectedItemPosition() >= 0)
				{
					this.experience.setEndDate(formatter.parse(endMonthSpinner.getSelectedItem() + " " + (endYearSpinner.getSelectedItemPosition()+1970)));
				}
			}
			else
			{
				// Epoch 0 is the ongoing marker that initUI reads back to recheck the box.
				this.experience.setEndDate(new Date(0));
			}
		} 
		catch (ParseException e) 
		{
			// On a parse failure the affected date keeps its previous value, and the save goes on.
			e.printStackTrace();
		}
		
		// Validation runs after the fields are copied, so a rejected save still leaves the edits
		// on the in-memory entry.
		if (this.experience.getDegree().length() > 0 &&
			this.experience.getInstitution().length() > 0)
		{
			if (progressDialog == null)
			    progressDialog = ProgressDialog.show(this, "", "Saving...");
	
			long id = dataSource.saveEducationalExperience(this.experience);
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}	
			
			// As with contact info, only a positive id counts as saved, and only then does the
			// screen close.
			if (id > 0)
			{
				finish();
			}
			else
			{
				ViewHelper.showBasicMessage("Sorry, unable to save your experience.", "Error", this);
			}	
		}
		else
		{
			ViewHelper.showBasicMessage("You must supply the degree and institution.", "Missing Data", this);
		}		
	}	
	
}
