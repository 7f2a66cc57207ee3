/*
 * Edits the objective text of one resume. onCreate opens the data source and calls initUI, which
 * loads the resume's objective and fills the text field; saveObjective writes the field back into
 * that same object, saves it and closes the screen on success. Because saveObjective updates the
 * object loaded in initUI, initUI must run before any save.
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
import com.valleno.jobsearch.models.Objective;
import com.valleno.jobsearch.util.ViewHelper;

public class ResumeObjectiveActivity extends AbstractBaseActivity {

    /**
     * Resume the objective belongs to; 0 when the intent lacks the extra.
     */
    private long resumeId;
    private ProvenResumeDataSource dataSource;
    private ProgressDialog progressDialog;
    private Objective objective;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objective_section);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // get the id from the extras
        resumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);

        dataSource = new ProvenResumeDataSource(this);
        dataSource.open();
        
        initUI();
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
 	   
 	   switch (item.getItemId ()) {
 		  
 	   	case android.R.id.home: 
 		  finish();
 		  break;
 		  case R.id.menu_save:
 	    	 saveObjective(null);
 	    	 break;
 	   }
 	   return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
       
       getSupportMenuInflater().inflate (R.menu.activity_contact_info_section, menu);
       return true;  // true for the menu to be displayed; if false it will not be shown.
    }
    
    private void initUI() {
    	
    	// step 1 get our objective
    	objective = dataSource.getObjectiveByResumeId(resumeId);
    	
    	// An empty description leaves the text field as the layout defines it.
    	if(objective.getDescription().length() > 0){
    
    		// we have data
    		EditText objectiveText = (EditText) findViewById(R.id.ObjectiveText);
    		objectiveText.setText(objective.getDescription());
    	}
    }

    /**
     * Called with null from the save menu item and with the button from a click, so the argument
     * is not used.
     */
    public void saveObjective(View button) {
    	
    	EditText objectiveText = (EditText) findViewById(R.id.ObjectiveText);
    	
    	// The resume id is set again on every save, so the saved objective always points at this
    	// screen's resume.
    	objective.setProvenResumeId(resumeId);
    	objective.setDescription(objectiveText.getText().toString());

    	// Empty text is rejected and nothing is saved.
    	if(objective.getDescription().length() > 0){
    		
    		// The dialog is shown and dismissed around a save that runs on the UI thread; the null
    		// check prevents a second dialog.
    		if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", "Saving...");
            }
    		
    		// save
    		long id = dataSource.saveObjective(objective);

    		if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
    		
    		// Only an id greater than 0 counts as a successful save.
    		if(id > 0){
    			finish();
    		} else {
    			ViewHelper.showBasicMessage("Sorry, unable to save your objective.", "Error", this);
    		}
    	} else {
    		ViewHelper.showBasicMessage("Please supply an objective.", "Missing Data", this);
    	}
    }
}
