/*
 * Stands in for com.apsalar.sdk.Apsalar (Apsalar analytics). Nothing is sent anywhere: each call
 * only writes a Log line.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {
	private static final String TAG = "Apsalar";

	public static void setFBAppId(String appId) {
		Log.i(TAG, "setFBAppId");
	}

	public static void startSession(Context context, String apiKey, String secret) {
		Log.i(TAG, "startSession");
	}

	public static void event(String eventName) {
		Log.i(TAG, "event " + eventName);
	}
}
