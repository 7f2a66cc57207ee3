/*
 * Stands in for com.dropbox.client2.session.Session (Dropbox Core SDK 1.x): what DropboxAPI needs
 * of a session, and the access types.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		DROPBOX
	}

	boolean isLinked();
}
