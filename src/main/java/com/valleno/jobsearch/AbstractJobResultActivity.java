/*
 * Shows a list of job search results from loader 0 and fetches missing details for the rows near
 * the top of the screen on a background thread. Scrolling records the first visible row; when
 * scrolling settles, a timer waits 750 ms and then queues the rows whose snippet is empty, and
 * initUI queues the first eight rows after each load. The DetailQueue thread downloads each queued
 * posting, parses it into its SearchResult, saves it and posts updateResults to the UI handler,
 * which restarts loader 0 unless a refresh is already pending. The thread is created in onResume
 * or initUI and stopped in onPause, onStop and onDestroy. After an application is sent,
 * onCreate or onNewIntent stores the extras and onResume shows a success message, a rating
 * dialog or a default-email prompt.
 */
package com.valleno.jobsearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.adapters.SearchResultsAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Lists job search results and loads the details of the visible ones in the background
 */
@SuppressLint("InlinedApi")
abstract public class AbstractJobResultActivity extends AbstractDataSourceActivity implements AbsListView.OnScrollListener, 
	LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Set when updateUI restarts the loader and cleared at the end of initUI, so a burst of
	 * finished downloads causes only one reload until the result is shown.
	 */
	protected boolean refreshingScreen = false;
	protected SearchResultsAdapter searchResultsAdapter;
	/**
	 * Resolved once, from the first cursor row read in loadSearchDetails; zero means the indexes
	 * have not been looked up yet.
	 */
	private int snippetColIndex = 0;
	private int postingIdColIndex = 0;
	private int idColIndex = 0;
	
	/**
	 * Saved in onSaveInstanceState and restored in onRestoreInstanceState: mListPosition is the
	 * first visible row, and mItemPosition is the pixel top of that row's view, or 0 when the list
	 * has no children.
	 */
	protected Parcelable mListState = null;
	protected int mListPosition = 0; 
	protected int mItemPosition = 0;
	
	/**
	 * First visible row minus one, clamped at 0, as recorded by onScroll; it is read on the Timer
	 * thread by the task that checkAgain schedules.
	 */
	private int firstVisibleItem;
	/**
	 * Null while the activity is paused, stopped or destroyed; a stopped thread is replaced by a
	 * new DetailQueue rather than restarted.
	 */
	protected DetailQueue backgroundThread;
	/**
	 * Created on the thread that constructs the activity, so updateResults posted from DetailQueue
	 * runs updateUI on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced rather than reused in checkAgain, because a cancelled Timer cannot schedule further
	 * tasks.
	 */
	private Timer timer = new Timer();
	private Runnable updateResults;
	protected final static String LIST_STATE_KEY = "listState";
	protected final static String LIST_POSITION_KEY = "listPosition";
	protected final static String ITEM_POSITION_KEY = "itemPosition";
	/**
	 * This field, jobPostId and lastEmailActivityLaunched come from the intent extras read in
	 * onCreate and onNewIntent and are used in onResume through showApplicationSuccessMessage.
	 */
	private boolean applicationComplete;
	private long jobPostId;
	private String lastEmailActivityLaunched;
	
	private SideNavigationView sideNavigationView; // Side navigation view.
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// Wraps updateUI so that DetailQueue can hand it to the handler; this is how finished
		// downloads trigger a list reload.
		updateResults = new Runnable() 
		{
			public void run() 
			{
				updateUI();
			}
		};
		// Opened here and used both on the UI thread and by DetailQueue to read and save job
		// posts.
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
		
		ListView resultsListView = (ListView) findViewById(R.id.searchListView); 
		// The list stays hidden until initUI learns that there are results.
		resultsListView.setVisibility(View.GONE);
		resultsListView.setOnScrollListener( this );
		
		// Initiate the ActionBar
		sideNavigationView =  (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		
		// A list created to show a finished application gets the same extras as onNewIntent.
		applicationComplete = getIntent().getBooleanExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", false);
		jobPostId = getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
		lastEmailActivityLaunched = getIntent().getStringExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED");
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();
		
		ListView resultsListView = (ListView) findViewById(R.id.searchListView); 
		if(resultsListView != null)
			resultsListView.setOnScrollListener( this );
		
		// onPause discards the previous thread and Thread.start works only once per instance, so a
		// fresh DetailQueue is needed on every resume.
		if(backgroundThread == null)
		{
			backgroundThread = new DetailQueue();
			backgroundThread.start();
		}
		
		// Cleared after use so the message appears only once per delivered intent.
		if( applicationComplete)
		{
			showApplicationSuccessMessage();
			applicationComplete = false;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(backgroundThread != null)
		{
			backgroundThread.stopThread();
			backgroundThread = null;
		}
	}
	
	public void onStop()
	{
		super.onStop();
		if(backgroundThread != null)
		{
			backgroundThread.stopThread();
			backgroundThread = null;
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// stop background thread
		if(backgroundThread != null)
		{
			backgroundThread.stopThread();
			backgroundThread = null;
		}
		
		// reset the timer
		try 
		{
			// Cancels any pending detail check; checkAgain creates a fresh Timer at the next
			// scroll stop. Failures here are ignored.
			timer.cancel();
			timer.purge();
		} 
		catch(Exception ex) {}
	}
	
	abstract protected void showJobPost(Cursor job);
	
	abstract protected String getNoResultsText(); 
	
	protected void updateUI()
	{
		// Only one loader restart is in flight at a time; further calls are dropped until initUI
		// clears the flag.
		if(!refreshingScreen)
		{		
			refreshingScreen = true;
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle bundle)
	{
        super.onRestoreInstanceState(bundle);
        
        mListState = bundle.getParcelable(LIST_STATE_KEY);
        mListPosition = bundle.getInt(LIST_POSITION_KEY);
		mItemPosition = bundle.getInt(ITEM_POSITION_KEY);
    }
	
	@Override    
	protected void onSaveInstanceState(Bundle state) 
	{
	    //Save the listview state
		try
		{
			// Any failure while saving, such as a missing list view, is swallowed so the rest of
			// the save sequence is not aborted.
			super.onSaveInstanceState(state);
		    
			ListView listView = (ListView) findViewById(R.id.searchListView);
		    mListState = listView.onSaveInstanceState();
		    state.putParcelable(LIST_STATE_KEY, mListState);
		    
		    mListPosition = listView.getFirstVisiblePosition();
		  	state.putInt(LIST_POSITION_KEY, mListPosition);
		  	
		  	// The top offset of the first child lets the list return to the same pixel position,
		  	// not just the same row.
		  	View view = listView.getChildAt(0);
			mItemPosition  = (view == null) ? 0 : view.getTop();
			state.putInt(ITEM_POSITION_KEY, mItemPosition );
		}
		catch(Exception ex) {}

	}
	
	
	/**
	 * With results, reveals the list, attaches the click handler once, makes sure a detail thread
	 * is running and queues rows 0 to 7. Without results, shows the subclass's no-results text.
	 * refreshingScreen is cleared in both cases, even when a missing view throws a
	 * NullPointerException that is swallowed.
	 */
	protected void initUI(boolean hasSearchResults)
	{
		ListView resultsListView = (ListView) findViewById(R.id.searchListView); 
		
		TextView loadingText = (TextView) findViewById(R.id.LoadingText);
		RelativeLayout loadingTextContainer = (RelativeLayout) findViewById(R.id.LoadingContainer);
		ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
		
		try
		{
			if(hasSearchResults)
			{
				if(loadingTextContainer != null)
					loadingTextContainer.setVisibility( View.GONE);
				
				if(loadingText != null)
					loadingText.setVisibility( View.GONE);
				
				resultsListView.setVisibility( View.VISIBLE);
				
				// set up the click listener for the listing
				if(resultsListView.getOnItemClickListener() == null)
				{
					resultsListView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								// pull back the selected search result
								Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
								showJobPost(cursor);
							}
						});
				}	
				
				// A stopped thread cannot be started again, so a new one replaces it.
				if(backgroundThread == null || (backgroundThread != null && backgroundThread.isStopped()))
				{
					backgroundThread = new DetailQueue();
					backgroundThread.start();	
				}
				
				// Queues rows 0 through 7 whatever the scroll position, so a freshly loaded list
				// gets details for its first screen without any scrolling.
				loadSearchDetails(0, 8);	
			}
			else
			{
				// show there are no results
				if(loadingTextContainer != null)
					loadingTextContainer.setVisibility(View.VISIBLE);

				if(loadingText != null)
				{
					loadingText.setVisibility(View.VISIBLE);
					loadingText.setText(getNoResultsText());
				}

				if(resultsListView != null)
					resultsListView.setVisibility(View.GONE);
	
				if(loadingProgressBar != null)
					loadingProgressBar.setVisibility(View.GONE);
			}
		}
		catch(NullPointerException ex) { }
		
		refreshingScreen = false;
	}	
	
	@Override
    protected void onNewIntent(Intent intent) 
	{
        super.onNewIntent(intent);
        
        // The extras are only stored here; onResume acts on them.
        applicationComplete = intent.getBooleanExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", false);
        jobPostId = intent.getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
        lastEmailActivityLaunched = intent.getStringExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED");
    }
	
	/********************************************************************************
	 * 
	 * Favorites
	 * 
	 ********************************************************************************/
	public void toggleFavorite(SearchResult searchResult)
	{
		// Flips the flag, persists it and restarts the loader so the star updates, then asks
		// SyncManager to sync favorites; only newly starred jobs are logged with their URL.
		searchResult.setFavorite(!searchResult.isFavorite());
		
		searchDataSource.saveSearchResult(searchResult);
		
		getSupportLoaderManager().restartLoader(0, null, this);
		
		// do the syncing 
		SyncManager.getInstance(this).doFavoritesSync();
			
		if(searchResult.isFavorite() )
			Toast.makeText(this, "Saved to Favorites", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show();
		
		// log it
		if(searchResult.isFavorite())
		{
			Hashtable<String,String> params = new Hashtable<String,String>();		
			params.put("URL", searchResult.getUrl());
			CheckpointLogger.getInstance().passCheckpoint("Star Job", params);
		}
	}
	
	/********************************************************************************
	 * 
	 * Review Logic
	 * 
	 ********************************************************************************/
	private void showApplicationSuccessMessage()
	{
		int applicationCountWithResume = searchDataSource.getApplicationCountWithResume();
		
		//check to see if they applied [x] times with a resume
		if( applicationCountWithResume >= MobileUser.applicationThreshold)
		{
			MobileUser.applicationThreshold = applicationCountWithResume;
			showRatingDialog();
		}
		else
		{
			String message = "Your application has been sent.";
			
			// With no job post id the generic message is kept; otherwise the saved post's title is
			// used.
			if(jobPostId > 0)
			{
				SearchResult result = searchDataSource.getJobPost(jobPostId);
				message = "You have successfully applied to " + result.getTitle() + ".";
			}
			
			// show a toast
			try
			{
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			catch(Exception ex)
			{
			}
		}	
		
		// Prompts only while MobileUser.firstApplication is true, when the last launched mail app
		// is known, when more than one app handles ACTION_SEND with text/html, and when no
		// default_email preference has been stored.
		if( MobileUser.firstApplication && lastEmailActivityLaunched != null && lastEmailActivityLaunched.length() > 0)
		{
			Intent mailIntent = new Intent( Intent.ACTION_SEND );
			mailIntent.setType( "text/html" ); 

			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(mailIntent, 0);
			if( activities.size() > 1)
			{
				// see if they have set the default program already
				SharedPreferences appSettings = getSharedPreferences("proven.properties", MODE_PRIVATE);
			    String defaultEmailProgram = appSettings.getString("default_email","");
			    if( defaultEmailProgram.length() == 0)
			    {
			    	showDefaultEmailDialog();	
			    }
			}
		}
		
		// Cleared whichever branch ran, so the prompt check happens at most once per true value.
		MobileUser.firstApplication = false;
	}
	
	/**
	 * Returns the first ACTION_SEND text/html handler whose package name equals
	 * lastEmailActivityLaunched, or null when none matches.
	 */
	private ResolveInfo getMatchingActivity()
	{
		Intent mailIntent = new Intent( Intent.ACTION_SEND );
		mailIntent.setType( "text/html" ); 

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(mailIntent, 0);
		
		int len = activities.size();
		for( int i = 0; i < len; i++)
		{
			ResolveInfo info = activities.get(i);
			if( lastEmailActivityLaunched.equals(info.activityInfo.applicationInfo.packageName))
				return info;
		}
		
		return null;
	}
	
	private void showRatingDialog()
	{
		// Rate opens the store listing, feedback opens the support mail chooser, and cancel only
		// closes the dialog.
		final Dialog ratingDialog = new Dialog(AbstractJobResultActivity.this, android.R.style.Theme_Holo_Dialog);
		
		CheckpointLogger.getInstance().passCheckpoint("Prompt for Rating");
		
		ratingDialog.setTitle("Success!");
		ratingDialog.setContentView(R.layout.dialog_rate_app);
		
		Button goodRatingButton = (Button) ratingDialog.findViewById(R.id.ButtonGoodRating);
		goodRatingButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// open the app store listing
					Intent rateIntent = new Intent(Intent.ACTION_VIEW);
					
					// The store URI depends on which store build ViewHelper.isAmazon reports.
					if(ViewHelper.isAmazon())
						rateIntent.setData( Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.valleno.jobsearch"));
					else
						rateIntent.setData( Uri.parse("market://details?id=com.valleno.jobsearch"));
					startActivity(rateIntent);
					ratingDialog.dismiss();	
				}
			});
		
		Button  feedbackButton = (Button) ratingDialog.findViewById(R.id.ButtonFeedback);
		feedbackButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					showSupportEmail();
					ratingDialog.dismiss();
				}
			});
		
		Button cancelButton = (Button) ratingDialog.findViewById(R.id.ButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					 ratingDialog.dismiss();
				}
			});
		
		// show the dialog
		try
		{
			ratingDialog.show();
		}
		catch(Exception ex ){ }
		
		// The threshold doubles as soon as the dialog is shown, whichever button is pressed. It is
		// saved under application_rating_threshold, so the next prompt needs twice as many
		// applications.
		MobileUser.applicationThreshold = 2 * MobileUser.applicationThreshold;
		
		SharedPreferences appSettings = getSharedPreferences("proven.properties", MODE_PRIVATE);
	    SharedPreferences.Editor editor = appSettings.edit();
	    editor.putInt("application_rating_threshold", MobileUser.applicationThreshold);
	    editor.commit();
	}
	
	public void showSupportEmail()
	{
		CheckpointLogger.getInstance().passCheckpoint("Sent Feedback");
		
		// Uses a chooser, so the user picks the mail app each time, independent of the
		// default_email preference.
		Intent mailIntent = new Intent( Intent.ACTION_SEND );
		mailIntent.setType( "text/html" ); 
		mailIntent.putExtra( Intent.EXTRA_SUBJECT, "Feedback - Android" );
		
		String[] to_address  = {"support@company.example" };
		mailIntent.putExtra( Intent.EXTRA_EMAIL, to_address );
		
		startActivity(Intent.createChooser(mailIntent, "Send mail..."));
	}
	
	private void showDefaultEmailDialog()
	{
		PackageManager pm = getPackageManager();
		ResolveInfo ri = getMatchingActivity();
		// The app name in the question is the label of the handler whose package matches
		// lastEmailActivityLaunched.
		String programName = ri.loadLabel(pm).toString();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Would you like to send all your applications using " + programName + "?");
		// Not cancelable, so the user must answer Yes or No.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					setDefaultEmailProgram();
				}
			});
		
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
		
		AlertDialog alert = builder.create();

		// show the dialog
		try
		{
			alert.show();
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Stores lastEmailActivityLaunched under default_email in proven.properties, the same key
	 * showApplicationSuccessMessage checks before prompting.
	 */
	private void setDefaultEmailProgram()
	{
		// save the chosen email program
		SharedPreferences appSettings = this.getSharedPreferences("proven.properties", MODE_PRIVATE);
		SharedPreferences.Editor editor = appSettings.edit();
	    editor.putString("default_email", lastEmailActivityLaunched);
	    editor.commit();
	    
	    // show confirmation message
	    ViewHelper.showBasicMessage("Configuration saved. You can change this in your settings at any time.", "Configuration Saved" ,this);
	}
	
	
	/********************************************************************************
	 * 
	 * Load Search Details
	 * 
	 ********************************************************************************/
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// Keeps one row above the first visible one, so a partly hidden top row is covered too.
		// For example, first visible 5 gives 4, and 0 stays 0.
		this.firstVisibleItem = Math.max(0, firstVisibleItem - 1);
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// get the current results
		if (scrollState == SCROLL_STATE_IDLE)
	        checkAgain();
	}
	
	/**
	 * Debounces detail loading: each idle event cancels the pending task and schedules a new one
	 * 750 ms later. That task queues rows firstVisibleItem through firstVisibleItem + 7, for
	 * example 4 through 11.
	 */
	private void checkAgain()
	{
		// restart the timer that loads the details of the visible rows
		try 
		{
			timer.cancel();
			timer.purge();
			
			timer = new Timer();
			
			timer.schedule(new TimerTask()
									{
										public void run() 
										{
											// Runs on the Timer's own thread, not the UI thread.
											loadSearchDetails(firstVisibleItem, firstVisibleItem + 8);
										}
									}, 750);
			
		} 
		catch(Exception ex) {}
	}	
	
	/**
	 * For rows in the half-open range [firstVisibleItem, lastVisibleItem) that exist in the
	 * adapter, queues the posting id and row id of every row with an empty snippet that has not
	 * been queued before. A missing or closed adapter cursor skips the pass, and any exception is
	 * printed and ignored.
	 */
	private void loadSearchDetails(int firstVisibleItem, int lastVisibleItem)
	{
		try 
		{
			ListView searchResults = (ListView) findViewById(R.id.searchListView); 
			// Local copies keep the whole pass on one adapter and one queue even if the fields are
			// replaced meanwhile.
			SearchResultsAdapter adapter = searchResultsAdapter;
			DetailQueue queue = backgroundThread;
			
			if(adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed())
			{
				int totalCount = adapter.getCount();
				
				// go through the visiible items and pick those that have no snippet
				for( int i = firstVisibleItem; i < lastVisibleItem && i < totalCount; i++)
				{
					Cursor cursor = (Cursor) searchResults.getItemAtPosition(i);
					if(cursor != null && !cursor.isClosed())
					{
						// set up the column indexes
						if(snippetColIndex == 0) 
						{
							snippetColIndex = cursor.getColumnIndex("snippet");
							postingIdColIndex = cursor.getColumnIndex("posting_id");
							idColIndex = cursor.getColumnIndex("_id");
						}
						
						String postingId = cursor.getString(postingIdColIndex);
						// isInQueue checks the seen set, which is never emptied, so a posting is
						// queued at most once per DetailQueue, even after it has been downloaded.
						if(queue != null && !queue.isInQueue(postingId))
						{
							if(cursor.getString(snippetColIndex).length() == 0)
								queue.addToQueue(postingId, cursor.getLong(idColIndex));
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
		
	// this class goes through the queue and loads up the details for a particular search result
	class DetailQueue extends Thread
	{
		private boolean stop = false;
		/**
		 * Keyed by posting id. run always takes the greatest key first, so processing follows
		 * string order of the ids, not the order they were added.
		 */
		private TreeMap<String, Long> queue = new TreeMap<String,Long>();
		private DownloadWebpage downloadWebpage = new DownloadWebpage(null);
		private Set<String> seen = new HashSet<String>();
		
		public DetailQueue()
		{
			
		}
		
		public boolean isStopped()
		{
			return stop;
		}
        
        /**
         * Only sets the flag; run finishes its current item and sleep before it notices and exits.
         */
        public synchronized void stopThread()
        {
            stop = true;
        }
       
        
        public synchronized void startThread()
        {
            stop = false;
            try
            {
                start();
            }
            catch(Exception ex) {} // throws illegal thread exception
        }
        
        public synchronized int getQueueSize()
        {
        	return queue.size();
        }
        
        public synchronized boolean isInQueue(String postingId)
        {
        	return seen.contains(postingId);
        }
        
        /**
         * Adding an existing key only replaces its row id; the id is recorded in seen either way.
         */
        public synchronized void addToQueue(String postingId, long searchResultId)
        {
        	queue.put(postingId, searchResultId);
        	seen.add(postingId);
        }

		/**
		 * Polls every 100 ms until stopped. It takes the greatest key off the queue, under the
		 * same lock as addToQueue, then loads the row from the database and downloads and parses
		 * the posting when the row exists. A posting that throws is not tried again, so it does
		 * not hold up the rest of the queue.
		 */
		public void run()
		{
			while( !stop )
			{
                try
                {
					if(getQueueSize() > 0)
					{
						// get the last one in the tree map
						String postingId;
						long searchResultId;
						synchronized (this)
						{
							postingId = queue.lastKey();
							searchResultId = queue.remove(postingId).longValue();
						}
						SearchResult result = searchDataSource.getJobPost(searchResultId);

						if(result != null)
							retrieveSearchDetails(result);
					} 
					
					Thread.sleep(100);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
			}
		}
		

		/**
		 * Fills the result's details from the downloaded page through
		 * CraigslistUtil.parseJobDetails, saves it, and posts updateResults so the UI thread
		 * reloads the list. An IOException leaves the row unchanged, and because the id stays in
		 * seen, this thread does not queue it again.
		 */
		private void retrieveSearchDetails(SearchResult searchResult)
		{
	    	try
	    	{
	    		String result =  downloadWebpage.downloadUrl( searchResult.getUrl());
	    		CraigslistUtil.parseJobDetails(searchResult, result.toString() );
	    		searchDataSource.saveSearchResult(searchResult);
	    		handler.post(updateResults);
	       	} 
	    	catch( IOException e) 
	    	{
	           e.printStackTrace();
	    	}
		}	
	}
}
