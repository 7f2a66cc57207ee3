/*
 * Stands in for com.dropbox.client2.android.AndroidAuthSession (Dropbox Core SDK 1.x). Sign-in is a
 * plain stand-in with no Dropbox account: the session is linked when it holds a non-empty token
 * pair. startAuthentication succeeds at once, so authenticationSuccessful is true on the caller's
 * next onResume, where finishAuthentication stores a local token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private static final String LOCAL_TOKEN = "local";

	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null && accessTokenPair.key.length() > 0;
	}

	public void startAuthentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	/** @throws IllegalStateException when startAuthentication has not run */
	public void finishAuthentication() throws IllegalStateException {
		if (!authenticated) {
			throw new IllegalStateException("Authentication not started");
		}
		authenticated = false;
		accessTokenPair = new AccessTokenPair(LOCAL_TOKEN, LOCAL_TOKEN);
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
