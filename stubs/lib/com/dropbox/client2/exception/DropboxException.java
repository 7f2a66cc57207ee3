/*
 * Stands in for com.dropbox.client2.exception.DropboxException (Dropbox Core SDK 1.x): any failure
 * of the stand-in DropboxAPI, such as a missing path or an unreadable file.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
