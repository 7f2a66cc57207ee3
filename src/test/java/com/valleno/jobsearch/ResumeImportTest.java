/*
 * Exercises each way a resume enters the app: the chooser's email-code, computer-sync, Dropbox and
 * suggestion options, a file opened with the app, and a resume download link. It also covers the
 * failures each path should report without saving anything. Static helpers, also used by the other
 * test classes, post to the test API server, count resumes in the database, locate files in the
 * external resumes folder, and find or click dialogs by their message. Most tests record the
 * resume count first, then check for exactly one new row, or for none after a failure.
 */
package com.valleno.jobsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.resumes.ImportResumeActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromComputerActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromDropboxActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromEmailActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeFromPaperActivity;
import com.valleno.jobsearch.views.resumes.SuggestResumeImportActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ResumeConverter;

/** Adding a resume, from the import chooser, a file opened with the app or a resume link. */
public class ResumeImportTest extends ServerTest {

	@Before
	public void signedOut() throws Exception {
		// The sign-in flags are statics that outlive a test, so they are cleared along with a
		// fresh sync manager before each test.
		SignedIn.freshSyncManager();
		MobileUser.authenticated = false;
		MobileUser.user.clear();
		MobileUser.resumeSuccessfullyImported = false;
	}

	static byte[] pdf() throws Exception {
		// Builds a small PDF through the server's converter from one person's contact info. Tests
		// compare saved files with these bytes, and the email test also expects the text beside
		// the PDF to read "Ann Lee".
		return ResumeConverter.toPdf(new JSONObject("{\"ContactInfo\":{\"fname\":\"Ann\",\"lname\":\"Lee\"}}"));
	}

