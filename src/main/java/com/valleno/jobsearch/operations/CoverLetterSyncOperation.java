/*
 * Syncs cover letters both ways with the backend service over HTTP POST. pull asks for letters
 * changed since SyncManager.lastLettersPullDate and saves the ones whose server id is not yet
 * stored locally. push sends the unsynced local letters as JSON, then uses the ids the server
 * returns to link each local row to its server id. All of these steps share one SearchDataSource,
 * which the constructor opens.
 */
package com.valleno.jobsearch.operations;

import android.content.Context;
import android.database.Cursor;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.Constants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
 * Operations for syncing cover letters with Proven's backend service
 *
 */
public class CoverLetterSyncOperation implements ISyncOperation {

	/**
	 * Opened once in the constructor and used by pull, push and their helpers.
	 */
	private SearchDataSource searchDataSource;
	private Context context;

	public CoverLetterSyncOperation(Context context) {
		this.searchDataSource = new SearchDataSource(context);
		searchDataSource.open();
		this.context = context;
	}

	/**
	 * Takes a JSON array of the newly downloaded cover letters and converts
	 * them into CoverLetter objects and saves them to the local database.
	 * 
	 * @param letters
	 *            JSON array of the new cover letters.
	 */
	private void processLetters(String letters) {
		// Parse JSON list of cover letters
		try {
			JSONArray lettersArray = new JSONArray(letters);
			// The "kk" hour field runs 1-24; this is the same pattern cursorToJSON uses for
			// output, so dates keep one format in both directions.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);

			for (int i = 0, length = lettersArray.length(); i < length; i++) {
				// Each array element wraps the letter's fields in a "WorkerCoverLetter" object.
				JSONObject letterObject = lettersArray.getJSONObject(i).getJSONObject("WorkerCoverLetter");

				// Letters whose server id already exists locally are skipped, so pulling an
				// overlapping range again adds no duplicates.
				if (!searchDataSource.doesCoverLetterExist(letterObject.getInt("id"))) {
					CoverLetter coverLetter = new CoverLetter();
					coverLetter.setContent(letterObject.getString("coverletter"));
					coverLetter.setTitle(letterObject.getString("title"));
					coverLetter.setCreatedDate(formatter.parse(letterObject.getString("created_date")));
					coverLetter.setCoverLetterId(letterObject.getInt("id"));

					searchDataSource.saveCoverLetter(coverLetter);
				}
			}

		} catch (JSONException e) {
			// A malformed element or date ends the loop early, but letters saved before it stay
			// saved.
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		} catch (ParseException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Takes the newly synced cover letters and associates them with their new
	 * Id.
	 * 
	 * @param results
	 *            JSON array of the newly pushed cover letters
	 */
	private void updateLetters(String results) {
		try {
			JSONArray lettersArray = new JSONArray(results);
			for (int i = 0, len = lettersArray.length(); i < len; i++) {
				JSONObject object = lettersArray.getJSONObject(i);
				// "client_letter_id" echoes the local _id that cursorToJSON sent as "id", so this
				// pairs each local row with its new server id.
				int coverLetterId = object.getInt("id");
				long internalId = object.getLong("client_letter_id");
				searchDataSource.updateCoverLetter(coverLetterId, internalId);
			}
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Converts new cover letters into JSON format for syncing
	 * 
	 * @param cursor
	 *            Cursor of cover letters.
	 * @return JSON representation of the letters.
	 */
	private String cursorToJSON(Cursor cursor) {
		// Stays empty when the cursor has no rows, which tells push to skip the request.
		String json = "";
		if (cursor.getCount() != 0) {
			JSONObject lettersObject = new JSONObject();

			// Stored dates come in two shapes: inputFormatter, which includes seconds, is tried
			// first, and this minute-only pattern is the fallback.
			SimpleDateFormat inputFormatterOld = new SimpleDateFormat("yyyy-MM-dd, hh:mma zzz", Locale.ENGLISH);
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd, hh:mm:ssa zzz", Locale.ENGLISH);
			SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);

			Date createdDate;

			int titleIndex = -1;
			int contentIndex = -1;
			int idIndex = -1;
			int createdDateIndex = -1;
			JSONObject object;
			JSONArray container;

			try {
				container = new JSONArray();
				while (cursor.moveToNext()) {
					object = new JSONObject();

					// Column indexes are looked up only on the first row, because titleIndex is -1
					// until then.
					if (titleIndex == -1) {
						titleIndex = cursor.getColumnIndex("title");
						contentIndex = cursor.getColumnIndex("content");
						idIndex = cursor.getColumnIndex("_id");
						createdDateIndex = cursor.getColumnIndex("created_date");
					}

					try {
						createdDate = inputFormatter.parse(cursor.getString(createdDateIndex));
					} catch (ParseException e) {
						// If the fallback also fails, the outer catch stops the loop and
						// "WorkerCoverLetter" is never added, so the result is "{}" rather than an
						// empty string.
						createdDate = inputFormatterOld.parse(cursor.getString(createdDateIndex));
						e.printStackTrace();
					}

					object.put("title", cursor.getString(titleIndex));
					object.put("created_date", outputFormatter.format(createdDate));
					object.put("coverletter", cursor.getString(contentIndex));
					// The local row id is sent so the server can return it as client_letter_id.
					object.put("id", cursor.getLong(idIndex));

					container.put(object);
				}
				lettersObject.put("WorkerCoverLetter", container);
			} catch (JSONException e) {
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			} catch (ParseException e) {
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			}

			json = lettersObject.toString();
		}

		return json;
	}

	@Override
	public boolean pull() {
		SyncManager.getInstance(context).setStatus("Syncing cover letters...");

		HttpClient httpclient = new DefaultHttpClient();
		// The last pull date is added to the URL as a path segment.
		HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "pullCoverLetters/" + SyncManager.lastLettersPullDate);
		HttpResponse response;
		String responseString;
		try {
			ProvenAPI.setPostHeaders(httpPost);
			response = httpclient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				responseString = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
				JSONObject responseObject = new JSONObject(responseString);

				// A result other than "success" saves nothing, but pull still returns true.
				if (responseObject.getString("result").equals("success")) {
					processLetters(responseObject.getString("letters"));
				}
			}
			// Returns true for any request that completes, even one with a status other than 200;
			// false only follows a caught network or JSON exception.
			return true;
		} catch (ClientProtocolException e) { 
		} catch (UnknownHostException e) {
		} catch (IOException e) { 
		} catch (JSONException e) { }

		return false;
	}

	@Override
	public void push() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "pushCoverLetters");
		HttpResponse response;
		String responseString;
		Cursor cursor = searchDataSource.listUnsyncedCoverLetters();
		// cursorToJSON moves the cursor to its end, so the cursor is closed as soon as the JSON is
		// built.
		String jsonData = cursorToJSON(cursor);
		cursor.close();

		if (jsonData.length() != 0) {
			try {
				ProvenAPI.setPostHeaders(httpPost);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("letters", jsonData));
		        // The form body is encoded as UTF-8, while the response is read as ISO-8859-1.
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				response = httpclient.execute(httpPost);

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = EntityUtils.toString(response.getEntity(), "ISO-8859-1");

					JSONObject responseObject = new JSONObject(responseString);
					if (responseObject.getString("result").equals("success")) {
						// "ids" holds an array of {id, client_letter_id} pairs, which
						// updateLetters parses.
						updateLetters(responseObject.getString("ids"));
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
