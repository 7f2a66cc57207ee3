/*
 * Stands in for com.dropbox.client2.exception.DropboxUnlinkedException (Dropbox Core SDK 1.x):
 * thrown by the stand-in DropboxAPI when its session is not linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException() {
		super("Session is not linked");
	}
}
