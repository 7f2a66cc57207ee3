/*
 * Stands in for com.facebook.Settings (Facebook Android SDK 3.x). The install is not published
 * anywhere; the call only writes a Log line.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("FacebookSettings", "publishInstallAsync: Facebook is not available");
	}
}
