/*
 * Lists the educational experiences of one resume and lets the user open, add, reorder and
 * bulk-delete them. A CursorLoader queries the content provider URI with the resume id appended,
 * and onLoadFinished swaps the result into the adapter. onResume restarts that loader, so changes
 * made on the detail screen or by a delete show up on return. Dropping a dragged row only reveals
 * a button container, and updatePositions then writes each row's position back as its sort order.
 * Checking a row runs initMenu, which sets showDelete and invalidates the options menu so
 * onPrepareOptionsMenu shows or hides the delete item; deletion runs in an AsyncTask and reloads
 * the list afterward.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.EducationalExperienceAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.EducationalExperience;
import com.valleno.jobsearch.providers.EducationalExperienceContentProvider;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

public class ResumeEducationalExperienceListActivity extends AbstractBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Backs the drag-and-drop list and holds which rows are checked; initMenu and
     * deleteExperiences read that selection through isItemSelected.
     */
    private EducationalExperienceAdapter educationalExperienceAdapter;
    /**
     * Opened in onCreate and used directly for sort-order saves and deletes, outside the loader's
     * query.
     */
    private ProvenResumeDataSource dataSource;
    /**
     * Resume whose experiences are listed; it is 0 when the intent lacks the extra, and it is both
     * appended to the provider URI and passed on to the detail screen.
     */
    private long provenResumeId;
    /**
     * Kept from onCreateOptionsMenu so the delete task's onPostExecute can hide the delete item
     * directly.
     */
    private Menu menu;
    /**
     * True while at least one row is checked; onPrepareOptionsMenu reads it each time the menu is
     * rebuilt.
     */
    private boolean showDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_educational_experience_list_section);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dataSource = new ProvenResumeDataSource(this);
        dataSource.open();
        provenResumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);

        DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ExperienceListView);

        getSupportLoaderManager().initLoader(0, null, this);
        // The adapter starts without a cursor; onLoadFinished swaps the loaded cursor in.
        educationalExperienceAdapter = new EducationalExperienceAdapter(this, null);
        resultsListView.setDragNDropAdapter(educationalExperienceAdapter);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Adapter adapter = listView.getAdapter();
                Cursor cursor = (Cursor) adapter.getItem(position);
                // Column 0 of each row is used as the experience id here, and also by the
                // selection checks and the delete.
                showExperience(cursor.getLong(0));
            }
        });

        resultsListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {

            @Override
            public void onItemDrop(DragNDropListView parent, View view, int startPosition,
                    int endPosition, long id) {
                // A drop does not persist the new order; it only reveals the container whose
                // button leads to updatePositions.
                ResumeEducationalExperienceListActivity.this.findViewById(R.id.ButtonContainer)
                        .setVisibility(View.VISIBLE);
            }

            @Override
            public void onItemDrag(DragNDropListView parent, View view, int position, long id) {

            }
        });

        educationalExperienceAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any checkbox change rescans the whole list, so unchecking the last selected row
                // hides the delete item again.
                initMenu();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restartLoader, unlike initLoader, forces the query to run again; onLoadFinished and the
        // delete task also call onResume to get this reload.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Walks the rows in their current on-screen order and stores i + 1, so sort orders always
     * become 1..n; after moving the third of three rows to the top, that row gets 1 and the others
     * 2 and 3. Every row is saved, changed or not. The View parameter gives it the click-handler
     * signature.
     */
    public void updatePositions(View button) {

        DragNDropListView resultsListView = (DragNDropListView) findViewById(R.id.ExperienceListView);

        int len = resultsListView.getCount();
        for (int i = 0; i < len; i++) {

            Cursor cursor = (Cursor) educationalExperienceAdapter.getItem(i);
            EducationalExperience experience = dataSource.cursorToEducationalExperience(cursor);
            experience.setSortOrder(i + 1);
            dataSource.saveEducationalExperience(experience);
        }

        Toast.makeText(this, "Sort order updated.", Toast.LENGTH_SHORT).show();
        // Hidden again until the next drop.
        this.findViewById(R.id.ButtonContainer).setVisibility(View.GONE);
    }

    /**
     * Only the Delete button leads to deleteExperiences; setCancelable(false) means the back key
     * cannot dismiss the dialog, so the user must choose.
     */
    public void deleteExperiencePrompt() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to delete the selected experiences?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                deleteExperiences();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        // If the dialog cannot be shown the exception is ignored and nothing is deleted.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    private void deleteExperiences() {

        // The progress dialog is shown before the task starts and dismissed in onPostExecute.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                "Removing experiences...");

        new AsyncTask<Object, Object, Object>() {

            /**
             * Filled on the UI thread in onPreExecute, as the list draws its rows from the same
             * cursor; the task's own thread only deletes them.
             */
            private final List<Long> selectedIds = new ArrayList<Long>();

            @Override
            protected void onPostExecute(Object result) {

                // The checked rows are gone, so the delete item is hidden without waiting for
                // initMenu.
                menu.findItem(R.id.menu_delete).setVisible(false);

                // Restarts the loader so the deleted rows drop out of the list.
                onResume();
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            protected void onPreExecute() {

                ListView resultsListView = (ListView) findViewById(R.id.ExperienceListView);

                int len = resultsListView.getCount();
                // Collects every row whose id is in the adapter's selection.
                for (int i = 0; i < len; i++) {

                    Cursor cursor = (Cursor) educationalExperienceAdapter.getItem(i);
                    if (educationalExperienceAdapter.isItemSelected(cursor.getLong(0))) {
                        selectedIds.add(cursor.getLong(0));
                    }
                }
            }

            @Override
            protected Object doInBackground(Object... params) {

                // The returned value is not used by onPostExecute.
                for (long id : selectedIds) {
                    dataSource.deleteEducationalExperience(id);
                }

                return true;
            }

        }.execute();
    }

    /**
     * Home closes the screen, and the add item passes id 0 to open an empty detail screen; every
     * item reports itself handled by returning true.
     */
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
                showExperience(0);
                break;
        }
        return true;
    }

    /**
     * Stops scanning at the first checked row, stores the answer in showDelete and asks
     * ActionBarSherlock to rebuild the menu, which leads to onPrepareOptionsMenu.
     */
    private void initMenu() {

        ListView resultsListView = (ListView) findViewById(R.id.ExperienceListView);

        boolean found = false;

        int len = resultsListView.getCount();
        for (int i = 0; i < len; i++) {

            Cursor cursor = (Cursor) educationalExperienceAdapter.getItem(i);
            if (educationalExperienceAdapter.isItemSelected(cursor.getLong(0))) {
                found = true;
                break;
            }
        }

        showDelete = found;
        getSherlock().dispatchInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item that showDelete controls comes from this menu resource.
        getSupportMenuInflater().inflate(R.menu.activity_import_resume_create, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem item = menu.findItem(R.id.menu_delete);

        if (showDelete) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Starts the detail screen with the experience id and the resume id; createExperience and the
     * add item pass 0 for a new experience.
     */
    private void showExperience(long id) {
        Intent intent = new Intent(this, ResumeEducationalExperienceActivity.class);
        intent.putExtra("com.valleno.jobsearch.EDUCATIONAL_EXPERIENCE_ID", id);
        intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", provenResumeId);
        startActivity(intent);
    }

    public void createExperience(View button) {
        showExperience(0);
    }

    // The following code handles the loader/cursor adapter data handling

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For resume 5 the URI is CONTENT_URI followed by "/5".
        final Uri uri = Uri.parse(EducationalExperienceContentProvider.CONTENT_URI + "/"
                + provenResumeId);
        // No projection, selection or sort order is given, so the provider decides the columns and
        // their order.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that is already closed is not handed to the adapter; the loader is restarted
        // instead.
        if (cursor != null && cursor.isClosed()) {
            onResume();
        } else {
            try {
                educationalExperienceAdapter.swapCursor(cursor);
                educationalExperienceAdapter.notifyDataSetChanged();

                final View noExperienceView = findViewById(R.id.NoExperiencePanel);
                final View existingExperienceView = findViewById(R.id.ExistingExperienceContainer);

                // A null or empty cursor switches to the no-experience panel and the "Create
                // Experience" title.
                if (cursor != null && cursor.getCount() > 0) {
                    setTitle("Experiences");
                    noExperienceView.setVisibility(View.GONE);
                    existingExperienceView.setVisibility(View.VISIBLE);
                } else {
                    setTitle("Create Experience");
                    noExperienceView.setVisibility(View.VISIBLE);
                    existingExperienceView.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        educationalExperienceAdapter.swapCursor(null);
    }
}
