/*
 * Stands in for com.bugsense.trace.BugSenseHandler (BugSense crash reporting, a service that no
 * longer exists). Nothing is sent anywhere: each call only writes a Log line.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "initAndStartSession");
	}

	public static void addCrashExtraData(String key, String value) {
		Log.i(TAG, "addCrashExtraData " + key);
	}

	public static void sendException(Exception e) {
		Log.w(TAG, "sendException", e);
	}

	public static void sendExceptionMessage(String key, String value, Exception e) {
		Log.w(TAG, "sendExceptionMessage " + key, e);
	}
}
