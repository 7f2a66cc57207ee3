/*
 * Holds process-wide state for the app and prepares it when the process starts. onCreate sets
 * debug and version constants, then restores the signed-in user, engagement thresholds and sync
 * dates from the private preferences file into static fields of MobileUser and SyncManager. It
 * then starts a sync when an email is stored and registers the background alarms. Separately,
 * activities call activityResumed and activityPaused so the static visibility flag and the two
 * timestamps can tell a fresh launch from a switch between screens.
 */
package com.valleno.jobsearch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.MobileUser;

/**
 * Provide global state access to the application.
 */
public class JobSearchApplication extends Application {

    // This value must exceed the longest transition delay for an
    // an activity visibility change. E.g., the back key.
    private static final int MAX_ACTIVITY_TRANSFER_TIME = 2000;

    public static String lastActivity = "";
    public static Intent lastIntent = null;
    /**
     * Static so any activity can set or read it without a reference to the Application;
     * activityResumed sets it and activityPaused clears it.
     */
    private static boolean activityVisible;
    private static long timestamp = 0;
    private static long prevTimestamp = 0;
    
    private MobileUser mobileUser;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Compares the latest resume with the event before it. After a pause at 10000 ms and a resume
     * at 10500 ms the gap is 500, so this is false; a resume at 15000 gives 5000, so it is true.
     * On the first resume in the process prevTimestamp becomes 0 and the gap is the whole clock
     * value, so that first screen counts as a launch.
     */
    public static boolean isApplicationLaunch() {
        return (timestamp - prevTimestamp) > MAX_ACTIVITY_TRANSFER_TIME;
    }

    public static void activityResumed() {
        activityVisible = true;
        // Moving the previous event into prevTimestamp before recording now is what lets
        // isApplicationLaunch measure the time spent away.
        prevTimestamp = timestamp;
        timestamp = System.currentTimeMillis();
    }

    public static void activityPaused() {
        activityVisible = false;
        // Only timestamp changes here; the next activityResumed moves this pause time into
        // prevTimestamp.
        timestamp = System.currentTimeMillis();
    }

    // Override application init.
    public @Override
    void onCreate() {
        super.onCreate();

        // Set global values.
        Constants.DEBUG = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

        try {
			// If the package lookup fails, BUILD_NUMBER keeps whatever value it already had, and
			// the settings screen shows that as the version.
			Constants.BUILD_NUMBER = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        mobileUser = new MobileUser(this);
        mobileUser.start();
        
        CraigslistUtil.initParseKeys();
        
        SharedPreferences settings = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Missing keys fall back to empty strings and zero ids, which the email check below treats
        // as signed out.
        MobileUser.user.setEmail(settings.getString("email", ""));
        MobileUser.user.setFirstName(settings.getString("firstName", ""));
        MobileUser.user.setLastName(settings.getString("lastName", ""));
        MobileUser.user.setPassword(settings.getString("password", ""));
        MobileUser.user.setWorkerId(settings.getInt("workerId", 0));
        MobileUser.user.setFacebookUserId(settings.getLong("facebookUserId", 0));
        MobileUser.user.setFacebookAccessToken(settings.getString("facebookAccessToken", ""));
        MobileUser.user.setMobileUserId(settings.getInt("mobile_user_id", 0));
        MobileUser.applicationThreshold = settings.getInt("application_rating_threshold", 3);
        MobileUser.applicationShareThreshold = settings.getInt("application_share_threshold", 1);
        MobileUser.favoritesShareThreshold = settings.getInt("favorites_share_threshold", 1);
        MobileUser.jobViewsShareThreshold = settings.getInt("jobs_viewed_share_threshold", 10);
        MobileUser.searchTipThreshold = settings.getInt("search_tip_threshold", 5);
        MobileUser.jobsViewed = settings.getInt("jobs_viewed", 0);
        MobileUser.searchTipUnlocked = settings.getBoolean("tip_search", false);
        MobileUser.resumeExportThreshold = settings.getInt("resume_export_threshold", 0);
        // getInt returns 0 when the key is missing, so zero means never set: the default of 5 is
        // written once and later launches read it back. A stored 0 is replaced the same way.
        if(MobileUser.resumeExportThreshold == 0) {
        	MobileUser.resumeExportThreshold = 5;
        	editor.putInt("resume_export_threshold", MobileUser.resumeExportThreshold);
        	editor.commit();
        }
        
        BugSenseHandler.addCrashExtraData("Email", MobileUser.user.getEmail());
        
        // The last pull times are restored before syncData below can run, and each is 0 when its
        // key was never written.
        SyncManager.lastApplicationPullDate = settings.getLong("lastApplicationPullDate", 0);
        SyncManager.lastLettersPullDate = settings.getLong("lastLettersPullDate", 0);
        SyncManager.lastFavoritesPullDate = settings.getLong("lastFavoritesPullDate", 0);
        SyncManager.lastResumesPullDate = settings.getLong("lastResumesPullDate", 0);
        SyncManager.lastSyncDate = settings.getLong("lastSyncDate", 0);
        
        MobileUser.firstLaunch = true;
        // A non-empty stored email is the only sign-in test here; it marks the user authenticated
        // and starts a sync through the SyncManager singleton.
        if(MobileUser.user.getEmail().length() > 0) {
        	MobileUser.authenticated = true;
        	// Push data
        	this.syncData();
        }
        
        // Start the background alerts
        String alertSetting = settings.getString(SettingsActivity.ALERTS_SETTING, SettingsActivity.ALERTS_DAILY);
        
        // This reads the same key SettingsActivity writes. With nothing saved, the daily alarm is
        // started, and only the turn-off label skips it.
        if(!alertSetting.equals(SettingsActivity.ALERTS_TURN_OFF)) {
        	// Start the alert
        	new AlarmReceiver().startAlarm(this, alertSetting);
        }
        
        // Notifications for favorites and applications
        new FavoriteAlarmReceiver().cancelAlarm(this);
        // Each of these alarms is cancelled and then started on every launch, rather than started
        // only when missing.
        new FavoriteAlarmReceiver().startAlarm(this);
        
        new ApplicationAlarmReceiver().cancelAlarm(this);
        new ApplicationAlarmReceiver().startAlarm(this);
    }
    
    public void syncData() {
    	SyncManager syncManager = SyncManager.getInstance(this);
    	syncManager.doSync();
    }

}
