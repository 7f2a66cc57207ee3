/*
 * Syncs job applications in both directions. pull posts to pullApplications with SyncManager's
 * last application pull date. processApplications then saves each application the local store
 * lacks as an applied, viewed post, plus an Application row pointing at that post's row id. push
 * serializes the unsynced applications, posts them to pushApplications, and updateApplications
 * stores each returned server id against its url. Pulled posts go through
 * FavoritesSyncOperation.matchHeldPost, so an application for a url already held takes that post's
 * keys.
 */
package com.valleno.jobsearch.operations;

import android.content.Context;
import android.database.Cursor;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.Constants;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class JobApplicationSyncOperation implements ISyncOperation{

	private SearchDataSource searchDataSource;
	private Context mContext;
	public JobApplicationSyncOperation(Context context) {
		this.searchDataSource = new SearchDataSource(context);
		this.searchDataSource.open();
		mContext = context;
	}


	/**
	 * Only server ids for which doesApplicationExist is false are saved. JSON and date errors are
	 * only printed, and they end the loop.
	 */
	private void processApplications(String result){
		try {
			JSONArray applicationsArray = new JSONArray(result);
			int len = applicationsArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = applicationsArray.getJSONObject(i).getJSONObject("EmployersJobsRanking");

				if (!searchDataSource.doesApplicationExist(object.getInt("id"))){


					SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
					SearchResult sr = new SearchResult();
					sr.setUrl(object.getString("url"));
					sr.setPostDate(inputFormatter.parse(object.getString("cl_post_date")));
					sr.setAppliedToDate(inputFormatter.parse(object.getString("created_date")));
					sr.setTitle(object.getString("title"));
					sr.setHasApplication(true);
					sr.setBeenViewed(true);
					// matchHeldPost only copies keys onto sr here. The favorite id it returns is
					// not used, so an application is saved even for a post already starred and
					// pushed.
					FavoritesSyncOperation.matchHeldPost(mContext, sr);
					// The post is saved first because the Application row needs the row id this
					// returns.
					long rowId = searchDataSource.saveJobPost(sr);

					Application app = new Application();
					// The pulled data carries no cover letter or resume, so both ids are set to
					// -1.
					app.setCoverLetterId(-1L);
					app.setResumeId(-1L);
					app.setCreatedDate(inputFormatter.parse(object.getString("created_date")));
					app.setSearchResultId(rowId);
					app.setApplicationId(object.getInt("id"));

					//save the application.
					this.searchDataSource.saveApplication(app);

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes push's reply, an array of server application ids with their urls, and stores each
	 * through updateApplication. A null result is ignored, and a JSON error is reported and ends
	 * the loop.
	 */
	private void updateApplications(String result){
		if (result == null)
			return;
		try {
			JSONArray applicationsArray = new JSONArray(result);
			int len = applicationsArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = applicationsArray.getJSONObject(i);
				int applicationId = object.getInt("id");

				String url = object.getString("url");
				this.searchDataSource.updateApplication(applicationId,url);


			}
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Serializes the applications cursor into an object whose Application key holds url,
	 * created_date, post_date and title for each row. Each stored date is rewritten into the
	 * server's yyyy-MM-dd kk:mm:ss form. An empty cursor gives an empty string, which push treats
	 * as nothing to send.
	 */
	private String cursorToJSON(Cursor cursor){
		if (cursor.getCount()==0)
			return "";
		JSONObject applicationObject = new JSONObject();

		int url_index=0, application_date_index=0, post_date_index=0, title_index=0;
		SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
		SimpleDateFormat inputFormatter_old = new SimpleDateFormat("yyyy-MM-dd,  hh:mma zzz", Locale.ENGLISH);
		SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
		try {
			JSONArray container = new JSONArray();

			while (cursor.moveToNext()) {
				JSONObject application = new JSONObject();
				if (url_index==0){
					url_index = cursor.getColumnIndex("url");
					application_date_index = cursor.getColumnIndex("application_date");
					post_date_index = cursor.getColumnIndex("post_date");
					title_index = cursor.getColumnIndex("title");



				}

				// The application date is read only in the form with seconds, while the post date
				// also falls back to the form without them. Unlike the favorites serializer, there
				// is no current-time default for a missing post date. A value that fails its parse
				// ends the loop and leaves {} without the Application key.
				Date createdDate =  inputFormatter.parse(cursor.getString(application_date_index));
				String postDateString = cursor.getString(post_date_index);
				Date postDate;
				try {
				 postDate = inputFormatter.parse(postDateString);
				} catch (ParseException e) {
					//fall back to the older stored date format without seconds.
					 postDate = inputFormatter_old.parse(postDateString);
				}

				application.put("url", cursor.getString(url_index));
				application.put("created_date", outputFormatter.format(createdDate));
				application.put("post_date", outputFormatter.format(postDate));
				application.put("title", cursor.getString(title_index));
				container.put(application);


			}


			applicationObject.put("Application", container);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}


		return applicationObject.toString();

	}
	
	/**
	 * Returns true after any response is read, whatever its status or result, and false on an I/O
	 * or JSON failure. A protocol error is caught silently and reaches the last return false.
	 */
	public boolean pull(){
		SyncManager.getInstance(mContext).setStatus("Syncing applications...");
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pullApplications/"+SyncManager.lastApplicationPullDate);

		try {
			ProvenAPI.setPostHeaders(httppost);

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK){

				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity,HTTP.ISO_8859_1);

				JSONObject responseObj = new JSONObject(result);

				if (responseObj.getString("result").equals("success")){

					this.processApplications(responseObj.getString("applications"));

				}

			}


			return true;
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			return false;
		} catch (JSONException e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Follows the same flow as the favorites push: serialize the unsynced applications, close the
	 * cursor, and skip on an empty string. The JSON goes as form field applications, and on
	 * success the ids go to updateApplications. Failures are reported, not returned.
	 */
	public void push(){
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pushApplications");
		Cursor cursor = searchDataSource.getUnSyncedApplications();
		String list = cursorToJSON(cursor);
		cursor.close();
		if (list.length() != 0){
			try {

				ProvenAPI.setPostHeaders(httppost);



				//Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("applications", list));


				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK){

					HttpEntity entity = response.getEntity();
					String result = EntityUtils.toString(entity,HTTP.ISO_8859_1);
					
					JSONObject responseObj = new JSONObject(result);
					
					if (responseObj.getString("result").equals("success")){

						this.updateApplications(responseObj.getString("ids"));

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
