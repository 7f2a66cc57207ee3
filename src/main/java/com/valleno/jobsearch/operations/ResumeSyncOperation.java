/*
 * Syncs resume files with the server. pull posts to pullResumes with SyncManager's last resumes
 * pull date. processResumes then downloads, through pullResume/<id>, each resume whose id is not
 * stored locally and takes its url and type from the response headers; saveResume builds and
 * stores the record. push reads each unsynced resume's file from the resumes folder on external
 * storage, sends it Base64 encoded in a form field, and updateResumes stores the filename the
 * server returns for each id.
 */
package com.valleno.jobsearch.operations;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.Base64;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeSyncOperation implements ISyncOperation {

	private SearchDataSource searchDataSource;
	private Context mContext;
	public ResumeSyncOperation(Context context) {
		this.searchDataSource = new SearchDataSource(context);
		this.searchDataSource.open();
		mContext = context;
	}

	/**
	 * Returns false as soon as one download fails, so later resumes in the list are not fetched on
	 * this pass. A non-200 download is skipped without saving, and the loop goes on. Any other
	 * error is reported and also gives false.
	 */
	private boolean processResumes(String result){
		try {
			JSONArray resumesArray = new JSONArray(result);
			int len = resumesArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = resumesArray.getJSONObject(i).getJSONObject("WorkersResume");

				SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);

				Resume resume = null;



				if (!searchDataSource.doesResumeExist(object.getInt("id"))){

					Hashtable<String, String> parameters = new Hashtable<String, String>();
					parameters.put("Downloading Resume", "Resume Computer Type");
					CheckpointLogger.getInstance().passCheckpoint("Resume Download Option", parameters);


					resume = new Resume();
					resume.setCreatedDate(inputFormatter.parse(object.getString("created_date")));
					resume.setOriginalFilename(object.getString("original_file_name"));
					// The local filename starts out as the original file name from the server.
					resume.setFilename(object.getString("original_file_name"));
                    resume.setResumeId(object.getInt("id"));
					
					HttpClient httpclient = new DefaultHttpClient();

					
					
					HttpPost retrieveResume = new HttpPost(Constants.getApiUrl()+"pullResume/"+resume.getResumeId());


					try {
						ProvenAPI.setPostHeaders(retrieveResume);
						HttpResponse response = httpclient.execute(retrieveResume);

						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpStatus.SC_OK){

								HttpEntity responseEntity = response.getEntity();

								String resumeContent = EntityUtils.toString(responseEntity,HTTP.ISO_8859_1);

								// Header.toString gives the name and value joined by a colon, so
								// only the trimmed text after the first colon is kept:
								// Content-type: application/pdf yields application/pdf. A response
								// lacking either header throws here and makes this method return
								// false.
								String resumeUrl = response.getFirstHeader("Content-URL").toString();
								if (resumeUrl.length() > 0) {
									resumeUrl = resumeUrl.substring(resumeUrl.indexOf(":")+1).trim();
								}
								String resumeType = response.getFirstHeader("Content-type").toString();
								if (resumeType.length() > 0) {
									resumeType = resumeType.substring(resumeType.indexOf(":")+1).trim();
								}
								resume.setFileType(resumeType);
								resume.setResumeUrl(resumeUrl);
								this.saveResume(resumeContent, resume);
						}

					} catch (Exception e){
						BugSenseHandler.sendException(e);
						return false;
					}


				}


			}

			return true;
		} catch (Exception e) {

			BugSenseHandler.sendException(e);
			return false;
		}
	}

	/**
	 * The downloaded body goes to resume.init before the record is stored, so the saved record
	 * carries what init takes from it. The result is always true.
	 */
	private boolean saveResume(String content, Resume resume){

        resume.init(content);

		searchDataSource.saveResume(resume);


		return true;

	}

	/**
	 * Takes push's reply, pairs of server resume id and filename, and stores each through
	 * updateResumes. A JSON error is reported and ends the loop.
	 */
	private void updateResumes(String result){

		try {
			JSONArray resumesArray = new JSONArray(result);
			int len = resumesArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = resumesArray.getJSONObject(i);
				int resumeId = object.getInt("id");

				String filename = object.getString("filename");
				this.searchDataSource.updateResumes(resumeId,filename);


			}
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Builds an object whose WorkersResume key holds the original name, local filename and Base64
	 * file contents of each unsynced resume. An empty cursor gives an empty string. Rows whose
	 * file is missing or unreadable are left out, so when none can be read the method still
	 * returns an object with an empty array, which push sends.
	 */
	private String cursorToJSON(Cursor cursor){

		if (cursor.getCount()==0)
			return "";

		JSONObject resumeObject = new JSONObject();
		int original_file_name_index = 0;
		int file_name_index = 0;

		try {
			JSONArray container = new JSONArray();


			while (cursor.moveToNext()) {
				JSONObject resume = new JSONObject();
				if (file_name_index == 0) {
					original_file_name_index = cursor.getColumnIndex("original_filename");
					file_name_index = cursor.getColumnIndex("filename");


				}

				//read the stored resume file and encode it as a base64 string to send to the server.

                String root= Environment.getExternalStorageDirectory().toString();
                // The file is looked up by its stored filename under resumes in the external
                // storage root.
                File resumeFile = new File(root+"/resumes/"+cursor.getString(file_name_index));
                if (resumeFile.exists()){
                    try {
                        // The contents are encoded before any field is put, so a read error leaves
                        // no half-filled entry in the container.
                        String encoded = Base64.encodeBytes(HelperFunctions.readFileAsBytes(resumeFile), 0);
                        resume.put("original_filename", cursor.getString(original_file_name_index));
                        resume.put("filename", cursor.getString(file_name_index));
                        resume.put("contents", encoded);


                        container.put(resume);
                    } catch (IOException e) {
                        BugSenseHandler.sendException(e);
                        e.printStackTrace();
                    }

                }

			}

			resumeObject.put("WorkersResume", container);
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();

		}


		return resumeObject.toString();

	}
	
	/**
	 * Returns true after any response is read, whatever its status, its result or what
	 * processResumes returns. Any exception is reported and gives false.
	 */
	public boolean pull(){
		SyncManager.getInstance(mContext).setStatus("Syncing resumes...");
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pullResumes/"+SyncManager.lastResumesPullDate);
		boolean result;
		try {
			ProvenAPI.setPostHeaders(httppost);

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK){

				HttpEntity entity = response.getEntity();
				String resultString = EntityUtils.toString(entity,HTTP.ISO_8859_1);

				JSONObject responseObj = new JSONObject(resultString);

				if (responseObj.getString("result").equals("success")){

					this.processResumes(responseObj.getString("resumes"));

				}

			}
			result = true;
		} catch (Exception e) {

			BugSenseHandler.sendException(e);
			result = false;
		} 
		
		return result;
	}
	
	/**
	 * Follows the same flow as the other pushes: serialize, close the cursor, skip on an empty
	 * string, and send as form field resumes. On success, ids go to updateResumes only when
	 * present and not JSON null, since isNull is true in both cases.
	 */
	public void push(){
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pushResumes");
		Cursor cursor = this.searchDataSource.listUnsyncedResumes();
		String list = cursorToJSON(cursor);
		cursor.close();
		if (list.length() != 0) {
			try {

				ProvenAPI.setPostHeaders(httppost);


				//Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("resumes", list));


				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {

					HttpEntity entity = response.getEntity();
					String result = EntityUtils.toString(entity, HTTP.ISO_8859_1);

					JSONObject responseObj = new JSONObject(result);

					if (responseObj.getString("result").equals("success")) {
						if (!responseObj.isNull("ids"))
							this.updateResumes(responseObj.getString("ids"));

					}

				}


			} catch (ClientProtocolException e) {
				BugSenseHandler.sendException(e);
			} catch (IOException e) {
				BugSenseHandler.sendException(e);

			} catch (JSONException e) {
				BugSenseHandler.sendException(e);

			}
		}

	}
}
