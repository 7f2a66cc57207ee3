/*
 * Concrete search form that prefills itself from the hosting SearchActivity's current query,
 * resolves a location, and saves a new query before reopening SearchActivity with its id.
 * onCreateView must run first: it inflates fragView, opens searchDataSource and hooks the search
 * button. initUI then logs a checkpoint, calls the base wiring, builds the location adapter, and
 * picks a starting location from the existing query or, failing that, from GPS_LAT and GPS_LON.
 * search turns the picked or typed location into locationId, geocoding the typed text when nothing
 * was picked. It then copies settings from the existing query into a new one, stores and logs it.
 */
package com.valleno.jobsearch.views.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.adapters.LocationAutoTextAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Location;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.widget.InstantAutoComplete;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class SearchEntryFragment extends AbstractSearchEntryFragment {

	/**
	 * Static coordinates read by initUI; 0 in either one is treated as no fix, so a starting
	 * location is chosen only when both are nonzero.
	 */
	public static double GPS_LAT = 0;
	public static double GPS_LON = 0;

	/**
	 * Query currently held by SearchActivity, or null for a new search; search reuses its
	 * settings.
	 */
	private SearchQuery query;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		fragView = inflater.inflate(R.layout.fragment_search_entry, container, false);

		this.searchDataSource = new SearchDataSource(getActivity());
		// Opened here and used by initUI and search, so initUI must not run before this.
		searchDataSource.open();

		Button searchButton = (Button) fragView.findViewById(R.id.SearchButton);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search(v);
			}
		});

		return fragView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initUI() {
		try {
			Hashtable<String,String> properties = new Hashtable<String,String>();
			properties.put( "flow", "1" );
			String activityName = this.getClass().getSimpleName();
			CheckpointLogger.getInstance().passCheckpoint(activityName, properties);
			final InstantAutoComplete keywordsText = (InstantAutoComplete) fragView.findViewById(R.id.SearchText);
			keywordsText.setClearDrawable(R.drawable.ic_navigation_cancel);
			final InstantAutoComplete locationText = (InstantAutoComplete) fragView.findViewById(R.id.LocationSearchText);
			locationText.setClearDrawable(R.drawable.ic_navigation_cancel);
			CheckBox alertsCheckBox = (CheckBox) fragView.findViewById(R.id.ReceiveAlertsCheck);

			// Read before super.initUI; null selects the blank-form branch below.
			query = ((SearchActivity)getActivity()).getSearchQuery();

			// Runs once fragView is set, creating keywordAdapter and its listeners; the focus
			// listener it puts on the keyword field is replaced further down, since a view keeps
			// only one.
			super.initUI();

			// Built with the cursor field as it stands; the location rows are supplied below by
			// changeCursor. The completion callback does nothing.
			locationAdapter = new LocationAutoTextAdapter(getActivity(), cursor, searchDataSource, new OnTaskCompleted() {
				@Override
				public void onTaskCompleted(Object obj) { }
			});

			// Without a query, the list starts from the general location query with type 0 and
			// alerts on. Otherwise it starts from rows matched to the saved location id, and the
			// fields show the saved keywords, location name and alert choice.
			if (query == null) {
				cursor = searchDataSource.getMatchingLocationsByQuery();
				locationAdapter.setQueryType(0);
				alertsCheckBox.setChecked(true);
			} else {
				cursor = searchDataSource.getMatchingLocationsByLocationId(query.getLocationId());
				keywordsText.setText(query.getKeywords());
				locationText.setText(query.getLocationName());
				alertsCheckBox.setChecked(query.isSendAlerts());
				locationAdapter.setQueryType(query.getQueryType());
			}

			locationAdapter.changeCursor(cursor);

			// A saved query's location wins over GPS; initWithDefaultLocation reads rows through
			// the adapter, so changeCursor must come first.
			if (query != null) {
				initLocation(query.getLocationId());
			} else if ((GPS_LAT != 0) && (GPS_LON != 0)) {
				initWithDefaultLocation(GPS_LAT, GPS_LON);
			}

			locationText.setListener(new InstantAutoComplete.Listener() {
				// Clearing the field with its clear icon drops the chosen location and reopens the
				// keyboard.
				public void didClearEditText() { clearText(); showKeyboard(locationText); }
			});

			locationText.setTextColor(Color.BLACK);

			locationText.setThreshold(0);
			locationText.setAdapter(locationAdapter);
			// The base class handlers drive the location field: row clicks select, focus and taps
			// open the list, keys reset the choice, and the search action submits.
			locationText.setOnItemClickListener(this);
			locationText.setOnFocusChangeListener(this);
			locationText.setOnClickListener(this);
			locationText.setOnKeyListener(this);
			locationText.setOnEditorActionListener(this);

			// Focusing or tapping the keyword field only asks for the soft keyboard.
			keywordsText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					showKeyboard(v);
				}
			});

			keywordsText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showKeyboard(v);
				}
			});
		} catch (Exception ex) {
			// Any failure during setup is only printed, leaving the form partly wired.
			ex.printStackTrace();
		}
	}

	public void clearSearchText(View v) {
		// Emptying the text also zeroes the keyword adapter's selected id through the watcher
		// installed by super.initUI.
		EditText keywordText = (EditText)fragView.findViewById(R.id.SearchText);
		keywordText.setText("");
	}

	/**
	 * Selects the adapter row nearest to the given point by a linear scan. Column indexes are
	 * resolved once, on the first row. If the adapter has no rows, closestLocationId stays at -1 and
	 * nothing is selected.
	 */
	private void initWithDefaultLocation(double latitude, double longitude) {
		Cursor c = null;
		long closestLocationId = -1;
		int latColumn = -1, lonColumn = -1, idColumn = -1;
		double closestDistance = Double.MAX_VALUE;
		int items = locationAdapter.getCount();
		for (int i=0; i<items; i++) {
			c = (Cursor)locationAdapter.getItem(i);
			// Column positions are the same for every row, so they are looked up once.
			if (latColumn == -1) {
				latColumn = c.getColumnIndex("lat");
				lonColumn = c.getColumnIndex("lon");
				idColumn = c.getColumnIndex("_id");
			}

			double lat = c.getDouble(latColumn);
			double lon = c.getDouble(lonColumn);
			double distance = HelperFunctions.getDistance(lat, lon, latitude, longitude);
			// The strict comparison keeps the first of equal distances; e.g. rows at 12.5, 3.1 and
			// 3.1 select the second row.
			if (distance < closestDistance) {
				closestDistance = distance;
				closestLocationId = c.getLong(idColumn);
			}
		}
		if (closestLocationId != -1)
			initLocation(closestLocationId);
	}

	private void initLocation(long locationId) {
		Location location = searchDataSource.getLocationById(locationId);
		// An unknown id leaves the current selection and text untouched.
		if (location != null) {
			locationAdapter.setLocationType(location.getLocationType());
			locationAdapter.setSelectedId(locationId);
			locationAdapter.setParentId(location.getParentId());
			this.locationId = location.getId();
			this.locationZipCode = location.getZipcode();
			AutoCompleteTextView locationsText = (AutoCompleteTextView) fragView.findViewById(R.id.LocationSearchText);
			try {
				// Text uses the same city-then-state form as a clicked row.
				locationsText.setText(location.getCity() + ", " + location.getState());
			} catch (Exception ex) { }
		}
	}

	public void clearText() {
		// Same reset as typing a key, but without reopening the list; locationId 0 makes search
		// try the geocoder on the typed text.
		locationId = 0;
		locationZipCode = "";
		locationAdapter.setLocationType(-1);
		locationAdapter.setSelectedId(-1);
		locationAdapter.setParentId(-1);
	}

	@Override
	public void search(View btn) {
		EditText keywordText = (EditText)fragView.findViewById(R.id.SearchText);
		AutoCompleteTextView locationText = (AutoCompleteTextView)fragView.findViewById(R.id.LocationSearchText);
		CheckBox alertsCheckBox = (CheckBox) fragView.findViewById(R.id.ReceiveAlertsCheck);
		try {
			InputMethodManager mgr = (InputMethodManager)keywordText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(keywordText.getWindowToken(), 0);

			String locationName = locationText.getText().toString();
			// Query type is 0 for a new search and otherwise follows the existing query.
			int queryType = 0;
			if (query != null) {
				queryType = query.getQueryType();
			}
			// Geocoding is tried only when no row was picked but text was typed, and it asks for
			// at most one address.
			if ((locationId == 0) && (locationName.length() > 0)) {
				Geocoder coder = new Geocoder(getActivity());
				List<Address> addrs;
				try {
					addrs = coder.getFromLocationName(locationText.getText().toString(), 1);
					if (addrs.size() > 0) {
						Address addr = addrs.get(0);
						Cursor locCursor = searchDataSource.getMatchingLocationsByLatLon(addr.getLatitude(), addr.getLongitude(), queryType);

						// If nearby rows exist, the adapter switches to them and the nearest is
						// selected, which rewrites the field, so the name is read again. With no
						// rows or no address, locationId stays 0 and the no-location message
						// follows.
						if (locCursor.moveToFirst()) {
							locationAdapter.changeCursor(locCursor);
							initWithDefaultLocation(addr.getLatitude(), addr.getLongitude());
							locationName = locationText.getText().toString();
						}
					}
				} catch (IOException e) {
					// A geocoder I/O failure is printed and also ends at the no-location message.
					e.printStackTrace();
				}
			}
			if (locationId > 0) {
				// Default category for a new query is "jjj" for type 0 and empty otherwise; an
				// existing query replaces both category and type with its own.
				String category = (queryType == 0 ? "jjj" : "");
				String keywords = keywordText.getText().toString();
				boolean sendAlerts = alertsCheckBox.isChecked();

				SearchQuery newQuery = new SearchQuery();
				if (query != null) {
					category = query.getCategory();
					queryType = query.getQueryType();
					// Radius and sort order are always carried over; job type, site type and scope
					// are copied only when set.
					newQuery.setRadius(query.getRadius());
					if (query.getJobType() != null) {
						newQuery.setJobType(query.getJobType());
					}
					if (query.getSiteType() != null) {
						newQuery.setSiteType(query.getSiteType());
					}
					if (query.getScope() != null) {
						newQuery.setScope(query.getScope());
					}
					newQuery.setSortBy(query.getSortBy());
				}
				newQuery.setQueryType(queryType);
				newQuery.setCategory(category);
				newQuery.setKeywords(keywords);
				newQuery.setLocationId(locationId);
				newQuery.setLocationName(locationName);
				newQuery.setSendAlerts(sendAlerts);

				SearchQuery savedQuery = searchDataSource.saveQueryRecord(newQuery);
				// An id above 0 marks a stored record; otherwise an error message is shown and
				// nothing opens.
				if (savedQuery.getId() > 0) {
					Hashtable<String,String> properties = new Hashtable<String,String>();
					properties.put( "keywords", savedQuery.getKeywords() );
					properties.put( "category", savedQuery.getCategory() );
					properties.put( "location", savedQuery.getLocationName() );
					// Hashtable rejects null values, so optional fields are added only when
					// present; a null value would throw and end in the generic failure message.
					if (savedQuery.getJobType() != null) {
						properties.put( "job_type", savedQuery.getJobType() );
					}
					if (savedQuery.getSiteType() != null) {
						properties.put( "site_type", savedQuery.getSiteType() );
					}
					if (savedQuery.getScope() != null) {
						properties.put( "scope", savedQuery.getScope() );
					}
					properties.put( "radius", savedQuery.getRadius() + "" );
					properties.put( "query_type", ViewHelper.getSourceAsText(queryType));
					if (locationZipCode != null) {
						properties.put( "zipcode", locationZipCode );
					}
					properties.put( "alert_on", (sendAlerts ? "yes" : "no") );

					CheckpointLogger.getInstance().passCheckpoint("Create Job Search", properties);
					showSearchResults(savedQuery);
				} else {
					ViewHelper.showBasicMessage("Sorry, but an error occurred. Unable to create the search your requested.", "Error", getActivity());
				}
			} else {
				ViewHelper.showBasicMessage("You must choose a valid location to search.", "No Location", getActivity());
			}
		} catch (Exception ex){
			// Any other exception, including one from saving or logging, shows this generic
			// failure message.
			ViewHelper.showBasicMessage("Sorry, unable to create the search.", "Invalid", getActivity());
		}
	}

	private void showSearchResults(SearchQuery savedQuery) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		// Only the saved record's id travels in the intent, under this extra key.
		intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", savedQuery.getId());
		startActivity(intent);
	}

}
