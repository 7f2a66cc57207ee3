/*
 * Read-only content provider for featured jobs, backed by the local SearchDataSource. A query
 * returns the locally stored featured rows. If there are none, it fetches them from the API on the
 * caller's thread, saves them and reads them again. If rows exist and the static reloadFromServer
 * flag is set, it returns the stored rows at once and starts an asynchronous fetch through
 * ProvenAPI; that fetch saves the jobs and notifies the URI so observers query again. delete,
 * insert and getType do nothing, and update only sends a change notification.
 */
package com.valleno.jobsearch.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedJobsContentProvider extends ContentProvider {

	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.featured";
	private static final String BASE_PATH = "featured";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Set by code outside this provider. It is checked only when local rows exist and is cleared
	 * as soon as the asynchronous request is started, not when it completes.
	 */
	public static boolean reloadFromServer = false;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The data source is opened once here, and every later query uses it without opening it
		// again.
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = searchDataSource.getFeaturedJobs();
		if (cursor.getCount() == 0) {
			// On this path the caller waits for the network. If the fetch fails, null is returned
			// and no notification URI is set.
			cursor = getFeaturedJobsFromServer();
		} else {
			// check to see if we need to reload from server
			if (reloadFromServer) {
				// The caller still gets the stored cursor; new rows reach observers later through
				// notifyChange.
				reloadFromServer(uri);
			}
		}
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	private void reloadFromServer(final Uri uri) {
		// pull data asynchronously
		ProvenAPI.getFeaturedJobs(new OnTaskCompleted() {
			public void onTaskCompleted(Object result) {
				// The result is cast to String[], and only a two-element array is handled, with
				// the JSON body in the second element. Any exception, including a failed cast or
				// bad JSON, is swallowed, so the stored rows stay unchanged and no notification is
				// sent.
				String[] response = (String[]) result;
				try {
					if (response.length == 2) {
						JSONObject object = new JSONObject(response[1]);

						// parse jobs and save
						saveFeaturedJobs(object.getString("jobs"));

						ContentResolver contentResolver = getContext()
								.getContentResolver();
						// Makes cursors registered on this URI report a change, so loaders query
						// again and pick up the saved rows.
						contentResolver.notifyChange(uri, null);
					}
				} catch (Exception e) {
				}
			}
		});
		// Cleared right after the request is sent, so a failed reload is not retried until other
		// code sets the flag again.
		reloadFromServer = false;
	}

	private Cursor getFeaturedJobsFromServer() {
		Cursor cursor = null;
		HttpClient httpclient = new DefaultHttpClient();
		// Posts to the API base URL with the getFeaturedJobs path. Any non-200 status leaves
		// cursor null.
		HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "getFeaturedJobs");
		HttpResponse httpResponse;
		try {
			ProvenAPI.setPostHeaders(httpPost);
			httpResponse = httpclient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is decoded as ISO-8859-1 and must hold a "jobs" key whose value is a
				// JSON array string.
				String response = EntityUtils.toString(httpResponse.getEntity(), "ISO-8859-1");
				JSONObject object = new JSONObject(response);
				saveFeaturedJobs(object.getString("jobs"));
				// Reads again after saving, so the cursor reflects both the new rows and the
				// removal of old ones.
				cursor = searchDataSource.getFeaturedJobs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Saves each job as featured, then passes the comma-separated, SQL-escaped list of saved URLs
	 * so that featured rows not in this batch can be removed. Synchronized: the list's first load
	 * and its restart query at once, and both would insert the same new jobs.
	 */
	private synchronized void saveFeaturedJobs(String featuredJobs) {
		try {
			// "kk" is the hour in the range 1 to 24. Locale.ENGLISH keeps parsing independent of
			// the device locale.
			String dateformat = "yyyy-MM-dd kk:mm:ss";
			SimpleDateFormat formatter = new SimpleDateFormat(dateformat,
					Locale.ENGLISH);
			JSONArray jobs = new JSONArray(featuredJobs);
			StringBuilder savedUrls = new StringBuilder();
			int len = jobs.length();
			for (int i = 0; i < len; i++) {
				// Each element needs Employer, EmployersJob, UtZipcode and User objects. A missing
				// key throws and ends the loop: jobs saved before it stay saved, but
				// removeFeaturedJobs is never called.
				JSONObject employer = jobs.getJSONObject(i).getJSONObject(
						"Employer");
				JSONObject job = jobs.getJSONObject(i)
						.getJSONObject("EmployersJob");
				JSONObject location = jobs.getJSONObject(i).getJSONObject(
						"UtZipcode");
				JSONObject user = jobs.getJSONObject(i).getJSONObject("User");
				String posting_id = job.getString("id");
				String jobUrl = user.getString("unique_name");
				// Example: unique_name "acme" and id "42" give the app URL followed by
				// "/acme/job_id:42".
				String searchUrl = Constants.getAppUrl() + "/" + jobUrl
						+ "/job_id:" + posting_id;

				SearchResult sr = new SearchResult();
				sr.setDescription(job.getString("description"));
				sr.setPostDate(formatter.parse(job.getString("post_date")));
				sr.setPostingId(posting_id);
				// Example: city "Austin" and state_prefix "TX" give "Austin, TX".
				sr.setLocation(location.getString("city") + ", "
						+ location.getString("state_prefix"));
				sr.setTitle(job.getString("title"));
				sr.setFeatured(true);
				sr.setCompanyName(employer.getString("company_name"));
				sr.setEmail("jobs+" + posting_id + "@jobmail.example");
				sr.setUrl(searchUrl);

				if (savedUrls.length() > 0)
					savedUrls.append(",");
				// sqlEscapeString wraps each URL in single quotes and doubles any quotes inside
				// it. Two jobs therefore produce "'u1','u2'", which can be used directly as a SQL
				// value list.
				savedUrls.append(DatabaseUtils.sqlEscapeString(searchUrl));

				searchDataSource.saveJobPost(sr);
			}

			// now check to see if we need to clear old featured jobs
			searchDataSource.removeFeaturedJobs(savedUrls.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		// No data changes here; observers of the URI are only notified, and 1 is returned in every
		// case.
		ContentResolver contentResolver = this.getContext()
				.getContentResolver();
		contentResolver.notifyChange(uri, null);
		return 1;
	}

}
