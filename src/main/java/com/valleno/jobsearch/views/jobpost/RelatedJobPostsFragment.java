/*
 * Finds a few related job posts for the post being shown and lists them inside this fragment.
 * initView opens the data source and, on the first call only, starts a background task. The task
 * builds a search query from the post's title and location, downloads and parses the results,
 * saves each one, and hands the stored copies to showRelatedJobs on the UI thread. Tapping a row
 * opens that post, and the "more results" button saves the query and opens the full search. The
 * query field is written by the background task and read later by the click handlers.
 */
package com.valleno.jobsearch.views.jobpost;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valleno.jobsearch.JobPostActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.adapters.RelatedJobPostsBaseAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Location;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.SimplyHiredUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RelatedJobPostsFragment extends Fragment {
	
	/**
	 * Null until the background task delivers a list, which is never empty, so it also blocks a
	 * second fetch in initView.
	 */
	private List<SearchResult> relatedJobs;
	private SearchDataSource dataSource;
	/**
	 * Assigned inside doInBackground, even when no location is found, so the "more results"
	 * handlers only see it after the task has run.
	 */
	private SearchQuery query;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_related_job_posts, container, false);
	}
	
	/**
	 * True only once a non-empty list has reached showRelatedJobs.
	 */
	public boolean hasRelatedJobs() {
		return (relatedJobs!=null && relatedJobs.size()>0);
	}
	
	/**
	 * Rows are built directly into a LinearLayout through the adapter's getView rather than a
	 * ListView. Any exception, for example when the fragment is no longer attached to an activity,
	 * is printed and the section stays as it was.
	 */
	private void showRelatedJobs(List<SearchResult> relatedJobs) {
		this.relatedJobs = relatedJobs;
		try {
			RelatedJobPostsBaseAdapter relatedJobsAdapter = new RelatedJobPostsBaseAdapter(relatedJobs, getActivity());
			LinearLayout relatedJobsList = (LinearLayout) getActivity().findViewById(R.id.RelatedJobsListView);
			if(relatedJobsList != null) {
				// Clears rows from an earlier call so repeated calls don't duplicate entries.
				relatedJobsList.removeAllViews();
				int len = relatedJobsAdapter.getCount();
				for(int i = 0; i < len; i++) {
					  final SearchResult result = relatedJobs.get(i);
		   			  View item = relatedJobsAdapter.getView(i, null, null);
		   			  item.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showJobPost(result);
									}
						  });
		   			relatedJobsList.addView(item);
				}
				getActivity().findViewById(R.id.RelatedJobsFragmentRoot).setVisibility(View.VISIBLE);
				
				Button moreResultsButton = (Button) getActivity().findViewById(R.id.MoreResultsButton);
				// The button is shown only when a query exists to reopen as a full search.
				if(query != null) {
					moreResultsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showAllRelatedResults();
						}
					});
					moreResultsButton.setVisibility(View.VISIBLE);
				} else {
					moreResultsButton.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showAllRelatedResults() {
		if(this.query != null) {
			// The query must be saved first because SearchActivity receives only the saved
			// record's id.
			SearchQuery savedQuery = dataSource.saveQueryRecord(this.query);
			
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("keywords", savedQuery.getKeywords());
			properties.put("query_type", "simplyhired.com");
			properties.put("location", savedQuery.getLocationName());
			CheckpointLogger.getInstance().passCheckpoint("Create Job Search", properties);
			
			Intent intent = new Intent(getActivity(), SearchActivity.class); 
			intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", savedQuery.getId());
			startActivity(intent);
		}
	}
	
	private void showJobPost(SearchResult jobPost) {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("URL", jobPost.getUrl());
		CheckpointLogger.getInstance().passCheckpoint("Job Related Viewed", properties);

		Intent intent = new Intent(getActivity(), JobPostActivity.class); 
		intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", jobPost.getId());
		startActivity(intent);
	}
	
	/**
	 * Must run while the fragment is attached, because getActivity() supplies the context for the
	 * data source.
	 */
	public void initView(SearchResult jobPost) {
		dataSource = new SearchDataSource(getActivity());
		dataSource.open();
		
		if(relatedJobs == null) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected void onPostExecute(Object result) {
					// doInBackground returns false when nothing was found or an error occurred, so
					// this check quietly skips display in those cases.
					if(result instanceof List) {
						List<SearchResult> relatedJobs = (List<SearchResult>) result;
						showRelatedJobs(relatedJobs);
					}
				}
				@Override
				protected Object doInBackground(Object... params) {
				  SearchResult jobPost = (SearchResult) params[0];
				  
				  query = new SearchQuery();
				  query.setQueryType(2);
				  query.setKeywords(jobPost.getTitle());
				  
				  Location location = CraigslistUtil.convertClJobPostLocation(jobPost, dataSource);
					if(location != null) {
				  
						    query.setLocationId(location.getId());
						    String locationName = location.getCity();
						    // A state is appended only when it is non-empty, e.g. city "Portland"
						    // and state "OR" give "Portland,OR", while an empty state leaves just
						    // "Portland".
						    if(location.getState() != null && location.getState().length()>0)
						    	locationName += ","+location.getState();
						    query.setLocationName(locationName);
						    query.setNumOfResults(3);
						    
							DownloadWebpage downloadWebpage = new DownloadWebpage();
							String html;
							try {
								html = downloadWebpage.downloadUrl(query.getSearchUrl());
								List<SearchResult> relatedJobs = SimplyHiredUtil.parseSearchResults(html);
								List<SearchResult> savedJobs = new ArrayList<SearchResult>();
								if(relatedJobs != null) {
									for(SearchResult r : relatedJobs) {
										// Each parsed result is saved and then read back by its
										// new id, so the listed items carry database ids that
										// JobPostActivity can load.
										long resultId = dataSource.saveJobPost(r);
										r = dataSource.getJobPost(resultId);
										savedJobs.add(r);
									}
								}
								if(savedJobs.size()>0) {
									return savedJobs;
								}
							}catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
							}
					}
					
					return false;
				}
			}.execute(jobPost);
		}
	}
}
