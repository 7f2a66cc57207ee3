/*
 * Sends a job application through an email client the user picks, then records it locally once the
 * user confirms it was sent. Creation starts a background fetch of an email tagline, and
 * showEmailApplication waits for a non-empty tagline before asking ViewHelper for an email client.
 * launchActivity builds the email from the stored job post, the optional cover letter and the
 * resume, using resumeFormat to decide between an attachment, text pasted into the body, or both.
 * Building a text resume and showing the "did you send it" prompt both run as separate steps that
 * re-enter this flow. Subclasses must set searchDataSource, jobPostId, currentResumeId,
 * resumeFormat and, optionally, currentCoverLetter before calling showEmailApplication, and must
 * supply showListActivity.
 */
package com.valleno.jobsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for activities that send a job application by email and
 * record it afterwards.
 */
public abstract class AbstractApplicationActivity extends AbstractBaseActivity
{
	/*=====================================================
	 * 	IVARS
	 *=====================================================*/
	/**
	 * A handle for the search data source
	 */
	protected SearchDataSource searchDataSource;
	
	/**
	 * Stores the current job post id
	 */
	protected long jobPostId;
	
	/**
	 * Stores the id of the selected cover letter
	 */
	protected long currentLetterId;
	
	/**
	 * Stores the cover letter to show
	 */
	protected CoverLetter currentCoverLetter;

	/**
	 * Stores the id of the selected resume's id
	 */
	protected long currentResumeId;
	
	/**
	 * Stores the format in which to send the resume
	 */
	protected int resumeFormat;
	
	/**
	 * Stores the package name of the last email client used
	 */
	public String lastActivityUsed;
	
	/**
	 * Stores the tagline to show in email
	 */
	protected String emailTagline;
	
	/**
	 * Stores constants used to launch intents
	 */
	public static final int EMAIL_INTENT_RESULT = 2;
	
	/**
	 * Reference to the progress dialog to provide user feedback
	 */
	private ProgressDialog progressDialog;
	
