/*
 * Read-only content provider that returns job search results for one saved search query, using
 * SearchDataSource as a cache. A query takes its id from the static queryId, or from the latest
 * stored id when queryId is 0, and loads the expanded SearchQuery. It returns the stored results
 * unless there are none or skipExistingCheck is set. In those cases it downloads the query's
 * search URL from one of three sources chosen by query type, parses the page with the matching
 * util class, saves the results and reads them back. All network work runs on the caller's thread,
 * and update only sends a change notification.
 */
package com.valleno.jobsearch.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.util.BeyondUtil;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.SimplyHiredUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

public class SearchResultContentProvider extends ContentProvider {
	
	// database
	private SearchDataSource searchDataSource;
	private static final String AUTHORITY = "com.valleno.jobsearch.providers.search";
	private static final String BASE_PATH = "search";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);	
	/**
	 * 0 means no query has been chosen. The first query() then sets it to the latest stored id,
	 * and later queries keep using that id.
	 */
	public static long queryId = 0;
	/**
	 * Set outside this provider to force a new download. Only loadSearchResultsFromCL resets it,
	 * and only after its download succeeds.
	 */
	public static boolean skipExistingCheck = false;
	/**
	 * Holds the SearchQuery loaded by the latest query(). The loader methods read it, so they work
	 * only after query() has set it.
	 */
	private SearchQuery query;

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
		searchDataSource = new SearchDataSource(getContext());
		searchDataSource.open();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {	
		if(queryId == 0)		
			queryId = searchDataSource.getLatestQueryId();
		
		// If no query id is stored, queryId stays 0, this block is skipped and null is returned.
		query = searchDataSource.getExpandedQueryForId(queryId);
		Cursor cursor = null;
		if(queryId != 0 && query != null) {	
			if(!skipExistingCheck) {		
				// check for existing result set
				cursor = searchDataSource.getSearchResultsForQueryId(queryId, query.getQueryType(), query.getSortBy());
				// if we don't have any results then search
				if(cursor.getCount() == 0) {
					if(query.getQueryType() == 0) {
						// craigslist
						cursor = loadSearchResultsFromCL();
					} else if(query.getQueryType() == 2) {
						// simply hired
						cursor = loadSearchResultsFromSimplyHired();
					} else if(query.getQueryType() == 1) {
						// beyond.com
						cursor = loadSearchResultsFromBeyond();
					}
				}
			} else {
				if(query.getQueryType() == 0) {
					// craigslist
					cursor = loadSearchResultsFromCL();
				} else if(query.getQueryType() == 2) {
					// simply hired
					cursor = loadSearchResultsFromSimplyHired();
				} else if(query.getQueryType() == 1) {
					// beyond.com
					cursor = loadSearchResultsFromBeyond();
				}
			}	
			if(cursor != null)
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}
	
	private Cursor loadSearchResultsFromSimplyHired() {
		List<SearchResult> results;
		try {
	    	HttpClient httpclient = new DefaultHttpClient();
	    	((DefaultHttpClient) httpclient).setRoutePlanner(new ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	    	HttpGet httpGet = new HttpGet(query.getSearchUrl());
	    	HttpResponse httpResponse = httpclient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {		
				String response = EntityUtils.toString(httpResponse.getEntity(), "ISO-8859-1");
				// Protocol errors, IO errors and NullPointerException are all caught below, and
				// any of them, like a non-200 status, yields null.
				results = SimplyHiredUtil.parseSearchResults(response);	
				//now that we have a list of search results we need to save them
				searchDataSource.saveSearchResults(query.getId(), results);
				// Reads back with type 2 and the query's own sort order, so the cursor is sorted
				// like a cached read.
				return searchDataSource.getSearchResultsForQueryId(queryId, 2, query.getSortBy());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}  catch (NullPointerException e) {
		}
		return null;
	}
	
	private Cursor loadSearchResultsFromBeyond() {
		List<SearchResult> results;
    	HttpClient httpclient = new DefaultHttpClient();
    	((DefaultHttpClient) httpclient).setRoutePlanner(new ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
    	HttpGet httpGet = new HttpGet(query.getSearchUrl());
    	HttpResponse httpResponse;
		try {
			httpResponse = httpclient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {		
				String response = EntityUtils.toString(httpResponse.getEntity(), "ISO-8859-1");
				results = BeyondUtil.parseSearchResults(response);	
				//now that we have a list of search results we need to save them
				searchDataSource.saveSearchResults(query.getId(), results);
				// Reads back with type 1, matching the branch that chose this loader.
				return searchDataSource.getSearchResultsForQueryId(queryId, 1, query.getSortBy());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Reads the whole stream in chunks of 2048 characters using the platform default charset, and
	 * stops when read returns -1 or 0. On an error the trace is printed and the text read so far
	 * is returned.
	 */
	public static String entityToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			char[] buf = new char[2048];
			while (true) {
				int charsRead = reader.read(buf, 0, 2048);
				if (charsRead <= 0)
					break;
				sb.append(buf, 0, charsRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	private Cursor loadSearchResultsFromCL() {
		Cursor rval = null;
		DownloadWebpage dw = new DownloadWebpage(null);
		try {
			String content = dw.downloadUrl(query.getSearchUrl());
			// The flag is reset only after the download returns. If downloadUrl throws
			// IOException, the flag stays set and the next query downloads again.
			skipExistingCheck = false;
			// The parser receives both the page content and the query's location URL.
			List<SearchResult> results = CraigslistUtil.parseSearchResults(content, query.getLocationUrl());	
			//now that we have a list of search results we need to save them
			searchDataSource.saveSearchResults(query.getId(), results);	
			// Read back with an empty sort order, unlike the other two loaders, which pass
			// query.getSortBy().
			rval = searchDataSource.getSearchResultsForQueryId(queryId, 0, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rval;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		// Observers of the URI are notified without any data changing, and 1 is always returned.
		ContentResolver contentResolver = this.getContext()
				.getContentResolver();
		contentResolver.notifyChange(uri, null);
		return 1;
	}

}
