/*
 * Edits the single skills text of one resume. onCreate opens the data source and loads that
 * resume's Skill record into the text box. saveSkills, reached from the save menu item or a
 * button, writes the text back and closes the screen when the save reports a positive id.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.Skill;
import com.valleno.jobsearch.util.ViewHelper;

public class ResumeSkillActivity  extends AbstractBaseActivity {
	private long resumeId;
	private ProvenResumeDataSource dataSource;
	private ProgressDialog progressDialog;
	private Skill skill;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skill_section);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The resume id is 0 when the extra is absent.
		resumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		
		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		
		initUI();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_save:
				saveSkills(null);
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
		// initUI relies on getSkillByResumeId returning a Skill with a non-null description. The
		// box is filled only when that description is non-empty.
		skill = dataSource.getSkillByResumeId(resumeId);
		
		if (skill.getDescription().length() > 0) {
			EditText skillText = (EditText) findViewById(R.id.SkillText);
			skillText.setText(skill.getDescription());
		}
	}
	
	public void saveSkills(View button) {
		EditText skillText = (EditText) findViewById(R.id.SkillText);
		
		// The resume id is set on every save, so the record is tied to this resume.
		skill.setProvenResumeId(resumeId);
		skill.setDescription(skillText.getText().toString());
		
		// Empty text is rejected with a message before anything is written.
		if (skill.getDescription().length() > 0) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", "Saving...");
			}
			
			// The save is a synchronous call on the main thread, with the dialog shown before it
			// and dismissed after it.
			long id = dataSource.saveSkill(skill);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Only a positive id counts as success. Zero or a negative id keeps the screen open
			// and shows an error.
			if (id > 0) {
				finish();
			} else {
				ViewHelper.showBasicMessage("Sorry, unable to save your skills.", "Error", this);
			}
		} else {
			ViewHelper.showBasicMessage("Please supply your skills.", "Missing Data", this);
		}
	}
}
