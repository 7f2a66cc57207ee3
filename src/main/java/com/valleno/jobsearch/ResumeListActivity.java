/*
 * Lists stored resumes from the resume content provider and lets the user open, unlock or
 * bulk-delete them. A loader feeds rows to the ResumeAdapter. Checking a row calls initMenu, which
 * scans the rows for a selected id, stores the result in showDelete and invalidates the menu so
 * onPrepareOptionsMenu shows or hides the delete item. Choosing delete asks for confirmation, then
 * a background task removes each selected resume's database row, files and linked record, hides
 * the delete item and reloads the list through onResume. Tapping a row opens the file in an
 * external viewer (or, with none installed, a resume with an online copy in ViewResumeActivity)
 * or, for a locked row, starts the unlock screen first.
 */
package com.valleno.jobsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.adapters.ResumeAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.providers.ResumeContentProvider;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.resumes.UnlockResumeActivity;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResumeListActivity extends AbstractResumeListActivity {

	private SideNavigationView sideNavigationView;
	/**
	 * Set only by initMenu and read by onPrepareOptionsMenu to decide whether the delete item is
	 * visible.
	 */
	private boolean showDelete;
	/**
	 * Kept from onCreateOptionsMenu so the delete task can hide the delete item directly when it
	 * finishes.
	 */
	private Menu menu;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup side navigation
        sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setVisibility(View.VISIBLE);
        sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
        sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, searchDataSource));
        sideNavigationView.setHighlight("Resumes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced with the side navigation icon, and the home item toggles that
        // menu in onOptionsItemSelected.
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
        
        ListView resultsListView = (ListView) findViewById(R.id.ResumeListView);
        // Loader id 0 is the one onResume restarts; onCreateLoader below defines its query.
        getSupportLoaderManager().initLoader(0, null, this);
        // Starts with a null cursor, so the list is empty until a cursor is supplied.
        resumeAdapter = new ResumeAdapter(this, null, R.layout.resume_row_list_layout);
        resultsListView.setAdapter(resumeAdapter);
        
        // Registers the checkbox listener that drives the delete menu item.
        updateUI();
    }

    @Override
    public void onResume() {
    	super.onResume();

    	if (resumeAdapter == null) {
    		if(resumeAdapter.getOnCheckedChangeListeners().size() == 0) {
    			resumeAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					initMenu();
    				}
    			});
    		}
    	} else {
    		// Restarting loader 0 queries the provider again, so rows removed by deleteResumes and
    		// other changes show in the list.
    		getSupportLoaderManager().restartLoader(0, null, this);
    	}
    }

	private void deleteResume(Resume currentResume) {
		boolean deleted;
		// Files are removed only when the database row was deleted, so a failed delete leaves the
		// resume and its files together.
		deleted = searchDataSource.deleteResume(currentResume.getId());
		if(deleted) {
			String root = Environment.getExternalStorageDirectory().toString();
			
			// Get model.Resume file.
			File htmlFileObj = new File(root + "/resumes/" + currentResume.getHtmlFilename());
			File resumeFileObj = new File(root + "/resumes/" + currentResume.getFilename());
			
			htmlFileObj.delete();
			resumeFileObj.delete();
			
			// If the resume has an associated resume on Proven, then delete that too
			if(currentResume.getProvenResumeId() > 0) {
				ProvenResumeDataSource resumeDataSource = new ProvenResumeDataSource(this);
				resumeDataSource.open();
				resumeDataSource.deleteResume(currentResume.getProvenResumeId());
			}
		}
	}

	private void deleteResumes() {
    	final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Removing resumes...");

		new AsyncTask<Object, Object, Object>() {
			/**
			 * Filled on the UI thread in onPreExecute, as the list draws its rows from the same
			 * cursor; the task's own thread only deletes them.
			 */
			private final List<Resume> selected = new ArrayList<Resume>();
			@Override
			protected void onPostExecute(Object result) {
				// Hides the item at once instead of waiting for initMenu; onResume then restarts
				// the loader so the deleted rows disappear.
				menu.findItem(R.id.menu_delete).setVisible(false);
				ResumeListActivity.this.onResume();
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			};
			@Override
			protected void onPreExecute() {
				ListView resultsListView = (ListView) findViewById(R.id.ResumeListView);
				if (resultsListView != null) {
					int len = resultsListView.getCount();
					// Walks every row and keeps those whose first column, the row id, is marked
					// selected in the adapter, the same test initMenu uses.
					for (int i = 0; i < len; ++i) {
						Cursor cursor = (Cursor) resumeAdapter.getItem(i);
						if (resumeAdapter.isItemSelected(cursor.getLong(0))) {
							Resume resume = searchDataSource.cursorToResume(cursor);
							resume.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("id")));
							selected.add(resume);
						}
					}
				}
			}
			@Override
			protected Object doInBackground(Object... params) {
				for (Resume resume : selected) {
					deleteResume(resume);
				}
				return true;
			}
		}.execute();
    }
    
    public void deleteResumePrompt() {
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	
    	// set/modify dialog characteristics
    	dialogBuilder.setMessage("Are you sure you want to delete the selected resumes?");
    	dialogBuilder.setCancelable(false);
    	dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		// The prompt closes before the task starts; deleteResumes shows its own progress
    		// dialog.
    		dialog.cancel();
    		
    		deleteResumes();
    	}
    	});
    	
    	dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		dialog.cancel();
    	}
    	});
    	
    	android.app.AlertDialog alert = dialogBuilder.create();
    	// Any exception from show is ignored, so in that case the prompt simply does not appear.
    	try {
			alert.show();
		}
		catch(Exception e) {}
    }
    
    public void updateUI() {
    	if(resumeAdapter != null) {
    		// Adding only when no listener is registered keeps repeated calls from stacking
    		// listeners, each of which would rerun initMenu.
    		if(resumeAdapter.getOnCheckedChangeListeners().size() == 0) {
    			resumeAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					initMenu();
    				}
    			});
    		}
    	}
    }
    
    private void initMenu() {
		// See if we should enable the delete
		ListView resultsListView = (ListView) findViewById(R.id.ResumeListView);
		boolean found = false;
		// Stops at the first selected row; with no rows, or none selected, showDelete becomes
		// false.
		int len = resultsListView.getCount();
		for(int i = 0; i < len; i++) {
			Cursor cursor = (Cursor) resumeAdapter.getItem(i);
			if(resumeAdapter.isItemSelected(cursor.getLong(0))) {
        		found = true;
        		break;
        	}
		}
		
		showDelete = found;
		// Invalidation makes the framework call onPrepareOptionsMenu, which applies showDelete to
		// the delete item.
		getSherlock().dispatchInvalidateOptionsMenu();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_resume_list, menu);
		this.menu = menu;
		return true;
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) { 
		super.onPrepareOptionsMenu(menu); 
		MenuItem item = menu.findItem(R.id.menu_delete);
			
		if(showDelete) {
			item.setVisible(true);
		}
		else {
			item.setVisible(false);
		}
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_delete:
            	deleteResumePrompt();
                break;
            case R.id.menu_import:
            	showImportResumeActivity();
            	break;
            case android.R.id.home:
            	sideNavigationView.toggleMenu();
        		break;
		}
		// Every item also goes to the superclass, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void resumeExportComplete() {
		// Open the resume again: the export saved it under the builder resume's id
		Resume resume = searchDataSource.getResumeByProvenResumeId(this.currentResumeId);
		displayResume(resume);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
		Resume resume = searchDataSource.cursorToResume(cursor);
		
		// See if this is a locked Proven resume
		int lockedIndex = cursor.getColumnIndex("locked");
		int provenResumeIdIndex = cursor.getColumnIndex("id");
		if(lockedIndex > -1) {
			// The export after unlocking takes the builder resume's id, the "id" column.
			this.currentResumeId = cursor.getLong(provenResumeIdIndex);
			
			int isLocked = cursor.getInt(lockedIndex);
			long provenResumeId = cursor.getLong(provenResumeIdIndex);
			// A locked value of 1 passes the id column value to UnlockResumeActivity instead of
			// opening the file; any other value opens it directly.
			if(isLocked == 1){
				// Launch the export activity
				Intent intent = new Intent(this, UnlockResumeActivity.class);
				intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", provenResumeId);
				startActivityForResult(intent, SHARE_RESUME_RESULT);
				return;
			}
		}
		
		displayResume(resume);
	}
	
	private void displayResume(Resume resume) {
		// Get model.Resume file.
		String root = Environment.getExternalStorageDirectory().toString();
		File fileObject = new File(root + "/resumes/" + resume.getFilename());
			
		// display file
		String type = resume.getFileType();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
	    // The resume's stored file type serves as the MIME type, so the system picks a matching
	    // viewer.
	    intent.setDataAndType(Uri.fromFile(fileObject), type);
	    
	    // Make sure that we an viewer for the document type
	    PackageManager packageManager = getPackageManager();
	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
	    // Checking for a handler first avoids the ActivityNotFoundException that startActivity
	    // throws when no app can view this type; a message is shown instead.
	    boolean isIntentSafe = activities.size() > 0;
	    if(isIntentSafe) {
	    	startActivity(intent);
	    }
	    else if(resume.getResumeUrl() != null && resume.getResumeUrl().length() > 0) {
	    	// A resume with an online copy is viewed online instead.
	    	Intent viewIntent = new Intent(this, ViewResumeActivity.class);
	    	viewIntent.putExtra("com.valleno.jobsearch.RESUME_ID", resume.getId());
	    	startActivity(viewIntent);
	    }
	    else {
	    	ViewHelper.showBasicMessage("Sorry, unable to preview this type of document. You need an Android application that supports viewing this type of document.", "No Application", this);
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection, selection or sort order is given, so every column of every resume row
		// comes back in the provider's default order.
		return new CursorLoader(this,
		        ResumeContentProvider.CONTENT_URI, null, null, null, null);
	}
}
