/*
 * Lists the work experiences of one resume in a drag-and-drop list and lets the user open, add,
 * reorder or delete them. A CursorLoader queries the content provider for this resume's id and
 * hands each cursor to the adapter in onLoadFinished, which also switches between the empty panel
 * and the list. Checkbox changes call initMenu, which sets showDelete and invalidates the menu so
 * onPrepareOptionsMenu shows or hides the delete item. Deleting and saving the order both go
 * through the dataSource opened in onCreate, and restarting the loader through onResume refreshes
 * the list afterwards.
 */
package com.valleno.jobsearch.views.resumes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.WorkExperienceAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.WorkExperience;
import com.valleno.jobsearch.providers.WorkExperienceContentProvider;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

public class ResumeWorkExperienceListActivity extends AbstractBaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Opened once in onCreate and shared by the background delete and by updatePositions.
	 */
	private ProvenResumeDataSource dataSource;
	/**
	 * Falls back to 0 when the intent carries no extra; it is used both in the loader URI and in
	 * the intent passed to the editor.
	 */
	private long provenResumeId;
	private WorkExperienceAdapter workExperienceAdapter;
    private Menu menu;
    /**
     * Written by initMenu and read by onPrepareOptionsMenu; it starts false, so the delete item is
     * hidden until a row is checked.
     */
    private boolean showDelete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_experience_list_section);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		provenResumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		
		final DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ExperienceListView);
	
		// Init the loader
		getSupportLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor, and rows appear only once onLoadFinished swaps one
		// in.
		workExperienceAdapter = new WorkExperienceAdapter(this, null);
		resultsListView.setDragNDropAdapter(workExperienceAdapter);
	    
	    resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are cursors positioned on the tapped row, and column 0 is
				// read as the experience id.
				Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
				showExperience(cursor.getLong(0));
			}

		});
	    
	    resultsListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
			@Override
			public void onItemDrag(DragNDropListView parent, View view, int position, long id) {}

			@Override
			public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
				// A drop only reveals the save panel, and the new order is not stored until
				// updatePositions runs.
				findViewById(R.id.ButtonContainer).setVisibility(View.VISIBLE);
			}
		});
	    
	    // Every check change rescans all rows, so the delete item tracks whether at least one row
	    // is still selected.
	    workExperienceAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initMenu();
			}
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarting rather than initialising the loader re-runs the query each time, so changes
		// made in the editor appear on return; deleteExperiences and onLoadFinished also call
		// onResume to force this refresh.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	public void deleteExperiencePrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete the selected experiences?");
        builder.setCancelable(false);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The dialog is closed before the delete starts, so only the progress dialog is
            	// left on screen.
            	dialog.cancel();
            	deleteExperiences();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
        
        AlertDialog alert = builder.create();
        // Any exception from show is swallowed, and then no deletion happens.
        try {
	        alert.show();
	    } catch(Exception e) {}
	}
	
	private void deleteExperiences() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Removing experiences...");
		
		AsyncTask<Object, Object, Object> deleteTask = new AsyncTask<Object, Object, Object>() {
			
			/**
			 * Filled on the UI thread in onPreExecute, as the list draws its rows from the same
			 * cursor; the task's own thread only deletes them.
			 */
			private final List<Long> selectedIds = new ArrayList<Long>();
			
			@Override
			protected void onPostExecute(Object result) {
				// update menu visibility
				ResumeWorkExperienceListActivity.this.menu.findItem(R.id.menu_delete).setVisible(false);
				
				ResumeWorkExperienceListActivity.this.onResume();
				try {
					progressDialog.dismiss();
				} catch(Exception e) {}
			}

			@Override
			protected void onPreExecute() {
				ListView resultsListView = (ListView) ResumeWorkExperienceListActivity.this.findViewById(R.id.ExperienceListView);
				Cursor listCursor;
				
				// Each row is visited by position and its column-0 id is checked against the
				// adapter's selection, so selected rows are kept to be deleted one at a time by id.
				int len = resultsListView.getCount();

				for (int i = 0; i < len; i++) {		
					listCursor = (Cursor) workExperienceAdapter.getItem(i);
					
					if (workExperienceAdapter.isItemSelected(listCursor.getLong(0))) {
						selectedIds.add(listCursor.getLong(0));
					}
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				for (long experienceId : selectedIds) {
					// perform delete
					dataSource.deleteWorkExperience(experienceId);
				}
				
				return true;
			}
		};
		deleteTask.execute();
	}
	
	/**
	 * The stored order follows the adapter's current row order and starts at 1: after a drag that
	 * leaves three rows, they are saved with sort orders 1, 2 and 3 from top to bottom.
	 */
	public void updatePositions(View button) {
		final DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ExperienceListView);
		
		int len = resultsListView.getCount();
		Cursor cursor;
		WorkExperience experience;

		for (int i = 0; i < len; i++) {
			cursor = (Cursor) workExperienceAdapter.getItem(i);
			experience = dataSource.cursorToWorkExperience(cursor);
			
			// Update the sort order on the model
			experience.setSortOrder(i + 1);
			
			// Save the model
			dataSource.saveWorkExperience(experience);
		}
		
		Toast.makeText(this, "Sort order updated.", Toast.LENGTH_SHORT).show();
		
		// Hide the save button panel
		findViewById(R.id.ButtonContainer).setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        case R.id.menu_delete:
	        	deleteExperiencePrompt();
	            break;
	        case R.id.menu_add_new:
	        	// An id of 0 opens the editor with no existing experience.
	        	showExperience(0);
	            break;
	    }

		// Returns true for every item, including ids it does not handle.
		return true;
    }
	
	private void initMenu() {
		ListView resultsListView = (ListView) findViewById(R.id.ExperienceListView);
		Cursor listCursor;
		boolean found = false;
		
		int len = resultsListView.getCount();
		
		// The scan stops at the first selected row, because showDelete only needs to know whether
		// any row is selected.
		for (int i = 0; i < len; i++) {		
			listCursor = (Cursor) workExperienceAdapter.getItem(i);
			
			if (workExperienceAdapter.isItemSelected(listCursor.getLong(0))) {
				found = true;
				break;
			}
		}
		
		// Update the menu with selection in mind
    	showDelete = found;
    	// Invalidating the menu makes the framework call onPrepareOptionsMenu, which applies
    	// showDelete.
    	this.getSherlock().dispatchInvalidateOptionsMenu();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_import_resume_create, menu);
		// Kept so onPostExecute in deleteExperiences can reach the delete item directly.
		this.menu = menu;
		
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menu_delete);
		if (showDelete) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		
		
	    return true;
	};
	
	private void showExperience(long id) {
		// The editor receives the experience id, which is 0 for a new entry, together with the
		// resume id so the entry belongs to this resume.
		Intent i = new Intent(this, ResumeWorkExperienceActivity.class);
		i.putExtra("com.valleno.jobsearch.WORK_EXPERIENCE_ID", id);
		i.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", provenResumeId);
		startActivity(i);
	}
	
	public void createExperience(View button) {
		showExperience(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Create a new CursorLoader with the following query parameters.
		Uri uri = Uri.parse(WorkExperienceContentProvider.CONTENT_URI + "/" + provenResumeId);
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A cursor that arrives already closed triggers a reload
		if (cursor != null && cursor.isClosed()) {
			onResume();
		} else {
			workExperienceAdapter.swapCursor(cursor);
			workExperienceAdapter.notifyDataSetChanged();
			
			View noExperienceView = findViewById(R.id.NoExperiencePanel);
			View existingExperienceView = findViewById(R.id.ExistingExperienceContainer);
			
			// Both a null cursor and one with zero rows count as empty and show the create panel
			// titled "Create Experience".
			if (cursor == null || (cursor != null && cursor.getCount() == 0)) {
				setTitle("Create Experience");
				
				noExperienceView.setVisibility(View.VISIBLE);
				existingExperienceView.setVisibility(View.GONE);
			} else {
				setTitle("Experiences");
				
				noExperienceView.setVisibility(View.GONE);
				existingExperienceView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Removing the cursor means the adapter no longer refers to data the loader is releasing.
		workExperienceAdapter.swapCursor(null);
	}
}
