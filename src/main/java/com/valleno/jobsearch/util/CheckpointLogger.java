package com.valleno.jobsearch.util;

import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

/**
 * Logs checkpoints (analytics events) to Flurry and Apsalar, whose sessions AbstractBaseActivity
 * starts.
 */
public class CheckpointLogger {

	private static CheckpointLogger instance;

	public static synchronized CheckpointLogger getInstance() {
		if (instance == null) {
			instance = new CheckpointLogger();
		}
		return instance;
	}

	public void passCheckpoint(String name) {
		passCheckpoint(name, new Hashtable<String, String>());
	}

	/**
	 * A null name (a screen started without its checkpoint extra) is not logged.
	 */
	public void passCheckpoint(String name, Hashtable<String, String> properties) {
		if (name == null) {
			return;
		}
		FlurryAgent.logEvent(name, properties);
		Apsalar.event(name);
	}
}
