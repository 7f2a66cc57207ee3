/*
 * Stands in for com.facebook.Session (Facebook Android SDK 3.x). Facebook sign-in is not available
 * here, so there is never an active session.
 */
package com.facebook;

public class Session {

	/** Always null: no Facebook session is ever opened. */
	public static Session getActiveSession() {
		return null;
	}

	public void closeAndClearTokenInformation() {
	}
}
