/*
 * Stands in for com.dropbox.client2.session.AppKeyPair (Dropbox Core SDK 1.x): the app key and
 * secret. The stand-in session keeps it but talks to no server.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