	/** POSTs to the stand-in API; returns the reply body. */
	static String post(String call, String auth, byte[] body) throws Exception {
		// Proxy.NO_PROXY keeps the request off any proxy the JVM is configured with.
		HttpURLConnection c = (HttpURLConnection) new URL(servers.getApiUrl() + call).openConnection(Proxy.NO_PROXY);
		// With output enabled, HttpURLConnection sends the request as a POST once the body is
		// written.
		c.setDoOutput(true);
		if (auth != null) {
			// Basic auth sends "user:password" Base64-encoded from its UTF-8 bytes. A null auth
			// sends no header at all.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		}
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		// The \A delimiter matches only at the start of input, so next() returns the whole reply
		// as one token. An empty reply would make next() throw NoSuchElementException.
		return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
	}

	/** Mails a file to the stand-in import address; returns the download code it answers. */
	static String mailResume(String name, byte[] body) throws Exception {
		// The file name is appended to the query as is, so callers pass names that need no URL
		// encoding, such as "cv.pdf".
		return post("mail/resume?filename=" + name, null, body);
	}

	static int resumeCount() {
		SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		return db.getResumeCount();
	}

	static File resumeFile(String name) {
		// Saved resumes land in the resumes folder of external storage, and tests read their bytes
		// back from here.
		return new File(Environment.getExternalStorageDirectory(), "resumes/" + name);
	}

	static AlertDialog dialog() {
		// Returns the latest alert whatever its message, for steps where only the newest dialog
		// matters.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The shown dialog with this message, or null. */
	static AlertDialog dialog(String message) {
		// Scans every dialog shown so far and returns the first alert in that list whose message
		// matches. An older alert with the same text would be returned ahead of a newer one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a missing message into "null", so alerts without a message are
			// compared instead of causing a NullPointerException.
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the button's listener posted to the main looper, so the test sees
		// the click's effects right after this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForMessage(final String message) throws Exception {
		// waitFor idles the main looper between checks, so dialogs posted by background tasks get
		// the chance to appear.
		waitFor(() -> dialog(message) != null);
	}

	/** Taps an option of the chooser's import list; returns the screen it starts. */
	static Intent choose(ImportResumeActivity chooser, int position) {
		shadowOf((ListView) chooser.findViewById(R.id.ResumeImportOptionsListView)).performItemClick(position);
		// Returns and removes the oldest started intent not yet taken, so each call normally
		// yields the screen started by that tap.
		return shadowOf(chooser).getNextStartedActivity();
	}

	static ImportResumeActivity chooser() {
		// setup() takes the chooser through create, start and resume, so its options list is
		// filled before a tap.
		return Robolectric.buildActivity(ImportResumeActivity.class).setup().get();
	}

	@Test
	public void downloadsByEmailCode() throws Exception {
		byte[] pdf = pdf();
		// Mailing the PDF first makes the server hand out the download code that the email screen
		// expects.
		String code = mailResume("cv.pdf", pdf);
		int count = resumeCount();
		ImportResumeActivity chooser = chooser();
		// Position 3 is checked to open the paper screen, and that intent is dropped. Position 0
		// is the email option used next.
		assertEquals(ImportResumeFromPaperActivity.class.getName(), choose(chooser, 3).getComponent().getClassName());
		Intent next = choose(chooser, 0);
		final ImportResumeFromEmailActivity email = Robolectric.buildActivity(ImportResumeFromEmailActivity.class, next).setup().get();
		((EditText) email.findViewById(R.id.EnterCodeText)).setText(code);
		email.findViewById(R.id.ButtonDownloadResume).performClick();
		// The download runs off the main thread, and the email screen finishes once it succeeds.
		waitFor(() -> email.isFinishing());

		// Hands the email screen's result back to the chooser as Android would, and the chooser
		// finishes on RESULT_OK.
		shadowOf(chooser).receiveResult(next, Activity.RESULT_OK, shadowOf(email).getResultIntent());
		assertTrue(chooser.isFinishing());
		assertArrayEquals(pdf, Files.readAllBytes(resumeFile("cv.pdf").toPath()));
		// The text file saved beside the PDF holds the text of the resume. ISO-8859-1 maps each
		// byte to one character, so the bytes compare exactly.
		assertEquals("Ann Lee", new String(Files.readAllBytes(resumeFile("cv.txt").toPath()), "ISO-8859-1"));
		assertEquals(count + 1, resumeCount());
	}

	@Test
	public void aWrongCodeIsReportedAndNothingSaved() throws Exception {
		int count = resumeCount();
		// Built with no intent from the chooser, since this check needs only the email screen.
		final ImportResumeFromEmailActivity email = Robolectric.buildActivity(ImportResumeFromEmailActivity.class).setup().get();
		((EditText) email.findViewById(R.id.EnterCodeText)).setText("NOCODE");
		email.findViewById(R.id.ButtonDownloadResume).performClick();
		waitForMessage("Sorry, unable to download your resume. Make sure you entered the correct code.");
		// After the error dialog the screen stays open, and the count shows nothing was saved.
		assertFalse(email.isFinishing());
		assertEquals(count, resumeCount());
	}

	@Test
	public void syncsFromComputerWhenSignedIn() throws Exception {
		String email = SignedIn.user();
		byte[] pdf = pdf();
		// The upload has one WorkersResume entry whose contents is the PDF in Base64. It is
		// form-encoded as the resumes parameter and pushed under the signed-in user's Basic
		// credentials, so the account has one resume on the server to sync.
		JSONObject upload = new JSONObject().put("WorkersResume", new JSONArray().put(new JSONObject().put("original_filename", "web.pdf")
				.put("filename", "web.pdf").put("contents", Base64.getEncoder().encodeToString(pdf))));
		post("pushResumes", email + ":secret1", ("resumes=" + java.net.URLEncoder.encode(upload.toString(), "UTF-8")).getBytes("UTF-8"));
		int count = resumeCount();
		Intent next = choose(chooser(), 1);
		ImportResumeFromComputerActivity computer = Robolectric.buildActivity(ImportResumeFromComputerActivity.class, next).setup().get();
		computer.findViewById(R.id.SyncButton).performClick();
		assertEquals("Syncing with Proven.com", ShadowToast.getTextOfLatestToast());
		// Waits for the new row and for the sync manager to report it is no longer syncing, so the
		// sync has ended before the file is read.
		waitFor(() -> resumeCount() == count + 1 && !SyncManager.getInstance(null).isCurrentlySyncing());
		assertArrayEquals(pdf, Files.readAllBytes(resumeFile("web.pdf").toPath()));
	}

	@Test
	public void importsFromDropbox() throws Exception {
		File box = Files.createTempDirectory("dropbox").toFile();
		// The system property points the app's Dropbox access at this new temporary folder, so
		// each test lists only the files it wrote.
		System.setProperty("dropbox.stub.dir", box.getPath());
		new File(box, "jobs").mkdir();
		byte[] pdf = pdf();
		Files.write(new File(box, "jobs/cv.pdf").toPath(), pdf);
		int count = resumeCount();
		Intent next = choose(chooser(), 2);
		final ImportResumeFromDropboxActivity dropbox = Robolectric.buildActivity(ImportResumeFromDropboxActivity.class, next).setup().get();
		final ListView items = (ListView) dropbox.findViewById(R.id.DropboxItems);
		// The adapter appears once the root listing has loaded. Keeping that reference lets the
		// next wait notice when the folder's listing replaces it.
		waitFor(() -> items.getAdapter() != null);
		final Object root = items.getAdapter();
		// The jobs folder is the only entry at the root, so row 0 opens it.
		shadowOf(items).performItemClick(0);
		waitFor(() -> items.getAdapter() != root);
		// In the folder's listing, cv.pdf is at position 1.
		shadowOf(items).performItemClick(1);
		click(dialog("Do you want to import cv.pdf as a resume?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dropbox.isFinishing());

		// The result intent asks the caller to finish as well, through the FINISH_THIS_ACTIVITY
		// extra.
		assertTrue(shadowOf(dropbox).getResultIntent().getBooleanExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false));
		assertArrayEquals(pdf, Files.readAllBytes(resumeFile("cv.pdf").toPath()));
		assertEquals(count + 1, resumeCount());
	}

	@Test
	public void aDropboxFolderThatCannotBeListedIsReported() throws Exception {
		File box = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.stub.dir", box.getPath());
		File jobs = new File(box, "jobs");
		jobs.mkdir();
		final ImportResumeFromDropboxActivity dropbox = Robolectric.buildActivity(ImportResumeFromDropboxActivity.class).setup().get();
		final ListView items = (ListView) dropbox.findViewById(R.id.DropboxItems);
		waitFor(() -> items.getAdapter() != null);
		// Removing the folder after the root has listed it makes the tap on that folder fail to
		// load.
		jobs.delete();
		shadowOf(items).performItemClick(0);
		final TextView loading = (TextView) dropbox.findViewById(R.id.LoadingText);
		waitFor(() -> "Sorry, could not load your Dropbox files.".equals(loading.getText().toString()));
		// Once the error text replaces the loading message, the progress bar is gone.
		assertEquals(View.GONE, dropbox.findViewById(R.id.LoadingProgressBar).getVisibility());
	}

	/** Dropbox and a file opened with the app, when the resumes folder cannot be written. */
	@Test
	public void aFailedSaveIsReportedNotImported() throws Exception {
		File box = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.stub.dir", box.getPath());
		Files.write(new File(box, "cv.pdf").toPath(), pdf());
		// cv.pdf sits at the Dropbox root, so it is row 0 there, and the same file is later opened
		// with the app.
		File file = new File(box, "cv.pdf");
		Environment.getExternalStorageDirectory().mkdirs();
		// A plain empty file is written where the resumes folder goes, so saves into that folder
		// fail on both paths.
		Files.write(resumeFile("").toPath(), new byte[0]);
		int count = resumeCount();

		final ImportResumeFromDropboxActivity dropbox = Robolectric.buildActivity(ImportResumeFromDropboxActivity.class).setup().get();
		final ListView items = (ListView) dropbox.findViewById(R.id.DropboxItems);
		waitFor(() -> items.getAdapter() != null);
		shadowOf(items).performItemClick(0);
		click(dialog("Do you want to import cv.pdf as a resume?"), AlertDialog.BUTTON_POSITIVE);
		waitForMessage("Sorry, could not download the specified file.");
		// The failed download leaves the Dropbox screen open.
		assertFalse(dropbox.isFinishing());

		// A VIEW intent for the file, sent to the search screen, brings up an import prompt named
		// after the file. This path reports a different error text.
		Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
		click(dialog("Import cv.pdf as a resume?"), AlertDialog.BUTTON_POSITIVE);
		waitForMessage("Sorry, unable to save your resume.");
		// Neither path added a row.
		assertEquals(count, resumeCount());
	}

	@Test
	public void suggestsSomewhereElse() throws Exception {
		// Position 4 is the suggestion option.
		Intent next = choose(chooser(), 4);
		SuggestResumeImportActivity suggest = Robolectric.buildActivity(SuggestResumeImportActivity.class, next).setup().get();
		shadowOf(suggest).clickMenuItem(R.id.menu_send);
		// Sending with both fields empty shows the missing-data dialog instead of sending.
		assertEquals("Missing critical data", shadowOf(dialog()).getTitle());

		((EditText) suggest.findViewById(R.id.EmailText)).setText("ann@mail.example");
		((EditText) suggest.findViewById(R.id.SuggestionText)).setText("On my old phone");
		shadowOf(suggest).clickMenuItem(R.id.menu_send);
		assertEquals("Thank you", shadowOf(dialog()).getTitle());
		// The suggestion reaches the test API as mail, so the wait runs until the server's mail
		// log holds the text.
		waitFor(() -> servers.getApi().getMail().toString().contains("On my old phone"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming the thank-you dialog finishes the screen.
		assertTrue(suggest.isFinishing());
	}

	@Test
	public void importsAFileOpenedWithTheApp() throws Exception {
		byte[] pdf = pdf();
		// The space in the name checks that the name survives the file URI and the save unchanged.
		File file = new File(Files.createTempDirectory("download").toFile(), "my cv.pdf");
		Files.write(file.toPath(), pdf);
		int count = resumeCount();
		Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
		click(dialog("Import my cv.pdf as a resume?"), AlertDialog.BUTTON_POSITIVE);
		// The toast comes only after the background import finishes, so its text is read after the
		// wait.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Resume successfully imported.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(pdf, Files.readAllBytes(resumeFile("my cv.pdf").toPath()));
		assertEquals(count + 1, resumeCount());
	}

	@Test
	public void aResumeLinkSavesTheResumeOnce() throws Exception {
		String code = mailResume("linked.pdf", pdf());
		int count = resumeCount();
		// An already open resume list is paused here and resumed at the end, to check that it
		// shows no leftover progress dialog.
		ActivityController<ResumeListActivity> left = Robolectric.buildActivity(ResumeListActivity.class).setup().pause();
		Uri link = Uri.parse("http://jobs.example/candidates/downloadResumeFromEmail/" + code);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		Intent forwarded;
		do {
			// The search screen may start other screens first. The loop skips intents until one
			// has downloadResume set. If none does, the null intent throws a NullPointerException
			// and fails the test.
			forwarded = shadowOf(search).getNextStartedActivity();
		} while (!forwarded.getBooleanExtra("downloadResume", false));
		assertEquals(ResumeListActivity.class.getName(), forwarded.getComponent().getClassName());

		// A started screen gets its own copy of the intent, as Android passes it over.
		ActivityController<ResumeListActivity> list = Robolectric.buildActivity(ResumeListActivity.class, new Intent(forwarded)).setup();
		// The list shown with the forwarded intent downloads the resume and reports it in this
		// dialog.
		waitForMessage("Your resume has been downloaded and is now available for use.");
		// Pausing and resuming the list must not download again, which the count of exactly one
		// new row checks.
		list.pause().resume();
		left.resume();
		// The newest dialog after both resumes must not be a progress dialog left from the
		// download.
		assertFalse(dialog() instanceof ProgressDialog);
		assertEquals(count + 1, resumeCount());
	}
}
