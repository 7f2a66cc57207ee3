/*
 * Common base for the app's activities: it opens a local data source, reports screen views and
 * sessions to the analytics libraries, and frees view drawables when the activity is destroyed.
 * onResume also handles two resume-import paths. One is an intent carrying a download url, which
 * is fetched through ProvenAPI and saved in the background. The other is a flag in MobileUser set
 * elsewhere after a file import, which shows a toast once. importResumeFromFile asks for
 * confirmation, then reads the file and stores it through the same saveResume used for downloads.
 */
package com.valleno.jobsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Hashtable;

public class AbstractBaseActivity extends SherlockFragmentActivity
{
	/**
	 * Private to this class. Subclasses that declare their own searchDataSource field do not see
	 * this one and must open theirs separately.
	 */
	private SearchDataSource searchDataSource; 

	/** String constants for IntentFilter */
    public static final String INTENT_FLAG = "com.valleno.jobsearch.IntentFlag";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Open the data source
        searchDataSource = new SearchDataSource(this);
        searchDataSource.open();
    }
    
    @Override
    protected void onResume()
    {
    	try {
	        super.onResume();
	        
	        // Each resumed screen is logged as a checkpoint named after the concrete subclass,
	        // with a "flow" property of "1".
	        System.gc();
	        
	        // Log the page shown
	        Hashtable<String,String> properties = new Hashtable<String,String>();
	        properties.put("flow", "1");
	        
	        String name = getClass().getSimpleName();
	        CheckpointLogger.getInstance().passCheckpoint(name, properties);
	        
	        // Track that the application is active
	        JobSearchApplication.activityResumed();
	        
	        // Logs "App Active" only when JobSearchApplication reports this resume as a launch,
	        // after activityResumed has updated its state.
	        if (JobSearchApplication.isApplicationLaunch())
	        	CheckpointLogger.getInstance().passCheckpoint("App Active");
	
			// Publish the app install to Facebook
	        Settings.publishInstallAsync(this, Constants.getFacebookAppId());
	        
	        // Handle resume imports from code
            Intent intent = getIntent();
            // The flag is removed once read, so the download runs once and not again each time the
            // activity comes back to the foreground.
            boolean downloadResumeFromCode = intent.getBooleanExtra("downloadResume", false);
            String downloadUrl = intent.getStringExtra("downloadUrl");
            intent.removeExtra("downloadResume");
            
            if (downloadResumeFromCode)
            	downloadResumeFromCode(downloadUrl);
            
            // Handle resume imports from files
            if (MobileUser.resumeSuccessfullyImported)
            {
            	// The flag is cleared before showing the toast, so the message appears once, on
            	// whichever activity resumes next.
            	MobileUser.resumeSuccessfullyImported = false;
            	Toast.makeText(this, "Resume successfully imported.", Toast.LENGTH_LONG).show();
            }
	    }
	    catch(NullPointerException e)
	    {
	    	// do nothing
	    }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        JobSearchApplication.activityPaused();
        // Records which activity was last visible and the intent that started it, for use
        // elsewhere in JobSearchApplication.
        JobSearchApplication.lastActivity = this.getClass().getName();
        JobSearchApplication.lastIntent = getIntent();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the settings item is handled, yet true is returned for every item, marking all of
        // them as consumed.
        switch(item.getItemId())
        {
	        case R.id.menu_settings:
	            Intent intent = new Intent(this,
	                                       SettingsActivity.class);
	            startActivity(intent);
	            break;
        }
        return true;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
    	// Analytics startup failures are swallowed, so they never stop the activity from starting.
    	try
    	{
    		// Set the Facebook app id for Apsalar
    		Apsalar.setFBAppId(Constants.getFacebookAppId());
    		
    		// start Flurry session
			FlurryAgent.onStartSession(this, Constants.getFlurryAppKey());
			Apsalar.startSession(this, Constants.getAppSalarKey(), Constants.getAppSalarSecret());
    	}
    	catch(Exception e)
    	{
    		//do nothing
    	}
    }
    
    @Override
	public void onStop()
    {
       super.onStop();

       // end Flurry session		
       FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy()
    {
    	try
    	{
    		super.onDestroy();
    		// If the layout has no view with id RootView, findViewById returns null and the
    		// resulting exception is caught here.
    		unbindDrawables(findViewById(R.id.RootView));
    		System.gc();
    	}
    	catch(Exception e)
    	{
    		//do nothing
    	}
    }
    
    /**
     * Walks the view tree depth-first. It clears each background's callback so drawables stop
     * referring to their views, then removes the children of each group.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            // Children are visited before removeAllViews, because the count drops to zero once
            // they are removed.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            
            try
            {
            	((ViewGroup) view).removeAllViews();
            }
            catch(Exception e)
            {
            	//do nothing
            }
        }
    }
    
    /**
     * Imports a resume from a file on the device.
     * @param fileLocation path of the file to import
     */
    @SuppressWarnings("resource")
	private boolean importFile(String fileLocation)
	{
		try
		{	
			File file = new File(fileLocation);
			FileInputStream fis = new FileInputStream(file);
			String fileContent;
			
			try
			{
				FileChannel fc = fis.getChannel();
			    // Maps the whole file read-only and decodes it as ISO-8859-1, one char per byte, as
			    // Resume.init writes it back, so the full file ends up in memory as one string.
			    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());   
			    fileContent = Charset.forName("ISO-8859-1").decode(bb).toString();
			}
		    finally
		    {
		        // Closes the stream even if mapping or decoding throws. The exception still
		        // reaches the outer catch.
		        fis.close();
		    }
			
			// Determine mimetype of file
			String type = new URL("file://" + fileLocation).openConnection().getContentType();
			
			// File imports have no source url, so an empty string is stored as resumeUrl.
			return saveResume(fileContent, file.getName(), "", type);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
    /**
     * Imports the resume using a file location
     * @param fileLocation
     */
	protected void importResumeFromFile(final String fileLocation)
	{
		File file = new File(fileLocation);
		String filename = file.getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Import " + filename + " as a resume?")
			   .setCancelable(false)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
			   {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	    dialog.cancel();
		        	    // The import runs off the UI thread, and its outcome is shown when it ends.
		        	    new AsyncTask<Object, Object, Boolean>()
		        	    {
		        	    	@Override
		        	    	protected Boolean doInBackground(Object... params)
		        	    	{
		        	    		return importFile(fileLocation);
		        	    	}

		        	    	@Override
		        	    	protected void onPostExecute(Boolean imported)
		        	    	{
		        	    		if (imported)
		        	    			Toast.makeText(AbstractBaseActivity.this, "Resume successfully imported.", Toast.LENGTH_LONG).show();
		        	    		else
		        	    			ViewHelper.showBasicMessage("Sorry, unable to save your resume.", "Resume Error", AbstractBaseActivity.this);
		        	    	}
		        	    }.execute();
		           }
		       })
			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.cancel();
		           }
		       });
		
		AlertDialog alert = builder.create();
		try
		{
			alert.show();
		}
		catch(Exception e)
		{
			// do nothing
		}
	}
    
    /**
     * Downloads a resume using the code at the end of the provided url
     * @param url
     */
    protected void downloadResumeFromCode(String url)
    {
    	// The dialog is final so that the callback and the background task can dismiss it.
    	final ProgressDialog progressDialog =  ProgressDialog.show(this, "", "Importing resume...");
    	
    	
    	// Download the resume using the code
    	try
    	{
	    	// The code is everything after the last slash. For example, a url ending in
	    	// "/r/abc123" gives "abc123". A null url throws, which the catch below turns into the
	    	// download error message.
	    	String code = url.substring(url.lastIndexOf("/") + 1);
	    	
	    	ProvenAPI.downloadResumeFromCode(code, new OnTaskCompleted()
	    	{
				@Override
				public void onTaskCompleted(Object object)
				{
					final String[] results = (String[]) object;
					// A two-element result means the download failed. A successful result must
					// have at least five elements, with contents, filename, url and file type at
					// indexes 1 to 4.
					if (results.length == 2) 
					{ 
						try
				    	{
				    		progressDialog.dismiss();
				    	}
						catch(Exception e)
						{
							// do nothing
						}
						
						ViewHelper.showBasicMessage("Sorry, unable to download the resume.",
									  			    "Download Error", AbstractBaseActivity.this);
					} 
					else 
					{
						// Save the resume
				    	final AsyncTask<Object,Object,Object> task = new AsyncTask<Object,Object,Object>() 
				    	{
			    			@Override
			    		    protected void onPostExecute(Object object)
			    		    {
			    				try
						    	{
						    		progressDialog.dismiss();
						    	}
								catch(Exception e)
								{
									// do nothing
								}
			    				
			    				boolean answer = Boolean.parseBoolean(object.toString());
	
			    				if (answer)
			    			    	ViewHelper.showBasicMessage("Your resume has been downloaded and is now available for use.",
			    														"Resume Downloaded",
			    														AbstractBaseActivity.this);
			    				else
			    					ViewHelper.showBasicMessage("Sorry, unable to save your resume.",
															    "Resume Error",
															    AbstractBaseActivity.this);
			                }
			    			
    					    @Override
    						protected Object doInBackground(Object... params)
    						{
    					    	String[] results = (String[]) params[0];
    							// The resume is saved off the UI thread, and the returned Boolean
    							// decides which message is shown.
    							return saveResume(results[1], results[2], results[3], results[4]);
    						}
			    		};
			    		
			    		task.execute(object);
					}
				}
			});
	    }
    	catch(Exception e)
    	{
    		try
			{
				progressDialog.dismiss();
			}
    		catch(Exception e1)
			{
				// do nothing
			}
    		
    		ViewHelper.showBasicMessage("Sorry, unable to download the resume.", 
    									    		  "Download Error",
    									    		  this);
    	}
    }
    
    /**
     * Saves the resume data to the local database
     * @param contents
     * @param filename
     * @param resumeUrl
     * @param fileType
     */
    private boolean saveResume(String contents, String filename, String resumeUrl, String fileType)
    {	
    	// This checkpoint is logged for file imports too, not only downloads.
    	CheckpointLogger.getInstance().passCheckpoint("Downloaded Resume");
    	boolean resumeSaved = false;
		Resume resume = new Resume();
		resume.setFilename(filename);
		resume.setOriginalFilename(filename);
		resume.setResumeUrl(resumeUrl);
		resume.setFileType(fileType);
		
		// The resume is stored only if init accepts the contents. Otherwise false is returned and
		// nothing is written.
		if (resume.init(contents))
		{
			searchDataSource.saveResume(resume);
			resumeSaved = true;
		}
   		
   		return resumeSaved;
    }
}
