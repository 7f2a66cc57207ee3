/*
 * Drives the resume list and the screens it opens, with resumes written straight into the database
 * rather than imported. openList builds the list and waits until it shows as many rows as the
 * database holds. tapNewest taps row 0 and returns the started intent, so each test relies on its
 * own resume being first. Tests cover an online HTML resume opened through a web viewer or an
 * installed app and then deleted, moving and deleting while offline, and a built resume that stays
 * locked until a share is confirmed and then exports to a PDF.
 */
package com.valleno.jobsearch;

import static com.valleno.jobsearch.ResumeImportTest.click;
import static com.valleno.jobsearch.ResumeImportTest.dialog;
import static com.valleno.jobsearch.ResumeImportTest.pdf;
import static com.valleno.jobsearch.ResumeImportTest.resumeCount;
import static com.valleno.jobsearch.ResumeImportTest.resumeFile;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.resumes.ShareResumeActivity;
import com.valleno.jobsearch.views.resumes.UnlockResumeActivity;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The resume list, and unlocking a built resume by sharing the app. */
public class ResumeListTest extends ServerTest {

	/**
	 * Set by each openList call and read by tapNewest and the delete steps. They stay null in
	 * tests that never call openList.
	 */
	ResumeListActivity list;
	ListView rows;

	@Before
	public void signedOut() throws Exception {
		// Same reset as the import tests: fresh sync manager, signed out.
		new ResumeImportTest().signedOut();
	}

	/** Opens the list and waits until it shows every resume. */
	void openList() throws Exception {
		list = Robolectric.buildActivity(ResumeListActivity.class).setup().get();
		rows = (ListView) list.findViewById(R.id.ResumeListView);
		// The count is read from the database, and the wait runs until the loaded list shows that
		// many rows. The extra second lets the rows lay out, so getChildAt works.
		final int count = resumeCount();
		waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getCount() == count);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the newest resume (the list is newest first). */
	Intent tapNewest() {
		shadowOf(rows).performItemClick(0);
		return shadowOf(list).getNextStartedActivity();
	}

	/** An app on the device that views files of this type. */
	static void installViewer(String type) throws Exception {
		ComponentName viewer = new ComponentName("viewer.example", "viewer.example.Pdf");
		// Registers an activity under an example package with a filter for VIEW, the given MIME
		// type and the file scheme. After this, tapping the same row starts a file view intent
		// instead of the viewing screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType(type);
		filter.addDataScheme("file");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void opensViewsOnlineAndDeletes() throws Exception {
		Resume resume = new Resume();
		resume.setFilename("online.html");
		resume.setOriginalFilename("online.html");
		resume.setFileType("text/html");
		resume.setResumeUrl("http://files.example/online.html");
		// init takes the file contents, and the assertion stops the test early if the resume
		// cannot be set up.
		assertTrue(resume.init("<html><body>Ann Lee</body></html>"));
		SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		// Saved straight to the database, so the list shows it without going through an import.
		db.saveResume(resume);
		openList();

		Intent online = tapNewest();
		assertEquals(ViewResumeActivity.class.getName(), online.getComponent().getClassName());
		ActivityController<ViewResumeActivity> viewing = Robolectric.buildActivity(ViewResumeActivity.class, online).setup();
		final ViewResumeActivity view = viewing.get();
		// The viewing screen starts the web viewer only after background work, so the wait runs
		// until it is recorded. peek leaves the intent in place for the check below.
		waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
		assertEquals("online.html", view.getTitle());
		// The expected address is the resume URL appended, unencoded, to the viewer's query.
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://files.example/online.html",
				shadowOf(view).getNextStartedActivity().getData().toString());
		// back from the viewer, the screen stays
		viewing.pause().resume();
		// The sleep gives any task started on resume time to be queued. The pool wait and idle
		// then deliver its result, so a null next intent shows the viewer was not started a second
		// time.
		Thread.sleep(200);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(view).getNextStartedActivity());

		installViewer("text/html");
		Intent viewer = tapNewest();
		// With the viewer installed, the intent points at the local copy in resumes/ and carries
		// the resume's MIME type.
		assertEquals(Uri.fromFile(resumeFile("online.html")), viewer.getData());
		assertEquals("text/html", viewer.getType());

