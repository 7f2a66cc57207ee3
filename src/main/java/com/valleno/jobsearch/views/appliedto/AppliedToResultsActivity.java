/*
 * Lists the jobs the user has applied to. A CursorLoader on AppliedToContentProvider feeds the
 * rows into a SearchResultsAdapter. onCreate opens the SearchDataSource, registers an
 * IncomingHandler with SyncManager, wires the side navigation and starts loader 0. onResume
 * reopens the data source if needed, restarts that loader and restores the saved list scroll. A
 * sync message makes the handler call onResume, so the list reloads, and onDestroy unregisters the
 * handler. Tapping a row opens AppliedToJobPostActivity with that row's id.
 */
package com.valleno.jobsearch.views.appliedto;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.AbstractJobResultActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.SearchResultsAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.providers.AppliedToContentProvider;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.lang.ref.WeakReference;

/**
 *  Activity that displays the list of jobs applied to by the user.
 */

public class AppliedToResultsActivity extends AbstractJobResultActivity {

    private SideNavigationView sideNavigationView;
    /**
     * Kept as a field so onDestroy can unregister the same object onCreate registered.
     */
    private IncomingHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_applied_to_list);
        this.searchDataSource = new SearchDataSource(this);
        this.searchDataSource.open();

        this.handler = new IncomingHandler(this);
        SyncManager.getInstance(this).addApplicationSyncHandler(this.handler);

        this.sideNavigationView = (SideNavigationView)this.findViewById(R.id.side_navigation_view);
        this.sideNavigationView.setVisibility(View.VISIBLE);
        this.sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        this.sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, this.sideNavigationView));
        this.sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(this.sideNavigationView, this.searchDataSource));
        this.sideNavigationView.setHighlight("Applied To");
        this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_action_side_navigation));

        ListView resultsListView = (ListView)this.findViewById(R.id.searchListView);
        // Uses loader id 0, the same id onResume restarts, so both refer to one loader.
        this.getSupportLoaderManager().initLoader(0, null, this);
        // The adapter starts with no cursor; onLoadFinished swaps the loaded cursor in.
        this.searchResultsAdapter = new SearchResultsAdapter(this, null);
        resultsListView.setAdapter(this.searchResultsAdapter);

        ImageView appliedToImage = (ImageView)this.findViewById(R.id.AppliedToImage);
        appliedToImage.setImageBitmap(ViewHelper.decodeSampledBitmapFromResource(this.getResources(), R.drawable.appliedto_howto, 578, 644));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregisters the handler so SyncManager stops sending it sync messages once this activity
        // is gone.
        SyncManager.getInstance(this).removeApplicationHandler(this.handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the data source only when it is not already open, because onResume is also called
        // repeatedly by the sync handler and by onLoadFinished.
        if (this.searchDataSource != null)
        {
            if (!this.searchDataSource.isOpen())
            {
                this.searchDataSource.open();
            }
        }
        ListView resultsListView = (ListView)this.findViewById(R.id.searchListView);
        // Restarting discards the previous query so that every resume, including those triggered
        // by sync messages, reads fresh rows.
        this.getSupportLoaderManager().restartLoader(0, null, this);

        if (resultsListView != null)
        {
            // mListState, mListPosition and mItemPosition belong to the base class; a saved
            // position of 0 leaves the list where the restored state put it.
            if (mListState != null)
            {
                resultsListView.onRestoreInstanceState(this.mListState);
            }
            if (mListPosition > 0)
            {
                resultsListView.setSelectionFromTop(mListPosition, mItemPosition);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.activity_basic_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:

                // The home icon, replaced by the side navigation icon in onCreate, opens or closes
                // the side menu instead of navigating up.
                this.sideNavigationView.toggleMenu();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected String getNoResultsText()
    {
        return "Sorry, but you have not applied to any jobs yet.";
    }

    @Override
    protected void showJobPost(Cursor cursor)
    {
        // Column 0 of the current row is read as the job post id passed to the detail screen.
        long currentJobId = cursor.getLong(0);
        Intent showJobPostIntent = new Intent(this, AppliedToJobPostActivity.class);
        showJobPostIntent.putExtra("com.valleno.jobsearch.JOB_POST_ID", currentJobId);

        startActivity(showJobPostIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(this,
                AppliedToContentProvider.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A closed cursor cannot be displayed, so onResume restarts the loader to obtain a new
        // one.
        if (data != null && data.isClosed())  //Cursor already closed, reload the list.
        {
            this.onResume();
        } else {
            this.searchResultsAdapter.swapCursor(data);
            this.searchResultsAdapter.notifyDataSetChanged();

            View noResultsView = this.findViewById(R.id.NoApplicationsContainer);
            // A null cursor leaves the list and the empty-state views unchanged. With rows,
            // super.initUI is told there are results and the empty-state container is hidden. With
            // zero rows, the loading text is hidden and the container is shown.
            if (data != null) {
                if (data.getCount() > 0) {
                    super.initUI(true);
                    noResultsView.setVisibility(View.GONE);
                } else {
                    super.initUI(false);

                    View loadingTextView = this.findViewById(R.id.LoadingText);
                    loadingTextView.setVisibility(View.GONE);
                    noResultsView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing, so the list no
        // longer reads from it.
        this.searchResultsAdapter.swapCursor(null);
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive; messages arriving after the activity is collected are ignored.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<AppliedToResultsActivity> activityRef;

        IncomingHandler(AppliedToResultsActivity activity)
        {
            this.activityRef = new WeakReference<AppliedToResultsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AppliedToResultsActivity activity = activityRef.get();
            if (activity != null)
            {
                // Every message, whatever its content, reloads the list through onResume.
                activity.onResume();
            }
        }


    }

}
