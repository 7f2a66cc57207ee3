/*
 * Lets the user enter a download code, fetches the matching resume from the server and stores it
 * locally. A text watcher shows the download button only while the code field has text.
 * downloadResume hides the keyboard, shows a progress dialog and posts the code from a background
 * task. That task reads the body and headers, saves a Resume through the data source opened in
 * initUI, and returns a String array to onTaskCompleted on the UI thread. The array's first
 * element is "true" or "false", with an optional reason second; on success the activity starts a
 * resume sync and finishes with RESULT_OK.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Acts as its own OnTaskCompleted: it passes itself into the background task, so results come back
 * to onTaskCompleted.
 */
public class AbstractImportResumeFromEmailActivity extends AbstractImportResumeActivity implements OnTaskCompleted {
	/**
	 * Opened in initUI and used by saveResume from the background task, so initUI must have run
	 * before a download starts.
	 */
	private SearchDataSource searchDataSource;
	private EditText enterCodeText;
	/**
	 * Created by downloadResume and dismissed at the start of onTaskCompleted.
	 */
	private ProgressDialog progressDialog;
	private Button downloadResume;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void initUI() {
		super.initUI();
		
		try {
			downloadResume = (Button)findViewById(R.id.ButtonDownloadResume);
			searchDataSource = new SearchDataSource(this);
			searchDataSource.open();
			
			enterCodeText = (EditText)findViewById(R.id.EnterCodeText);
			enterCodeText.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					// Checked after every edit: any non-empty text shows the button. Clearing the
					// field sets GONE, so the button also stops taking layout space.
					if(s.length() > 0){
						downloadResume.setVisibility(View.VISIBLE);
					}else{
						downloadResume.setVisibility(View.GONE);
					}
				}
				
			});
		}catch(NullPointerException ex){}
	}
	
	public void downloadResume(View button){
		// Read once here and used inside doInBackground, so edits made to the field during the
		// request don't change the code that is sent.
		String downloadCode = enterCodeText.getText().toString();
		
        // Remove the keyboard.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enterCodeText.getWindowToken(), 0);
		
		progressDialog = ProgressDialog.show(this,"", "Downloading resume...");
		
		new AsyncTask<Object, Object, Object>() {
	        private OnTaskCompleted taskCompleted;
	        
	        protected void onPostExecute(Object result) {
	        	taskCompleted.onTaskCompleted((String[])result);
	        }
	        
			@Override
			protected Object doInBackground(Object... params) {
				// The activity passed to execute arrives as params[0]. It is kept so
				// onPostExecute, which runs on the UI thread, can deliver the result.
				this.taskCompleted = (OnTaskCompleted) params[0];
								
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "downloadResumeFromCode");
			    // Stays null unless the status is 200 and a quoted file name is found.
			    // onTaskCompleted treats null as a wrong-code failure.
			    String[] result = null;
			    
			    try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("code", downloadCode));
					
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httpPost);
					
					if(response.getStatusLine().getStatusCode() == 200){
						HttpEntity entity = response.getEntity();
						String contents = EntityUtils.toString(entity, HTTP.ISO_8859_1);					
						
						String url = "";
						if(response.getFirstHeader("Content-URL") != null){
							url = response.getFirstHeader("Content-URL").toString();
						}
						
						if(url.length() > 0){
							// Header.toString() gives "Name: value", so the text after the first
							// colon, trimmed, is the value. For example, "Content-URL:
							// /files/a.pdf" becomes "/files/a.pdf".
							url = url.substring(url.indexOf(":") + 1).trim();
						}
						
						// The same prefix stripping is applied here, so "Content-Type:
						// application/pdf" becomes "application/pdf".
						String fileType = response.getFirstHeader("Content-type") == null ? "" : response.getFirstHeader("Content-type").toString();
						if(fileType.length() > 0){
							fileType = fileType.substring(fileType.indexOf(":") + 1).trim();
						}
						
						String contentDisposition = "";
						
						if(response.getFirstHeader("Content-disposition") != null){
							contentDisposition = response.getFirstHeader("Content-disposition").toString();
						}
						
						// The file name is the quoted part of the Content-disposition header
						int start = contentDisposition.indexOf("\"");
						int end = contentDisposition.lastIndexOf("\"");

						// For `attachment; filename="cv.pdf"`, start is the quote before cv and
						// end is the quote after pdf, giving "cv.pdf". With no quotes both are -1,
						// so nothing is saved and result stays null.
						if(start > 0 && end > 0){
							String fileName = contentDisposition.substring(start+1, end);
							if(saveResume(contents, fileName, url, fileType)){
								result = new String[]{"true"};
							}else{
								// Reached when saveResume returns false. That covers a failed
								// Resume.init, an exception while saving, or a failed data-source
								// write.
								result = new String[]{"false", "Sorry, unable to save the resume file. If you are currently connected to your computer, make sure your external storage is available."};
							}
						}
					}
					
			    } catch (ClientProtocolException e) {
			    	// Protocol and I/O failures become a "false" result carrying the exception
			    	// message, which the error dialog then shows.
			    	Log.e("ImportResumeActivity", e.getMessage());
			    	result = new String[]{"false", e.getMessage()};
			    } catch (IOException e) {
			    	Log.e("ImportResumeActivity", e.getMessage());
			        e.printStackTrace();
			        result = new String[]{"false", e.getMessage()};
			    }
			    
				return result;
			}
		}.execute(this);
	}
		
	/**
	 * Uses the downloaded file name as both the current and the original name, lets Resume.init
	 * process the body, and stores the resume only when init returns true. Any exception is
	 * reported as false.
	 */
	private boolean saveResume(String contents, String fileName, String url, String fileType){
		try{
			Resume resume = new Resume();
			resume.setFilename(fileName);
			resume.setOriginalFilename(fileName);
			resume.setResumeUrl(url);
			resume.setFileType(fileType);
			
			if(resume.init(contents)){
				searchDataSource.saveResume(resume);
				return true;
			}
		}catch(Exception ex){}
		
		return false;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();                   
                break;
        }
        
        // Returns true for every item, so all selections count as handled; only Home has an
        // action, which closes the screen.
        return true;
    }

	@Override
	public void onTaskCompleted(Object object) {
		// Dismissal failures are ignored, for example when the dialog's window no longer exists.
		try{progressDialog.dismiss();}catch(Exception ex){}		
		
		String[] results = (String[])object;
		boolean result = false;
		
		if(results != null && results.length > 0){
			// parseBoolean is true only for "true" in any letter case. A null array, an empty
			// array or "false" all take the error path.
			result = Boolean.parseBoolean(results[0]);
		}
		
		if(result){
            SyncManager.getInstance(this).doResumesSync();

			Intent intent = new Intent(this, ImportResumeActivity.class);
			intent.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
			// The result intent carries FINISH_THIS_ACTIVITY set to true alongside RESULT_OK, for
			// the calling screen to read.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else{
			String explanation = "";
			
			// A second element holds the specific reason. Without one, as when the result is null
			// after a non-200 response or a missing file name, the user is told to check the code.
			if(results != null && results.length >= 2){
				explanation = results[1];
			}else{
				explanation = "Sorry, unable to download your resume. Make sure you entered the correct code.";
			}	
			
	        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
	        errorDialog.setMessage(explanation);
	    	// Not cancelable, so the user must tap OK to close it.
	    	errorDialog.setCancelable(false);
	    	errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();
	            }
	    	});
	
	        AlertDialog alertDialog = errorDialog.create();
	        
	        try{
	        	// Showing a dialog after the activity's window is gone throws BadTokenException,
	        	// for example when the user leaves during the download. That case is swallowed.
	        	alertDialog.show();
	        }catch(WindowManager.BadTokenException ex){}
		}
	}
	
	/**
	 * Reads the whole entity body into a String. It decodes with the charset from the Content-Type
	 * header, or HTTP.DEFAULT_CONTENT_CHARSET when none is named, and returns an empty string when
	 * the entity has no stream.
	 */
	public String getResponseBody(HttpEntity entity) throws IOException, ParseException {
        if (entity==null) throw new IllegalArgumentException("HTTP entity may not be null");
        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // getContentLength is a long and is -1 when unknown; only lengths beyond int range are
        // rejected before buffering.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharSet(entity);
        if (charset == null) charset  = HTTP.DEFAULT_CONTENT_CHARSET;
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        
        try {
            // Reads in 1024-char chunks until read returns -1. The finally block closes the
            // reader, and with it the stream, even when reading throws.
            char[] tmp = new char[1024];
            
            int l;
            
            while((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        
        return buffer.toString();
    }
	
	/**
	 * Returns the charset parameter of the first Content-Type element, so "text/html;
	 * charset=UTF-8" gives "UTF-8". It returns null when there is no header or no charset
	 * parameter.
	 */
	public String getContentCharSet(final HttpEntity entity) throws ParseException {
        if (entity == null) throw new IllegalArgumentException("HTTP entity may not be null");
        String charset = null;
        
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        
        return charset;
    }
}
