/*
 * Shows the references of one resume in a drag-and-drop list fed by a cursor loader, and lets the
 * user open, add, reorder and delete them. The loader queries the reference content provider under
 * the resume id from the launching intent, and onLoadFinished swaps the cursor into the adapter
 * and switches between the empty panel and the list. Dropping a row only reveals a button
 * container, and its handler writes every row's position back as a 1-based sort order. Checkbox
 * changes recompute showDelete and invalidate the menu, so the delete item is visible only while a
 * row is selected. Deletion runs in an AsyncTask and then reloads the list through onResume.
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
import com.valleno.jobsearch.adapters.ReferenceAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.Reference;
import com.valleno.jobsearch.providers.ReferenceContentProvider;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

public class ResumeReferenceListActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Read from the intent extra and 0 when the extra is absent. It is appended to the provider
	 * URI and passed on to the reference edit screen.
	 */
	private long provenResumeId;
	private ProvenResumeDataSource dataSource;
	private ReferenceAdapter referenceAdapter;
	/**
	 * Set only by initMenu and read by onPrepareOptionsMenu to decide whether the delete item
	 * shows.
	 */
	private boolean showDelete;
	/**
	 * Kept from onCreateOptionsMenu so the delete task can hide the delete item directly. It is
	 * null until the menu has been created.
	 */
	private Menu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reference_list_section);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		dataSource = new ProvenResumeDataSource(this);
		dataSource.open();
		
		provenResumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		
		DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ReferenceListView);
		getSupportLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor, and onLoadFinished supplies one once the query
		// completes.
		referenceAdapter = new ReferenceAdapter(this, null);
		resultsListView.setDragNDropAdapter(referenceAdapter);
		
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
				// Column 0 of each row is treated as the reference id, and the selection and
				// delete scans below make the same assumption.
				showReference(cursor.getLong(0));
			}
		});
		
		resultsListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
			@Override
			public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
				// A drop only reveals the save button, and the new order is not stored until
				// updatePositions runs.
				findViewById(R.id.ButtonContainer).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onItemDrag(DragNDropListView parent, View view, int position, long id) {}
		});
		
		referenceAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle rescans all rows, so the delete item follows the current selection.
				initMenu();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarting on every resume re-queries the provider, so edits made on the reference
		// screen appear on return. Other methods call onResume directly to force the same reload.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Takes a View so it can serve as a button click handler. Rows are numbered in the order
	 * referenceAdapter.getItem returns them, so position n is stored as sort order n + 1. That
	 * gives 1 for the first row and 3 for the third, with one save per row.
	 */
	public void updatePositions(View button) {
		DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ReferenceListView);
		int len = resultsListView.getCount();
		
		for (int i = 0; i < len; i++) {
			Cursor cursor = (Cursor) referenceAdapter.getItem(i);
			Reference reference = dataSource.cursorToReference(cursor);
			reference.setSortOrder(i + 1);
			dataSource.saveReference(reference);
		}
		Toast.makeText(this, "Sort order updated.", Toast.LENGTH_SHORT).show();
		// The button stays hidden until the next drop.
		findViewById(R.id.ButtonContainer).setVisibility(View.GONE);
	}
	
	public void deleteReferencePrompt() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage("Are you sure you want to delete the selected references?");
		// With cancelable off, only the two buttons close the prompt.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				deleteReferences();
			}
		});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog = dialogBuilder.create();
		// Any exception from show is ignored, and the prompt simply does not appear.
		try {
			alertDialog.show();
		} catch (Exception e) {}
	}
	
	private void deleteReferences() {
		// The progress dialog is shown before the task starts and dismissed in onPostExecute.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Removing references...");
		new AsyncTask<Object, Object, Object>() {
			/**
			 * Filled on the UI thread in onPreExecute, as the list draws its rows from the same
			 * cursor; the task's own thread only deletes them.
			 */
			private final List<Long> selectedIds = new ArrayList<Long>();
			
			@Override
			protected void onPostExecute(Object result) {
				// Hides the delete item and reloads the list so the deleted rows disappear.
				menu.findItem(R.id.menu_delete).setVisible(false);
				onResume();
				
				try {
					progressDialog.dismiss();
				} catch (Exception e) {}
			}
			
			@Override
			protected void onPreExecute() {
				// Scans every row and keeps each one whose id the adapter reports as selected.
				ListView resultsListView = (ListView) findViewById(R.id.ReferenceListView);
				int len = resultsListView.getCount();
				
				for (int i = 0; i < len; i++) {
					Cursor cursor = (Cursor) referenceAdapter.getItem(i);
					if (referenceAdapter.isItemSelected(cursor.getLong(0))) {
						selectedIds.add(cursor.getLong(0));
					}
				}
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// The returned value is never read.
				for (long id : selectedIds) {
					dataSource.deleteReference(id);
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
				deleteReferencePrompt();
				break;
			
			case R.id.menu_add_new:
				// An id of 0 opens the edit screen for a new reference.
				showReference(0);
				break;
				
			default:
				break;
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
	
	/**
	 * The scan stops at the first selected row. With no rows, showDelete ends up false.
	 */
	private void initMenu() {
		ListView resultsListView = (ListView) findViewById(R.id.ReferenceListView);
		boolean found = false;
		int len = resultsListView.getCount();
		
		for (int i = 0; i < len; i++) {
			Cursor cursor = (Cursor) referenceAdapter.getItem(i);
			if (referenceAdapter.isItemSelected(cursor.getLong(0))) {
				found = true;
				break;
			}
		}
		showDelete = found;
		// Invalidating the menu makes onPrepareOptionsMenu run again, and it reads the updated
		// showDelete.
		getSherlock().dispatchInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu must contain menu_delete, because onPrepareOptionsMenu and the delete
		// task look it up without a null check.
		getSupportMenuInflater().inflate(R.menu.activity_import_resume_create, menu);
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
	}
	
	private void showReference(long referenceId) {
		Intent intent = new Intent(this, ResumeReferenceActivity.class);
		intent.putExtra("com.valleno.jobsearch.REFERENCE_ID", referenceId);
		intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", provenResumeId);
		startActivity(intent);
	}
	
	public void createReference(View button) {
		showReference(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The URI is the base URI, a slash and the resume id, so id 42 queries CONTENT_URI/42. The
		// null projection, selection and sort order leave those choices to the provider.
		Uri uri = Uri.parse(ReferenceContentProvider.CONTENT_URI + "/" + provenResumeId);
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A closed cursor cannot be shown, so the loader is restarted instead of swapping it in.
		if (cursor != null && cursor.isClosed()) {
			onResume();
		} else {
			// A NullPointerException from the swap or from the view lookups is swallowed, and the
			// screen is left as it was.
			try {
				referenceAdapter.swapCursor(cursor);
				referenceAdapter.notifyDataSetChanged();
				
				View noReferenceView = findViewById(R.id.NoReferencePanel);
				View existingReferenceView = findViewById(R.id.ExistingReferenceContainer);
				// A null or empty cursor shows the no-reference panel titled "Create Reference".
				// One or more rows shows the list titled "References".
				if (cursor != null && cursor.getCount() > 0) {
					setTitle("References");
					noReferenceView.setVisibility(View.GONE);
					existingReferenceView.setVisibility(View.VISIBLE);
				} else {
					setTitle("Create Reference");
					noReferenceView.setVisibility(View.VISIBLE);
					existingReferenceView.setVisibility(View.GONE);
				}
			} catch (NullPointerException npe) {}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the adapter no longer reads from
		// it.
		referenceAdapter.swapCursor(null);
	}
}
