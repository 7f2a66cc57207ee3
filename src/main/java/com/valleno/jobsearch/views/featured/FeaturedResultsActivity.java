/*
 * Lists featured jobs through a CursorLoader over the featured jobs content provider, adds a side
 * navigation menu, and opens FeaturedJobPostActivity for a chosen row. onCreate opens the data
 * source, wires the menu, starts loader 0 and attaches an adapter that has no cursor yet. Each
 * loader creation shows a progress dialog and sets the provider's static reload flag.
 * onLoadFinished hides the dialog, swaps the cursor into the adapter and tells the superclass
 * whether there were results. onResume restarts the loader, so every return to this screen loads
 * the list again.
 */
package com.valleno.jobsearch.views.featured;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.AbstractJobResultActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.SearchResultsAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.providers.FeaturedJobsContentProvider;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

@SuppressLint("SimpleDateFormat")
public class FeaturedResultsActivity extends AbstractJobResultActivity {

	/**
	 * Null whenever no dialog is showing. onCreateLoader creates a dialog only when this is null,
	 * and onLoadFinished resets it, so repeated loader restarts never stack dialogs.
	 */
	private ProgressDialog progressDialog;
	private SideNavigationView sideNavigationView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_plain_list);

        searchDataSource = new SearchDataSource(this);
        searchDataSource.open();

        sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setVisibility(View.VISIBLE);
        sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
        sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, searchDataSource));
        // Marks the featured entry as the current screen in the side menu.
        sideNavigationView.setHighlight("Featured");

        getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_action_side_navigation));

		ListView resultsListView = (ListView) findViewById(R.id.searchListView);

		this.getSupportLoaderManager().initLoader(0, null, this);
		// The adapter starts with no cursor, and rows appear only once onLoadFinished swaps in the
		// loaded cursor.
		searchResultsAdapter = new SearchResultsAdapter(FeaturedResultsActivity.this, null);
		resultsListView.setAdapter(searchResultsAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Reopens the data source if it was closed after onCreate, since the side menu callbacks
        // were given this same instance.
        if (searchDataSource != null && !searchDataSource.isOpen()) {
            searchDataSource.open();
        }

		try {
			ListView resultsListView = (ListView) findViewById(R.id.searchListView);
			// restartLoader drops the previous loader and calls onCreateLoader again. As a result,
			// each resume sets the reload flag and shows the progress dialog if none is up.
			this.getSupportLoaderManager().restartLoader(0, null, this);

			if (mListState != null) {
				resultsListView.onRestoreInstanceState(mListState);
			}
			// Position 0 is skipped because the list already starts at the top; mItemPosition is
			// the pixel offset of that row.
			if (mListPosition > 0) {
				resultsListView.setSelectionFromTop(mListPosition, mItemPosition);
			}

			ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

			// getActiveNetworkInfo returns null when there is no network at all, so both cases
			// show the same message.
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				ViewHelper.showBasicMessage("Sorry, it does not appear that you are connected to the Internet. Please connect first.","No Internet Connection", FeaturedResultsActivity.this);
			}
		} catch (NullPointerException e) {

		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action bar icon was replaced by the side navigation icon in onCreate, so home
            // opens or closes the menu instead of navigating up.
            case android.R.id.home:
                sideNavigationView.toggleMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

	@Override
	protected String getNoResultsText() {
		return "Sorry, no featured jobs.";
	}

	@Override
	protected void showJobPost(Cursor cursor) {
		// Column 0 of the featured cursor holds the job post id passed to the detail screen.
		long currentJobId = cursor.getLong(0);
		Intent intent = new Intent(FeaturedResultsActivity.this, FeaturedJobPostActivity.class);
		intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", currentJobId);
		startActivity(intent);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(FeaturedResultsActivity.this, "", "Loading...");
		}
		// Set on every loader creation, before the CursorLoader runs its query against the
		// provider.
		FeaturedJobsContentProvider.reloadFromServer = true;
		return new CursorLoader(this, FeaturedJobsContentProvider.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch (Exception e) {
				// Dismissal failures are ignored
			}
		}
		searchResultsAdapter.swapCursor(cursor);
		searchResultsAdapter.notifyDataSetChanged();
		// A null cursor leaves the adapter empty and does not call initUI.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				super.initUI(true);
			}
			else {
				super.initUI(false);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it stops reading a cursor the loader is about to
		// release.
		searchResultsAdapter.swapCursor(null);
	}
}
