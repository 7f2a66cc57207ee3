/*
 * Shows one job post and lets the user step to the previous or next post of the same query. The
 * ids come from saved state or from the launching intent. moveUp and moveDown ask searchDataSource
 * for the neighbouring id and reload the screen with it. When there is no neighbour, they return
 * to the query's results or finish.
 */
package com.valleno.jobsearch;

import android.content.Intent;
import android.os.Bundle;

import com.valleno.jobsearch.models.SearchQuery;

public class JobPostActivity extends AbstractJobPostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		
		// On recreation, saved state takes priority over the intent, and 0 means no id. Both
		// fields are set before super.onCreate, so they are already in place while it runs.
		if (savedInstanceState != null) {
			searchResultId = savedInstanceState.getLong("com.valleno.jobsearch.JOB_POST_ID", 0);
			queryId = savedInstanceState.getLong("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
		} else {
			searchResultId = intent.getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
			queryId = intent.getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
		}

		super.onCreate(savedInstanceState);
		
		if (queryId > 0) {
			SearchQuery query = searchDataSource.getExpandedQueryForId(queryId);
			
			if (query != null) {
				baseUrl = query.getLocationUrl();
				
				if (baseUrl != null && baseUrl.length() > 0) {			
					// Drops the last character; for example, a location URL ending in "/" loses
					// that slash.
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}
			}
		}
	}
	
	@Override
	public void showListActivity() {
		Intent intent = new Intent(this, SearchActivity.class);
		// Brings an existing SearchActivity to the front instead of stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", true);
		intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", jobPostId);
		intent.putExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED", lastActivityUsed);
		startActivity(intent);
		finish();
	}	

	@Override
	protected void moveUp() {
		if (jobPost == null || searchDataSource == null) {
			finish();
			return;
		}
		
		long prevId = searchDataSource.getPrevJobPostId(this.jobPost.getPostingId(), queryId);
		
		// 0 means there is no previous post; the current one stays loaded.
		if (prevId > 0) {
			searchResultId = prevId;
			initUI(prevId, true);
		} else if (queryId > 0) {
			// Opens the query's results without finishing this screen.
			showSearchResultsActivity();
		} else {
			finish();
		}
	}

	@Override
	protected void moveDown() {
		if (jobPost == null || searchDataSource == null) {
			finish();
			return;
		}
		
		long nextId = searchDataSource.getNextJobPostId(jobPost.getPostingId(), queryId);
		
		if (nextId > 0) {
			searchResultId = nextId;
			initUI(nextId, true);
		} else if (queryId > 0) {
			showSearchResultsActivity();
		} else {
			finish();
		}
	}
	
	private void showSearchResultsActivity() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", queryId);
		startActivity(intent);
	}
}
