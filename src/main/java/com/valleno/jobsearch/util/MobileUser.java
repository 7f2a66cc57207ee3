package com.valleno.jobsearch.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user of this device. The static user holds the signed-in account, which
 * JobSearchApplication restores from the "proven.properties" preferences at launch; the static
 * flags and thresholds hold the engagement state the screens share.
 */
public class MobileUser {

	public static MobileUser user = new MobileUser(null);

	public static boolean authenticated = false;
	public static boolean firstLaunch = false;
	public static boolean firstApplication = true;
	public static boolean hasResume = false;
	public static boolean searchTipUnlocked = false;
	/**
	 * Starts true so SearchActivity checks the location services once; it clears the flag.
	 */
	public static boolean locationManagerCheck = true;
	public static boolean shareComplete = false;
	public static boolean resumeSuccessfullyImported = false;

	public static int jobsViewed = 0;
	public static int applicationThreshold = 3;
	public static int applicationShareThreshold = 1;
	public static int favoritesShareThreshold = 1;
	public static int jobViewsShareThreshold = 10;
	public static int searchTipThreshold = 5;
	public static int resumeExportThreshold = 5;

	private String email = "";
	private String password = "";
	private String firstName = "";
	private String lastName = "";
	private int workerId;
	private int mobileUserId;
	private long facebookUserId;
	private String facebookAccessToken = "";

	/**
	 * The context is not needed by the user itself; start() makes the new user current.
	 */
	public MobileUser(Context context) {
	}

	/**
	 * Makes this the current user of the app.
	 */
	public void start() {
		user = this;
	}

	/**
	 * Signs the user out: clears the current user and the account keys stored in
	 * "proven.properties".
	 */
	public static void logout(Context context) {
		authenticated = false;
		user.clear();

		SharedPreferences.Editor editor = context.getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit();
		editor.remove("email");
		editor.remove("firstName");
		editor.remove("lastName");
		editor.remove("password");
		editor.remove("workerId");
		editor.remove("facebookUserId");
		editor.remove("facebookAccessToken");
		editor.remove("mobile_user_id");
		editor.commit();
	}

	/**
	 * Empties every field, so requests go out with empty identity headers.
	 */
	public void clear() {
		email = "";
		password = "";
		firstName = "";
		lastName = "";
		workerId = 0;
		mobileUserId = 0;
		facebookUserId = 0;
		facebookAccessToken = "";
	}

	/**
	 * The display name: first and last name, or "" when neither is known.
	 */
	public String getName() {
		return (firstName + " " + lastName).trim();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setWorkerId(int workerId) {
		this.workerId = workerId;
	}

	public int getMobileUserId() {
		return mobileUserId;
	}

	public void setMobileUserId(int mobileUserId) {
		this.mobileUserId = mobileUserId;
	}

	public long getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(long facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	public void setFacebookAccessToken(String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}
}
