/*
 * Lists the user's created resumes through a cursor loader on a content provider and lets the user
 * open one, delete checked ones or create a new one. The loader is restarted in onResume, so the
 * list refreshes whenever the screen returns and after deletions. onLoadFinished switches between
 * an empty-state view and the list. Check-box changes drive initMenu, which records whether
 * anything is selected and invalidates the menu so onPrepareOptionsMenu shows or hides Delete.
 * Creating a resume saves a locked ProvenResume with the entered title and opens
 * CreateResumeSectionsActivity with its new id.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.ProvenResumeAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.providers.ProvenResumeContentProvider;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the callbacks for loader id 0, the only loader this screen uses.
 */
public class CreateResumeActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private ProvenResumeDataSource dataSource;
	private ProgressDialog progressDialog;
	/**
	 * Kept from onCreateOptionsMenu so deleteResumes can hide Delete directly once rows are
	 * removed.
	 */
	private Menu menu;
	/**
	 * True while at least one row is checked. It is set by initMenu and read by
	 * onPrepareOptionsMenu.
	 */
	private boolean showDelete;
	private ProvenResumeAdapter resumeAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_resume_create);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		
        ListView resultsListView = (ListView) findViewById(R.id.ExistingResumeListView);
        // Loader results reach the list only through onLoadFinished, which swaps the cursor into
        // the adapter.
        getSupportLoaderManager().initLoader(0, null, this);
        
        // Starts with no cursor until onLoadFinished supplies one.
        resumeAdapter = new ProvenResumeAdapter(this, null);
        resultsListView.setAdapter(resumeAdapter);
        
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
				// Column 0 of each row is treated as the resume id and passed to showResume.
				showResume(cursor.getLong(0));
			}
		});
		
		resumeAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initMenu();
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// restartLoader discards the previous query and re-queries the provider. That picks up
		// edits made in the sections screen, and this method is also called after deletions for
		// the same refresh.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	public void deleteResumePrompt(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to delete the selected resumes?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
                 // The dialog is cancelled first, then the checked rows are deleted.
                 deleteResumes();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
        });
        
        AlertDialog alertDialog = dialogBuilder.create();
        
        try{
        	alertDialog.show();
        }catch(Exception ex){}
	}
	
	/**
	 * Deletes every checked row off the UI thread. Afterwards it hides Delete, reloads the list
	 * through onResume and dismisses its own local progress dialog.
	 */
	private void deleteResumes(){
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Removing resumes...");
        new AsyncTask<Object, Object, Object>() {        	
			/**
			 * Filled on the UI thread in onPreExecute, as the list draws its rows from the same
			 * cursor; the task's own thread only deletes them.
			 */
			private final List<Long> selectedIds = new ArrayList<Long>();
			@Override
			protected void onPostExecute(Object result) {		
				menu.findItem(R.id.menu_delete).setVisible(false);
				onResume();
				
				try{progressDialog.dismiss();}catch(Exception ex){}
			}
			@Override
			protected void onPreExecute() {

				ListView resultsListView = (ListView) findViewById(R.id.ExistingResumeListView);
				
				// Visits every row the list reports and asks the adapter whether that row's id,
				// taken from column 0, is checked.
				for(int i = 0, len = resultsListView.getCount(); i < len; i++){
					Cursor cursor = (Cursor)resumeAdapter.getItem(i);
					if(resumeAdapter.isItemSelected(cursor.getLong(0))){
						selectedIds.add(cursor.getLong(0));
					}
				}
			}
			@Override
			protected Object doInBackground(Object... params) {
				for(long id : selectedIds){
					dataSource.deleteResume(id);
				}
				return true;
			}
		}.execute();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
                finish();                   
        		break;
            case R.id.menu_delete:
            	deleteResumePrompt();
                break;
            case R.id.menu_add_new:
            	addNewResume();
                break;
        }
        
        return true;    	
    }
	
	private void initMenu() {
		ListView resultsListView = (ListView) findViewById(R.id.ExistingResumeListView);
		boolean found = false;
		
		// Stops at the first checked row; with rows 0 to 4 and only row 2 checked, found becomes
		// true at i = 2.
		for(int i = 0, len = resultsListView.getCount(); i < len; i++){
			Cursor cursor = (Cursor)resumeAdapter.getItem(i);
			if(resumeAdapter.isItemSelected(cursor.getLong(0))){
				found = true;
				break;
			}
		}
		
		this.showDelete = found;
		// Invalidating the menu makes onPrepareOptionsMenu run again with the new showDelete
		// value.
		getSherlock().dispatchInvalidateOptionsMenu();
	}
	
	@SuppressLint("InlinedApi")
	private void addNewResume(){
		final Dialog createResumeDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
		createResumeDialog.setContentView(R.layout.dialog_add_proven_resume);
		createResumeDialog.setTitle("New Resume");
		
		Button saveLetterButton = (Button)createResumeDialog.findViewById(R.id.ButtonSaveLetter);
		saveLetterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText titleText = (EditText) createResumeDialog.findViewById(R.id.ResumeTitleText);	
				String title = titleText.getText().toString();
				
				// An empty title leaves the dialog open and does nothing, so the user can keep
				// typing.
				if(title.length() > 0){
					createResumeDialog.dismiss();
					
					EditText mainTitleText = (EditText) findViewById(R.id.ResumeTitleText);
					// The title is copied into the main screen's ResumeTitleText because
					// createResume reads its title from that field.
					mainTitleText.setText(title);					
					// createResume does not use its View argument, so null is passed.
					createResume(null);
				}
			}
		});
		
		Button cancelButton = (Button)createResumeDialog.findViewById(R.id.ButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createResumeDialog.dismiss();
			}
		});
		
		createResumeDialog.show();
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_import_resume_create, menu);
        this.menu = menu;
        return true;    	
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		MenuItem item = menu.findItem(R.id.menu_delete);

		if(this.showDelete){
			item.setVisible(true);
		}else{
			item.setVisible(false);
		}

		return true;		
	}
	
	private void showResume(long id){
		Intent intent = new Intent(this, CreateResumeSectionsActivity.class);
		intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", id);
		startActivity(intent);
	}
	
	public void createResume(View button){		
		EditText titleText = (EditText) findViewById(R.id.ResumeTitleText);	
		String title = titleText.getText().toString();
		
		if(title.length() > 0){
			if(this.progressDialog == null){
				this.progressDialog = ProgressDialog.show(this, "", "Saving...");
			}
		
			ProvenResume resume = new ProvenResume();
			resume.setTitle(title);
			resume.setCreatedDate(new Date(System.currentTimeMillis()));
			resume.setLocked(true);
		
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			CheckpointLogger.getInstance().passCheckpoint("Create Proven Resume");
			// saveResume returns the new row id. Only a positive id opens the sections screen;
			// otherwise nothing further happens here.
			long id = dataSource.saveResume(resume);
			
			if(id > 0){
        		resume.setId(id);
				// Tells the import chooser that started this screen that a resume was made.
				setResult(RESULT_OK, new Intent().putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true));
				Intent intent = new Intent(this, CreateResumeSectionsActivity.class);
        		intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", id);
        		startActivity(intent);
			}
		}else{
			// An empty title is rejected with a message, and nothing is saved.
			ViewHelper.showBasicMessage("Please supply a title for this resume.",
						"Missing resume name", this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and sort order request all columns of all rows in the
		// provider's default order; other code reads column 0 as the id.
		return new CursorLoader(this, ProvenResumeContentProvider.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A cursor that is already closed can't be displayed, so the query is restarted through
		// onResume instead.
		if(cursor != null && cursor.isClosed()){
			onResume();
		}else{
			resumeAdapter.swapCursor(cursor);
            resumeAdapter.notifyDataSetChanged();

			View noResumesView = findViewById(R.id.NoResumeYetContainer);
			View existingResumesView = findViewById(R.id.ExistingResumeContainer);
					
			// A null or empty cursor shows the empty-state container and the shorter title; any
			// rows show the list.
			if(cursor != null && cursor.getCount() > 0){
				this.setTitle("Create/Edit a Resume");
				noResumesView.setVisibility(View.GONE);
				existingResumesView.setVisibility(View.VISIBLE);
			}else{
				this.setTitle("Create a Resume");
				noResumesView.setVisibility(View.VISIBLE);
				existingResumesView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's cursor when the loader resets, so the list no longer reads from
        // the old cursor.
        resumeAdapter.swapCursor(null);
	}    
}
