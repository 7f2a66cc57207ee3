/*
 * Lets the user browse their Dropbox folders in a list and import a chosen file as a resume.
 * initUI builds the session from saved tokens and either loads the root listing or starts Dropbox
 * login; onResume finishes a pending login, loads the root and saves the new tokens. loadDropbox
 * fetches one folder's listing off the UI thread and hands it to FileAdapter, while a Stack of
 * entered folders drives the "Up to" row and back navigation. Picking a file asks for
 * confirmation, then downloadFile copies it into a resumes folder on external storage, posts its
 * Base64 contents for conversion, saves any returned text beside it and records a Resume through
 * SearchDataSource.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.util.Base64;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ImportResumeFromDropboxActivity extends SherlockActivity {

	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * Folders entered so far, pushed in processEntry and popped by the up row; its size decides
	 * whether the list shows an extra first row.
	 */
	private Stack<Entry> stack;
	/**
	 * Shared between downloadFile and its background task, and replaced on each download after the
	 * previous one is dismissed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Opened in onCreate and used from the download task to persist the imported Resume.
	 */
	private SearchDataSource searchDataSource;

	/**
	 * Lists one folder's entries; when the stack is non-empty, every position is shifted by one so
	 * that row 0 can be the "Up to" row.
	 */
	class FileAdapter extends BaseAdapter {
		private List<Entry> files;
		private Context context;

		public FileAdapter(Context c, List<Entry> files) {
			this.context = c;
			this.files = files;
		}

		public int getCount() {
			// For example, a subfolder with 3 entries shows 4 rows, while the root with 3 entries
			// shows 3.
			return stack.size() > 0 ? files.size() + 1 : files.size();
		}

		public Object getItem(int position) {
			// Inside a subfolder, row 0 returns a String instead of an Entry, and the click
			// listener relies on that type difference to treat it as the up row.
			return stack.size() > 0 ? (position != 0) ? files.get(position - 1)
					: "Test" : files.get(position);
		}

		public long getItemId(int position) {
			// The up row gets a fixed id, and every other row uses its entry's hash code.
			return stack.size() > 0 ? (position != 0) ? files.get(position - 1)
					.hashCode() : 231231L : files.get(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call because convertView is not reused.
			View row = inflater.inflate(R.layout.resume_options_row, parent,
					false);

			ImageView img = (ImageView) row.findViewById(R.id.OptionImage);
			TextView tv = (TextView) row.findViewById(R.id.ResumeTitleText);

			Entry file = null;
			if (position == 0 && stack.size() > 0) {
				// The peeked entry is the folder being shown, so its parentPath is where the up
				// row leads.
				Entry parentFile = stack.peek();

				tv.setText("Up to " + parentFile.parentPath());
				img.setImageResource(R.drawable.go_up);
			} else {
				if (stack.size() > 0) {
					file = files.get(position - 1);
				} else {
					file = files.get(position);
				}

				// A null mimeType is treated as a folder; known document types get their own icons
				// and any other type gets a generic one.
				if (file.mimeType != null) {
					if (file.mimeType.equals("application/pdf")) {
						img.setImageResource(R.drawable.pdf);
					} else if (file.mimeType.equals("application/msword")) {
						img.setImageResource(R.drawable.x_office_document);
					} else if (file.mimeType.equals("text/plain")) {
						img.setImageResource(R.drawable.text_plain);
					} else if (file.mimeType.equals("application/rtf")) {
						img.setImageResource(R.drawable.text_enriched);
					} else {
						img.setImageResource(R.drawable.document);
					}
				} else {
					img.setImageResource(R.drawable.darkgray_folder);
				}

				tv.setText(file.fileName());
			}

			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_import_resume_from_dropbox);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Created before initUI because loadDropbox and the adapter both read it.
		stack = new Stack<Entry>();
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();

		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This only succeeds when returning from the login that startAuthentication launched.
		if (mDBApi.getSession().authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				mDBApi.getSession().finishAuthentication();

				// Store it locally in our app for later use
				AccessTokenPair tokens = mDBApi.getSession()
						.getAccessTokenPair();

				loadDropbox("/");

				// Saved so that getStoredKeys can link the session on the next launch without
				// another login.
				storeKeys(tokens.key, tokens.secret);
			} catch (IllegalStateException e) {
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * Reads the token pair that storeKeys wrote to the same preferences file.
	 */
	private AccessTokenPair getStoredKeys() {
		SharedPreferences settings = this.getSharedPreferences(
				"proven.properties", MODE_PRIVATE);

		String key = settings.getString("dropbox_key", "");
		String secret = settings.getString("dropbox_secret", "");

		return new AccessTokenPair(key, secret);
	}

	private void storeKeys(String key, String secret) {
		SharedPreferences settings = this.getSharedPreferences(
				"proven.properties", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("dropbox_key", key);
		editor.putString("dropbox_secret", secret);

		// Commit the edits!
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home acts as back by closing the activity, and every item is reported as handled.
			finish();
			break;
		}

		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {

		try {
			AccessTokenPair access = getStoredKeys();
			AppKeyPair appKeys = new AppKeyPair(Constants.getDropboxAppKey(),
					Constants.getDropboxAppSecret());
			// Passing the stored tokens lets an earlier link be reused instead of asking the user
			// to log in again.
			AndroidAuthSession session = new AndroidAuthSession(appKeys,
					Session.AccessType.DROPBOX, access);
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);

			// When the session is not linked, login leaves this activity and onResume completes
			// it; otherwise the root listing is fetched right away.
			if (!mDBApi.getSession().isLinked()) {
				// Authenticate using dropbox
				mDBApi.getSession().startAuthentication(this);
			} else {
				loadDropbox("/");
			}

			ListView listView = (ListView) findViewById(R.id.DropboxItems);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Object selectedItem = parent.getAdapter()
							.getItem(position);

					// Folders and files arrive as Entry objects, and the only non-Entry item is
					// the up row's String.
					if (selectedItem instanceof Entry) {
						processEntry((Entry) selectedItem);
					} else {
						// Popping the current folder and loading its parent keeps the stack in
						// step with the path on screen. For example, at /a/b the stack holds /a
						// and /a/b, and choosing up pops /a/b and loads /a.
						Entry parentEntry = stack.pop();

						loadDropbox(parentEntry.parentPath());
					}
				}
			});
		} catch (NullPointerException npe) {

		}
	}

	private void processEntry(Entry entry) {
		if (entry.isDir) {
			// The folder is pushed before loading, so the new listing's adapter sees a non-empty
			// stack and adds the up row.
			stack.push(entry);
			loadDropbox(entry.path);
		} else {
			importFile(entry);
		}
	}

	private void importFile(final Entry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ImportResumeFromDropboxActivity.this);
		builder.setMessage("Do you want to import "
				+ entry.fileName() + " as a resume?");
		// The dialog cannot be dismissed by tapping outside it, so the user must choose Yes or
		// Cancel.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				downloadFile(entry);
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {

		}
	}

	private void downloadFile(final Entry entry) {
		// Any earlier progress dialog is dismissed so that only one is shown at a time.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = ProgressDialog.show(this, "", "Downloading...");

		Hashtable<String, String> downloadingResumeDetails = new Hashtable<String, String>();
		downloadingResumeDetails.put("Downloading Resume",
				"Resume Dropbox Type");

		// Records that the Dropbox import option was used, before the download starts.
		CheckpointLogger.getInstance().passCheckpoint(
				"Resume Download Option", downloadingResumeDetails);

		new AsyncTask<Object, Object, Object>() {
			protected void onPostExecute(Object param) {
				// The result is a Boolean, and it is false when the download or the local save throws.
				boolean downloadStatus = (Boolean) param;

				if (progressDialog != null) {
					progressDialog.dismiss();

					if (downloadStatus) {
						Intent intent = new Intent(
								ImportResumeFromDropboxActivity.this,
								ImportResumeActivity.class);
						intent.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
						// The result is set before finish so that the calling activity receives
						// RESULT_OK with the flag extra.
						setResult(RESULT_OK, intent);

						finish();
					} else {
						ViewHelper.showBasicMessage(
								"Sorry, could not download the specified file.",
								"Download error",
								ImportResumeFromDropboxActivity.this);
					}
				}
			}

			protected Object doInBackground(Object... params) {

				FileOutputStream resumeDownloadStream = null;

				try {
					String sdCardPath = Environment
							.getExternalStorageDirectory().toString();

					File myResumeFolder = new File(sdCardPath + "/resumes/");
					myResumeFolder.mkdirs();

					// getFileName returns a name that is not yet taken in the resumes folder.
					String newFilename = getFileName(entry.fileName(), entry.mimeType);

					File newFile = new File(myResumeFolder,
							newFilename);
					resumeDownloadStream = new FileOutputStream(newFile);

					// Streams the latest revision of the Dropbox file straight into the local
					// file, with no progress listener.
					mDBApi.getFile(entry.path, null, resumeDownloadStream,
							null);

					Resume newResume = new Resume();
					newResume.setCreatedDate(new Date(System
							.currentTimeMillis()));
					newResume.setOriginalFilename(newFilename);
					newResume.setFilename(newFilename);
					newResume.setFileType(entry.mimeType);
					newResume.setResumeUrl("");

					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httpPost = new HttpPost(
							Constants.getApiUrl()
									+ "convertResumeToText");

					byte[] fileBytes = HelperFunctions
							.readFileAsBytes(newFile);
					String fileName = newFile.getName();
					// Strips the extension to get the base name for the text copy; for example,
					// cv.pdf gives cv, and the text is later written to cv.txt.
					int pos = fileName.lastIndexOf(".");
					if (pos > 0) {
						fileName = fileName.substring(0, pos);
					}

					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					// The whole file is sent Base64-encoded in a single form field, so the request
					// body is about a third larger than the file.
					nameValuePairs.add(new BasicNameValuePair(
							"file_contents", Base64.encodeBytes(
									fileBytes, 0)));

					httpPost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient
							.execute(httpPost);
					// A text copy is made only for a 200 response with a non-empty body; otherwise
					// the resume is saved without an html filename.
					if (response.getStatusLine().getStatusCode() == 200) {
						// The body is read and written back as ISO-8859-1, where each byte maps to
						// one char, so the bytes come through unchanged.
						String result = EntityUtils
								.toString(response.getEntity(),
										HTTP.ISO_8859_1);

						if (result.length() > 0) {
							File htmlFile = new File(myResumeFolder,
									fileName + ".txt");

							FileOutputStream fOut = new FileOutputStream(
									htmlFile);
							fOut.write(result.getBytes(HTTP.ISO_8859_1));
							fOut.close();

							newResume.setHtmlFilename(fileName + ".txt");
						}
					}

					// Sets a global flag saying the user now has a resume.
					MobileUser.hasResume = true;
					CheckpointLogger.getInstance().passCheckpoint(
							"Downloaded Resume");

					// The Resume row is stored only after the download and the conversion attempt
					// have finished.
					searchDataSource.saveResume(newResume);
				} catch (DropboxException e) {
					Log.e("DbExampleLog",
							"Something went wrong while downloading.");
					e.printStackTrace();
					return false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					try {
						// The download stream is closed on every path, and any failure to close it
						// is ignored.
						if (resumeDownloadStream != null)
							resumeDownloadStream.close();
					} catch (IOException e) {
					}
				}

				return true;
			}
		}.execute();

	}

	/**
	 * Builds a local name that does not clash with an existing file in the resumes folder by
	 * inserting -1, -2 and so on before the extension.
	 */
	private String getFileName(String originalFilename, String fileType) {
		String sdCardPath = Environment.getExternalStorageDirectory()
				.toString();

		File myResumeFolder = new File(sdCardPath + "/resumes/");
		myResumeFolder.mkdirs();

		String savedFilename = originalFilename;
		String extension = "";
		File newFile = new File(myResumeFolder, originalFilename);
		int lastIndexOf = newFile.getName().lastIndexOf('.');

		// A name starting with a dot, such as .profile, keeps no split extension because index 0
		// fails this check.
		if (lastIndexOf > 0) {
			savedFilename = savedFilename.substring(0, lastIndexOf);
			extension = originalFilename.substring(lastIndexOf);
		}

		// When the name has no extension, one is taken from the MIME type, so fileType must not be
		// null here.
		if (extension.length() == 0 && fileType.length() != 0) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();

			extension = "." + mime.getExtensionFromMimeType(fileType);
		}

		int count = 1;
		// For example, if cv.pdf exists this tries cv-1.pdf, then cv-2.pdf, and stops at the first
		// name that is free.
		while (newFile.exists()) {
			newFile = new File(myResumeFolder, savedFilename + "-" + count
					+ extension);
			count++;
		}

		return newFile.getName();
	}

	/**
	 * Loads the dropbox folders and files for the specified dropbox path
	 * (loadDropboxPath). This executes asynchronously and you will see some UI
	 * updates while this is processing.
	 * 
	 * @param loadDropboxPath
	 *            the dropbox path to load and show
	 */
	private void loadDropbox(final String loadDropboxPath) {

		final View loadingView = findViewById(R.id.LoadingContainer);
		final ListView listView = (ListView) findViewById(R.id.DropboxItems);
		final TextView loadingText = (TextView) findViewById(R.id.LoadingText);
		final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
		// Shows the loading panel and hides the list until the listing arrives.
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingText.setText("Loading Dropbox files");

		new AsyncTask<Object, Object, Object>() {
			protected void onPostExecute(Object result) {
				// Boolean false means the session is unlinked and restarts login, while null from
				// other Dropbox errors ends the loading with a message, the list staying hidden.
				if (result instanceof Boolean) {
					Boolean linked = (Boolean) result;

					if (!linked) {
						// Authenticate using dropbox
						mDBApi.getSession()
								.startAuthentication(ImportResumeFromDropboxActivity.this);
					}
				} else if (result != null) {
					@SuppressWarnings("unchecked")
					List<Entry> files = (List<Entry>) result;
					View loadingView = findViewById(R.id.LoadingContainer);
					ListView listView = (ListView) findViewById(R.id.DropboxItems);

					if (loadingView != null)
						loadingView.setVisibility(View.GONE);

					if (listView != null)
						listView.setVisibility(View.VISIBLE);

					FileAdapter adapter = new FileAdapter(
							ImportResumeFromDropboxActivity.this, files);
					listView.setAdapter(adapter);
				} else {
					loadingProgressBar.setVisibility(View.GONE);
					loadingText.setText("Sorry, could not load your Dropbox files.");
				}
			};

			@Override
			protected Object doInBackground(Object... params) {
				try {

					// Requests up to 1000 entries and includes the folder's children in the
					// result.
					Entry dirent = mDBApi.metadata(loadDropboxPath, 1000, null,
							true, null);
					ArrayList<Entry> files = new ArrayList<Entry>();

					for (Entry ent : dirent.contents) {
						files.add(ent);
					}

					return files;
				} catch (DropboxUnlinkedException e) {
					// The AuthSession wasn't properly authenticated.
					return false;
				} catch (DropboxException e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Decodes the stream as UTF-8 into a buffer of len chars with a single read call and returns
	 * the whole buffer as a String.
	 */
	public String readIt(InputStream stream, long len) throws IOException,
			UnsupportedEncodingException {

		Reader reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[(int) len];

		reader.read(buffer);

		return new String(buffer);
	}
}
