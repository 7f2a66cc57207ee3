/*
 * Shows the job results for one saved search query and decides which query that is: one from the
 * launch intent or a notification link, the latest saved one, or a default query built from the
 * device's last known location. Results come through a cursor loader over
 * SearchResultContentProvider. Before each loader restart, queryId and skipExisting are written
 * into that provider's static fields. When the list is scrolled to its end, a background task
 * downloads further result pages from the query's source and then restarts the loader. The usual
 * order is onCreate, initWithIntent, onResume (which picks and restores the query),
 * onCreateLoader, and onLoadFinished, which chooses which panel is visible.
 */
package com.valleno.jobsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.adapters.CraigslistCategoryAdapter;
import com.valleno.jobsearch.adapters.SearchResultsAdapter;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.providers.SearchResultContentProvider;
import com.valleno.jobsearch.util.BeyondUtil;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.SimplyHiredUtil;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.resumes.ResumeWelcomeScreenActivity;
import com.valleno.jobsearch.views.search.SearchEntryFragment;
import com.valleno.jobsearch.views.search.SearchFilterActivity;
import com.valleno.jobsearch.views.search.SearchHistoryActivity;
import com.valleno.jobsearch.views.user.ProvenSignupLoginScreenActivity;
import com.valleno.jobsearch.views.user.ProvenStartScreenActivity;
import com.valleno.jobsearch.views.utility.ChangeListener;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The loader callbacks come through AbstractJobResultActivity, since initLoader and restartLoader
 * pass this activity. Location updates and list scroll events are also handled here, and all three
 * drive the same result list.
 */
public class SearchActivity extends AbstractJobResultActivity implements LocationListener, AbsListView.OnScrollListener {
	
	/**
	 * Request code for SearchFilterActivity. onActivityResult sends only this code on to
	 * performSearch.
	 */
	public static final int SEARCH_FILTER_RESULT = 1000;
	/**
	 * Extra set to true when onResume opens the signup/login screen because the user is not
	 * authenticated.
	 */
	public static final String SPLASH_SCREEN_LAUNCH = "com.valleno.jobsearch.SPLASH_SCREEN_LAUNCH";
	/**
	 * The query on display. onResume restores it, and defaultQueryForLocation and performSearch
	 * replace it. onScroll and BackgroundJobLoader also change its page number in place.
	 */
	private SearchQuery query;
	/**
	 * Built lazily on a background thread by InitUI. Its only use is turning the query's category
	 * key into a label in initQuerySource.
	 */
	private CraigslistCategoryAdapter categoryAdapter;
	/**
	 * Keeps the first onResume from restarting the loader, because initWithIntent has just called
	 * initLoader. onLoadFinished sets it back to true when it receives a closed cursor.
	 */
	private boolean firstLoad = true;
	/**
	 * Id of the saved query to display, where 0 means none was chosen. In that case onResume falls
	 * back to the latest saved query, and location setup may create a default one.
	 */
	private long queryId;
	private LocationManager locationManager;
	/**
	 * Best provider for an empty Criteria, chosen among all providers including disabled ones
	 * because of the false argument. It can be null.
	 */
	private String provider;
	/**
	 * At most one loading dialog at a time. Callers check for null before creating it, and
	 * onLoadFinished dismisses it and clears the field.
	 */
	private ProgressDialog progressDialog;
	private SideNavigationView sideNavigationView;
	/**
	 * Created lazily and reused. Its OK button sets the field back to null, so the next failure
	 * builds a new dialog.
	 */
	private AlertDialog noInternetDialog;
	/**
	 * Copied into SearchResultContentProvider.skipExistingCheck when the loader is created. It is
	 * set true before a refresh, an application-notification launch or a new query, and cleared
	 * once a load finishes.
	 */
	private boolean skipExisting = false;
	/**
	 * Allows only one BackgroundJobLoader at a time. onScroll sets it, and the task's
	 * onPostExecute clears it.
	 */
	private boolean backgroundThreadRunning;
	/**
	 * True only when the displayed query was created by defaultQueryForLocation. The value is
	 * forwarded to JobPostActivity.
	 */
	private boolean defaultSearch = false;
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    try {
			// Hides the search entry panel before handling the new intent. If the layout has no
			// such root view, the resulting NullPointerException is swallowed.
			findViewById(R.id.SearchFragmentRoot).setVisibility(View.GONE);
		} catch (NullPointerException e) {
			//ignore
		}
	    initWithIntent(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, Constants.getBugSenseAPIKey());
		setContentView(R.layout.activity_main);
		
	    // An empty Criteria combined with enabledOnly=false lets getBestProvider return a provider
	    // even when it is switched off.
	    Criteria criteria = new Criteria();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        provider = locationManager.getBestProvider(criteria, false);
        