	/*=====================================================
	 * 	OVERRIDDEN METHODS
	 *=====================================================*/
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Starts the tagline request right away, with no callback, so it is usually ready by the
        // time the user sends an application.
        initEmailTagLine(null);
    }
	
	@Override
    protected void onDestroy()
    {
        // Dismissing a dialog that is still showing avoids leaking its window when the activity
        // goes away mid-save or mid-conversion. Clearing the field lets a later show create a new
        // one.
        super.onDestroy();
        
        if (progressDialog != null)
        {
        	progressDialog.dismiss();
        	progressDialog = null;
        }
    }
	
	/*=====================================================
	 * 	PUBLIC METHODS
	 *=====================================================*/
	/**
	 * Shows the list activity once the application has been saved
	 */
	public abstract void showListActivity();
	
	/**
	 * Prompts the user to indicate whether they've applied for the job
	 */
	protected void showApplicationSentPrompt()
	{
		// Not cancelable, so the user must answer Yes or No. Only Yes saves the application; No
		// just logs a checkpoint.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Did you send your application to the employer?")
			   .setCancelable(false)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
			   {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	    dialog.cancel();
		                saveJobApplication();
		           }
		       })
			   .setNegativeButton("No", new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	    CheckpointLogger.getInstance().passCheckpoint("Cancelled Job Application");
		                dialog.cancel();
		           }
		       });
		
		AlertDialog alert = builder.create();
		// show() can throw if the activity is finishing or its window is gone. In that case the
		// prompt is silently dropped.
		try
		{
			alert.show();
		}
		catch(Exception e)
		{
			// do nothing
		}
	}
	
	/*=====================================================
	 * 	PRIVATE METHODS
	 *=====================================================*/
	/**
	 * Extracts category from provided url
	 */
	private String getCategory(String url)
	{
		// Expects a url with ".org/" followed by a segment and another slash. Otherwise end is -1
		// and substring throws. Worked example: for a url ending in ".org/abc/def/123",
		// subLocation is "abc", categoryStart lands just past "abc/", and the result is "def".
		int start = url.indexOf(".org/") + 5;
		int end = url.indexOf("/", start);
		
		String subLocation = url.substring(start, end);
		String category = subLocation;

		int categoryStart = url.indexOf(subLocation + "/") + 4;
		
		// If no slash follows the category segment, the first segment is returned as the category.
		if (categoryStart > -1)
		{
			end = url.indexOf("/", categoryStart);
			
			if (end > -1)
				category = url.substring(categoryStart, end);
		}
		
		return category;
	}
	
	/**
	 * Saves the job application
	 */
	private void saveJobApplication()
	{
		// Show a progress dialog while the application is saved
    	if (progressDialog == null)
        	progressDialog = ProgressDialog.show(this, "", "Saving application...");
		
		// The job post may be missing. The checkpoint is then logged with an empty property table.
		SearchResult jobPost = searchDataSource.getJobPost(jobPostId);
		Hashtable<String,String> properties = new Hashtable<String,String>();
		
		if (jobPost != null)
		{
			properties.put("url", jobPost.getUrl());
			properties.put("location", jobPost.getLocation());
			properties.put("category", getCategory(jobPost.getUrl()));
		}
		
		CheckpointLogger.getInstance().passCheckpoint("Sent Job Application", properties);
		
		// The database writes run off the UI thread. onPostExecute runs on the UI thread after
		// they finish, so the sync and the list screen only see the saved application.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
		{
			@Override
		    protected void onPostExecute(Object result)
		    {
				try
				{
					// Wrapped in a try because the dialog may already have been dismissed and
					// cleared by onDestroy.
					progressDialog.dismiss();
					progressDialog = null;
				}		    
				catch(Exception e)
				{
					// do nothing
				}
						    
				// Pushes the newly saved application to the server before moving to the list
				// screen.
				SyncManager.getInstance(getApplicationContext()).doApplicationsSync();
		        showListActivity();
		    }
			@Override
			protected Object doInBackground(Object... params)
			{	    
				// currentLetterId is saved as-is even when no cover letter was chosen.
				// currentCoverLetter only affects the email body, not this record.
				Application application = new Application();
				application.setCoverLetterId(AbstractApplicationActivity.this.currentLetterId);
				application.setResumeFormat(resumeFormat);
				application.setCreatedDate(new Date(System.currentTimeMillis()));
				application.setSearchResultId(jobPostId);
				application.setResumeId(currentResumeId);
				
				searchDataSource.saveApplication(application);
				// Marks the job post as applied, in addition to creating the application row.
				searchDataSource.setSearchResultToApplied(jobPostId);
				
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Loads the emailtagline from the cloud
	 */
	private synchronized void initEmailTagLine(final OnTaskCompleted taskCompleted)
	{
		// Every call starts a new request. The synchronized modifier only serialises starting
		// tasks, not the network work or the write to emailTagline.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object ,Object, Object>()
		{
		    @Override
		    protected void onPostExecute(Object result)
		    {
		    	// The callback fires whether or not the request succeeded, so the caller has to
		    	// check emailTagline itself.
		    	if (taskCompleted != null)
		    		taskCompleted.onTaskCompleted(null);
		    }
		    
		    @Override
			protected Object doInBackground(Object... params)
			{
				// Create the request
    		    HttpClient httpclient = new DefaultHttpClient();
    		    // Sends the mobile user's id as a header. MobileUser.user must already be set, or
    		    // the background thread throws.
    		    HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "emailTagLine");

    		    try
    		    {
    		    	// Provide the mobile user's id
    		    	httpPost.addHeader("ProvenMobileID", MobileUser.user.getMobileUserId() + "");
    		    	
    		    	// Capture the response
    		    	HttpResponse response = httpclient.execute(httpPost);
    		    	
    		    	// Any status other than 200, a missing "tagline" key, or an exception leaves
    		    	// emailTagline unchanged.
    		    	if (response.getStatusLine().getStatusCode() == 200)
    		    	{
    		    		// The body is decoded as ISO-8859-1, not the response's declared charset.
    		    		String responseBody = EntityUtils.toString(response.getEntity(),
    		    												   "ISO-8859-1");
    		    		JSONObject jsonResponse = new JSONObject(responseBody);
    		    		
    		    		if (jsonResponse.has("tagline"))
    		    		{
    		    			emailTagline = jsonResponse.getString("tagline");
    		    		}
    		    	}
    		    }
    		    catch (ClientProtocolException e)
    		    {
    		        e.printStackTrace();
    		    }
    		    catch (IOException e)
    		    {
    		        e.printStackTrace();
    		    }
    		    catch (JSONException e)
    		    {
    				e.printStackTrace();
    			}
            	
    		    return null;
			}
		};
		
		task.execute();
		
	}
	
	
	/**
	 * Shows the email application
	 */
	protected void showEmailApplication()
	{
		// With no tagline yet, it fetches one and calls itself again from the callback. A fetch
		// that brings none leaves an empty tagline, so the second call goes on to pick a client.
		if (emailTagline == null)
		{
			initEmailTagLine(new OnTaskCompleted()
			{
				@Override
				public void onTaskCompleted(Object object)
				{
					if (emailTagline == null)
						emailTagline = "";
					showEmailApplication();
				}
			});
		}
		else
		{
			// The callback gets null when no email client is available, and the chosen client's
			// ResolveInfo otherwise.
			ViewHelper.getEmailClient("Send job application with...", this, new OnTaskCompleted()
			{
				@Override
				public void onTaskCompleted(Object object)
				{
					if (object == null)
					{
						ViewHelper.showNoEmailClientFound(AbstractApplicationActivity.this);
					}
					else
					{
						// The cast relies on ViewHelper passing a ResolveInfo whenever the value
						// is non-null.
						launchActivity((ResolveInfo) object);
					}
				}
			});
		}
	}
	
	/**
	 * Launches the specified email client with the application
	 * @param resolveInfo the email client to launch
	 */
	private void launchActivity(ResolveInfo resolveInfo)
	{
		// Targets the chosen client explicitly by package and activity name. The package is
		// remembered in lastActivityUsed for callers to inspect after the result returns.
		ActivityInfo activity = resolveInfo.activityInfo;
		ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
		lastActivityUsed = activity.applicationInfo.packageName;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The body is built as HTML and converted with Html.fromHtml below, so the type is
		// text/html.
		emailIntent.setType("text/html");
		emailIntent.setComponent(name);
		
		// Load the current job post
		SearchResult jobPost = searchDataSource.getJobPost(jobPostId);

		// Debug builds send the application to a test address
		if (Constants.DEBUG)
		{
			// Debug builds never address the employer, whatever the job post says.
			String[] emails = {"developers@jobapp.example"};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		}
		else
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { jobPost.getEmail() });
	
		// jobPost must exist here. A missing job post makes this line, or the non-debug recipient
		// line, throw.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, jobPost.getTitle());
		
		// Load the current resume
		Resume resume = searchDataSource.getResumeById(currentResumeId);
		
		// The body is built in order: cover letter, then the text resume, then the tagline.
		String initialEmailText = "";
		
		// Append an existing cover letter
		if (currentCoverLetter != null)
		{
			// Platform line breaks become <br/> so they survive the HTML conversion.
			initialEmailText += currentCoverLetter.getContent().replace(System.getProperty("line.separator"), "<br/>");
		}
		
		// resumeFormat values: 1 attaches the resume file, 2 pastes its text version into the
		// body, and 3 does both. Other values, or no resume, send only the letter and tagline.
		if (currentResumeId > 0 && resume != null)
		{
			String externalStoreUri = Environment.getExternalStorageDirectory().toString();
			File resumeFile = new File(externalStoreUri + "/resumes/" + resume.getFilename());
					
			// Attach the resume file
			if (resumeFormat == 1 || resumeFormat == 3)
			{
			    // The attachment path is the external storage directory plus "/resumes/" plus the
			    // resume's filename. The file's existence is not checked.
			    Uri uri = Uri.fromFile(resumeFile);
			    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			
			// Append text version to email body
			if (resumeFormat == 2 || resumeFormat == 3)
			{
				// No text version recorded yet
				if (resume.getHtmlFilename() == null)
					resume.setHtmlFilename("");
				
				// The text version's file name is kept in the resume's htmlFilename field.
				String textFilename = resume.getHtmlFilename();
				File textFile = new File(externalStoreUri + "/resumes/" + textFilename);
				
				if (textFilename.length() == 0 || !textFile.exists())
				{
					// Returns without launching. createTextResume restarts showEmailApplication
					// once the text file is saved, so the client is chosen again. Example: with
					// format 3 and no text file yet, the attachment set above is thrown away and
					// rebuilt on that second pass.
					createTextResume(resume);
					return; // we wait for the text resume to be created
				}
					
				// Attach the contents of the file if it exists
				if (textFile.exists())
				{
					try
					{
						byte[] data = HelperFunctions.readFileAsBytes(textFile);
						// Decoded with the platform default charset.
						String textData = new String(data);
						
						initialEmailText += "<br/><br/>" + textData.replace(
								System.getProperty("line.separator"), "<br/>") + "<br/><br/>";
					}
					catch (IOException e)
					{
						// A read failure is only logged, and the email is still sent without the
						// resume text.
						e.printStackTrace();
					}
				}
			}
		}
		
		// Append the tagline
		initialEmailText += emailTagline;
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							 Html.fromHtml(initialEmailText));

		// The result arrives in onActivityResult with request code EMAIL_INTENT_RESULT.
		startActivityForResult(emailIntent, EMAIL_INTENT_RESULT);
	}
	
	/**
	 * Creates a text version of the selected resume
	 * @param resume
	 */
	private void createTextResume(final Resume resume)
	{
		// Reuses an existing dialog if one is already showing.
		if (progressDialog == null)
		{
			try
			{
				progressDialog = ProgressDialog.show(this, "", "Creating text resume...");
			}
			catch(Exception e)
			{
				// do nothing
			}
		}
		
		final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
		{
		    @Override
		    protected void onPostExecute(Object result)
		    {
		    	// doInBackground always returns a Boolean, so toString parses back to the same
		    	// value.
		    	boolean resumeCreated = Boolean.parseBoolean(result.toString());
		    	
		    	// The field is null when show() failed above, or when onDestroy has dismissed and
		    	// cleared the dialog meanwhile.
		    	if (progressDialog != null)
		    		progressDialog.dismiss();
		    	progressDialog = null;
		    	
		    	// On success, the whole send flow restarts and finds the new text file. On
		    	// failure, the user is offered an attachment instead.
		    	if (resumeCreated)
		    		showEmailApplication();
		    	else
		    		showTextVersionError();
		    }
		    
		    @Override
			protected Object doInBackground(Object... params)
			{
		    	boolean resumeCreated = false;
		    	// The resume record is updated and saved only when a non-empty file name comes
		    	// back, so a failed conversion leaves the stored resume unchanged.
		    	String filename = resume.createPlainTextResume();
		    	
				if (filename != null && filename.length() > 0)
				{
					resume.setHtmlFilename(filename);
					searchDataSource.saveResume(resume);
					resumeCreated = true;
				}
				
		    	return resumeCreated;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Shows an error for failure to generate the text version
	 */
	private void showTextVersionError()
	{
		// The dialog can be canceled, and canceling or choosing No abandons the send.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cannot Convert File")
			   .setMessage("Sorry, we could not convert your resume to plaintext. " +
			   		       "Would you like to send it as an attachment?")
			   .setCancelable(true)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
			   {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	    // Switching to format 1 (attachment only) skips the text version, so the
		        	    // restarted flow cannot loop back into conversion.
		        	    resumeFormat = 1;
		                showEmailApplication();
		                dialog.cancel();
		           }
		       })
			   .setNegativeButton("No", new DialogInterface.OnClickListener()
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
}
