/*
 * Stands in for com.facebook.android.DialogError (the old Facebook Android SDK), the type of
 * Facebook.DialogListener.onError's argument. The stand-in Facebook never raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
