/*
 * Two-way sync of starred job posts with the server. pull posts to pullFavorites with
 * SyncManager's last favorites pull date. processFavorites then saves each returned favorite as a
 * starred, viewed post, unless matchHeldPost finds its url already held with a favorite id. push
 * serializes the unsynced favorites, posts them to pushFavorites, and updateJobPosts stores each
 * server id it returns against its url. Both directions share the SearchDataSource opened in the
 * constructor.
 */
package com.valleno.jobsearch.operations;

import android.content.Context;
import android.database.Cursor;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.db.DbHelper;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.CraigslistUtil;

import java.io.IOException;
import java.net.UnknownHostException;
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

public class FavoritesSyncOperation implements ISyncOperation{

	private SearchDataSource searchDataSource;
	private Context mContext;

	/**
	 * The data source is opened here, once, so every later pull and push can use it. The context
	 * also serves the status text and matchHeldPost.
	 */
	public FavoritesSyncOperation(Context context) {
		this.searchDataSource = new SearchDataSource(context);
		this.searchDataSource.open();
		mContext = context;
	}

	/**
	 * Gives a pulled post the keys of the post this install holds for its url, so that saveJobPost
	 * marks that one, and returns that post's favorite id (0 when none or not yet pushed). A url
	 * not held keeps its Craigslist posting id, or else takes the url itself, so it is saved apart.
	 */
	static int matchHeldPost(Context context, SearchResult sr) {
		// ifnull turns missing keys into empty strings, so the post never receives null keys. Only
		// the first row for the url is read, even if several rows share it.
		Cursor held = DbHelper.getInstance(context).getReadableDatabase().rawQuery(
				"select ifnull(job_key, ''), ifnull(posting_id, ''), favorite_id from job_posts where url = ?", new String[] { sr.getUrl() });
		int favoriteId = 0;
		if (held.moveToFirst()) {
			sr.setJobKey(held.getString(0));
			sr.setPostingId(held.getString(1));
			favoriteId = held.getInt(2);
		} else {
			sr.setPostingId(sr.getUrl().contains("craigslist.org") ? CraigslistUtil.postingIdForString(sr.getUrl()) : sr.getUrl());
		}
		held.close();
		return favoriteId;
	}

