/*
 * Drives the app's screens with Robolectric against the test servers, as a user signed in before
 * each test. search builds a query record and opens SearchActivity on it. tapRow, sideMenu, menu
 * clicks and notifications make screens start others, and started/follow catch each started intent
 * and open its target, so a test walks the same path a user takes. Dialogs are answered through
 * their shadows, and mail is caught as an ACTION_SEND started for a result. Every screen opened is
 * kept in screens and closed after the test; results are checked in the screens and in the
 * SearchDataSource they write to.
 */
package com.valleno.jobsearch.jobposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.ApplicationAlarmReceiver;
import com.valleno.jobsearch.FavoriteAlarmReceiver;
import com.valleno.jobsearch.JobPostActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.SignedIn;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.applicationprocess.ChooseCoverLetterActivity;
import com.valleno.jobsearch.views.applicationprocess.ChooseResumeActivity;
import com.valleno.jobsearch.views.applicationprocess.SendApplicationActivity;
import com.valleno.jobsearch.views.appliedto.AppliedToResultsActivity;
import com.valleno.jobsearch.views.favorites.FavoriteResultsActivity;
import com.valleno.jobsearch.views.featured.FeaturedJobPostActivity;
import com.valleno.jobsearch.views.featured.FeaturedResultsActivity;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.JobSources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job posts, favorites, applications and featured jobs, each job started the way a user
 * reaches it: search results, the side menu, a notification.
 */
public class JobPostsTest extends ServerTest {

