/*
 * Stands in for com.dropbox.client2.session.AppKeyPair (Dropbox Core SDK 1.x): the app key and
 * secret.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}
