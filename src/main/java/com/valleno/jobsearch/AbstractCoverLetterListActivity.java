/*
 * Shows the stored cover letters in a list loaded from CoverLetterContentProvider through a cursor
 * loader. The list stays hidden while loading, then either the list or a no-letters panel is
 * shown, depending on the row count. Tapping a row turns its cursor row into a CoverLetter and
 * passes its id to the subclass through showAttachLetterActivity. The loader is restarted on every
 * resume, so letters added elsewhere appear when the user returns.
 */
package com.valleno.jobsearch;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valleno.jobsearch.adapters.CoverLetterAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.providers.CoverLetterContentProvider;

/**
 * The searchDataSource field is separate from the base class's private one and is opened here, in
 * onCreate.
 */
public abstract class AbstractCoverLetterListActivity extends AbstractBaseActivity
	implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * A handle to the search data source
	 */
	protected SearchDataSource searchDataSource;
	
	/**
	 * Adapter used to manage view elements
	 */
	protected CoverLetterAdapter coverLetterAdapter;
	
	/*=====================================================
	 * 	OVERRIDDEN METHODS
	 *=====================================================*/
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_cover_letter);
        
        // Hide the list until the letters are loaded
        final ListView resultsListView = (ListView) findViewById(R.id.LetterListView);
        // Starts hidden. onLoadFinished shows the list only when at least one letter exists.
        resultsListView.setVisibility(View.GONE);
        
        // Create the data source
        searchDataSource = new SearchDataSource(this);
        searchDataSource.open();
        
        // Show the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Bind the content provider
		getSupportLoaderManager().initLoader(0, null, this);
		
		// Setup an adapter to bind content to view
        coverLetterAdapter = new CoverLetterAdapter(this, null);
        resultsListView.setAdapter(coverLetterAdapter);
    }   
	
	/**
	 * Used as a view click handler. Subclasses override it to add a letter.
	 */
	public void addCoverLetter(View view)
	{
		// does nothing by default
		return;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        // Load the data
        if (coverLetterAdapter != null)
        {
        	// Also runs on the first resume after onCreate, so the loader restarts right after it
        	// was initialised.
        	getSupportLoaderManager().restartLoader(0, null, this);
        }
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
	    // Queries every column and row of the provider, with no filter or sort order.
	    return new CursorLoader(
	    		this, CoverLetterContentProvider.CONTENT_URI, null, null, null, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A cursor that is already closed cannot be bound, so onResume is called to restart the
		// loader and wait for a fresh one.
		if (cursor != null && cursor.isClosed())
		{
			// the cursor is already closed, so reload
			onResume();
		}
		else
		{
			coverLetterAdapter.swapCursor(cursor);
			coverLetterAdapter.notifyDataSetChanged();
			
	    	final ListView resultsListView = (ListView) findViewById(R.id.LetterListView);
	    	final TextView loadingText = (TextView) findViewById(R.id.LoadingText);
	    	final View loadingPanel = findViewById(R.id.LoadingContainer);
	    	final View noLetterView = findViewById(R.id.NoLetterPanel);
	    	final View existingLetterView = findViewById(R.id.ExistingLetterPanel);
	    	
	    	try
	    	{	    	
		    	// The catch below also covers a null cursor here and any panel missing from the
		    	// layout.
		    	if (cursor.getCount() > 0)
		    	{
			    	loadingText.setVisibility(View.GONE);
			    	resultsListView.setVisibility(View.VISIBLE);
			    	noLetterView.setVisibility(View.GONE);
			    	existingLetterView.setVisibility(View.VISIBLE);
			    	loadingPanel.setVisibility(View.GONE);
			    	
			    	// Set the click event for list items
			        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			        {
			        	@Override
			        	public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			        	{
			        		// Obtain the cursor
			        		Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
			        		// The row at the tapped position is read from the adapter's cursor,
			        		// then converted to a CoverLetter to get its id.
			        		CoverLetter coverLetter = searchDataSource.cursorToCoverLetter(cursor);
			        		showAttachLetterActivity(coverLetter.getId());
					    }
					});
		    	}
		    	else
		    	{
		    		loadingPanel.setVisibility(View.GONE);
		    		noLetterView.setVisibility(View.VISIBLE);
		    		existingLetterView.setVisibility(View.GONE);
		    		
		    		// Replaces the loading message. The list view stays hidden, as it was set in
		    		// onCreate.
		    		loadingText.setText("Sorry, no letters found.");
		    	}
	    	}
	    	catch(NullPointerException e)
	    	{
	    		// do nothing
	    	}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference to the old cursor so the loader can close it.
		coverLetterAdapter.swapCursor(null);
	}
	
	/**
	 * Shows the activity that attaches the chosen cover letter
	 * @param id
	 */
	protected abstract void showAttachLetterActivity(long id);
}
