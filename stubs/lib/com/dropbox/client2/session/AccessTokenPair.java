/*
 * Stands in for com.dropbox.client2.session.AccessTokenPair (Dropbox Core SDK 1.x): the token pair
 * a linked session holds and the app stores for the next launch.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
