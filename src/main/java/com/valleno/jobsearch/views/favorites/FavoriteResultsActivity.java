/*
 * Lists the jobs the user has favorited. A CursorLoader on FavoritesContentProvider feeds the rows
 * into a SearchResultsAdapter. onCreate opens the SearchDataSource, registers an IncomingHandler
 * for favorite syncs, wires the side navigation and routes row favorite toggles to toggleFavorite.
 * onResume reopens the data source if needed, restarts loader 0 and restores the list scroll. Sync
 * messages reload the list through onResume, and onDestroy unregisters the handler. A row tap
 * opens FavoriteJobPostActivity, and launches from a favorite notification are logged as a
 * checkpoint.
 */
package com.valleno.jobsearch.views.favorites;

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
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.providers.FavoritesContentProvider;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.ChangeListener;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 *  Activity that displays the list of jobs favorited by the user.
 */

public class FavoriteResultsActivity extends AbstractJobResultActivity  {

    private SideNavigationView sideNavigationView;
    /**
     * Kept as a field so onDestroy removes the same object onCreate added to SyncManager.
     */
    private IncomingHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_favorites_list);

        this.handler = new IncomingHandler(this);
        SyncManager.getInstance(this).addFavoriteSyncHandler(this.handler);

        this.searchDataSource = new SearchDataSource(this);
        this.searchDataSource.open();

        this.sideNavigationView = (SideNavigationView)this.findViewById(R.id.side_navigation_view);
        this.sideNavigationView.setVisibility(View.VISIBLE);
        this.sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        this.sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
        this.sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(this.sideNavigationView, this.searchDataSource));
        this.sideNavigationView.setHighlight("Favorites");
        this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_action_side_navigation));

        ListView resultsListView = (ListView)this.findViewById(R.id.searchListView);
        // Loader id 0 matches the id restarted in onResume, so both refer to one loader.
        this.getSupportLoaderManager().initLoader(0, null, this);
        this.searchResultsAdapter = new SearchResultsAdapter(this, null);
        resultsListView.setAdapter(this.searchResultsAdapter);
        // A favorite toggle on a row hands that row's SearchResult to toggleFavorite.
        this.searchResultsAdapter.addOnFavoriteChangeListener(new ChangeListener(){
            @Override
            public void onChange(Object object) {
                toggleFavorite((SearchResult)object);
            }
        });

        ImageView favoritesImage = (ImageView)this.findViewById(R.id.FavoritesImage);
        favoritesImage.setImageBitmap(ViewHelper.decodeSampledBitmapFromResource(this.getResources(), R.drawable.favorites_howto, 579, 647));

        // Only the favorite notification type logs a checkpoint; a missing extra or any other type
        // logs nothing.
        String notificationType = this.getIntent().getStringExtra("com.valleno.jobsearch.NOTIFICATION_TYPE");
        if (notificationType != null)
        {
            if (notificationType.equals("com.valleno.jobsearch.FAVORITE_NOTIFICATION_TYPE"))
            {
                Hashtable<String, String> properties = new Hashtable<String, String>();
                properties.put("Notification Type", "Favorite");
                CheckpointLogger.getInstance().passCheckpoint("Launched from Email Notification", properties);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops SyncManager from delivering favorite sync messages to a handler whose activity is
        // gone.
        SyncManager.getInstance(this).removeFavoriteHandler(this.handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the data source only when closed, since onResume runs again on every sync message
        // and on closed-cursor reloads.
        if (this.searchDataSource != null)
        {
            if (!this.searchDataSource.isOpen())
            {
                this.searchDataSource.open();
            }
        }
        ListView resultsListView = (ListView)this.findViewById(R.id.searchListView);
        // Restarting the loader re-runs the favorites query so each resume shows current rows.
        this.getSupportLoaderManager().restartLoader(0, null, this);

        if (mListState != null)
        {
            resultsListView.onRestoreInstanceState(this.mListState);
        }
        // A saved position of 0 skips the explicit scroll and leaves the restored list state in
        // effect.
        if (mListPosition > 0)
        {
            resultsListView.setSelectionFromTop(mListPosition, mItemPosition);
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

                // The home icon toggles the side navigation menu; every other item goes to the
                // base class.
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
        return "Sorry, no jobs have been favorited yet.";
    }

    @Override
    protected void showJobPost(Cursor cursor)
    {
        // Column 0 of the selected row is taken as the job post id for the detail screen.
        long currentJobId = cursor.getLong(0);
        Intent showJobPostIntent = new Intent(this, FavoriteJobPostActivity.class);
        showJobPostIntent.putExtra("com.valleno.jobsearch.JOB_POST_ID", currentJobId);

        startActivity(showJobPostIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoader(this,
                FavoritesContentProvider.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor that is already closed cannot back the adapter, so onResume restarts the loader
        // for a new one.
        if (data != null && data.isClosed())  //Cursor already closed, reload the list.
        {
            this.onResume();
        } else {
            this.searchResultsAdapter.swapCursor(data);
            this.searchResultsAdapter.notifyDataSetChanged();

            View noResultsView = this.findViewById(R.id.NoFavoritesContainer);
            // A null cursor changes no visibility. Rows present: the list is initialised as
            // non-empty and the empty-state container hidden if it exists. No rows: the loading
            // text is hidden and the empty-state container shown.
            if (data != null) {
                if (data.getCount() > 0) {
                    super.initUI(true);
                    if (noResultsView != null) {
                        noResultsView.setVisibility(View.GONE);
                    }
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
        // Clears the adapter's cursor so the list stops reading from the cursor the loader is
        // releasing.
        this.searchResultsAdapter.swapCursor(null);
    }

    /**
     * Static, holding only a weak reference, so pending messages never keep a destroyed activity
     * alive; once it is collected, messages are ignored.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<FavoriteResultsActivity> activityRef;

        IncomingHandler(FavoriteResultsActivity activity) {
            activityRef = new WeakReference<FavoriteResultsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FavoriteResultsActivity activity = activityRef.get();
            if (activity != null) {
                // Any message reloads the favorites through onResume.
                activity.onResume();
            }
        }
    }

}