		int count = resumeCount();
		((CheckBox) rows.getChildAt(0).findViewById(R.id.SelectResumeCheck)).setChecked(true);
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		click(dialog("Are you sure you want to delete the selected resumes?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> resumeCount() == count - 1 && rows.getCount() == count - 1);
		// Deleting the row also removes the saved file.
		assertFalse(resumeFile("online.html").exists());
	}

	@Test
	public void offlineMovesToAnotherResumeAndDeletesIt() throws Exception {
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Resume resume = new Resume();
			resume.setFilename("offline" + i + ".html");
			resume.setOriginalFilename("offline" + i + ".html");
			resume.setFileType("text/html");
			resume.setResumeUrl("http://files.example/offline" + i + ".html");
			assertTrue(resume.init("<html><body>Ann Lee</body></html>"));
			SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
			db.open();
			db.saveResume(resume);
			// Reading the most recent resume right after each save gives that save's id, so ids[1]
			// is the newer one.
			ids[i] = db.getMostRecentResume().getId();
		}
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		ViewResumeActivity view = Robolectric.buildActivity(ViewResumeActivity.class,
				new Intent().putExtra("com.valleno.jobsearch.RESUME_ID", ids[1])).setup().get();
		// Moving down from the newer resume switches this same screen to the older one, so the
		// delete that follows removes offline0 and keeps offline1.
		view.moveDown(null);
		assertFalse(view.isFinishing());
		int count = resumeCount();
		view.showDeleteResumeDialog(null);
		click(dialog("Are you sure you want to delete this resume?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertEquals(count - 1, resumeCount());
		assertFalse(resumeFile("offline0.html").exists());
		assertTrue(resumeFile("offline1.html").exists());
	}

	/** A built resume, locked, with the row the builder's first export made; returns its id. */
	long lockedResume() {
		ProvenResumeDataSource built = new ProvenResumeDataSource(RuntimeEnvironment.getApplication());
		built.open();
		ProvenResume proven = new ProvenResume();
		// nanoTime makes the title differ on each call.
		proven.setTitle("Built " + System.nanoTime());
		proven.setLocked(true);
		proven.setCreatedDate(new Date());
		long id = built.saveResume(proven);
		Resume resume = new Resume();
		resume.setFilename("locked.pdf");
		resume.setOriginalFilename("locked.pdf");
		resume.setResumeUrl("");
		resume.setFileType("application/pdf");
		resume.setCreatedDate(new Date());
		// Linking the plain resume row to the built one makes the list treat it as built, so
		// tapping it starts the unlock screen.
		resume.setProvenResumeId(id);
		SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		db.saveResume(resume);
		return id;
	}

	static ProvenResume built(long id) {
		ProvenResumeDataSource built = new ProvenResumeDataSource(RuntimeEnvironment.getApplication());
		built.open();
		// Returns null once the built resume is deleted, which the last wait of the unlock test
		// relies on.
		return built.getResume(id);
	}

	@Test
	public void unlocksByShareThenExports() throws Exception {
		long id = lockedResume();
		openList();
		Intent unlockIntent = tapNewest();
		// Tapping the locked row starts the unlock screen with the built resume's id.
		assertEquals(id, unlockIntent.getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0));
		UnlockResumeActivity unlock = Robolectric.buildActivity(UnlockResumeActivity.class, unlockIntent).setup().get();
		unlock.shareNow(null);
		Intent shareIntent = shadowOf(unlock).getNextStartedActivity();
		// The share screen receives the export threshold kept in MobileUser.
		assertEquals(MobileUser.resumeExportThreshold, shareIntent.getIntExtra("com.valleno.jobsearch.SHARE_THRESHOLD", 0));
		// The telephony feature is turned on before the share screen is created, so it starts a
		// screen for result, which the test answers with RESULT_OK straight away.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShareResumeActivity share = Robolectric.buildActivity(ShareResumeActivity.class, shareIntent).setup().get();
		ShadowActivity.IntentForResult sms = shadowOf(share).getNextStartedActivityForResult();
		shadowOf(share).receiveResult(sms.intent, Activity.RESULT_OK, null);
		// Confirms the share question, then the dialog that follows it.
		click(dialog("Did you share the Proven app?"), AlertDialog.BUTTON_POSITIVE);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		// Passing the share screen's result back unlocks the built resume and finishes the unlock
		// screen.
		shadowOf(unlock).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		assertTrue(unlock.isFinishing());
		assertFalse(built(id).isLocked());
		// Drains the intents the list has started so far, so the next one seen comes from the
		// export.
		while (shadowOf(list).getNextStartedActivity() != null) {
			// the screens started so far
		}
		// Given the unlock result, the list exports the resume in the background and then starts a
		// viewer for the file, which peek waits for.
		shadowOf(list).receiveResult(unlockIntent, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		Resume exported = db.getResumeByProvenResumeId(id);
		assertEquals(Uri.fromFile(resumeFile(exported.getFilename())), shadowOf(list).getNextStartedActivity().getData());
		// A PDF file begins with the "%PDF" header, and ISO-8859-1 keeps those bytes as they are.
		assertTrue(new String(Files.readAllBytes(resumeFile(exported.getFilename()).toPath()), "ISO-8859-1").startsWith("%PDF"));

		((CheckBox) rows.getChildAt(0).findViewById(R.id.SelectResumeCheck)).setChecked(true);
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		click(dialog("Are you sure you want to delete the selected resumes?"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> db.getResumeByProvenResumeId(id) == null && built(id) == null);
	}

	@Test
	public void staysLockedWhenNothingWasShared() throws Exception {
		long id = lockedResume();
		// The unlock screen is built directly, without the list.
		Intent unlockIntent = new Intent(RuntimeEnvironment.getApplication(), UnlockResumeActivity.class)
				.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", id);
		UnlockResumeActivity unlock = Robolectric.buildActivity(UnlockResumeActivity.class, unlockIntent).setup().get();
		unlock.shareNow(null);
		Intent shareIntent = shadowOf(unlock).getNextStartedActivity();
		// A cancelled share with an empty intent keeps the screen open, sets no result and leaves
		// the resume locked.
		shadowOf(unlock).receiveResult(shareIntent, Activity.RESULT_CANCELED, new Intent());
		assertFalse(unlock.isFinishing());
		assertNull(shadowOf(unlock).getResultIntent());
		assertTrue(built(id).isLocked());
	}
}
