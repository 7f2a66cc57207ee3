/*
 * Lists the user's resumes from a cursor loader and leaves the handling of a tapped resume to
 * subclasses. onLoadFinished swaps the cursor into resumeAdapter and switches between the resume
 * list and a no-resume panel; a closed cursor makes it call onResume instead. IncomingHandler is
 * registered with SyncManager in onCreate and removed in onDestroy, and it calls onResume whenever
 * a resume sync message arrives. When the activity started with SHARE_RESUME_RESULT asks this one
 * to finish, the resume in currentResumeId is exported as a file behind a progress dialog, and
 * then resumeExportComplete is called.
 */
package com.valleno.jobsearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valleno.jobsearch.adapters.ResumeAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenResumeConverter;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.views.resumes.CreateResumeSectionsActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeActivity;

import java.lang.ref.WeakReference;

/**
 * Handles the listing of Resumes and selecting one to apply with
 */
abstract public class AbstractResumeListActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener, 
		LoaderManager.LoaderCallbacks<Cursor>
{
	protected final static int SHARE_RESUME_RESULT = 0;
	protected ResumeAdapter resumeAdapter;
	protected SearchDataSource searchDataSource;
	/**
	 * The resume exported when the share activity returns with the finish flag.
	 */
	protected long currentResumeId;
	/**
	 * Kept so that the same instance can be removed from SyncManager in onDestroy.
	 */
	private IncomingHandler resumeSyncHandler;
	/**
	 * Non-null while an export runs; reused if another result arrives before completion, and
	 * cleared by the completion callback.
	 */
	private ProgressDialog progressDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_resume);
		
		//hide the list view until we find out whats stored in the db
		((ListView) findViewById(R.id.ResumeListView)).setVisibility(View.GONE);
		
		// setup the button
		Button importButton = (Button) findViewById(R.id.ButtonAddResume);
		importButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View button) 
			{
				showImportResumeActivity();
			}
		});
		
		resumeSyncHandler = new IncomingHandler( this );
		SyncManager.getInstance(this).addResumeSyncHandler(resumeSyncHandler);
		
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) 
	{
		// Only SHARE_RESUME_RESULT is handled. A null result intent throws inside the try and is
		// ignored, as is any other failure.
		switch (requestCode) 
		{
			case SHARE_RESUME_RESULT:
			{
				try
				{
					boolean finishActivity = result.getBooleanExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false);
					if (finishActivity)
					{
						// export the resume
						if(progressDialog == null)
							progressDialog = ProgressDialog.show(this, "", "Preparing resume");
						ProvenResumeConverter.exportResumeAsFile(currentResumeId,  this, progressDialog, new OnTaskCompleted()
						{
							@Override
							public void onTaskCompleted(Object parameterData)
							{
								// Cleared before notifying, so a later share starts with a new
								// dialog.
								progressDialog = null;
								resumeExportComplete( );
							}
						});
					}
				}
				catch (Exception ex)
				{
					//Essentially a no-op
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SyncManager.getInstance(this).removeResumeHandler(resumeSyncHandler);
	}
	
	/**
	 * Holds the activity weakly, so a pending message does not keep a destroyed activity alive.
	 * Any message, whatever it contains, calls onResume if the activity still exists.
	 */
	static class IncomingHandler extends Handler 
	{
		private final WeakReference<AbstractResumeListActivity> activityRef; 

	    IncomingHandler(AbstractResumeListActivity activity) 
	    {
	        activityRef = new WeakReference<AbstractResumeListActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	AbstractResumeListActivity activity = activityRef.get();
	        if (activity != null) 
	        	activity.onResume();
	    }
	}

	public void showImportResumeActivity()
	{
		Intent intent = new Intent(this, ImportResumeActivity.class);
		startActivity(intent);
	}
	
	public void editResume(View button)
	{
		// The button's tag holds the resume id as text; a non-numeric tag throws
		// NumberFormatException.
		long provenResumeId = Long.parseLong(button.getTag().toString());
		Intent intent = new Intent(this, CreateResumeSectionsActivity.class);
		intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", provenResumeId);
		startActivity(intent);
	}

	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) 
	{
		// A closed cursor cannot be shown, so onResume is called again instead of swapping it in.
		if(cursor != null && cursor.isClosed())
		{
			onResume();
		}
		else
		{
			resumeAdapter.swapCursor(cursor);
			resumeAdapter.notifyDataSetChanged();
			
			ListView resultsListView = (ListView) findViewById(R.id.ResumeListView); 
			RelativeLayout loadingTextContainer = (RelativeLayout) findViewById(R.id.LoadingContainer); 
			TextView loadingText = (TextView) findViewById(R.id.LoadingText);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
			
			View noResumePanel = findViewById(R.id.NoResumePanel);
			View existingResumePanel = findViewById(R.id.ExistingResumePanel);
			
			WebView skipWebView = (WebView) findViewById(R.id.SkipWebView); 
			
			try
			{
				// With at least one resume, the list and the existing-resume panel show and taps
				// go to onItemClick; with none, the no-resume panel and message show. A missing
				// view throws a NullPointerException that is ignored, so the views after it stay
				// unchanged.
				if(cursor.getCount() > 0)
				{
					if(loadingTextContainer != null)
						loadingTextContainer.setVisibility(View.GONE);
					
					loadingText.setVisibility(View.GONE);
					noResumePanel.setVisibility(View.GONE);
					existingResumePanel.setVisibility(View.VISIBLE);
					resultsListView.setVisibility(View.VISIBLE);
					resultsListView.setOnItemClickListener( this );
				}
				else
				{
					loadingText.setVisibility(View.VISIBLE);
					noResumePanel.setVisibility(View.VISIBLE);
					resultsListView.setVisibility(View.GONE);
					existingResumePanel.setVisibility(View.GONE);
					loadingText.setText( "Sorry, no resumes found." );
					skipWebView.setVisibility(View.GONE);
					
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			}
			catch(NullPointerException ex) { }
		}
	}

	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

	public abstract void resumeExportComplete();
	
	public void onLoaderReset(Loader<Cursor> cursorLoader) 
	{
		// Drops the cursor so the adapter no longer refers to data the loader is releasing.
		resumeAdapter.swapCursor(null);
	}
}
