package com.valleno.jobsearch.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.ContactInfo;
import com.valleno.jobsearch.models.Objective;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.Skill;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the conversion of a resume to another format via Proven's backend service
 *
 */
public class ProvenResumeConverter {


	/**
	 * Exports a ProvenResume to a file
	 * @param resumeId ID of the resume to export
	 * @param context Activity used for messages
	 * @param progressDialog Dialog dismissed once the export finishes, may be null
	 * @param taskComplete Task delegate fired on successful export
	 */
	public static void exportResumeAsFile(final long resumeId, final Activity context, final ProgressDialog progressDialog, final OnTaskCompleted taskComplete) {
		if (HelperFunctions.isConnectedToInternet(context)) {
			
			ProvenResumeConverter.convertToResumeFile(resumeId, context, new OnTaskCompleted() {

				@Override
				public void onTaskCompleted(Object object) {
					// The array always has "true" or "false" at index 0; on failure index 1
					// carries the message shown to the user.
					String[] results = (String[]) object;
					try {
						// The dialog may already be gone if the activity was closed while the
						// request ran, so dismiss errors are swallowed.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {

					}

					boolean result = Boolean.parseBoolean(results[0]);
					if (result) {

						CheckpointLogger.getInstance().passCheckpoint("Exported Resume");
						Toast.makeText(context, "Resume is ready!", Toast.LENGTH_LONG).show();
						// Fired only on success; failures end at the error dialog and the delegate
						// is never called.
						taskComplete.onTaskCompleted(null);

					} else {

						// Safe to read index 1 here because every "false" result built by
						// convertToResumeFile has two entries.
						ViewHelper.showBasicMessage(results[1], "Error", context);

					}

				}
			});

		} else {

			// Dismissed before the message so the dialog does not sit over the offline notice.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) { }
			}

			ViewHelper.showBasicMessage("Sorry, it does not appear that you are connected to the Internet. Please connect first.", "No Internet Connection", context);

		}
	}



	/**
	 * Converts a resume from the local db structure to a JSON string
	 * @param resumeId ID of the resume to convert
	 * @param dataSource Instance of dataSource
	 * @return A JSON representation of the resume
	 */
	private static String convertResumeToString(long resumeId, ProvenResumeDataSource dataSource) {
		JSONObject resumeObject = new JSONObject();
		// Each of these three lookups is dereferenced below without a null check, so a resume
		// missing any of them throws instead of being skipped.
		ContactInfo contactInfo = dataSource.getContactInfoByResumeId(resumeId);
		Objective objective = dataSource.getObjectiveByResumeId(resumeId);
		Skill skill = dataSource.getSkillByResumeId(resumeId);
		
		try {
			JSONObject contactArray = new JSONObject();
			contactArray.put("address", contactInfo.getAddress());
			contactArray.put("email", contactInfo.getEmail());
			contactArray.put("fname", contactInfo.getFirstName());
			contactArray.put("lname", contactInfo.getLastName());
			contactArray.put("phone", contactInfo.getPhone());
			

			resumeObject.put("ContactInfo", contactArray);
			resumeObject.put("Objective", objective.getDescription());
			resumeObject.put("Skill", skill.getDescription());
			resumeObject.put("WorkExperiences", convertWorkExperiencesToJSON(resumeId, dataSource));
			resumeObject.put("EducationalExperiences", convertEducationalExperiencesToJSON(resumeId, dataSource));
			resumeObject.put("References", convertReferencesToJSON(resumeId, dataSource));

		} catch (JSONException e) {
			// A JSON error leaves a partly filled object, which is still sent as the resume.
			e.printStackTrace();
		}

		
		return resumeObject.toString();
		 
	}
	
	/**
	 * Converts work experiences to a JSON array
	 * @param resumeId ID of the resume to convert
	 * @param dataSource Instance of dataSource
	 * @return JSON array representing the work experiences
	 */
	private static JSONArray convertWorkExperiencesToJSON(long resumeId, ProvenResumeDataSource dataSource) {
		JSONArray array = new JSONArray();
		JSONObject object;
		
		try {
			// Rows become objects in cursor order; an empty cursor yields an empty array rather
			// than null.
			Cursor cursor = dataSource.listWorkExperiences(resumeId);
			while (cursor.moveToNext()) {
				object = new JSONObject();
				object.put("job_title", cursor.getString(cursor.getColumnIndex("job_title")));
				object.put("company_name", cursor.getString(cursor.getColumnIndex("company_name")));
				object.put("start_date", cursor.getString(cursor.getColumnIndex("start_date")));
				object.put("end_date", cursor.getString(cursor.getColumnIndex("end_date")));
				object.put("description", cursor.getString(cursor.getColumnIndex("description")));
				array.put(object);
			}
			// Not reached if put throws, so the cursor stays open on a JSON error.
			cursor.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Converts educational experiences to a JSON array
	 * @param resumeId ID of the resume to convert
	 * @param dataSource Instance of dataSource
	 * @return JSON array representing educational experiences
	 */
	private static JSONArray convertEducationalExperiencesToJSON(long resumeId, ProvenResumeDataSource dataSource) {
		JSONArray array = new JSONArray();
		JSONObject object;
		
		try {
			Cursor cursor = dataSource.listEducationalExperiences(resumeId);
			while (cursor.moveToNext()) {
				object = new JSONObject();
				object.put("degree", cursor.getString(cursor.getColumnIndex("degree")));
				object.put("description", cursor.getString(cursor.getColumnIndex("description")));
				object.put("institution", cursor.getString(cursor.getColumnIndex("institution")));
				object.put("start_date", cursor.getString(cursor.getColumnIndex("start_date")));
				object.put("end_date", cursor.getString(cursor.getColumnIndex("end_date")));
				array.put(object);
			}
			cursor.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Converts references to a JSON array
	 * @param resumeId ID of the resume to convert
	 * @param dataSource Instance of dataSource
	 * @return JSON array representing references
	 */
	private static JSONArray convertReferencesToJSON(long resumeId, ProvenResumeDataSource dataSource) {
		JSONArray array = new JSONArray();
		JSONObject object;
		
		try {
			Cursor cursor = dataSource.listReferences(resumeId);
			while (cursor.moveToNext()) {
				object = new JSONObject();
				object.put("name", cursor.getString(cursor.getColumnIndex("name")));
				object.put("title", cursor.getString(cursor.getColumnIndex("title")));
				object.put("organization", cursor.getString(cursor.getColumnIndex("organization")));
				object.put("contact", cursor.getString(cursor.getColumnIndex("contact")));
				array.put(object);
			}
			cursor.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
	

	/**
	 * Requests a preview of a resume from the backend service
	 * @param resumeId Id of resume
	 * @param context Context
	 * @param taskComplete Task delegate fired on completion
	 */
	public static void previewResume(final long resumeId, final Context context, final OnTaskCompleted taskComplete) {
		// The delegate travels as the execute argument and is stored in doInBackground so
		// onPostExecute, on the UI thread, can call it.
		AsyncTask<Object, Object, Object> previewTask = new AsyncTask<Object, Object, Object>() {
			private OnTaskCompleted taskCompleted;
			
			@Override
			protected void onPostExecute(Object object) {
				String[] result = (String[]) object;
				taskCompleted.onTaskCompleted(result);
			}

			@Override
			protected Object doInBackground(Object... params) {
				taskCompleted = (OnTaskCompleted) params[0];
				
				ProvenResumeDataSource dataSource = new ProvenResumeDataSource(context);
				dataSource.open();
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "previewResume");
				HttpResponse response;
				String responseString;
				try {
					ProvenAPI.setPostHeaders(httpPost);
					String resumeAsString = convertResumeToString(resumeId, dataSource);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("resume", resumeAsString));
			        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httpPost);
					
					// Any status other than 200 falls through to the generic "Unable to download
					// resume" result.
					if (response.getStatusLine().getStatusCode() == 200) {
						// On success index 1 holds the raw response body for the caller to show.
						responseString = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
						return new String[] {"true", responseString};
					}
						
				} catch (ClientProtocolException e) {
					Log.e("ImportResumeActivity", e.getMessage());
					return new String[] { "false", e.getMessage() };
				} catch (IOException e) {
					Log.e("ImportResumeActivity", e.getMessage());
					return new String[] { "false", e.getMessage() };
				}

				return new String[] { "false", "Unable to download resume" };
			}

		};

		previewTask.execute(taskComplete);
	}

	/**
	 * Transforms a resume into a PDF format
	 * @param resumeId Id of resume
	 * @param context Context
	 * @param taskComplete Task delegate fired on completion
	 */
	public static void convertToResumeFile(final long resumeId, final Context context, final OnTaskCompleted taskComplete) {
		AsyncTask<Object, Object, Object> convertTask = new AsyncTask<Object, Object, Object>() {
			private OnTaskCompleted taskCompleted;
			
			@Override
			protected void onPostExecute(Object object) {
				String[] result = (String[]) object;
				taskCompleted.onTaskCompleted(result);
			}

			@Override
			protected Object doInBackground(Object... params) {
				taskCompleted = (OnTaskCompleted) params[0];
				
				ProvenResumeDataSource dataSource = new ProvenResumeDataSource(context);
				dataSource.open();
				// Read before the request because its title names the saved file.
				ProvenResume resume = dataSource.getResume(resumeId);
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "convertResumeToFile");
				HttpResponse response;
				String responseString;
				try {
					ProvenAPI.setPostHeaders(httpPost);
					String resumeAsString = convertResumeToString(resumeId, dataSource);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("resume", resumeAsString));
			        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httpPost);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						responseString = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
						// The title is URL-encoded so spaces and slashes cannot break the path;
						// for example "My CV" becomes "My+CV.pdf".
						String filename = URLEncoder.encode(resume.getTitle(), "UTF-8") + ".pdf";
						// An empty resume URL is passed because the file comes from the service,
						// not a link.
						boolean saved = saveResume(context, responseString, filename, "", "application/pdf", resumeId);
						// On success the array has only one entry; callers must check index 0
						// before reading index 1.
						return (saved) ? new String[] {"true"} : new String[] {"false", "Unable to export resume."};
					}
						
				} catch (ClientProtocolException e) {
					Log.e("ImportResumeActivity", e.getMessage());
					return new String[] { "false", e.getMessage() };
				} catch (IOException e) {
					Log.e("ImportResumeActivity", e.getMessage());
					return new String[] { "false", e.getMessage() };
				}

				return new String[] { "false", "Unable to download resume" };
			}

		};

		convertTask.execute(taskComplete);
	}


	/**
	 * Saves a resume file to storage
	 * @param context Context
	 * @param contents Contents of the resume file
	 * @param filename Name of the resume file
	 * @param resumeUrl URL of the resume
	 * @param fileType MIME type of the resume file
	 * @param provenResumeId Id of the ProvenResume the file was made from
	 * @return true if the resume could be read and was saved
	 */

	public static boolean saveResume(Context context, String contents, String filename, String resumeUrl, String fileType, long provenResumeId) {
		// Data Sources
		SearchDataSource dataSource = new SearchDataSource(context);
		dataSource.open();
		CheckpointLogger.getInstance().passCheckpoint("Downloaded Resume");
		
		Resume resume = new Resume();
		// Ids above zero tie the file to a stored ProvenResume so a re-export replaces the earlier
		// file and row rather than adding another.
		if (provenResumeId > 0) {
			resume = dataSource.getResumeByProvenResumeId(provenResumeId);
			if (resume != null) {
				String root = Environment.getExternalStorageDirectory().toString();
				File resumesDirectory = new File(root + "/resumes");
				// Created on demand; an existing directory is left as is.
				resumesDirectory.mkdirs();

				if (resume.getFilename() != null) {
					// The previous export is deleted before the new one is recorded so only one
					// file per ProvenResume stays on disk.
					File oldResume = new File(resumesDirectory, resume.getFilename());
					if (oldResume.exists()) {
						oldResume.delete();
					}
				}
			} else {
				resume = new Resume();
			}
			
			resume.setFilename(filename);
			resume.setOriginalFilename(filename);
			resume.setResumeUrl(resumeUrl);
			resume.setFileType(fileType);
			resume.setProvenResumeId(provenResumeId);
		} 
		
		// A non-positive id skips the block above, leaving a blank Resume with no filename or type
		// set before init.
		if (resume.init(contents)) {
			// Resume could be decoded. Save it
			dataSource.saveResume(resume);
			return true;
		} else {
			return false;
		}

	}


}
