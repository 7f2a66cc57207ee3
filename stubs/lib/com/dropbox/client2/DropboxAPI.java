/*
 * Stands in for com.dropbox.client2.DropboxAPI (Dropbox Core SDK 1.x, whose server API is retired).
 * Instead of a Dropbox account it lists and reads a local folder: the system property
 * dropbox.stub.dir, or a "dropbox" folder under java.io.tmpdir. Dropbox path "/" is that folder.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	/** A file or folder; mimeType is null for folders, contents is filled only for a listed folder. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public String mimeType;
		public List<Entry> contents;

		/** The last part of the path, for example "cv.pdf" for "/jobs/cv.pdf". */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/** The path up to and including its last slash, for example "/jobs/" for "/jobs/cv.pdf"; "" for "/". */
		public String parentPath() {
			if (path.equals("/")) {
				return "";
			}
			return path.substring(0, path.lastIndexOf('/') + 1);
		}
	}

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * The entry at path; with list true, a folder's entries (at most fileLimit, sorted by name) are
	 * in contents. hash and rev are ignored.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File file = localFile(path);
		if (path.equals("/")) {
			file.mkdirs();
		}
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		Entry entry = entry(file, normalize(path));
		if (list && entry.isDir) {
			entry.contents = new ArrayList<Entry>();
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				if (entry.contents.size() == fileLimit) {
					break;
				}
				entry.contents.add(entry(child, (entry.path.equals("/") ? "" : entry.path) + "/" + child.getName()));
			}
		}
		return entry;
	}

	/** Copies the file at path into os. rev and listener are ignored. */
	public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
		File file = localFile(path);
		if (!file.isFile()) {
			throw new DropboxException("Not a file: " + path);
		}
		try {
			Files.copy(file.toPath(), os);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	private File localFile(String path) throws DropboxUnlinkedException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException();
		}
		File root = new File(System.getProperty("dropbox.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
		return new File(root, path);
	}

	/** "/jobs/" and "jobs" become "/jobs"; "" becomes "/". */
	private static String normalize(String path) {
		String p = path.startsWith("/") ? path : "/" + path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static Entry entry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		if (!entry.isDir) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			entry.mimeType = type != null ? type : "application/octet-stream";
		}
		return entry;
	}
}
