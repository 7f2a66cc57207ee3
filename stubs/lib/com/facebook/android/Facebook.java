/*
 * Stands in for com.facebook.android.Facebook (the old Facebook Android SDK dialog API). Facebook
 * sign-in is not available here: authorize reports a FacebookError to the listener, whose
 * onFacebookError shows it to the user, and request throws an IOException.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {
	private static final String NOT_AVAILABLE = "Facebook is not available";

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onFacebookError(new FacebookError(NOT_AVAILABLE));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Null: authorize never succeeds, so there is no token. */
	public String getAccessToken() {
		return null;
	}

	public String request(String graphPath) throws IOException {
		throw new IOException(NOT_AVAILABLE);
	}
}
