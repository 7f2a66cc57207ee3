/*
 * Stands in for com.facebook.android.FacebookError (the old Facebook Android SDK): the error that
 * Facebook.authorize reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
