/*
 * Shows the saved search history as a selectable list, loaded by a loader from the search history
 * content provider, and lets the user rerun or delete searches. onCreate opens the data source,
 * hides the list, creates an empty adapter and starts loader 0; onLoadFinished hands each cursor
 * to the adapter and switches between the list and the no-history view. Checkbox changes in the
 * adapter call initMenu, which stores showDelete and invalidates the menu so onPrepareOptionsMenu
 * can show or hide delete. Deleting goes from the menu through a confirmation dialog to
 * deleteHistory, which removes the selected rows and restarts the loader.
 */
package com.valleno.jobsearch.views.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.adapters.SearchQueryAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.providers.SearchHistoryContentProvider;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.ViewHelper;

public class SearchHistoryActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Opened in onCreate and left open for the item click and delete paths.
	 */
	private SearchDataSource searchDataSource;
	private SearchQueryAdapter searchQueryAdapter;
	/**
	 * Set only by initMenu and read by onPrepareOptionsMenu to decide whether the delete item is
	 * visible.
	 */
	private boolean showDelete;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);
        this.searchDataSource = new SearchDataSource(this);
        searchDataSource.open();
        
        ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
        // Hidden until onLoadFinished sees at least one row, so a loading or empty history never
        // shows a blank list.
        resultsListView.setVisibility(ListView.GONE);
        TextView titleView = (TextView) findViewById(R.id.HeaderText);
		if(titleView != null)
		{
			titleView.setVisibility(TextView.GONE);
		}
		
		CheckpointLogger.getInstance().passCheckpoint("View Search History");
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Loader 0 is the only loader; onResume and deleteHistory restart the same id to query
        // again.
        getSupportLoaderManager().initLoader(0, null, this);
        
        // Starts with no cursor; rows arrive through swapCursor in onLoadFinished.
        searchQueryAdapter = new SearchQueryAdapter(this, null);
        resultsListView.setAdapter(searchQueryAdapter);
        
		// Every checkbox toggle works out again whether any row is selected, which keeps the
		// delete item in step with the selection.
		searchQueryAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				initMenu();
			}
		});
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The adapter is set in onCreate, so this queries again on every return to the screen and
		// picks up changes such as the date an item click updates.
		if(searchQueryAdapter != null)
		{
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}
	
	/**
	 * The View parameter matches the signature Android requires for click handlers named in a
	 * layout.
	 */
	public void search(View button)
	{
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("com.valleno.jobsearch.SHOW_SEARCH_FRAGMENT", true);
		startActivity(intent);
	}
	
	public void deleteHistoryItems()
	{
		boolean foundSelected = false;
		ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
        // The list count comes from the adapter's cursor, so every index from 0 to len - 1 has a
        // row in getItem.
        int len = resultsListView.getCount();
    	for(int i = 0; i < len; i++)
    	{
    		Cursor cursor = (Cursor) searchQueryAdapter.getItem(i);
            // Column 0 is the key passed to isItemSelected, so selection is tracked by row id, not
            // by list position.
            long id = cursor.getLong(0);
            if(searchQueryAdapter.isItemSelected(id))
            {
            	foundSelected = true;
            }
    	}
    	
    	// With nothing selected the user gets a message and no dialog, so deleteHistory never runs
    	// on an empty selection.
    	if(foundSelected)
    	{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage("Are you sure you want to delete the selected search history?");
			// Not cancelable, so only the two buttons close the dialog.
			dialogBuilder.setCancelable(false);
			    
			dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					// Deletion runs only from the Delete button, after the dialog is closed.
					deleteHistory();
				}
			});
			    
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			    
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
    	}
    	else
    	{
    		ViewHelper.showBasicMessage("You must select at least one history item to remove.", "Missing selection", this);
    	}
	}
	
	/**
	 * Builds a comma-separated list of the selected ids and deletes them in one call; for selected
	 * rows with _id 3 and 7 the string becomes "3,7". The _id column index is looked up once, at
	 * the first selected row, and reused for the rest.
	 */
	private void deleteHistory()
	{
		ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
        int len = resultsListView.getCount();
        int idIndex = -1;
        String queryIds = "";
    	for(int i = 0; i < len; i++)
    	{
    		Cursor cursor = (Cursor) searchQueryAdapter.getItem(i);
            long id = cursor.getLong(0);
            if(searchQueryAdapter.isItemSelected(id))
            {
            	if(idIndex == -1)
            	{
            		idIndex = cursor.getColumnIndex("_id");
            	}
            	
            	long queryId = cursor.getLong(idIndex);
            	
            	// The comma goes before every id except the first, so the list has no leading or
            	// trailing separator.
            	if(queryIds.length() > 0)
            	{
            		queryIds += ",";
            	}
            	queryIds += queryId;
            }
    	}
    	
    	searchDataSource.deleteQueries(queryIds);
    	
    	// Restarting loader 0 queries the provider again, so the deleted rows leave the list.
    	getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Creates and wires a new adapter only when none exists; otherwise the existing adapter just
	 * takes the new cursor.
	 */
	private void initAdapter(Cursor cursor)
	{
		if(searchQueryAdapter == null)
		{
			ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
	        searchQueryAdapter = new SearchQueryAdapter(this, cursor);
	        resultsListView.setAdapter(searchQueryAdapter);
	        
			searchQueryAdapter.addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					initMenu();
				}
			});
		}
		else
		{
			searchQueryAdapter.changeCursor(cursor);
		}
	}
	
	/**
	 * Stops at the first selected row, since one is enough to show delete.
	 */
	private void initMenu()
	{
		ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
		boolean found = false;
        int len = resultsListView.getCount();
    	for(int i = 0; i < len; i++)
    	{
    		Cursor cursor = (Cursor) searchQueryAdapter.getItem(i);
            long id = cursor.getLong(0);
            if(searchQueryAdapter.isItemSelected(id))
            {
            	found = true;
            	break;
            }
    	}
    	
    	this.showDelete = found;
    	
		// Makes the action bar call onPrepareOptionsMenu again, which applies the new showDelete.
		getSherlock().dispatchInvalidateOptionsMenu();
	}
	
	private void showSearchResults(SearchQuery query)
	{
		Intent intent = new Intent(this, SearchActivity.class);
		//put extras
		intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId());
		startActivity(intent);
	}
	
	/**
     * Inflate the action bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.activity_search_history, menu);
        
        return true;
    }
    
    /**
     * Show the delete command only while items are selected
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
    	
    	MenuItem delete = menu.findItem(R.id.menu_delete);
    	if(this.showDelete)
		{
    		delete.setVisible(true);
		}
    	else
    	{
    		delete.setVisible(false);
    	}
    	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean returnValue = true;
        
        switch (item.getItemId())
        {
	        case android.R.id.home:
	        	// Up in the action bar just closes this screen and returns to whatever opened it.
	        	finish();
	        	
	        	break;
	        	
	        case R.id.menu_delete:
	        	deleteHistoryItems();
	            
	            // falls through to the default handling
	        
	        default:
	            returnValue = super.onOptionsItemSelected(item);
	            
	            break;
        }
        
        return returnValue;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Null projection, selection, arguments and sort order ask the provider for all columns of
		// all rows in its default order.
		return new CursorLoader(this, SearchHistoryContentProvider.CONTENT_URI, 
                null, null,
                null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A cursor that is already closed cannot be shown, so this queries again through onResume
		// instead of binding it.
		if(cursor != null && cursor.isClosed())
		{
			onResume();
		}
		else
		{
			searchQueryAdapter.swapCursor(cursor);
			searchQueryAdapter.notifyDataSetChanged();
			
			ListView resultsListView = (ListView) findViewById(R.id.SearchHistoryListView);
			TextView loadingText = (TextView) findViewById(R.id.LoadingText);
			View noHistoryContainer = findViewById(R.id.NoHistoryContainer);
			TextView titleView = (TextView) findViewById(R.id.HeaderText);
			
			try
			{
				int count = cursor.getCount();
				if(count > 0)
				{
					if(loadingText != null)
					{
						loadingText.setVisibility(TextView.GONE);
					}
					noHistoryContainer.setVisibility(View.GONE);
					resultsListView.setVisibility(ListView.VISIBLE);
					if(titleView != null)
					{
						titleView.setVisibility(TextView.VISIBLE);
					}
					
					resultsListView.setItemsCanFocus(true);
					// The listener is attached only once; later loads find it already set and keep
					// it.
					if(resultsListView.getOnItemClickListener() == null)
					{
						resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								Adapter adapter = parent.getAdapter();
								Object currentItem = adapter.getItem(position);
								// The clicked item is the cursor positioned on that row, which the
								// data source turns into a SearchQuery.
								SearchQuery query = searchDataSource.cursorToSearchQuery((Cursor) currentItem);
								// Updates the query's created date before its results are opened
								// again.
								searchDataSource.updateQueryCreatedDate(query.getId());
								showSearchResults(query);
							}
						});
					}
					
					// swapCursor above already used the adapter, so it exists here and this takes
					// the branch that hands over the same cursor.
					initAdapter(cursor);
				}
				else
				{
					// Zero rows: the no-history container replaces the list and the header.
					loadingText.setVisibility(TextView.GONE);
					resultsListView.setVisibility(ListView.GONE);
					if(titleView != null)
					{
						titleView.setVisibility(TextView.GONE);
					}
					noHistoryContainer.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference to the cursor the loader is about to release.
		searchQueryAdapter.swapCursor(null);
	}
}