	/**
	 * Each element of the pulled array wraps its fields in a WorkerFavoriteJob object. A JSON or
	 * date error is reported and ends the loop, so entries before it stay saved and those after it
	 * are dropped.
	 */
	private void processFavorites(String result){
		try {
			JSONArray favoritesArray = new JSONArray(result);
			int len = favoritesArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = favoritesArray.getJSONObject(i).getJSONObject("WorkerFavoriteJob");


				// Server dates use the kk hour field (1 to 24) and are read in the device's
				// default time zone.
				SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
				SearchResult sr = new SearchResult();
				sr.setUrl(object.getString("url"));
				sr.setPostDate(inputFormatter.parse(object.getString("post_date")));
				sr.setAppliedToDate(inputFormatter.parse(object.getString("created_date")));
				sr.setTitle(object.getString("title"));
				// The post is matched by its url, so the url must be set first. A favorite that this
				// install has already pushed is not marked again, so a post unstarred here stays so.
				if (matchHeldPost(mContext, sr) > 0) {
					continue;
				}
				// Only posts not yet pushed from this install reach this point, and they are
				// stored as starred and already viewed.
				sr.setFavorite(true);
				sr.setBeenViewed(true);

				searchDataSource.saveJobPost(sr);

			}
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		} catch (ParseException e) {

			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Takes push's reply, an array of server favorite ids with their urls, and stores each id
	 * against the local post with that url. A JSON error is reported with the raw text attached
	 * and stops the remaining updates.
	 */
	private void updateJobPosts(String result){
	
		try {
			JSONArray favoritesArray = new JSONArray(result);
			int len = favoritesArray.length();
			for (int i=0; i< len;i++){
				JSONObject object = favoritesArray.getJSONObject(i);
				int favoriteId = object.getInt("id");
			
					String url = object.getString("url");
					this.searchDataSource.updateJobPostFavoriteId(favoriteId, url);
				
				
			}
		} catch (JSONException e) {
			BugSenseHandler.sendExceptionMessage("json", result, e);
			e.printStackTrace();
		}

	}

	/**
	 * Serializes the favorites cursor into an object whose Favorite key holds one entry per row
	 * with url, post_date, title and email. An empty cursor gives an empty string, which push
	 * treats as nothing to send.
	 */
	private String cursorToJSON(Cursor cursor){
		if (cursor.getCount()==0)
			return "";
		JSONObject favoritesObject = new JSONObject();

		int url_index=0, post_date_index=0, title_index=0, email_index=0;
		SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
		SimpleDateFormat inputFormatter_old = new SimpleDateFormat("yyyy-MM-dd,  hh:mma zzz", Locale.ENGLISH);
		SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
		try {
			JSONArray container = new JSONArray();

			while (cursor.moveToNext()) {
				JSONObject favorite = new JSONObject();
				if (url_index==0){
					url_index = cursor.getColumnIndex("url");
					post_date_index = cursor.getColumnIndex("post_date");
					title_index = cursor.getColumnIndex("title");
					email_index = cursor.getColumnIndex("email");



				}

				// A row with no stored post date is sent with the current time.
				Date postDate = new Date(System.currentTimeMillis());
				String postDateString = cursor.getString(post_date_index);

				if (postDateString != null && postDateString.length() > 0) {
					// The date is tried first with seconds, then in the older form without them:
					// 03:04:05PM becomes 15:04:05 and 03:04PM becomes 15:04:00, moved from the
					// stored zone into the device zone. A row matching neither form ends the loop,
					// and {} is returned without the Favorite key.
					try {
						postDate = inputFormatter.parse(postDateString);
					} catch (ParseException e) {

						postDate = inputFormatter_old.parse(postDateString);
					}

				}

				favorite.put("url", cursor.getString(url_index));
				favorite.put("post_date", outputFormatter.format(postDate));
				favorite.put("title", cursor.getString(title_index));
				favorite.put("email", cursor.getString(email_index));
				container.put(favorite);


			}
			favoritesObject.put("Favorite", container);
		} catch (JSONException e){
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		} catch (ParseException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}

		return favoritesObject.toString();

	}
	
	/**
	 * Returns true once a response is read, whatever its status or result field. Returns false on
	 * an unknown host, on any other I/O or JSON failure, or after a reported protocol error. Only
	 * a 200 reply with result success reaches processFavorites.
	 */
	public boolean pull(){
		SyncManager.getInstance(mContext).setStatus("Syncing favorites...");
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pullFavorites/"+SyncManager.lastFavoritesPullDate);

		try {
			ProvenAPI.setPostHeaders(httppost);

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK){

				HttpEntity entity = response.getEntity();
				// ISO-8859-1 is used only when the response declares no charset.
				String result = EntityUtils.toString(entity,HTTP.ISO_8859_1);

				JSONObject responseObj = new JSONObject(result);

				if (responseObj.getString("result").equals("success")){

					this.processFavorites(responseObj.getString("favorites"));

				}

			}

			
			return true;
		} catch (ClientProtocolException e) {

			BugSenseHandler.sendException(e);
		

		} catch (UnknownHostException e){

			// UnknownHostException is an IOException, so it must be caught before the general
			// IOException clause; both give false without a report.
			return false;
		} catch (IOException e) {
		

			return false;
		} catch (JSONException e) {
			
			return false;
		}

		return false;
	}
	
	/**
	 * Nothing is sent when the serializer returns an empty string. The cursor is closed before any
	 * network work, and the JSON goes as the single form field favorites. On a success reply the
	 * ids go to updateJobPosts; failures are reported, not returned.
	 */
	public void push(){
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(Constants.getApiUrl()+"pushFavorites");
		Cursor cursor = searchDataSource.getUnSyncedFavorites();

		String list = cursorToJSON(cursor);
		cursor.close();
		if (list.length() != 0){
			try {

				ProvenAPI.setPostHeaders(httppost);



				//Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("favorites", list));


				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK){

					HttpEntity entity = response.getEntity();
					String result = EntityUtils.toString(entity,HTTP.ISO_8859_1);

					JSONObject responseObj = new JSONObject(result);

					if (responseObj.getString("result").equals("success")){

						this.updateJobPosts(responseObj.getString("ids"));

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
