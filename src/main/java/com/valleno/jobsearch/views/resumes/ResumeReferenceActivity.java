/*
 * Creates or edits one reference of a resume. initUI loads the reference for the id in the intent
 * and fills four text fields. saveReference copies the fields back into that same object, checks
 * the required ones and saves; a successful save closes the screen, and a failure shows a message
 * and keeps the form open. A reference whose sort order is 0 is treated as new and gets a sort
 * order before it is saved.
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
import com.valleno.jobsearch.models.Reference;
import com.valleno.jobsearch.util.ViewHelper;

public class ResumeReferenceActivity extends AbstractBaseActivity {

    private ProvenResumeDataSource dataSource;
    /**
     * 0 when the intent lacks the extra.
     */
    private long referenceId;
    /**
     * Set on the reference at each save, so it always belongs to this resume.
     */
    private long provenResumeId;
    private ProgressDialog progressDialog;
    private Reference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference_section);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the id from the extras
        Intent intent = getIntent();
        referenceId = intent.getLongExtra("com.valleno.jobsearch.REFERENCE_ID", 0);
        provenResumeId = intent.getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);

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
                saveReference(null);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.activity_contact_info_section, menu);
        return true; // true for the menu to be displayed; if false it will
                     // not be shown.
    }

    private void initUI() {

        // This object is kept and updated by saveReference, so initUI must run before any save.
        reference = dataSource.getReference(referenceId);

        EditText nameText = (EditText) findViewById(R.id.NameText);
        EditText titleText = (EditText) findViewById(R.id.TitleText);
        EditText organizationText = (EditText) findViewById(R.id.OrganizationText);
        EditText contactMethodText = (EditText) findViewById(R.id.ContactMethodText);

        nameText.setText(reference.getName());
        titleText.setText(reference.getTitle());
        organizationText.setText(reference.getOrganization());
        contactMethodText.setText(reference.getContactMethod());
    }

    public void saveReference(View button) {

        EditText nameText = (EditText) findViewById(R.id.NameText);
        EditText titleText = (EditText) findViewById(R.id.TitleText);
        EditText organizationText = (EditText) findViewById(R.id.OrganizationText);
        EditText contactMethodText = (EditText) findViewById(R.id.ContactMethodText);

        // With 3 references counted the new one gets 4. The value is set before validation, so a
        // rejected save keeps it on the object for the next attempt.
        if (reference.getSortOrder() == 0) {

            // we are a new reference set the sort order to an integer one greater than all
            // the existing references.
            reference.setSortOrder(dataSource.getReferenceCount() + 1);
        }

        reference.setProvenResumeId(provenResumeId);
        reference.setName(nameText.getText().toString());
        reference.setTitle(titleText.getText().toString());
        reference.setOrganization(organizationText.getText().toString());
        reference.setContactMethod(contactMethodText.getText().toString());

        // Name and contact method are required; title and organization may be empty.
        if (reference.getName().length() > 0 && reference.getContactMethod().length() > 0) {

            // The dialog is shown and dismissed around a save that runs on the UI thread; the null
            // check prevents a second dialog.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", "Saving...");
            }

            // save
            long id = dataSource.saveReference(reference);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only an id greater than 0 counts as a successful save.
            if (id > 0) {
                finish();
            } else {
                ViewHelper.showBasicMessage("Sorry, unable to save your reference.", "Error", this);
            }
        } else {
            ViewHelper.showBasicMessage(
                    "You must supply the reference name and contact method.",
                    "Missing Data", this);
        }
    }
}
