/*
 * Edits the contact details of one resume, chosen by the resume id passed in the launching intent.
 * onCreate opens the data source before initUI, which loads the stored ContactInfo and copies each
 * non-empty field into its EditText. saveContactInfo is reached from the save menu item or a
 * button. It copies all five fields back into that same object and requires a first and last name.
 * It then writes the object through the data source and closes the screen only when the write
 * returns a positive id.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ContactInfo;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.Hashtable;

public class ResumeContactInfoActivity extends AbstractBaseActivity 
{
	/**
	 * This is loaded once in initUI and reused by saveContactInfo, so a save writes back the
	 * object fetched for this resume rather than a new one.
	 */
	private ContactInfo contactInfo;
	private ProvenResumeDataSource dataSource;
	private long resumeId;
	private ProgressDialog progressDialog;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_info_section); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		Intent intent = getIntent();
		// A missing extra yields resume id 0.
		resumeId = intent.getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID",0);
		
		dataSource = new ProvenResumeDataSource(this);
		// The source must be open before initUI, because initUI queries it straight away.
		dataSource.open();
		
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
            // A null View is passed because saveContactInfo never reads its argument.
            saveContactInfo(null);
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
		// Each field is checked with length(), so the returned object and its strings are expected
		// to be non-null.
		contactInfo = dataSource.getContactInfoByResumeId(resumeId);
		
		 // Empty stored values are skipped, leaving whatever the layout shows in that field.
		 if (contactInfo.getFirstName().length() > 0)
		 {
			 EditText firstNameText = (EditText)findViewById(R.id.FirstNameText);
			 firstNameText.setText(contactInfo.getFirstName());
		 }
		 
		 if (contactInfo.getLastName().length() > 0)
		 {
			 EditText lastNameText = (EditText)findViewById(R.id.LastNameText);
			 lastNameText.setText(contactInfo.getLastName());
		 }	
		 
		 if (contactInfo.getEmail().length() > 0)
		 {
			 EditText emailText = (EditText)findViewById(R.id.EmailText);
			 emailText.setText(contactInfo.getEmail());
		 }	
		 
		 if (contactInfo.getAddress().length() > 0)
		 {
			 EditText addressText = (EditText)findViewById(R.id.AddressText);
			 addressText.setText(contactInfo.getAddress());
		 }	
		 
		 if (contactInfo.getPhone().length() > 0)
		 {
			 EditText phoneText = (EditText)findViewById(R.id.PhoneText);
			 phoneText.setText(contactInfo.getPhone());
		 }	
	}
	
	public void saveContactInfo(View button)
	{
		EditText firstNameText = (EditText)findViewById(R.id.FirstNameText);
		EditText lastNameText = (EditText)findViewById(R.id.LastNameText);
		EditText emailText = (EditText)findViewById(R.id.EmailText);	
		EditText addressText = (EditText)findViewById(R.id.AddressText);
		EditText phoneText = (EditText)findViewById(R.id.PhoneText);	
		
		// The resume id is set on every save so the record is always tied to the resume this
		// screen was opened for.
		contactInfo.setProvenResumeId(resumeId);
		contactInfo.setFirstName(firstNameText.getText().toString());
		contactInfo.setLastName(lastNameText.getText().toString());
		contactInfo.setEmail(emailText.getText().toString());
		contactInfo.setPhone(phoneText.getText().toString());
		contactInfo.setAddress(addressText.getText().toString());
		
		// Only first and last name are required; email, phone and address may be empty.
		if (contactInfo.getFirstName().length() > 0 && contactInfo.getLastName().length() > 0)
		{
			if (progressDialog == null)
			    progressDialog = ProgressDialog.show(this, "", "Saving...");
	
			// A positive id means the row was written; 0 or a negative value takes the error
			// branch.
			long id = dataSource.saveContactInfo(contactInfo);
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}	
			
			if (id > 0)
			{
				// The email checkpoint fires only when an email was entered and the save
				// succeeded.
				if (contactInfo.getEmail().length() > 0)
				{
					Hashtable<String,String> properties = new Hashtable<String,String>();
					properties.put("email", contactInfo.getEmail());
					CheckpointLogger.getInstance().passCheckpoint("Resume Email", properties);
				}
				
				// The screen closes only on success; on failure it stays open so the user can
				// retry.
				finish();
			}
			else
			{
				ViewHelper.showBasicMessage("Sorry, unable to save the contact information.", "Error", this);
			}	
		}
		else
		{
			ViewHelper.showBasicMessage("You must supply your name before saving your contact information.", "Missing Data", this);
		}
	}
}