    	//setup menu
        sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        // If the navigation callbacks cannot be set up, the error is reported but the activity
        // keeps starting.
        try {
        	sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
    		sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, searchDataSource));
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
        sideNavigationView.setHighlight("Search");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		initWithIntent(intent);
	}
	
	/**
	 * Runs for every launch intent, from both onCreate and onNewIntent. It resets the default
	 * flag, reads the query id, handles notification and deep-link launches, refreshes the resume
	 * flag, may show the first-launch screen, binds a fresh adapter and initializes loader 0. A
	 * nonzero query id also brings up the loading dialog, which stays until onLoadFinished.
	 */
	private void initWithIntent(Intent intent) {
		defaultSearch = false;
		// When the extra is missing the value is 0, meaning no explicit query, so onResume will
		// pick the latest saved query.
		queryId = intent.getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
		ViewGroup parentSearchLayout = (ViewGroup)findViewById(R.id.SearchResultsPanel);
		if (parentSearchLayout != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(parentSearchLayout.getWindowToken(), 0);
		}
		
		boolean fromNotification = intent.getBooleanExtra("com.valleno.jobsearch.FROM_NOTIFICATION", false);
		if (fromNotification == true) {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			String notificationType = intent.getStringExtra("com.valleno.jobsearch.NOTIFICATION_TYPE");
			// Only the application notification type restarts the loader with skipExisting and
			// asks the hired question. Every other notification type is only logged.
			if (notificationType!=null && notificationType.equals("com.valleno.jobsearch.APPLICATION_NOTIFICATION_TYPE")) {
				properties.put("Notification Type", "Applied");
				skipExisting = true;
				getSupportLoaderManager().restartLoader(0, null, this);
				showHiredAlert();
			} else {
				properties.put("Notification Type", "Background Update");
			}
			CheckpointLogger.getInstance().passCheckpoint("Launched from Notification", properties);
		}
		
		//handle redirect from email notification
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (uri.toString().contains("jobs.example/candidates/downloadResumeFromEmail")) {
					// Resume download links go through the override below, which may forward them
					// to the last recorded activity.
					downloadResumeFromCode(uri.toString());
				}
				else if (uri.toString().contains("jobs.example/candidates/app/")) {
					try {
						Hashtable<String, String> properties = new Hashtable<String, String>();
						properties.put("Notification Type", "Background Update");
						CheckpointLogger.getInstance().passCheckpoint("Launched from Email Notification", properties);
						
						// Treating the launch as a notification skips the first-launch screen. The
						// last path segment becomes the query id, so a link ending in "/42"
						// selects query 42. A non-numeric segment throws, the exception is
						// swallowed, and queryId keeps the value read from the extras.
						fromNotification = true; //reuse this flag
						queryId = Long.parseLong(uri.getLastPathSegment());
					}
					catch(Exception e) {
						//parse error probably
					}
				}
				//this will be triggered when importing a resume
				else if (uri.toString().contains("file://")) {
					// File links import the resume stored at that path.
					importResumeFromFile(uri.getPath());
				}
			}
		}
			
		//set action bar icon
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
		
		//search for existing resume
		int resumeCount = 0;
		// A database failure here is treated as having no resume.
		try {
			resumeCount =searchDataSource.getResumeCount();
		} catch (Exception e) {
			//ignore
		}
		// MobileUser.hasResume is set from this count, so it is true only when at least one resume
		// is stored.
		MobileUser.hasResume = resumeCount>0;
		
		if (fromNotification == false){
			//check if this is the first launch
			SharedPreferences settings = getSharedPreferences("proven.properties", MODE_PRIVATE);
			boolean firstLaunchEver = settings.getBoolean("first_launch_ever", true);
			// The flag is written before the screen is started, so the start screen appears
			// at most once through this path.
			if (firstLaunchEver == true){
				//set flag so it wont show all the time
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("first_launch_ever", false);
				editor.commit();
				
				//no resume yet: the welcome screen offers to add one (it closes once signed in)
				if (MobileUser.hasResume == false){
					startActivity(new Intent(this, ResumeWelcomeScreenActivity.class));
				}
				
				//display the invite start screen (onResume opens signup/login over it; it closes once signed in)
				Intent tutorialIntent = new Intent(this, ProvenStartScreenActivity.class);
				startActivity(tutorialIntent);
			}
		}

		ListView searchListView = (ListView)findViewById(R.id.searchListView);
		searchListView.setVisibility(View.VISIBLE);

		try {
			// initLoader reuses an existing loader with id 0 if there is one. BadTokenException is
			// swallowed.
			getSupportLoaderManager().initLoader(0, null, this);
		} catch (BadTokenException e) {
			//ignore
		}

		// Each call creates a new adapter with no cursor. onLoadFinished later swaps in the
		// loader's cursor.
		searchResultsAdapter = new SearchResultsAdapter(this, null);
		searchListView.setAdapter(searchResultsAdapter);
		searchResultsAdapter.addOnFavoriteChangeListener(new ChangeListener() {
			@Override
			public void onChange(Object object) {
				// Favorite changes from a row go to toggleFavorite, which is not defined in this
				// class.
				toggleFavorite((SearchResult) object);
			}
		});
		searchListView.setOnScrollListener(this);

		if (intent.getBooleanExtra("com.valleno.jobsearch.SHOW_SEARCH_FRAGMENT", false)) {
			showSearchEntry();
		}

		// The dialog is shown only when a specific query was requested and no dialog is already
		// up.
		if (queryId!=0 && progressDialog==null){
			try {
				progressDialog = ProgressDialog.show(this, "", "Loading...");
			} catch (NullPointerException e) {
				//ignore
			}
		}
	}
	
	/**
	 * Asks "Have you been hired?" unless a hired date is stored and it is later than the latest
	 * application's created date. For example, a stored hired date after the last application
	 * means return without asking, while a newer application shows the dialog again. If there is
	 * no application, or the stored text cannot be parsed, the dialog is shown.
	 */
	private void showHiredAlert(){
		//make sure they haven't answered
		SharedPreferences settings = getSharedPreferences("proven.properties", MODE_PRIVATE);
		String hiredDate = settings.getString("hired_date", "");
		if (hiredDate.length()>0){
			// This pattern must stay identical to the one in recordHiredResponse, or the stored
			// value will fail to parse.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
			Date prevDate;
			try {
				prevDate = formatter.parse(hiredDate);
				
				//make sure that the latest application was before this date
				Application app = searchDataSource.getLatestApplication();
				if (app!=null && prevDate.compareTo(app.getCreatedDate())>0){
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);		
		dialogBuilder.setMessage("Have you been hired?");
		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				recordHiredResponse(true);
			}
		});
		dialogBuilder.setNegativeButton("Not Yet", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				recordHiredResponse(false);
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
       	alertDialog.show();
    }
	
	/**
	 * Logs the answer in every case. Only "Yes!" stores the current time as hired_date, which
	 * makes showHiredAlert stay silent until a newer application exists.
	 */
	private void recordHiredResponse(boolean hired){
		Hashtable<String, String> properties = new Hashtable<String, String>();
		if (hired==true){
			properties.put("Answer", "Yes!");
			CheckpointLogger.getInstance().passCheckpoint("Have you been hired?", properties);

			//set flag
			SharedPreferences settings = getSharedPreferences("proven.properties", MODE_PRIVATE);
			// Must match the pattern parsed in showHiredAlert.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
			Date now = new Date(System.currentTimeMillis());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("hired_date", formatter.format(now));
			editor.commit();
			
			//show message asking to share
			showHiredSuccessAlert();
		}
		else{
			properties.put("Answer", "Not Yet");
			CheckpointLogger.getInstance().passCheckpoint("Have you been hired?", properties);
		}
	}
	
	/**
	 * Follow-up shown after a yes answer. "Share" opens the same share chooser as the menu's share
	 * item.
	 */
	private void showHiredSuccessAlert(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("You're Hired!");
		dialogBuilder.setMessage("Congratulations!");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showShareOptions();
			}
		});
		dialogBuilder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
       	alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null){
			// Location updates are removed again here and the dialog is dismissed, so nothing is
			// left bound to a destroyed activity.
			locationManager.removeUpdates(this);
		}
		if (progressDialog!=null){
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Updates stop on every pause. onResume registers them again only when a GPS position is
		// already stored.
		if (locationManager != null){
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (searchDataSource!= null) {
			if (firstLoad == false) {
				getSupportLoaderManager().restartLoader(0, null, this);
			}
			firstLoad = false;

			//get queryId that should be loaded
			boolean usedQuery = false;
			// usedQuery records that the id already came from getLatestQueryId, so the fallback
			// below is not repeated.
			if (queryId==0){
				queryId = searchDataSource.getLatestQueryId();
				usedQuery = true;
			}

			//restore query
			query = searchDataSource.getExpandedQueryForId(queryId);
			// When the requested id has no saved query, the latest one is used instead. The loader
			// restarts so the provider receives the new id.
			if (query==null && usedQuery==false){
				queryId = searchDataSource.getLatestQueryId();
				query = searchDataSource.getExpandedQueryForId(queryId);
				getSupportLoaderManager().restartLoader(0, null, this);
			}

			try {
				ListView searchListView = (ListView)findViewById(R.id.searchListView);
				// mListState, mListPosition and mItemPosition are not declared in this class. They
				// hold the list's scroll state, which is restored here.
				if (mListState != null){
					searchListView.onRestoreInstanceState(mListState);
				}
				if (mListPosition > 0){
					searchListView.setSelectionFromTop(mListPosition, mItemPosition);
				}
				initQuerySource();
				
				// InitUI builds the category adapter off the main thread. Its callback then
				// refreshes the title and the source line, so the category label appears once the
				// adapter is ready.
				if (categoryAdapter == null) {
					new InitUI(new OnTaskCompleted() {
						@Override
						public void onTaskCompleted(Object object) {
							initTitle();
							initQuerySource();
						}
					}).execute(false);
				}

			} catch (Exception e) {
				//ignore
			}

			// One-shot flag: location setup runs once, and the flag is cleared until something
			// sets it again.
			if (MobileUser.locationManagerCheck == true){
				setupLocationManager();
				MobileUser.locationManagerCheck = false;
			}
		}

		//start listening for GPS
		if (locationManager != null && SearchEntryFragment.GPS_LAT!=0 && SearchEntryFragment.GPS_LON!=0){
			// Register the general listener with the location manager
			locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
		
		// if user did not login show welcome screen
	    if (MobileUser.authenticated==false) {
	    	Intent intent = new Intent(this, ProvenSignupLoginScreenActivity.class);
			intent.putExtra(SPLASH_SCREEN_LAUNCH, true);
        	startActivity(intent);
	    }
	}

	@Override
	public void onBackPressed() {
		// A first back press only hides an open search entry panel. Any exception thrown by the
		// default back handling is swallowed.
		View searchFragmentView = findViewById(R.id.SearchFragmentRoot);
		if (searchFragmentView.getVisibility()==View.VISIBLE){
			searchFragmentView.setVisibility(View.GONE);
		}
		else{
			try {
				super.onBackPressed();
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	/**
	 * When online, starts the page count again and restarts the loader with the skip flags set.
	 * When offline, removes the spinner from the refresh item and shows the no-connection dialog.
	 */
	private void refreshResults(final MenuItem menuItem) {
		if (HelperFunctions.isConnectedToInternet(this)==true){
			CheckpointLogger.getInstance().passCheckpoint("Pulled to Refresh");
			if (query != null) query.setPageNum(0);
			skipExisting = true;
			SearchResultContentProvider.skipExistingCheck = true;
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		else{
			//display error
			menuItem.setActionView(null);
			try {
				// The dialog is built on demand and not shown a second time while it is already
				// visible.
				if (noInternetDialog == null) {
					createNoInternetDialog();
				}
				if (noInternetDialog.isShowing() == false) {
					noInternetDialog.show();
				}
			} catch (BadTokenException e) {
				//sometimes when the activity is shutting down this will happen
			}
		}
	}
	
	private void createNoInternetDialog(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("No Internet Connection");
		dialogBuilder.setMessage("Sorry, it does not appear that you are connected to the Internet. Please connect first.");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				noInternetDialog = null;
			}
		});
		noInternetDialog = dialogBuilder.create();
	}


	//forward the resume download to the last opened activity if it is not this one
	@Override
	protected void downloadResumeFromCode(String url) {
		// When the application recorded a different activity as the last one, the download extras
		// are added to a copy of that activity's intent, which is started with request code 10
		// (the activity itself keeps its intent unchanged). Otherwise the base class downloads the
		// resume here.
		if (JobSearchApplication.lastActivity.length() > 0 && JobSearchApplication.lastActivity != this.getClass().getName()) {
			JobSearchApplication.lastIntent = new Intent(JobSearchApplication.lastIntent);
			JobSearchApplication.lastIntent.putExtra("downloadResume", true);
			JobSearchApplication.lastIntent.putExtra("downloadUrl", url);
			startActivityForResult(JobSearchApplication.lastIntent, 10);
		}
		else {
			super.downloadResumeFromCode(url);
		}
		return;
	}

	/**
	 * The background step only creates the category adapter if it is missing and always returns
	 * true. onPostExecute then calls the callback on the main thread.
	 */
	private class InitUI extends AsyncTask<Object, Object, Object> {
		private OnTaskCompleted taskCompleted;
		
		public InitUI(OnTaskCompleted taskCompleted) {
			this.taskCompleted = taskCompleted;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			taskCompleted.onTaskCompleted(result);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			if (categoryAdapter==null){
				categoryAdapter = new CraigslistCategoryAdapter(SearchActivity.this);
			}
			return true;
		}
	}
	
	/**
	 * The title is the keywords with any "company:" text removed; for example, "company:Foo"
	 * becomes "Foo". With empty keywords it is the location name, and with no query it is "Job
	 * Search".
	 */
	private void initTitle(){
		if (query!=null){
			//set the title according to city and keywords
			String title="";

			if (query.getKeywords().length() > 0){
				title = query.getKeywords().replace("company:", "");
			}
			else {
				title = query.getLocationName();
			}
			setTitle(title);
		}
		else {
			setTitle("Job Search");
		}
	}

	/**
	 * If the network location provider is disabled and no query was chosen, offers to open the
	 * system location settings. If it is enabled, reads the last known position. Every exception
	 * is swallowed, including the one thrown when locationManager is null.
	 */
	private void setupLocationManager() {
		try {
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (networkEnabled == false) {
				if (queryId==0){
					//display alert dialog window to enable location services
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);		
					dialogBuilder.setMessage("Please enable location services so we can initialize your job search.");
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							 Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						        try {
						        	startActivity(settingsIntent);
						        } catch (ActivityNotFoundException ex) {
						        	// Devices without a location settings screen get a short toast
						        	// instead.
						        	Toast.makeText(SearchActivity.this,"Not installed." ,Toast.LENGTH_SHORT).show();
						        }
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = dialogBuilder.create();
					alertDialog.show();
				}
			}
			else {
				initInitialLocation();
			}
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Uses only the last known location. GPS_LAT and GPS_LON are stored only while GPS_LAT is
	 * still 0, so the first fix wins. Updates then stop, and a default query is created if none is
	 * selected. onLocationChanged also calls this method.
	 */
	private void initInitialLocation() {
		try {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && provider != null){
				Location location = locationManager.getLastKnownLocation(provider);
				// Initialize the location fields
				if (location != null ) {
					if (SearchEntryFragment.GPS_LAT==0){
						SearchEntryFragment.GPS_LAT = location.getLatitude();
						SearchEntryFragment.GPS_LON = location.getLongitude();
						locationManager.removeUpdates(this);
						if (queryId==0){
							defaultQueryForLocation();
						}
					}
				}
			}
		} catch (SecurityException e) {
			//disabled location permission in settings
		}
	}

	/**
	 * Builds the first search when nothing is selected but a GPS position exists: query type 0,
	 * category "jjj", empty keywords, the nearest known location, radius 25 and alerts on. The
	 * query is saved, logged and then executed.
	 */
	private void defaultQueryForLocation(){
		if (queryId==0 && SearchEntryFragment.GPS_LAT!=0){
			String category = "jjj";
			String keywords = "";
			int queryType = 0;
			com.valleno.jobsearch.models.Location location = getNearestLocation();

			//query
			SearchQuery defaultQuery = new SearchQuery();
			defaultQuery.setQueryType(queryType);
			defaultQuery.setCategory(category);
			defaultQuery.setKeywords(keywords);
			defaultQuery.setLocationId(location.getId());
			defaultQuery.setLocationName(location.getCity()+", "+location.getState());
			defaultQuery.setRadius(25);
			defaultQuery.setSendAlerts(true);
			// The record returned by saveQueryRecord supplies the id that becomes queryId below.
			query = searchDataSource.saveQueryRecord(defaultQuery);

			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("keywords", query.getKeywords());
			properties.put("category", query.getCategory());
			properties.put("location", query.getLocationName());
			if (query.getJobType()!=null){
				properties.put("job_type", query.getJobType());
			}
			if (query.getSiteType()!=null){
				properties.put("site_type", query.getSiteType());
			}
			if (query.getScope()!=null){
				properties.put("scope", query.getScope());
			}
			properties.put("radius", String.valueOf(query.getRadius()));
			properties.put("query_type", ViewHelper.getSourceAsText(queryType));
			properties.put("alert_on", defaultQuery.isSendAlerts() ? "yes" : "no" );
			CheckpointLogger.getInstance().passCheckpoint("Default Job Search", properties);

			queryId = query.getId();
			defaultSearch = true;
			// queryId must already hold the new id, because executeQuery copies it into the
			// provider.
			executeQuery();
		}
	}
	
	/**
	 * Hides the search entry, get-started and results panels until onLoadFinished shows the right
	 * one. It writes the provider's static fields directly and restarts the loader, then updates
	 * the title and the source line.
	 */
	private void executeQuery(){
		//start loading result list
		View searchFragmentView = findViewById(R.id.SearchFragmentRoot);
		searchFragmentView.setVisibility(View.GONE);
		ViewGroup getStartedPanel = (ViewGroup) findViewById(R.id.GetStartedPanel);
		ViewGroup searchResultsPanel = (ViewGroup) findViewById(R.id.SearchResultsPanel);
		searchResultsPanel.setVisibility(View.GONE);
		getStartedPanel.setVisibility(View.GONE);

		skipExisting = true;
		SearchResultContentProvider.skipExistingCheck = true;
		SearchResultContentProvider.queryId = queryId;
		getSupportLoaderManager().restartLoader(0, null, this);
		initTitle();
		initQuerySource();
	}
	
	/**
	 * Shows the results panel. On the first search that has alerts on, it clears the first_search
	 * flag and shows the notification message only when the user's email is empty. The flag is
	 * cleared even if no message is shown, and a NullPointerException from a missing query or user
	 * is swallowed.
	 */
	private void initExistingResults(){
		try{
			ViewGroup searchResultsPanel = (ViewGroup) findViewById(R.id.SearchResultsPanel);
			searchResultsPanel.setVisibility(View.VISIBLE);

			//check if we should display auto alert
			//showing message after first search after viewing results
			SharedPreferences settings = getSharedPreferences("proven.properties", MODE_PRIVATE);
			boolean firstSearch = settings.getBoolean("first_search", true);
			if (firstSearch==true && query.isSendAlerts()) {
				//set flag so it won't show all the time
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("first_search", false);
				editor.commit();

				//if user is logged in we do not display
				if (MobileUser.user.getEmail().length()==0){
					ViewHelper.showBasicMessage("You will receive daily notifications about this search. To also receive email notifications, create an Acme account from the app menu.", "Notifications", this);
				}
			}
		}
		catch(NullPointerException e){
			//ignore
		}
	}

	@Override
	protected String getNoResultsText() {
		String noResults = "Sorry, no search results found.";
		if (query != null){
			if (query.getKeywords().length() > 0){
				noResults+="\n\nTry adjusting your keywords to broaden your search.";
			}
			else if (query.getCategory().equals("jjj")){
				noResults+="\n\nTry adjusting your search category to broaden your search.";
			}
			else {
				noResults+="\n\nTry adjusting the filters you are using to broaden your search.";
			}
		}
		return noResults;
	}

	@Override
	protected void showJobPost(Cursor cursor) {
		if (!cursor.isClosed()){
			long id = cursor.getLong(0);
			ListView searchListView = (ListView)findViewById(R.id.searchListView);
			Intent intent = new Intent(this, JobPostActivity.class);
			intent.putExtra("com.valleno.jobsearch.JOB_POST_POSITION", cursor.getPosition());
			intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", id);
			intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", queryId);
			intent.putExtra("com.valleno.jobsearch.SCROLL_LOCATION", searchListView.getFirstVisiblePosition());
			intent.putExtra("com.valleno.jobsearch.DEFAULT_QUERY", defaultSearch);
			startActivity(intent);
		}
	}

	/**
	 * Static nested class that holds the activity through an explicit field. It downloads later
	 * result pages of the current query and offers each page to addOlderSearchResults until that
	 * call returns true or page MAX_PAGES_TO_SEARCH has been tried. It then restarts the loader.
	 */
	private static class BackgroundJobLoader extends AsyncTask<Object, Object, Object> {
		/**
		 * Inclusive upper bound on the page number. onScroll moves on to the next page only while
		 * the page number is below it.
		 */
		protected static final int MAX_PAGES_TO_SEARCH = 10;
		private SearchActivity activity;

		public BackgroundJobLoader(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (activity != null && !activity.isFinishing()) {
				activity.getSupportLoaderManager().restartLoader(0, null, activity);
			}
			// The running flag is cleared whether or not the loader was restarted.
			activity.backgroundThreadRunning = false;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The parameter is the boxed int passed by onScroll, read back through its string
			// form.
			int lastItem = Integer.parseInt(params[0].toString());
			DownloadWebpage downloadWebpage = new DownloadWebpage();
			try {
				// The last adapter row gives the database id, and through it the posting id and
				// post date. These are the anchor passed to addOlderSearchResults.
				Cursor cursor = (Cursor)activity.searchResultsAdapter.getItem(lastItem);
				if (cursor != null && !cursor.isClosed()){
					long id = cursor.getLong(0);
					SearchResult singleResult = activity.searchDataSource.getJobPost(id);
					String lastPostId = singleResult.getPostingId();
					Date postDate = singleResult.getPostDate();
					// Starts at the page onScroll has just set and writes each page back into the
					// shared query so getSearchUrl changes. For example, starting at page 3 makes
					// at most 8 downloads (pages 3 to 10), stopping at the first page accepted.
					// The query keeps the last page tried.
					for (int i = activity.query.getPageNum(); i<=MAX_PAGES_TO_SEARCH; i++){
						activity.query.setPageNum(i);
						String result = downloadWebpage.downloadUrl(activity.query.getSearchUrl());
						List<SearchResult> resultList;
						// Type 0 is parsed by CraigslistUtil using the location URL, type 2 by
						// SimplyHiredUtil, and every other type by BeyondUtil.
						if (activity.query.getQueryType() == 0) {
							resultList = CraigslistUtil.parseSearchResults(result, activity.query.getLocationUrl());
						}
						else if (activity.query.getQueryType() == 2) {
							resultList = SimplyHiredUtil.parseSearchResults(result);
						}
						else {
							resultList = BeyondUtil.parseSearchResults(result);
						}

						if (cursor != null){
							if (activity.searchDataSource.addOlderSearchResults(activity.query.getId(), resultList, lastPostId, postDate, activity.query.getQueryType())){
								return true;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 0 && backgroundThreadRunning==false) {
			if (query == null) {
				query = searchDataSource.getExpandedQueryForId(queryId);
			}
			if (query!=null && query.getPageNum() < BackgroundJobLoader.MAX_PAGES_TO_SEARCH) {
				backgroundThreadRunning = true;
				query.setPageNum(query.getPageNum()+1);
				int lastItem = totalItemCount - 1;

				// This "loading more" view is hidden again in onLoadFinished.
				View progressView = findViewById(R.id.LoadingMoreResultsText);
				progressView.setVisibility(View.VISIBLE);

				new BackgroundJobLoader(this).execute(lastItem);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);

		// The keyboard is hidden as soon as the user drags or flings the list.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState ==  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			//dismiss keyboard
			ViewGroup parentSearchLayout = (ViewGroup)findViewById(R.id.SearchResultsPanel);
			if (parentSearchLayout != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(parentSearchLayout.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Public method with a View parameter, so it can serve as a layout click handler. It toggles
	 * the search entry panel.
	 */
	public void getStarted(View view) {
		showSearchEntry();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		try {
			ViewGroup resultsPanel = (ViewGroup) findViewById(R.id.SearchResultsPanel);
			MenuItem refreshItem = menu.findItem(R.id.menu_search_refresh);
			MenuItem filterItem = menu.findItem(R.id.menu_filter);
			MenuItem recentItem = menu.findItem(R.id.menu_recent);

			if (resultsPanel.getVisibility() == View.VISIBLE) {
				refreshItem.setVisible(true);
				filterItem.setVisible(true);
				recentItem.setVisible(true);
			} else {
				refreshItem.setVisible(false);
				filterItem.setVisible(false);
				recentItem.setVisible(false);
			}
		} catch (NullPointerException e) {
			//search results might not be loaded
		}
		return true;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	try {
    		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
    	} catch (NullPointerException e){
    		//ignore
    	}
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	// Every case falls through to the base handler after acting.
        	case android.R.id.home:
        		sideNavigationView.toggleMenu();
        		break;
        	case R.id.menu_share:
        		showShareOptions();
				break;
        	case R.id.menu_search:
        		showSearchEntry();
        		break;
        	case R.id.menu_search_refresh:
				// Shows a spinner in place of the refresh icon. refreshResults removes it when
				// offline.
				item.setActionView(R.layout.refresh_menuitem);
	        	refreshResults(item);
				break;
        	case R.id.menu_filter:
				showFilters();
				break;
        	case R.id.menu_recent:
				showAllSearchHistoryActivity();
				break;
			default:
				break;
        }
        return super.onOptionsItemSelected(item);
    }

	private void showShareOptions(){
		// The share text includes a link built by Constants.getShareLink.
		String sharingMessage = "Check out Acme Job Search. Great app for finding a job: " + Constants.getShareLink("35600");
		CheckpointLogger.getInstance().passCheckpoint("Share App");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this great app.");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
    
    /**
     * Passes the current query id when there is one. The result comes back through
     * onActivityResult as SEARCH_FILTER_RESULT.
     */
    private void showFilters() {
		Intent intent = new Intent(this, SearchFilterActivity.class);
		if (query!=null) {
			intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId());
		}
		startActivityForResult(intent, SEARCH_FILTER_RESULT);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
    	case SEARCH_FILTER_RESULT:
			performSearch(intent);
			break;
		default:
			break;
		}
    }
    
    /**
     * Builds and saves a new query rather than changing the old one. It keeps the old keywords,
     * location and alert setting. It takes the source, category, radius (default 25), job type,
     * site type, scope and sort order from the filter result. The new query is logged, made
     * current and executed.
     */
    private void performSearch(Intent intent) {
    	if (query!=null && intent!=null) {
	    	String category = intent.getStringExtra("com.valleno.jobsearch.SEARCH_CATEGORY");
	    	int queryType = intent.getIntExtra("com.valleno.jobsearch.SEARCH_SOURCE", 0);
	    	
	    	//check if we need to convert location id
    		if (queryType != 0 && query.getQueryType() == 0) {
    			com.valleno.jobsearch.models.Location location = CraigslistUtil.convertClLocation(query, searchDataSource);
				query.setLocationId(location.getId());
		        query.setLocationName(location.getCity()+", "+location.getState());
    		}
	    	
	    	//if source has changed we do not need to specify category
	    	if (queryType != 0){
	    		// Any source other than 0 gets an empty category.
	    		category = "";
	    	}
	    	//get values from old search
	    	String keywords = query.getKeywords();
	    	long locationId = query.getLocationId();
	    	String location = query.getLocationName();
	    	
	    	
	    	//create new query and apply specified filters
	    	SearchQuery nextQuery = new SearchQuery();
	    	nextQuery.setQueryType(queryType);
	    	nextQuery.setCategory(category);
	    	nextQuery.setKeywords(keywords);
	    	nextQuery.setLocationId(locationId);
	    	nextQuery.setLocationName(location);
	    	nextQuery.setRadius(intent.getIntExtra("com.valleno.jobsearch.SEARCH_RADIUS", 25));
	    	nextQuery.setJobType(intent.getStringExtra("com.valleno.jobsearch.SEARCH_JOB_TYPE"));
	    	nextQuery.setSiteType(intent.getStringExtra("com.valleno.jobsearch.SEARCH_SITE_TYPE"));
	    	nextQuery.setScope(intent.getStringExtra("com.valleno.jobsearch.SEARCH_SCOPE"));
	    	nextQuery.setSortBy(intent.getStringExtra("com.valleno.jobsearch.SEARCH_SORT_BY"));
	    	nextQuery.setSendAlerts(query.isSendAlerts());
	    	query = searchDataSource.saveQueryRecord(nextQuery);
	    	
	    	Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("keywords", query.getKeywords());
			properties.put("category", query.getCategory());
			properties.put("location", query.getLocationName());
			if (query.getJobType()!=null){
				properties.put("job_type", query.getJobType());
			}
			if (query.getSiteType()!=null){
				properties.put("site_type", query.getSiteType());
			}
			if (query.getScope()!=null){
				properties.put("scope", query.getScope());
			}
			properties.put("radius", String.valueOf(query.getRadius()));
			properties.put("query_type", ViewHelper.getSourceAsText(queryType));
			properties.put("alert_on", nextQuery.isSendAlerts() ? "yes" : "no" );
			CheckpointLogger.getInstance().passCheckpoint("Create Job Search", properties);
	    	
	    	queryId = query.getId();
	    	defaultSearch = false;
	    	executeQuery();
    	}
    }
    
    /**
     * Shows an HTML attribution line for the query's source in the SourceText WebView. Source 0
     * appends the category label once categoryAdapter exists. Other source values leave the view's
     * content unchanged, and nothing happens when the view or the query is missing.
     */
    private void initQuerySource() {
    	WebView searchSourceText = (WebView)findViewById(R.id.SourceText);
    	if (searchSourceText != null && query!=null){
    		searchSourceText.setVisibility(View.VISIBLE);
    		searchSourceText.setVerticalScrollBarEnabled(false);
    		if (query.getQueryType() == 0){
    			String category = "";
    			if (categoryAdapter!=null){
    				category = " - "+categoryAdapter.getCategoryByKey(query.getCategory());
    			}
            	String text = "<center><span><a href=\"http://www.craigslist.org/\">Jobs</a> by <span style=\"color: rgb(93, 0, 143); font-weight: bold;\">Craigslist</span> "+category+"</span></center>";
            	searchSourceText.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        	}
        	else if (query.getQueryType() == 2){
            	String text = "<center><a STYLE=\"text-decoration:none\" href=\"http://www.simplyhired.com/\"><span style=\"color: rgb(0, 0, 0);\">Jobs</span></a> by <a STYLE=\"text-decoration:none\" href=\"http://www.simplyhired.com/\"><span style=\"color: rgb(0, 159, 223); font-weight: bold;\">Simply</span><span style=\"color: rgb(163, 204, 64); font-weight: bold;\">Hired</span></a></center>";
            	searchSourceText.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        	}
        	else if (query.getQueryType() == 1){
            	String text = "<center><a STYLE=\"text-decoration:none\" href=\"http://www.beyond.com/\"><span style=\"color: rgb(0, 0, 0);\">Jobs</span></a> by <a STYLE=\"text-decoration:none\" href=\"http://www.beyond.com/\"><span style=\"color: rgb(12, 66, 128); font-weight: bold;\">Beyond</span></a></center>";
            	searchSourceText.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        	}
    	}
    }
    
    /**
     * Returns the current query, which is null until one has been restored or created.
     */
    public SearchQuery getSearchQuery() {
    	return query;
    }
    
    /**
     * Toggles the search entry panel. If it is visible, search(null) runs on the fragment and the
     * panel hides. If it is hidden, the fragment's UI is initialized and the panel shows.
     */
    private void showSearchEntry() {
    	View searchFragmentView = findViewById(R.id.SearchFragmentRoot);
    	SearchEntryFragment searchFragment = (SearchEntryFragment)getSupportFragmentManager().findFragmentById(R.id.search_entry_fragment);
    	if (searchFragmentView != null && searchFragment!= null){
    		if (searchFragmentView.getVisibility()==View.VISIBLE){
    			searchFragment.search(null);
    			searchFragmentView.setVisibility(View.GONE);
    		}
    		else {
    			searchFragment.initUI();
    			searchFragmentView.setVisibility(View.VISIBLE);
    		}
        }
    }
    
    private void showAllSearchHistoryActivity() {
    	Intent intent = new Intent(this, SearchHistoryActivity.class);
		this.startActivity(intent);
    }

	@Override
	public void onLocationChanged(Location location) {
		// A new location update is received
		initInitialLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Returns the nearest row from getMatchingLocationsByLatLon, measured with
	 * HelperFunctions.getDistance against the stored GPS position. Column indexes are looked up
	 * once, on the first row. An empty cursor gives a new Location with unset fields.
	 */
	private com.valleno.jobsearch.models.Location getNearestLocation() {
		int latIdx = -1;
		int lonIdx = -1;
		int idIdx = -1;
		int cityIdx = -1;
		int stateIdx = -1;
		com.valleno.jobsearch.models.Location bestLocationMatch = new com.valleno.jobsearch.models.Location();
		double minDistance = Double.MAX_VALUE;
		
		Cursor cursor = searchDataSource.getMatchingLocationsByLatLon(SearchEntryFragment.GPS_LAT, SearchEntryFragment.GPS_LON, 0);
		while (cursor.moveToNext()) {
			if (latIdx == -1) {
				latIdx = cursor.getColumnIndex("lat");
				lonIdx = cursor.getColumnIndex("lon");
				idIdx = cursor.getColumnIndex("_id");
				cityIdx = cursor.getColumnIndex("city");
				stateIdx = cursor.getColumnIndex("state_prefix");
			}
			
			double lat = cursor.getDouble(latIdx);
			double lon = cursor.getDouble(lonIdx);
			
			double distance = HelperFunctions.getDistance(lat, lon, SearchEntryFragment.GPS_LAT, SearchEntryFragment.GPS_LON);
			// The strict comparison means that among rows at equal distance, the first one is
			// kept.
			if (distance < minDistance) {
				minDistance = distance;
				bestLocationMatch.setId(cursor.getLong(idIdx));
				bestLocationMatch.setCity(cursor.getString(cityIdx));
				bestLocationMatch.setState(cursor.getString(stateIdx));
			}
		}
		return bestLocationMatch;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SearchResultContentProvider.skipExistingCheck = skipExisting;
		SearchResultContentProvider.queryId = queryId;
		CursorLoader cursorLoader = new CursorLoader(this, SearchResultContentProvider.CONTENT_URI, null, null, null, null);
		
		if (HelperFunctions.isConnectedToInternet(this)==true) {
			if ( (queryId==0 || query==null) && progressDialog == null) {
				try {
					progressDialog = ProgressDialog.show(this, "", "Loading...");
				} catch (Exception e) {
					// something is wrong perhaps a badtoken error
				}
			}
		}
		else {
			//display error
			try {
				if (noInternetDialog == null){
					createNoInternetDialog();
				}
				if (noInternetDialog.isShowing() == false) {
					noInternetDialog.show();
				}
			} catch (BadTokenException e) {
				//sometimes when the activity is shutting down this will happen
			}
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A closed cursor sets firstLoad and runs onResume again, which restarts the loader
		// instead of showing stale data.
		if (cursor!=null && cursor.isClosed()) {
			firstLoad = true;
			onResume();
		}
		else {
			if (progressDialog != null){
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					// something is wrong perhaps a badtoken error
				}
			}

			View progressView = findViewById(R.id.LoadingMoreResultsText);
			if (progressView!=null){
				progressView.setVisibility(View.GONE);
			}

			try {
				searchResultsAdapter.swapCursor(cursor);
				searchResultsAdapter.notifyDataSetChanged();
				// The skip flags are cleared so later restarts pass false unless a caller sets
				// them again.
				skipExisting = false;
				SearchResultContentProvider.skipExistingCheck = false;

				ViewGroup searchResultsPanel = (ViewGroup) findViewById(R.id.SearchResultsPanel);
				if (cursor != null) {
					if (searchResultsPanel!=null){
						searchResultsPanel.setVisibility(View.VISIBLE);
					}
					// Rows present means the results panel plus existing-results handling. An
					// empty result keeps the results panel but hides the get-started panel and the
					// source line.
					if (cursor.getCount() > 0) {
						super.initUI(true);
						initExistingResults();
					} else {
						super.initUI(false);
						ViewGroup getStartedPanel = (ViewGroup) findViewById(R.id.GetStartedPanel);
						if (getStartedPanel!=null){
							getStartedPanel.setVisibility(View.GONE);
						}

						WebView searchSourceText = (WebView) findViewById(R.id.SourceText);
						if (searchSourceText != null) {
							searchSourceText.setVisibility(View.GONE);
						}
					}
					initTitle();
					initQuerySource();
				} else {
					// A null cursor shows the get-started panel and hides the results and source
					// views.
					ViewGroup getStartedPanel = (ViewGroup) findViewById(R.id.GetStartedPanel);
					if (getStartedPanel!=null){
						getStartedPanel.setVisibility(View.VISIBLE);
					}
					if (searchResultsPanel!=null){
						searchResultsPanel.setVisibility(View.GONE);
					}
					WebView searchSourceText = (WebView) findViewById(R.id.SourceText);
					if (searchSourceText != null) {
						searchSourceText.setVisibility(View.GONE);
					}
				}
				// Makes onPrepareOptionsMenu run again so the menu items follow the panel now
				// visible.
				getSherlock().dispatchInvalidateOptionsMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it no longer refers to data the loader is releasing.
		searchResultsAdapter.swapCursor(null);
	}
}