	private SearchDataSource db;
	/**
	 * Static because screen() and start() are static; closeScreens empties it after every test.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void signIn() throws Exception {
		SignedIn.user();
		db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		// Set far above the number of applications a test makes, so the rating prompt does not
		// appear unless a test lowers the threshold.
		MobileUser.applicationThreshold = 1000;
		// one mail program on the device
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.name = "Mail";
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		// Registered only for ACTION_SEND with type text/html; an intent of another type would
		// find no mail program.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
	}

	/**
	 * SearchActivity showing the results of a Craigslist search (type 0) for a category, or a
	 * Simply Hired search (type 2) for keywords; each test keeps to its own jobs, as the tests
	 * share one database.
	 */
	private SearchActivity search(String place, String words, int type) throws Exception {
		// The first exactly matching location supplies the location id; a place not in the list
		// leaves the cursor empty and getLong throws.
		Cursor location = db.getExactMatchingLocations(place);
		location.moveToFirst();
		// Type 0 passes words as the second argument and leaves the first empty; other types do
		// the reverse.
		SearchQuery query = db.createQueryRecord(type == 0 ? "" : words, type == 0 ? words : "", location.getLong(0), place, false, type);
		SearchActivity search = start(SearchActivity.class, new Intent().putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId()));
		final ListView list = (ListView) search.findViewById(R.id.searchListView);
		// At least two rows, since tests use rows 0 and 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// the list has loaded the details of its first screen (they are saved over the rows)
		for (int i = 0; type == 0 && i < Math.min(8, list.getAdapter().getCount()); i++) {
			// Only for type 0 and at most the first eight rows: each row's stored snippet must be
			// non-empty before the test goes on.
			final long id = list.getAdapter().getItemId(i);
			waitFor(() -> db.getJobPost(id).getSnippet().length() > 0);
		}
		return search;
	}

	private static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start and resume. The intent's class is set
		// here, so callers pass only extras or an intent caught from another screen.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
		screens.add(screen);
		return screen;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return screen(type, intent).get();
	}

	/** Closes the screens, so that no loader of theirs runs on into the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			try {
				// Screens that a test has already destroyed throw here, which the catch below
				// ignores.
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		screens.clear();
	}

	/** Waits for the activity of that class to be started and returns its intent. */
	private static Intent started(Activity from, Class<?> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains every started intent and keeps the last one for the wanted class; intents for
			// other classes are discarded, so a later call cannot find them.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
		return start(type, started(from, type));
	}

	/** Taps row i of the activity's result list. */
	private static void tapRow(Activity activity, int listId, int i) throws Exception {
		final ListView list = (ListView) activity.findViewById(listId);
		// Waits until the list holds row i, since its adapter fills in asynchronously.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
		shadowOf(list).performItemClick(i);
	}

	private static void sideMenu(Activity activity, int itemId) {
		SideNavigationView view = (SideNavigationView) activity.findViewById(R.id.side_navigation_view);
		// Calls the side menu's callback directly with the item id rather than tapping the menu's
		// view.
		SideNavigationCallback.getInstance(activity, view).onSideNavigationItemClick(itemId);
	}

	private static String titleAt(ListView list, int i) {
		// The adapter's items are Cursors positioned on their row, so the title is read from its
		// column.
		Cursor row = (Cursor) list.getAdapter().getItem(i);
		return row.getString(row.getColumnIndex("title"));
	}

	private static int indexOf(Activity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.searchListView);
		// The loop returns -1 until the adapter exists and shows the title.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (title.equals(titleAt(list, i)))
				return i;
		}
		return -1;
	}

	/** Waits until the activity's result list shows the title; returns its position. */
	private static int row(Activity activity, String title) throws Exception {
		waitFor(() -> indexOf(activity, title) >= 0);
		return indexOf(activity, title);
	}

	/** The email the activity handed to the mail program. */
	private static Intent mailSent(Activity from) throws Exception {
		final IntentForResult[] mail = new IntentForResult[1];
		waitFor(() -> {
			// Stops at the first ACTION_SEND started for a result; any earlier intents are
			// dropped.
			for (IntentForResult i; mail[0] == null && (i = shadowOf(from).getNextStartedActivityForResult()) != null;) {
				if (Intent.ACTION_SEND.equals(i.intent.getAction()))
					mail[0] = i;
			}
			return mail[0] != null;
		});
		// Sends RESULT_OK back to the activity, so it carries on as after the mail program
		// returns.
		shadowOf(from).receiveResult(mail[0].intent, Activity.RESULT_OK, null);
		return mail[0].intent;
	}

	private static void answer(String question, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The test fails if the latest dialog asks anything else.
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification lastNotification(String title) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification found = null;
		// Keeps the last notification with that title, or null if there is none.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
				found = n;
		}
		return found;
	}

	private long saveResumeAndLetter() throws Exception {
		// The file is written under resumes/ in external storage; the mail assertions later expect
		// a path ending in /resumes/cv.txt.
		File folder = new File(Environment.getExternalStorageDirectory(), "resumes");
		folder.mkdirs();
		FileWriter file = new FileWriter(new File(folder, "cv.txt"));
		file.write("Resume of a Java developer");
		file.close();
		Resume resume = new Resume();
		resume.setFilename("cv.txt");
		resume.setOriginalFilename("cv.txt");
		resume.setFileType("text/plain");
		resume.setResumeUrl("");
		resume.setCreatedDate(new Date());
		db.saveResume(resume);
		CoverLetter letter = new CoverLetter();
		letter.setTitle("Letter");
		letter.setContent("Dear hiring manager");
		letter.setCreatedDate(new Date());
		db.saveCoverLetter(letter);
		// The resume just saved is returned as the most recent one, which gives its id.
		return db.getMostRecentResume().getId();
	}

	@Test
	public void openAResultShowsItsDetailsAndRelatedJobsMovesDownAndShares() throws Exception {
		SearchActivity search = search("Austin, TX", "sof", 0);
		tapRow(search, R.id.searchListView, 0);
		// The controller is kept so the post can be paused and resumed after Up is pressed.
		ActivityController<JobPostActivity> screen = screen(JobPostActivity.class, started(search, JobPostActivity.class));
		JobPostActivity post = screen.get();
		final LinearLayout related = (LinearLayout) post.findViewById(R.id.RelatedJobsListView);
		waitFor(() -> related.getChildCount() > 0);
		// Opened again, the post stores its related jobs (Simply Hired, kept by job key) no second time
		int posts = db.getJobPostCount();
		tapRow(search, R.id.searchListView, 0);
		final LinearLayout again = (LinearLayout) follow(search, JobPostActivity.class).findViewById(R.id.RelatedJobsListView);
		waitFor(() -> again.getChildCount() > 0);
		// The count after the second opening equals the first, so the related jobs were not stored
		// again.
		assertEquals(posts, db.getJobPostCount());

		SearchResult shown = db.getJobPost(post.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0));
		assertEquals(shown.getTitle(), post.getTitle().toString());
		assertTrue(shown.getDescription().length() > 0);
		// The web view loaded data that includes the stored description.
		assertTrue(shadowOf((WebView) post.findViewById(R.id.JobDescriptionText)).getLastLoadDataWithBaseURL().data.contains(shown.getDescription()));

		// Share by email: the post's title and link
		post.findViewById(R.id.ShareButton).performClick();
		// The share dialog's email button starts an ACTION_SEND whose text includes the share url
		// followed by the post's url.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonEmailShare).performClick();
		Intent share = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(shown.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(Constants.getShareUrl() + shown.getUrl()));

		// A related job (Simply Hired) opens with its own page in the web view
		related.getChildAt(0).performClick();
		JobPostActivity relatedPost = follow(post, JobPostActivity.class);
		SearchResult relatedJob = db.getJobPost(relatedPost.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0));
		assertTrue(relatedJob.getUrl().contains("simplyhired.com"));
		assertEquals(relatedJob.getUrl(), shadowOf((WebView) relatedPost.findViewById(R.id.DefaultJobDescriptionText)).getLastLoadedUrl());
		// A related job's Apply button reads Mark as Applied.
		assertEquals("Mark as Applied", ((TextView) relatedPost.findViewById(R.id.ApplyButton)).getText().toString());

		// Up from the newest post has no neighbour: the results open and the post stays
		shadowOf(post).clickMenuItem(R.id.menu_up);
		started(post, SearchActivity.class);
		// Pausing and resuming brings the post back after the results screen was started; its
		// title must be unchanged.
		screen.pause().resume();
		assertEquals(shown.getTitle(), post.getTitle().toString());
		long queryId = post.getIntent().getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0);
		// The expected next post is found in the database within the same query, starting from the
		// shown post's posting id.
		SearchResult next = db.getJobPost(db.getNextJobPostId(shown.getPostingId(), queryId));
		shadowOf(post).clickMenuItem(R.id.menu_down);
		assertEquals(next.getTitle(), post.getTitle().toString());
	}

	@Test
	public void starredRowsAndPostsListInFavoritesAndTheReminderOpensThem() throws Exception {
		SearchActivity search = search("Denver, CO", "ofc", 0);
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		String starredRow = titleAt(list, 0), starredPost = titleAt(list, 1);
		// Row 0's view is built through the adapter and its star icon is clicked, as a tap on the
		// row's star would do.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ResultIcon).performClick();
		assertEquals("Saved to Favorites", ShadowToast.getTextOfLatestToast());
		tapRow(search, R.id.searchListView, 1);
		JobPostActivity post = follow(search, JobPostActivity.class);
		((View) post.findViewById(R.id.FavoriteImage).getParent()).performClick();
		assertEquals("Saved to Favorites", ShadowToast.getTextOfLatestToast());

		sideMenu(search, R.id.side_navigation_favorites);
		FavoriteResultsActivity favorites = follow(search, FavoriteResultsActivity.class);
		row(favorites, starredRow);
		row(favorites, starredPost);

		// Runs the favorites reminder directly; the notification's saved intent is then opened, as
		// a tap would open it.
		new FavoriteAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		Intent opens = shadowOf(lastNotification("Proven Job Search").contentIntent).getSavedIntent();
		assertEquals("com.valleno.jobsearch.FAVORITE_NOTIFICATION_TYPE", opens.getStringExtra("com.valleno.jobsearch.NOTIFICATION_TYPE"));
		row(start(FavoriteResultsActivity.class, opens), starredPost);
	}

	@Test
	public void applyingSendsTheResumeLetterAndTaglineAndListsTheJobAsAppliedTo() throws Exception {
		// A resume and a letter must exist before applying, so each choose screen has a row 0.
		saveResumeAndLetter();
		SearchActivity search = search("Denver, CO", "sls", 0);
		tapRow(search, R.id.searchListView, 0);
		JobPostActivity post = follow(search, JobPostActivity.class);
		SearchResult job = db.getJobPost(post.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0));
		post.findViewById(R.id.ApplyButton).performClick();

		ChooseResumeActivity resumes = follow(post, ChooseResumeActivity.class);
		tapRow(resumes, R.id.ResumeListView, 0);
		ChooseCoverLetterActivity letters = follow(resumes, ChooseCoverLetterActivity.class);
		tapRow(letters, R.id.LetterListView, 0);
		SendApplicationActivity send = follow(letters, SendApplicationActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // attached and in the body

		Intent mail = mailSent(send);
		// The mail goes to the job's stored email, with the job's title as subject.
		assertEquals(job.getEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(job.getTitle(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Body order: the letter first, then the resume text and the tagline, because item 2 was
		// chosen.
		assertTrue(body, body.startsWith("Dear hiring manager"));
		assertTrue(body, body.contains("Resume of a Java developer"));
		assertTrue(body, body.contains("Sent with the Job Search app"));
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/resumes/cv.txt"));

		answer("Did you send your application to the employer?", AlertDialog.BUTTON_POSITIVE);
		SearchActivity results = follow(send, SearchActivity.class);
		// After a yes, the results screen opens and a toast names the job.
		assertEquals("You have successfully applied to " + job.getTitle() + ".", ShadowToast.getTextOfLatestToast());
		sideMenu(results, R.id.side_navigation_applied_to);
		row(follow(results, AppliedToResultsActivity.class), job.getTitle());
	}

	/** The send screen for a stored job post and that resume, as the letter screen starts it. */
	private ActivityController<SendApplicationActivity> send(long resumeId) {
		SearchResult job = new SearchResult();
		job.setUrl("http://austin.craigslist.org/sof/4099999998.html");
		job.setPostingId("4099999998");
		job.setTitle("Tester");
		job.setEmail("jobs@acme.example");
		job.setPostDate(new Date());
		// Each call stores a new post and passes its row id with the resume id, as the letter
		// screen's intent does.
		return screen(SendApplicationActivity.class, new Intent().putExtra("com.valleno.jobsearch.JOB_POST_ID", db.saveJobPost(job))
				.putExtra("com.valleno.jobsearch.RESUME_ID", resumeId));
	}

	@Test
	public void withNoTaglineFromTheServerTheMailStillGoes() throws Exception {
		long resumeId = saveResumeAndLetter();
		System.setProperty("jobsearch.api.url", "http://127.0.0.1:1/api/"); // the API is down
		try {
			SendApplicationActivity send = send(resumeId).get();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // attached
			// Only attached (item 0) and with no tagline from the API, so the body is empty but
			// the mail is still sent.
			assertEquals("", mailSent(send).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		} finally {
			// Runs even when the test fails, so later tests reach the servers again.
			servers.useFromApp();
		}
	}

	@Test
	public void closingTheScreenWhileTheResumeTurnsToTextIsNoCrash() throws Exception {
		final long resumeId = saveResumeAndLetter();
		ActivityController<SendApplicationActivity> screen = send(resumeId);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // in the body
		// The progress dialog shows the conversion has started before the screen is destroyed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		screen.pause().stop().destroy();
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits for the conversion to store its html filename and for every AsyncTask to end; the
		// final idle then runs their main-thread callbacks after the screen is destroyed, where a
		// crash would fail the test.
		waitFor(() -> db.getResumeById(resumeId).getHtmlFilename() != null && tasks.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void quickApplyResendsTheLastApplicationAndTheThresholdBringsUpTheRatingPrompt() throws Exception {
		long resumeId = saveResumeAndLetter();
		SearchActivity search = search("Denver, CO", "med", 0);
		Application earlier = new Application();
		earlier.setResumeId(resumeId);
		earlier.setResumeFormat(1);
		earlier.setCreatedDate(new Date());
		// The earlier application is tied to row 1, so row 0, tapped below, is a job without one.
		earlier.setSearchResultId(((ListView) search.findViewById(R.id.searchListView)).getAdapter().getItemId(1));
		db.saveApplication(earlier);
		assertEquals(resumeId, db.getLastUsedResume().getId());
		// One more than the current count, so the quick apply below reaches the threshold and
		// brings up the prompt.
		MobileUser.applicationThreshold = db.getApplicationCountWithResume() + 1;

		tapRow(search, R.id.searchListView, 0);
		JobPostActivity post = follow(search, JobPostActivity.class);
		post.findViewById(R.id.ApplyButton).performClick();
		// Quick apply skips the choose screens and mails the last used resume straight from the
		// post.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonQuickApply).performClick();
		assertTrue(mailSent(post).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/resumes/cv.txt"));
		answer("Did you send your application to the employer?", AlertDialog.BUTTON_POSITIVE);

		SearchActivity results = follow(post, SearchActivity.class);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertEquals("Success!", shadowOf(rate).getTitle());
		// After the prompt the new threshold is twice the count of applications with a resume,
		// both in memory and in preferences; a count of 2 gives 4.
		int threshold = 2 * db.getApplicationCountWithResume();
		assertEquals(threshold, MobileUser.applicationThreshold);
		assertEquals(threshold, results.getSharedPreferences("proven.properties", Context.MODE_PRIVATE).getInt("application_rating_threshold", 0));
		rate.findViewById(R.id.ButtonGoodRating).performClick();
		assertEquals("market://details?id=com.valleno.jobsearch", shadowOf(results).getNextStartedActivity().getDataString());
	}

	@Test
	public void markingAJobAsAppliedListsItWithoutCountingAResume() throws Exception {
		SearchActivity search = search("Austin, TX", "developer", 2);
		// Marking as applied must leave the count of applications with a resume unchanged.
		int withResume = db.getApplicationCountWithResume();
		tapRow(search, R.id.searchListView, 0);
		JobPostActivity post = follow(search, JobPostActivity.class);
		SearchResult job = db.getJobPost(post.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0));
		assertEquals(job.getUrl(), shadowOf((WebView) post.findViewById(R.id.DefaultJobDescriptionText)).getLastLoadedUrl());
		post.findViewById(R.id.TopApplyButton).performClick(); // other sources show the top bar only
		answer("Did you send your application to the employer?", AlertDialog.BUTTON_POSITIVE);

		SearchActivity results = follow(post, SearchActivity.class);
		assertEquals("You have successfully applied to " + job.getTitle() + ".", ShadowToast.getTextOfLatestToast());
		assertEquals(withResume, db.getApplicationCountWithResume());
		sideMenu(results, R.id.side_navigation_applied_to);
		row(follow(results, AppliedToResultsActivity.class), job.getTitle());
	}

	/**
	 * Marks a row applied through the share menu's Apply button, answers yes and waits until the
	 * results screen starts.
	 */
	private void markAsApplied(SearchActivity search, int row) throws Exception {
		tapRow(search, R.id.searchListView, row);
		JobPostActivity post = follow(search, JobPostActivity.class);
		shadowOf(post).clickMenuItem(R.id.menu_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonApply).performClick();
		answer("Did you send your application to the employer?", AlertDialog.BUTTON_POSITIVE);
		started(post, SearchActivity.class);
	}

	/**
	 * Runs the application reminder, then counts every notification the manager holds with the
	 * "View New Jobs" title, not only the ones from this run.
	 */
	private static int reminders() {
		new ApplicationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		int count = 0;
		for (Notification n : shadowOf(manager).getAllNotifications())
			count += "View New Jobs".equals(n.extras.getString(Notification.EXTRA_TITLE)) ? 1 : 0;
		return count;
	}

	@Test
	public void theReminderAsksIfHiredAndIsQuietUntilALaterApplication() throws Exception {
		SearchActivity search = search("Denver, CO", "developer", 2);
		markAsApplied(search, 0);
		// One reminder after a single application.
		assertEquals(1, reminders());
		Intent opens = shadowOf(lastNotification("View New Jobs").contentIntent).getSavedIntent();
		SearchActivity fromReminder = start(SearchActivity.class, opens);
		Thread.sleep(1000); // hired a second after that application
		answer("Have you been hired?", AlertDialog.BUTTON_POSITIVE);
		assertEquals("You're Hired!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After a yes to hired, running the reminder again leaves the count at one.
		assertEquals(1, reminders());

		// A second later again, so the next application falls after the hire.
		Thread.sleep(1000);
		markAsApplied(search, 1);
		// An application after the hire makes the reminder post again.
		assertEquals(2, reminders());
	}

	@Test
	public void featuredJobsFromTheSideMenuOpenAndStayOnTheEndOfTheList() throws Exception {
		final SearchActivity search = start(SearchActivity.class, new Intent());
		waitFor(() -> search.findViewById(R.id.GetStartedPanel).getVisibility() == View.VISIBLE); // no search yet
		sideMenu(search, R.id.side_navigation_featured);
		FeaturedResultsActivity featured = follow(search, FeaturedResultsActivity.class);
		int onServer = 0;
		// Counts the featured postings the job server holds; the list must show all of them.
		for (JobSources.Posting posting : servers.getJobSources().getPostings())
			onServer += posting.featured ? 1 : 0;
		final int all = onServer;
		final ListView list = (ListView) featured.findViewById(R.id.searchListView);
		waitFor(() -> list.getAdapter().getCount() == all); // rows may reorder while the list loads
		tapRow(featured, R.id.searchListView, 0);
		ActivityController<FeaturedJobPostActivity> screen = screen(FeaturedJobPostActivity.class, started(featured, FeaturedJobPostActivity.class));
		FeaturedJobPostActivity post = screen.get();
		SearchResult job = db.getJobPost(post.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0));
		// The opened post is the one in row 0 of the finished list.
		assertEquals(titleAt(list, 0), post.getTitle().toString());
		assertTrue(shadowOf((WebView) post.findViewById(R.id.JobDescriptionText)).getLastLoadDataWithBaseURL().data.contains(job.getDescription()));

		shadowOf(post).clickMenuItem(R.id.menu_up); // the first has no previous one
		started(post, FeaturedResultsActivity.class);
		// Pausing and resuming brings the post back after Up started the list; Down then moves to
		// the next featured post by posting id.
		screen.pause().resume();
		shadowOf(post).clickMenuItem(R.id.menu_down);
		assertEquals(db.getJobPost(db.getNextFeaturedJobPostId(job.getPostingId())).getTitle(), post.getTitle().toString());
	}

	@Test
	public void savingAStoredPostAgainAddsAFavoriteOrApplicationAndKeepsThem() throws Exception {
		SearchResult job = new SearchResult();
		job.setUrl("http://austin.craigslist.org/sof/4099999999.html");
		job.setPostingId("4099999999");
		job.setTitle("Tester");
		job.setPostDate(new Date());
		long id = db.saveJobPost(job);
		job.setFavorite(true); // as the favorites sync saves it
		db.saveJobPost(job);
		// Saved again with the flag set, the existing row becomes a favorite.
		assertTrue(db.getJobPost(id).isFavorite());
		job.setFavorite(false);
		job.setHasApplication(true); // as the applications sync saves it
		db.saveJobPost(job);
		job.setHasApplication(false); // as a related job saves it
		db.saveJobPost(job);
		// A later save with either flag false leaves both flags set on the stored row.
		assertTrue(db.getJobPost(id).isFavorite());
		assertTrue(db.getJobPost(id).isHasApplication());
	}

	@Test
	public void aPostFromASiteNotInThePlacesListEndsItsLoading() throws Exception {
		SearchResult job = new SearchResult();
		// The post's site is not among the app's places, so its details cannot be loaded from
		// there.
		job.setUrl("http://nowhere.craigslist.org/sof/4088888888.html");
		job.setPostingId("4088888888");
		job.setTitle("Night Tester");
		job.setDescription("<p>Test at night.</p>");
		job.setPostDate(new Date());
		start(JobPostActivity.class, new Intent().putExtra("com.valleno.jobsearch.JOB_POST_ID", db.saveJobPost(job)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "Loading..." dialog
		// The failure is reported by a toast after the loading dialog is closed.
		assertEquals("Cannot load job details.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSitePostWithoutACommaInItsLocationRendersItsRelatedJobsAreAddedOnceAndItsButtonMarksItApplied() throws Exception {
		SearchResult job = new SearchResult();
		// A featured post on the app's own site, whose location "Remote" has no comma.
		job.setUrl(Constants.getAppUrl() + "/acme/job_id:9001");
		job.setPostingId("9001");
		job.setTitle("Remote Tester");
		job.setLocation("Remote");
		job.setDescription("<p>Test from home.</p>");
		job.setPostDate(new Date());
		job.setFeatured(true);
		ActivityController<FeaturedJobPostActivity> screen = screen(FeaturedJobPostActivity.class,
				new Intent().putExtra("com.valleno.jobsearch.JOB_POST_ID", db.saveJobPost(job)));
		// Pausing, resuming and then idling the main looper let the screen finish its loading
		// before the checks.
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		FeaturedJobPostActivity post = screen.get();
		assertTrue(shadowOf((WebView) post.findViewById(R.id.JobDescriptionText)).getLastLoadDataWithBaseURL().data.contains("Test from home."));
		// One related-jobs child even after the screen was resumed, so they were not added a
		// second time.
		assertEquals(1, ((ViewGroup) post.findViewById(R.id.fragment_related_jobs_content)).getChildCount());

		// The button under the map reads Mark as Applied, and marks it so.
		assertEquals("Mark as Applied", ((TextView) post.findViewById(R.id.ApplyButton)).getText().toString());
		post.findViewById(R.id.ApplyButton).performClick();
		answer("Did you send your application to the employer?", AlertDialog.BUTTON_POSITIVE);
		// Waits until the stored post is marked as having an application.
		waitFor(() -> db.getJobPost(post.getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0)).isHasApplication());
	}
}
