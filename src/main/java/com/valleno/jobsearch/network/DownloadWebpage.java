package com.valleno.jobsearch.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads a page with a plain GET. downloadUrl does it on the calling thread; execute(url)
 * does it in the background and hands the body to the listener, or "" when the download failed.
 */
public class DownloadWebpage extends AsyncTask<String, Void, String> {

	private OnTaskCompleted listener;

	public DownloadWebpage() {
	}

	public DownloadWebpage(OnTaskCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return downloadUrl(urls[0]);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			listener.onTaskCompleted(result);
		}
	}

	/**
	 * Returns the body of the page, read in the charset the server names (UTF-8 when it names
	 * none). An error status (400 and up) throws.
	 */
	public String downloadUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(20000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();

			String charset = "UTF-8";
			String contentType = conn.getContentType();
			int charsetIndex = contentType == null ? -1 : contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
			if (charsetIndex >= 0) {
				charset = contentType.substring(charsetIndex + 8).split(";")[0].replace("\"", "").trim();
			}
			return body.toString(charset);
		} finally {
			conn.disconnect();
		}
	}
}
