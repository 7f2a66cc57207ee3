/*
 * Shows the settings screen and stores the user's choices in the private preferences file rather
 * than the preference framework's own store. The alert list is built from three fixed labels; a
 * change is saved, reselected and used to cancel and restart the job alert alarm. The email list
 * is built from the apps that can send HTML and is saved by package name. Both change listeners
 * return false, so the framework keeps neither value and each listener sets the list selection
 * itself. The screen also shows the build number, opens the terms and privacy pages in an in-app
 * viewer and hosts the side navigation.
 */
package com.valleno.jobsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.views.utility.FileViewerActivity;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SettingsActivity extends SherlockPreferenceActivity {

	private SearchDataSource dataSource;
	private SideNavigationView sideNavigationView;
	
	/**
	 * Key under which the chosen alert label is saved; the application class reads the same key at
	 * launch to decide whether to start the alert alarm.
	 */
	public static final String ALERTS_SETTING = "alerts_setting";
    /**
     * The alert labels are shown to the user and stored unchanged, so a saved value maps back to a
     * list position with indexOf.
     */
    public static final String ALERTS_WEEKLY = "Weekly Alerts";
    public static final String ALERTS_DAILY = "Daily Alerts";
	public static final String ALERTS_TURN_OFF = "Turn Off Alerts";
	public static final String FIRST_SEARCH = "first_search";
	/**
	 * Holds the package name of the chosen email app, not its label.
	 */
	public static final String DEFAULT_EMAIL_PROGRAM = "default_email";
    /**
     * Written only by onToggleClicked.
     */
    public static final String BACKGROUND_UPDATES = "background_updates";
    public static final String HIRED_DATE = "hired_date";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Load the default preferences
        addPreferencesFromResource(R.xml.settings);
        
        // The layout supplies the side navigation view alongside the preference list.
        setContentView(R.layout.activity_settings);
        
        dataSource = new SearchDataSource(this);
        dataSource.open();
        
        // Init side navigation
        sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
        sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
        sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, dataSource));
        sideNavigationView.setHighlight("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Init the alerts list
        initAlertsList();
        
        // Init email list
        initEmailList();
        
        // Set the build number
        Preference version = findPreference("version");
        // BUILD_NUMBER is filled in by the application class when the process starts.
        version.setTitle("Version " + Constants.BUILD_NUMBER);
        
        // Launch the Terms page.
        Preference terms = findPreference("terms");
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {         
			public boolean onPreferenceClick(Preference preference) {
				launchUrl("http://www.company.example/pages/termsOfService", "Terms of Service");
				// Returning false reports the click as unhandled, so the framework's default click
				// handling still runs after the viewer starts.
				return false;
			}
		}); 
        
        // Launch the Privacy page
        Preference privacy = findPreference("privacy");
        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {         
			public boolean onPreferenceClick(Preference preference) {
				launchUrl("http://www.company.example/pages/privacyPolicy", "Privacy Policy");
				return false;
			}
		}); 
    }
    
    private void initAlertsList() {
    	final ListPreference alertsPreference = (ListPreference) findPreference("receive_alerts");
    	final List<String> entries = new ArrayList<String>();
    	
    	// Load the list items
    	entries.add(ALERTS_DAILY);
    	entries.add(ALERTS_WEEKLY);
    	entries.add(ALERTS_TURN_OFF);
    	
    	// Add the items to the list
    	alertsPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
    	alertsPreference.setEntryValues(entries.toArray(new CharSequence[entries.size()]));
    	
    	// Load the last selected value
    	SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
        // Daily Alerts is the default when nothing was saved, matching the application class.
        String alertSetting = settings.getString(ALERTS_SETTING, ALERTS_DAILY);

        // Set the list to the previous value.
        if(alertSetting.length() > 0) {
        	alertsPreference.setValueIndex(entries.indexOf(alertSetting));
        }
        
        alertsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Save the new selection to the shared preferences
				SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        // The value goes to the private file under ALERTS_SETTING. Because this listener
		        // returns false the framework does not store it, so the list position is set by
		        // hand next.
		        editor.putString(ALERTS_SETTING, newValue.toString());
		        editor.commit();
		        
		        // Select the item in the list
		        alertsPreference.setValueIndex(entries.indexOf(newValue.toString()));
		        
		        // Turn off the current alarm
				new AlarmReceiver().cancelAlarm(SettingsActivity.this);
		        
		        if(!newValue.toString().equals(ALERTS_TURN_OFF)) {
		        	// Start the alert for daily or weekly alerts
		        	new AlarmReceiver().startAlarm(SettingsActivity.this, newValue.toString());
		        	
		        	Hashtable<String, String> properties = new Hashtable<String, String>();
		        	properties.put("interval", newValue.toString());
		        	// The chosen interval label is logged as a property of the checkpoint.
		        	CheckpointLogger.getInstance().passCheckpoint("Enable Background Updates", properties);
		        }
		        else {
		        	CheckpointLogger.getInstance().passCheckpoint("Disabled Background Updates");
		        }
				
				return false;
			}
		});
    }
    
    private void initEmailList() {
    	final ListPreference emailPreference = (ListPreference) findPreference("email_preference");
    	
    	// Create an array of e-mail packages
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("text/html");
    	final List<CharSequence> entries = new ArrayList<CharSequence>();
    	final List<CharSequence> entryValues = new ArrayList<CharSequence>();
    	PackageManager packageManager = getPackageManager();
    	// Every activity that accepts an HTML ACTION_SEND becomes one entry, showing its label and
    	// storing its app's package name. Two activities from one app therefore share a value, and
    	// indexOf picks the first.
    	List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);
	    for(ResolveInfo info: activities) {
	    	CharSequence label = info.loadLabel(packageManager);
	    	entries.add(label);
	    	// Store the package name
	    	entryValues.add(info.activityInfo.applicationInfo.packageName);
	    }
	    
	    // Add the items to the list
	    emailPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
	    emailPreference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
	    
	    // Load the last selected value
    	SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
        String defaultValue = settings.getString(DEFAULT_EMAIL_PROGRAM, "");

        // Set the list to the previous value, if that program is still installed.
        if(defaultValue.length() > 0 && entryValues.indexOf(defaultValue) >= 0) {
        	emailPreference.setValueIndex(entryValues.indexOf(defaultValue));
        }
	    
        // Add a change listener
        emailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		        // Save the new selection to the shared preferences
				SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        // Saved to the private file like the alert choice; returning false below keeps the
		        // framework from also storing it, so the selection is applied by hand.
		        editor.putString(DEFAULT_EMAIL_PROGRAM, newValue.toString());
		        editor.commit();
		        
		        // Select the item in the list
		        emailPreference.setValueIndex(entryValues.indexOf(newValue.toString()));
		        return false;
			}
		});
    }

    /**
     * Logs the new state as a checkpoint and saves it under BACKGROUND_UPDATES; commit writes
     * synchronously before returning.
     */
    public void onToggleClicked(boolean on) {
    	if(on) {
    		CheckpointLogger.getInstance().passCheckpoint("Enable Background Updates");
        }
        else {
        	CheckpointLogger.getInstance().passCheckpoint("Disabled Background Updates");
        }
    	
    	SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(BACKGROUND_UPDATES, on);
        editor.commit();
    }
    
    private void launchUrl(String url, String title) {
    	// Pages open inside the app's FileViewerActivity, which receives the address and title as
    	// extras.
    	Intent intent = new Intent(this, FileViewerActivity.class);
    	intent.putExtra("com.valleno.jobsearch.FILE_URL", url);
    	intent.putExtra("com.valleno.jobsearch.FILE_TITLE", title);
		startActivity(intent);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Home closes this screen instead of toggling the side navigation, and every item
	        	// is reported as handled.
	        	this.finish();
	        	break;
		}
		return true;
	}
}
