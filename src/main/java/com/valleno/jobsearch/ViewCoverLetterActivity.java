/*
 * Shows one stored cover letter in an editable text field and lets the user save edits, delete the
 * letter, or step to a neighbouring letter. The letter id arrives as an intent extra, and initUI
 * opens a single SearchDataSource and loads that letter into the title and text field. onResume
 * reloads from the same open source each time the screen returns to the foreground, unless the
 * field holds unsaved edits. Saving copies the field text into the loaded model, persists it and
 * then starts a cover-letter sync. The up and down handlers replace coverLetterId and rebuild the
 * view, finishing the screen when there is no neighbour.
 */
package com.valleno.jobsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.operations.SyncManager;

public class ViewCoverLetterActivity extends SherlockActivity {
    /**
     * Model currently on screen; saveLetter mutates and stores it, so a letter must have been
     * loaded before saving.
     */
    private CoverLetter coverLetter;
    private SearchDataSource searchDataSource;
    /**
     * Id of the shown letter; moveUp and moveDown overwrite it before reloading.
     */
    private long coverLetterId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_cover_letter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 0 when the extra is absent.
        coverLetterId = getIntent().getLongExtra("com.valleno.jobsearch.COVER_LETTER_ID", 0);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so on first start this reloads the letter
        // initUI has just loaded; the guard skips reloading if the source was never opened, or if
        // the field no longer shows the loaded text, so unsaved edits stay.
        String shown = ((EditText) findViewById(R.id.LetterPreviewView)).getText().toString();
        if (searchDataSource != null && searchDataSource.isOpen()
                && (coverLetter == null || shown.equals(coverLetter.getContent()))) {
            coverLetter = searchDataSource.getCoverLetterById(coverLetterId);

            if (coverLetter != null) initExistingLetter(coverLetter);
        }
    }

    private void initUI() {
        // The source is opened only once, so the repeated initUI calls from moveUp and moveDown
        // reuse the same open connection.
        if (searchDataSource == null) {
            searchDataSource = new SearchDataSource(this);
            searchDataSource.open();
        }

        coverLetter = searchDataSource.getCoverLetterById(coverLetterId);

        // A null letter makes initExistingLetter throw, and the catch leaves whatever title and
        // text were already displayed.
        try {
            initExistingLetter(coverLetter);
        } catch (NullPointerException e) {

        }
    }

    private void initExistingLetter(CoverLetter coverLetter) {
        setTitle(coverLetter.getTitle());

        EditText letterText = (EditText) findViewById(R.id.LetterPreviewView);
        letterText.setText(coverLetter.getContent());
    }

    private void saveLetter() {
        EditText letterContentsText = (EditText) findViewById(R.id.LetterPreviewView);

        coverLetter.setContent(letterContentsText.getText().toString());
        searchDataSource.saveCoverLetter(coverLetter);

        // The sync is started only after saveCoverLetter has returned, so it runs against the
        // stored content.
        SyncManager.getInstance(this).doCoverLettersSync();

        // getCurrentFocus returns null when no view has focus; catching that lets the confirmation
        // toast still appear.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {

        }

        Toast.makeText(this, "Cover letter saved.", Toast.LENGTH_LONG).show();
    }

    private void deleteLetter() {
        // Deletion is by id; on success the screen closes, and on failure the user stays here with
        // an alert.
        if (searchDataSource.deleteCoverLetter(coverLetterId)) {
            finish();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Sorry, unable to remove the cover letter.");
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    public void moveUp(View button) {
        coverLetterId = searchDataSource.getPrevCoverLetterId(coverLetterId);

        // Only a positive id is treated as a neighbour; 0 or less ends the activity.
        if (coverLetterId > 0) {
            initUI();
        } else {
            finish();
        }
    }

    public void moveDown(View button) {
        coverLetterId = searchDataSource.getNextCoverLetterId(coverLetterId);

        if (coverLetterId > 0) {
            initUI();
        } else {
            finish();
        }
    }

    public void showDeleteLetterDialog(View button) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to delete this cover letter?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The confirmation is dismissed before deleting, so a failure alert is not shown
                // on top of it.
                dialog.cancel();

                deleteLetter();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_view_letter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save_letter:
                saveLetter();
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }
}
