/*
 * Shows the search filters for one job source at a time, pre-filled from a saved query when the
 * launching intent carries a positive query id, and returns the user's choices to the caller as
 * intent extras. onCreate and onNewIntent load the query and pass it to initFilters, which builds
 * the spinner adapters for all three sources and then the source spinner. The source adapter's
 * selected item is shared state: showAdditionalFilters uses it to pick the visible panel, and
 * prepareForSearch uses it to choose which spinners to read. initFilters must run before either of
 * those, because both use sourceListAdapter and prepareForSearch also uses categoryAdapter.
 */
package com.valleno.jobsearch.views.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.adapters.CraigslistCategoryAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchQuery;

public class SearchFilterActivity extends AbstractBaseActivity
{
	/**
	 * Rebuilt on every initFilters call; its selected item, not the spinner position, decides
	 * which source's filters are shown and sent.
	 */
	private SearchSourceAdapter sourceListAdapter;
	/**
	 * Set in initCLFilters and read back in prepareForSearch to turn the category spinner position
	 * into a key.
	 */
	private CraigslistCategoryAdapter categoryAdapter;
	
	private SearchDataSource dataSource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_filters);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		dataSource = new SearchDataSource(this);
		// Opened here and reused by onNewIntent, so query lookups there depend on onCreate having
		// run first.
		dataSource.open();
		
		SearchQuery query = null;
		// The extra defaults to 0, and only a positive id triggers a lookup; otherwise query stays
		// null and every spinner keeps its default.
		long queryId = getIntent().getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
		if(queryId > 0)
		{
			query = dataSource.getQueryForId(queryId);
		}
		
		initFilters(query);

		Button filterResultsButton = (Button) findViewById(R.id.FilterResultsButton);
		filterResultsButton.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	prepareForSearch();
            }
        });
		
		Button cancelButton = (Button) findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        // Repeats the onCreate lookup for the new intent, so all adapters are recreated and
        // re-selected from the new query.
        SearchQuery query = null;
        long queryId = intent.getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
        if(queryId > 0)
        {
            query = dataSource.getQueryForId(queryId);
        }
        initFilters(query);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    	// Leaves without calling setResult, so the caller gets no filter extras, the same as
	    	// the Cancel button.
	    	case android.R.id.home: finish(); break;
	    }
	    
		return super.onOptionsItemSelected(item);
	}

	private void prepareForSearch()
	{
		Intent intent = new Intent(this, SearchActivity.class);
		// Every branch below writes the same six extras and fills unused ones with an empty string
		// or 0, so the receiver always finds each key. If the source is not 0, 1 or 2, only this
		// extra is sent.
		intent.putExtra("com.valleno.jobsearch.SEARCH_SOURCE", sourceListAdapter.getSelectedItem());

		// source 0: Craigslist
		if(sourceListAdapter.getSelectedItem() == 0)
		{
			Spinner categorySpinner = (Spinner) findViewById(R.id.SearchCategorySpinner);
			// The scope spinner's item is a FilterOptionAdapter key, so the extra below holds "A"
			// or "T", not the visible label.
			String categoryKey = categoryAdapter.getCategoryKey(categorySpinner.getSelectedItemPosition());
			intent.putExtra("com.valleno.jobsearch.SEARCH_CATEGORY", categoryKey);
			
			Spinner scopeSpinner = (Spinner) findViewById(R.id.SearchScopeSpinner);
			
			intent.putExtra("com.valleno.jobsearch.SEARCH_JOB_TYPE", "");
			intent.putExtra("com.valleno.jobsearch.SEARCH_SORT_BY", "");
			intent.putExtra("com.valleno.jobsearch.SEARCH_SCOPE", scopeSpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SITE_TYPE", "");
			intent.putExtra("com.valleno.jobsearch.SEARCH_RADIUS", 0);
		}
		// source 2: SimplyHired
		else if(sourceListAdapter.getSelectedItem() == 2)
		{
			Spinner sortBySpinner = (Spinner) findViewById(R.id.SortBySpinner);
			Spinner radiusSpinner = (Spinner) findViewById(R.id.SimplyHiredRadiusSpinner);
			Spinner scopeSpinner = (Spinner) findViewById(R.id.SimplyHiredSearchScopeSpinner);
			Spinner jobTypeSpinner = (Spinner) findViewById(R.id.SimplyHiredJobTypeSpinner);
			Spinner siteTypeSpinner = (Spinner) findViewById(R.id.SimplyHiredSiteTypeSpinner);
			
			intent.putExtra("com.valleno.jobsearch.SEARCH_JOB_TYPE", jobTypeSpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SORT_BY", sortBySpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SCOPE", scopeSpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SITE_TYPE", siteTypeSpinner.getSelectedItem().toString());
			// Radius keys are numeric strings, so parsing is safe for these options; for example,
			// "exact location" has key "0" and sends 0.
			intent.putExtra("com.valleno.jobsearch.SEARCH_RADIUS", Integer.parseInt(radiusSpinner.getSelectedItem().toString()));
			intent.putExtra("com.valleno.jobsearch.SEARCH_CATEGORY", "");
		}
		// source 1: Beyond.com
		else if(sourceListAdapter.getSelectedItem() == 1)
		{
			Spinner sortBySpinner = (Spinner) findViewById(R.id.BeyondSortBySpinner);
			Spinner radiusSpinner = (Spinner) findViewById(R.id.BeyondRadiusSpinner);
			Spinner scopeSpinner = (Spinner) findViewById(R.id.BeyondSearchScopeSpinner);
			Spinner jobTypeSpinner = (Spinner) findViewById(R.id.BeyondJobTypeSpinner);

			intent.putExtra("com.valleno.jobsearch.SEARCH_JOB_TYPE", jobTypeSpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SORT_BY", sortBySpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_SCOPE", scopeSpinner.getSelectedItem().toString());
			intent.putExtra("com.valleno.jobsearch.SEARCH_RADIUS", Integer.parseInt(radiusSpinner.getSelectedItem().toString()));
			intent.putExtra("com.valleno.jobsearch.SEARCH_SITE_TYPE", "");
			intent.putExtra("com.valleno.jobsearch.SEARCH_CATEGORY", "");
		}
		
		// The result is set before finish() so it reaches the caller.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void initFilters(SearchQuery query)
	{
		// Panels for all sources are built at once, so switching sources later only changes
		// visibility and keeps earlier choices.
		initCLFilters(query);
		initSimplyHiredFilters(query);
		initBeyondFilters(query);
		
		Spinner sourcesSpinner = (Spinner) findViewById(R.id.SourceListSpinner);
		sourceListAdapter = new SearchSourceAdapter(this);
		sourcesSpinner.setAdapter(sourceListAdapter);

		if(query != null)
		{
			// The saved query type is applied to both the adapter state and the spinner before the
			// listener is attached.
			sourceListAdapter.setSelectedItem(query.getQueryType());
			sourcesSpinner.setSelection(query.getQueryType());
		}
		
		sourcesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		    {
		    	// Stores the adapter's id for the row rather than the raw position, and the rest
		    	// of the class compares that stored value with 0, 1 and 2.
		    	sourceListAdapter.setSelectedItem((int)sourceListAdapter.getItemId(position));
		    	sourceListAdapter.notifyDataSetChanged();
		    	showAdditionalFilters();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) 
		    {

		    }
		});
		
		// Called directly so the panel matches the initial selection without waiting for a
		// selection event.
		showAdditionalFilters();
	}
	
	private void initCLFilters(SearchQuery query)
	{	
		Spinner categorySpinner = (Spinner) findViewById(R.id.SearchCategorySpinner);
		categoryAdapter = new CraigslistCategoryAdapter(this);
		categorySpinner.setAdapter(categoryAdapter);
		
		// set scope filter options
		Spinner scopeSpinner = (Spinner) findViewById(R.id.SearchScopeSpinner);
		// The scope spinner always starts on its first entry; the saved query is not used to
		// select it.
		String[] scopeList = {"entire post", "title only"};
		String[] scopeListKeys = {"A", "T"};
		FilterOptionAdapter scopeAdapter = new FilterOptionAdapter(scopeListKeys, scopeList);
		scopeSpinner.setAdapter(scopeAdapter);
		
		// Calls length() on the saved category, so getCategory must not return null here; an empty
		// category leaves the first row selected.
		if(query != null && query.getCategory().length() > 0)
		{
			categorySpinner.setSelection(categoryAdapter.getItemPosition(query.getCategory()));
		}
	}
	
	private void initSimplyHiredFilters(SearchQuery query)
	{
		// set sort by filter options
		Spinner sortBySpinner = (Spinner) findViewById(R.id.SortBySpinner);
		String[] sortByList = {"relevance", "most recent"};
		String[] sortByListKeys = {"rd", "dd"};
		FilterOptionAdapter sortByAdapter = new FilterOptionAdapter(sortByListKeys, sortByList);
		sortBySpinner.setAdapter(sortByAdapter);
		
		// A saved sort value that is null or not "rd"/"dd" gives -1, so the spinner stays on
		// "relevance".
		int position = query != null ? sortByAdapter.getPosition(query.getSortBy()) : -1;
		if(position != -1)
		{
			sortBySpinner.setSelection(position);
		}		
		
		// set radius filter options
		Spinner radiusSpinner = (Spinner) findViewById(R.id.SimplyHiredRadiusSpinner);
		String[] radiusList = {"exact location", "5 miles", "10 miles", "15 miles", "25 miles", "50 miles", "100 miles"};
		String[] radiusListKeys = {"0", "5", "10", "15", "25", "50", "100"};
		FilterOptionAdapter radiusAdapter = new FilterOptionAdapter(radiusListKeys, radiusList);
		radiusSpinner.setAdapter(radiusAdapter);
		// The saved radius is matched as text; for example, radius 10 becomes "10", which is
		// position 2.
		position = query != null ? radiusAdapter.getPosition(Integer.toString(query.getRadius())) : -1;
		if(position != -1)
		{
			radiusSpinner.setSelection(position);
		}		
		else
		{
			// When nothing matches, position 4 is used, which is key "25" (25 miles).
			radiusSpinner.setSelection(4);
		}
				
		// set scope filter options
		Spinner scopeSpinner = (Spinner) findViewById(R.id.SimplyHiredSearchScopeSpinner);
		String[] scopeList = {"entire post", "title only", "company name only"};
		// Keys equal the labels here, so the label text itself is what reaches the extras; the
		// same holds for job type and site type below.
		String[] scopeListKeys = {"entire post", "title only", "company name only"};
		FilterOptionAdapter scopeAdapter = new FilterOptionAdapter(scopeListKeys, scopeList);
		scopeSpinner.setAdapter(scopeAdapter);
		position = query != null ? scopeAdapter.getPosition(query.getScope()) : -1;
		if(position != -1)
		{
			scopeSpinner.setSelection(position);
		}		
		
		// set job type filter options
		Spinner jobTypeSpinner = (Spinner) findViewById(R.id.SimplyHiredJobTypeSpinner);
		String[] jobTypeList = {"all jobs", "full-time", "part-time", "telecommute", "contract", "internship", "temporary", "seasonal", "permanent", "volunteer"};
		String[] jobTypeListKeys = {"all jobs", "full-time", "part-time", "telecommute", "contract", "internship", "temporary", "seasonal", "permanent", "volunteer"};		
		FilterOptionAdapter jobTypeAdapter = new FilterOptionAdapter(jobTypeListKeys, jobTypeList);
		jobTypeSpinner.setAdapter(jobTypeAdapter);

		if(query != null && query.getJobType() != null)
		{
			position = jobTypeAdapter.getPosition(query.getJobType());
			if(position != -1)
			{
				jobTypeSpinner.setSelection(position);
			}		
		}
		
		// set site type filter options
		Spinner siteTypeSpinner = (Spinner) findViewById(R.id.SimplyHiredSiteTypeSpinner);
		String[] siteTypeList = {"all websites", "job boards only", "employer sites only"};
		String[] siteTypeListKeys = {"all websites", "job boards only", "employer sites only"};
		FilterOptionAdapter siteTypeAdapter = new FilterOptionAdapter(siteTypeListKeys, siteTypeList);
		siteTypeSpinner.setAdapter(siteTypeAdapter);
		
		if(query != null && query.getSiteType() != null)
		{
			position = siteTypeAdapter.getPosition(query.getSiteType());
			if(position != -1)
			{
				siteTypeSpinner.setSelection(position);
			}		
		}
	}
	
	private void initBeyondFilters(SearchQuery query)
	{
		// set sort by filter options
		Spinner sortBySpinner = (Spinner) findViewById(R.id.BeyondSortBySpinner);
		String[] sortByList = {"relevance", "most recent"};
		// These keys differ from SimplyHired's "rd"/"dd", so a sort value saved from another
		// source matches nothing and "relevance" stays selected.
		String[] sortByListKeys = {"0", "1"};
		FilterOptionAdapter sortByAdapter = new FilterOptionAdapter(sortByListKeys, sortByList);
		sortBySpinner.setAdapter(sortByAdapter);
		
		int position = query != null ? sortByAdapter.getPosition(query.getSortBy()) : -1;
		if(position != -1)
		{
			sortBySpinner.setSelection(position);
		}		
		
		// set radius filter options
		Spinner radiusSpinner = (Spinner) findViewById(R.id.BeyondRadiusSpinner);
		// There is no "exact location" row, so a saved radius of 0 falls through to the default
		// below.
		String[] radiusList = {"5 miles", "10 miles", "15 miles", "25 miles", "50 miles", "100 miles"};
		String[] radiusListKeys = {"5", "10", "15", "25", "50", "100"};
		FilterOptionAdapter radiusAdapter = new FilterOptionAdapter(radiusListKeys, radiusList);
		radiusSpinner.setAdapter(radiusAdapter);
		position = query != null ? radiusAdapter.getPosition(Integer.toString(query.getRadius())) : -1;
		if(position != -1)
		{
			radiusSpinner.setSelection(position);
		}		
		else
		{
			// Index 3 is key "25" here, the same 25-mile default as SimplyHired even though the
			// index differs.
			radiusSpinner.setSelection(3);
		}
				
		// set scope filter options
		Spinner scopeSpinner = (Spinner) findViewById(R.id.BeyondSearchScopeSpinner);
		String[] scopeList = {"entire post", "title only", "company name only"};
		// A saved scope is restored only if it equals one of these key strings exactly.
		String[] scopeListKeys = {"1", "6", "8"};
		FilterOptionAdapter scopeAdapter = new FilterOptionAdapter(scopeListKeys, scopeList);
		scopeSpinner.setAdapter(scopeAdapter);
		position = query != null ? scopeAdapter.getPosition(query.getScope()) : -1;
		if(position != -1)
		{
			scopeSpinner.setSelection(position);
		}		
		
		// set job type filter options
		Spinner jobTypeSpinner = (Spinner) findViewById(R.id.BeyondJobTypeSpinner);
		String[] jobTypeList = {"all jobs", "full-time", "1099 contractor", "W-2 contractor", "part-time", "temporary", "internship"};
		String[] jobTypeListKeys = {"173", "139", "142", "143", "141", "140", "2106"};	
		FilterOptionAdapter jobTypeAdapter = new FilterOptionAdapter(jobTypeListKeys, jobTypeList);
		jobTypeSpinner.setAdapter(jobTypeAdapter);

		if(query != null && query.getJobType() != null)
		{
			position = jobTypeAdapter.getPosition(query.getJobType());
			if(position != -1)
			{
				jobTypeSpinner.setSelection(position);
			}		
		}
	}
	
	private void showAdditionalFilters()
	{
		View craigslistFilterView = findViewById(R.id.CraigslistFiltersView);
		View simplyHiredFilterView = findViewById(R.id.SimplyHiredFiltersView);
		View beyondFilterView = findViewById(R.id.BeyondFiltersView);
		
		// All panels are hidden first, so exactly one is shown for sources 0–2 and none for any
		// other value. This needs sourceListAdapter, so it must not run before initFilters.
		craigslistFilterView.setVisibility(View.GONE);
		simplyHiredFilterView.setVisibility(View.GONE);
		beyondFilterView.setVisibility(View.GONE);

		if(sourceListAdapter.getSelectedItem() == 0)
		{
			craigslistFilterView.setVisibility(View.VISIBLE);
		}
		else if(sourceListAdapter.getSelectedItem() == 2)
		{
			simplyHiredFilterView.setVisibility(View.VISIBLE);
		}
		else if(sourceListAdapter.getSelectedItem() == 1)
		{
			beyondFilterView.setVisibility(View.VISIBLE);
		}
	}
	
	public int getSearchSource()
	{
		// Same value that picks the visible panel and the extras branch in prepareForSearch.
		return sourceListAdapter.getSelectedItem();
	}
	
	/**
	 * Maps each spinner row to a pair of parallel arrays: keys[i] is the value sent or saved, and
	 * values[i] is the shown label.
	 */
	class FilterOptionAdapter extends BaseAdapter
	{
		private String[] keys;
		private String[] values;

		public FilterOptionAdapter(String[] keys, String[] values) 
		{
			super();
			this.keys = keys;
			// getCount uses values.length while getItem and getPosition read keys, so both arrays
			// must be the same length.
			this.values = values;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new TextView is created on every call and convertView is ignored; the row shows
			// the label, not the key.
			TextView text = new TextView(SearchFilterActivity.this);
			text.setTextColor(Color.DKGRAY);
			text.setText(values[position]);
			text.setTextSize(20);
			text.setPadding(0, 10, 0, 10);
			return text;
		}
		
		// index of the given key, or -1 if it is not among the keys
		public int getPosition(String s)
		{
			// A linear scan that returns the first match; a null argument never equals a key, so
			// it gives -1, and the keys themselves must not be null.
			int counter = 0;
			for(String key : keys)
			{
				if(key.equals(s))
				{
					return counter;
				}
				counter++;
			}
			
			return -1;
		}

		@Override
		public int getCount() 
		{
			return values.length;
		}

		@Override
		public Object getItem(int location) 
		{
			// Returns the key, which is why getSelectedItem().toString() in prepareForSearch
			// yields keys such as "dd" or "139".
			return keys[location];
		}

		@Override
		public long getItemId(int location) 
		{
			// Ids come from the key's hash, so they are stable for a key but not unique in
			// principle.
			return keys[location].hashCode();
		}
	}
}
