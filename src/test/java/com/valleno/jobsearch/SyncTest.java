/*
 * Runs each of SyncManager's syncs against the test API server as a newly signed-in user. A test
 * first pushes items straight to the server with call, as another device of the account would, and
 * saves its own items through SearchDataSource. It then registers a counting Handler, starts one
 * sync and waits for it to end. Finally it compares the server's list from onServer with the local
 * rows from rows, matched on a field both sides share, such as a filename, title or url. The last
 * test starts the whole app instead and checks the status messages and the stored sync dates.
 */
package com.valleno.jobsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.CraigslistUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * SyncManager's sync against the stand-in API. "Another device" of the same account puts
 * items on the server first; each sync must pull those in and push the local ones, storing the
 * server's ids.
 */
public class SyncTest extends ServerTest {

	private Application app;
	private SearchDataSource data;
	/**
	 * Taken only after SignedIn.user() has dropped the old singleton, so this instance is built
	 * for this test's application.
	 */
	private SyncManager sync;

	/**
	 * SignedIn.user must run before getInstance: it clears the SyncManager singleton. It also
	 * creates a new account, so the server holds no items for this user when each test begins.
	 */
	@Before
	public void signedInWithAnEmptyDatabase() throws Exception {
		SignedIn.user();
		app = RuntimeEnvironment.getApplication();
		data = new SearchDataSource(app);
		data.open();
		sync = SyncManager.getInstance(app);
	}

	/** Calls the API with the signed-in user's headers, as the sync operations do; returns the reply. */
	private static JSONObject call(String name, String field, String value) throws Exception {
		// The URL is the API base plus the operation name, for example "pullResumes/0";
		// setPostHeaders identifies the account, so the server files pushed items under this user.
		HttpPost post = new HttpPost(Constants.getApiUrl() + name);
		ProvenAPI.setPostHeaders(post);
		// Pulls pass a null field and so send no body; pushes send one form field holding a JSON
		// string.
		if (field != null) {
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair(field, value))));
		}
		// The reply body is parsed as a JSON object; a reply that is not one throws and fails the
		// test.
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
	}

	/** The server's items of a kind, keyed by the given field, each the unwrapped object. */
	private static Map<String, JSONObject> onServer(String pull, String list, String wrapper, String key) throws Exception {
		// Each element of the array under list wraps the item under the wrapper key, for example
		// {"WorkersResume": {...}}, so it is unwrapped before being keyed.
		JSONArray items = call(pull + "/0", null, null).getJSONArray(list);
		Map<String, JSONObject> byKey = new HashMap<String, JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i).getJSONObject(wrapper);
			// Items with the same key value keep only the last one, so the map's size counts
			// distinct keys, which the favorites and applications tests use as a count of server
			// items.
			byKey.put(item.getString(key), item);
		}
		return byKey;
	}

	/** Rows of a cursor: column value of key -> column value of value. */
	private static Map<String, String> rows(Cursor cursor, String key, String value) {
		Map<String, String> rows = new HashMap<String, String>();
		// Reads from the cursor's current position to its end and then closes it, so every call
		// needs a new cursor; a repeated key keeps the last row's value.
		while (cursor.moveToNext()) {
			rows.put(cursor.getString(cursor.getColumnIndex(key)), cursor.getString(cursor.getColumnIndex(value)));
		}
		cursor.close();
		return rows;
	}

	/** A Handler like the list screens', counting the messages it gets. */
	private static Handler counter(final List<Object> messages) {
		// Bound to the main looper, so its messages are recorded as that looper delivers them.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// A message with no obj is stored as "", so the statuses list can be compared to
				// lists ending in "" whatever the final status carries.
				messages.add(msg.obj == null ? "" : msg.obj);
			}
		};
	}

	private void waitForSyncEnd(List<Object> told) throws Exception {
		// Both checks are needed. isCurrentlySyncing is false before a sync has begun, and a
		// handler message can arrive while the flag is still set, so either check alone could end
		// the wait too soon.
		waitFor(() -> told.size() > 0 && !sync.isCurrentlySyncing());
	}

	private static SearchResult jobPost(String url, String title) {
		SearchResult post = new SearchResult();
		post.setUrl(url);
		post.setTitle(title);
		// The posting id is derived from the url, so posts with different urls get different ids.
		post.setPostingId(CraigslistUtil.postingIdForString(url));
		post.setPostDate(new Date());
		return post;
	}

	/** A Simply Hired post as its search stores it: under the job key its link ends in. */
	private static SearchResult searched(String url, String title) {
		SearchResult post = jobPost(url, title);
		// For a url ending in "jobkey-sh901" this yields "sh901": the offset 7 skips the seven
		// characters of "jobkey-". The posting id is then replaced by that key.
		post.setJobKey(url.substring(url.lastIndexOf("jobkey-") + 7));
		post.setPostingId(post.getJobKey());
		return post;
	}

	@Test
	public void resumesArePulledIntoTheTableAndLocalOnesPushedWithTheirIds() throws Exception {
		// ISO-8859-1 is used here and again when the pulled file is read back, so the bytes
		// compare as the same text.
		String contents = Base64.getEncoder().encodeToString("Jane Doe, welder".getBytes("ISO-8859-1"));
		// One resume is already on the server before any local one exists.
		call("pushResumes", "resumes", "{\"WorkersResume\":[{\"original_filename\":\"cv.txt\",\"filename\":\"cv.txt\",\"contents\":\"" + contents + "\"}]}");
		Resume mine = new Resume();
		mine.setFilename("mine.txt");
		mine.setOriginalFilename("mine.txt");
		mine.setResumeUrl("");
		mine.setFileType("text/plain");
		// The test requires init to report success before the resume is saved.
		assertTrue(mine.init("My own resume"));
		data.saveResume(mine);

		List<Object> told = new ArrayList<Object>();
		sync.addResumeSyncHandler(counter(told));
		sync.doResumesSync();
		waitForSyncEnd(told);

		// Server items are keyed by original_file_name and local rows by filename; both are
		// "cv.txt" and "mine.txt" here, so the two maps line up.
		Map<String, JSONObject> server = onServer("pullResumes", "resumes", "WorkersResume", "original_file_name");
		Map<String, String> local = rows(data.listResumes(), "filename", "resume_id");
		// The pulled resume must hold the server's id, and the pushed local one must have had the
		// id the server gave it stored.
		assertEquals(server.get("cv.txt").getString("id"), local.get("cv.txt"));
		assertEquals(server.get("mine.txt").getString("id"), local.get("mine.txt"));
		// The pull writes the decoded contents to resumes/ under external storage, under the
		// resume's file name.
		File pulled = new File(Environment.getExternalStorageDirectory(), "resumes/cv.txt");
		assertEquals("Jane Doe, welder", new String(Files.readAllBytes(pulled.toPath()), "ISO-8859-1"));
		assertEquals("text/plain", rows(data.listResumes(), "filename", "file_type").get("cv.txt"));
	}

	@Test
	public void aResumeLoadedAndSavedAgainKeepsItsBuilderResume() throws Exception {
		Resume built = new Resume();
		built.setFilename("built.pdf");
		built.setOriginalFilename("built.pdf");
		built.setResumeUrl("");
		built.setFileType("application/pdf");
		// A proven resume id of 7 is what the lookups below use to find this resume.
		built.setProvenResumeId(7);
		assertTrue(built.init("%PDF-1.4"));
		data.saveResume(built);

		// As the apply flow does after converting it to text.
		Resume loaded = data.getResumeByProvenResumeId(7);
		data.saveResume(loaded);
		// Saving the loaded copy must update its row rather than insert a second one, so the
		// lookup by id 7 still returns the same local id.
		assertEquals(loaded.getId(), data.getResumeByProvenResumeId(7).getId());
	}

	@Test
	public void coverLettersArePulledAndPushedWithTheirIds() throws Exception {
		call("pushCoverLetters", "letters", "{\"WorkerCoverLetter\":[{\"title\":\"Theirs\",\"coverletter\":\"Dear team\",\"created_date\":\"2024-03-01 09:30:00\",\"id\":1}]}");
		CoverLetter mine = new CoverLetter();
		mine.setTitle("Mine");
		// The en dash and curly apostrophe check that the push keeps non-ASCII text unchanged; the
		// last assertion reads it back from the server.
		mine.setContent("To whom it may concern \u2013 I\u2019m keen");
		mine.setCreatedDate(new Date());
		data.saveCoverLetter(mine);

		List<Object> told = new ArrayList<Object>();
		List<Object> statuses = new ArrayList<Object>();
		sync.addLetterSyncHandler(counter(told));
		// addHandler receives the status texts, while the letter handler is only used to detect
		// that the sync has ended.
		sync.addHandler(counter(statuses));
		sync.doCoverLettersSync();
		sync.doCoverLettersSync(); // asked again before the first has begun: one sync runs
		waitForSyncEnd(told);
		// One "Syncing cover letters..." and one end status; a second run would have added a
		// second pair.
		assertEquals(Arrays.asList("Syncing cover letters...", ""), statuses);

		Map<String, JSONObject> server = onServer("pullCoverLetters", "letters", "WorkerCoverLetter", "title");
		Map<String, String> local = rows(data.listCoverLetters(), "title", "cover_letter_id");
		// Exactly two letters on the server: the local one was pushed once, although the sync was
		// requested twice.
		assertEquals(2, call("pullCoverLetters/0", null, null).getJSONArray("letters").length());
		assertEquals(server.get("Theirs").getString("id"), local.get("Theirs"));
		assertEquals(server.get("Mine").getString("id"), local.get("Mine"));
		assertEquals("To whom it may concern \u2013 I\u2019m keen", server.get("Mine").getString("coverletter"));
	}

	@Test
	public void favoritesArePulledAndPushedWithIdsStoredByUrlAndKeptWhenViewed() throws Exception {
		String theirs = "http://austin.craigslist.org/sof/4100000001.html";
		String mine = "http://austin.craigslist.org/sof/4100000002.html";
		call("pushFavorites", "favorites", "{\"Favorite\":[{\"url\":\"" + theirs + "\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Theirs\",\"email\":\"\"}]}");
		SearchResult post = jobPost(mine, "Mine");
		post.setFavorite(true);
		// mineId is the local row id, used at the end to reload the post and save it again.
		long mineId = data.saveJobPost(post);
		// Simply Hired links give no Craigslist posting id: the planner is held here from a
		// search, the buyer is not, and the clerk is starred here.
		String sh = "http://www.simplyhired.com/a/job-details/view/jobkey-sh";
		// sh ends in "jobkey-sh", so appending 901 and 902 gives job keys "sh901" and "sh902" once
		// the url passes through searched.
		call("pushFavorites", "favorites", "{\"Favorite\":[{\"url\":\"" + sh + "901\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Inventory Planner\",\"email\":\"\"},"
				+ "{\"url\":\"" + sh + "902\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Buyer\",\"email\":\"\"}]}");
		// A type 2 query; its results are stored under its id and read back by that id below.
		long query = data.createQueryRecord("clerk", "", 1, "Austin, TX", false, 2).getId();
		// The planner now exists both locally, from this search, and on the server. The sync must
		// therefore match the two rather than add a copy. The clerk exists only locally.
		data.saveSearchResults(query, Arrays.asList(searched(sh + "901", "Inventory Planner"), searched(sh + "903", "Clerk")));
		// Finds the clerk's local _id by its url among the query's results, then loads the full
		// post so it can be starred and saved.
		SearchResult clerk = data.getJobPost(Long.parseLong(rows(data.getSearchResultsForQueryId(query, 2, null), "url", "_id").get(sh + "903")));
		clerk.setFavorite(true); // as the star of a result does
		data.saveSearchResult(clerk);

		List<Object> told = new ArrayList<Object>();
		sync.addFavoriteSyncHandler(counter(told));
		sync.doFavoritesSync();
		waitForSyncEnd(told);

		// Five on the server: theirs, mine, the planner, the buyer and the starred clerk, all with
		// distinct urls.
		assertEquals(5, onServer("pullFavorites", "favorites", "WorkerFavoriteJob", "url").size());
		Map<String, String> local = rows(data.getFavorites(), "url", "title");
		assertEquals("Theirs", local.get(theirs));
		assertEquals("Mine", local.get(mine));
		assertEquals("Inventory Planner", local.get(sh + "901"));
		assertEquals("Buyer", local.get(sh + "902"));
		// Locally, mine, the planner and the clerk were saved, and the pull added theirs and the
		// buyer; five rows means the pulled planner merged with the searched one.
		assertEquals(5, data.getJobPostCount());
		// No starred post is left counted as unsynced after the sync.
		assertEquals(0, data.getUnSyncedFavorites().getCount());

		// Opening the favorite again (the post screen saves it as viewed) keeps its server id.
		data.saveSearchResult(data.getJobPost(mineId));
		assertEquals(0, data.getUnSyncedFavorites().getCount());

		// Unstarred after it reached the server, the clerk stays single and unstarred through a sync.
		clerk.setFavorite(false);
		data.saveSearchResult(clerk);
		// Cleared so that waitForSyncEnd waits for this second sync's message and not the one
		// already recorded.
		told.clear();
		sync.doFavoritesSync();
		waitForSyncEnd(told);
		// Four favorites after the clerk is unstarred and still five posts: the sync neither
		// starred it again nor added a copy.
		assertEquals(4, data.getFavoritesCount());
		assertEquals(5, data.getJobPostCount());
	}

	@Test
	public void applicationsArePulledAndPushedWithTheirIds() throws Exception {
		String theirs = "http://austin.craigslist.org/sof/4100000101.html";
		String mine = "http://austin.craigslist.org/sof/4100000102.html";
		call("pushApplications", "applications", "{\"Application\":[{\"url\":\"" + theirs
				+ "\",\"created_date\":\"2024-03-02 10:00:00\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Theirs\"}]}");
		SearchResult post = jobPost(mine, "Mine");
		// Stored as featured and as having an application, the flags a local application's post
		// carries here.
		post.setFeatured(true);
		post.setHasApplication(true);
		com.valleno.jobsearch.models.Application applied = new com.valleno.jobsearch.models.Application();
		// saveJobPost returns the new row id, which links the application to its post.
		applied.setSearchResultId(data.saveJobPost(post));
		// No resume or cover letter is linked to this application.
		applied.setResumeId(-1);
		applied.setCoverLetterId(-1);
		applied.setCreatedDate(new Date());
		data.saveApplication(applied);
		// Featured job links give no Craigslist posting id.
		String first = Constants.getAppUrl() + "/hillcountry/job_id:1";
		String second = Constants.getAppUrl() + "/lakeside/job_id:2";
		call("pushApplications", "applications", "{\"Application\":[{\"url\":\"" + first + "\",\"created_date\":\"2024-03-02 10:00:00\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Java Developer\"},"
				+ "{\"url\":\"" + second + "\",\"created_date\":\"2024-03-02 10:00:00\",\"post_date\":\"2024-03-01 09:30:00\",\"title\":\"Dispatcher\"}]}");

		List<Object> told = new ArrayList<Object>();
		sync.addApplicationSyncHandler(counter(told));
		sync.doApplicationsSync();
		waitForSyncEnd(told);

		// Applications come wrapped as EmployersJobsRanking and are keyed here by url.
		Map<String, JSONObject> server = onServer("pullApplications", "applications", "EmployersJobsRanking", "url");
		// Four distinct urls: theirs, mine, first and second.
		assertEquals(4, server.size());
		// Local applications are looked up by server id, so both the pulled one and the pushed one
		// must hold the server's ids.
		assertTrue(data.doesApplicationExist(server.get(theirs).getInt("id")));
		assertTrue(data.doesApplicationExist(server.get(mine).getInt("id")));
		Map<String, String> titles = rows(data.getApplications(), "url", "title");
		assertEquals("Theirs", titles.get(theirs));
		assertEquals("Java Developer", titles.get(first));
		assertEquals("Dispatcher", titles.get(second));
	}

	@Test
	public void appStartWithAStoredEmailSyncsAllAndTellsTheStatusAndStoresTheDates() throws Exception {
		List<Object> statuses = new ArrayList<Object>();
		List<Object> told = new ArrayList<Object>();
		// Registered before app.onCreate, so no message of the start-up sync is missed.
		sync.addHandler(counter(statuses));
		sync.addResumeSyncHandler(counter(told));
		sync.addLetterSyncHandler(counter(told));
		sync.addApplicationSyncHandler(counter(told));
		sync.addFavoriteSyncHandler(counter(told));

		app.onCreate(); // the email SignedIn stored is read at start
		// told reaches four once each of the four kinds has signalled. "" in statuses is the end
		// status, which can arrive after the last kind's message.
		waitFor(() -> told.size() == 4 && !sync.isCurrentlySyncing() && statuses.contains(""));

		// The kinds run in this order: resumes, cover letters, applications, favorites, then the
		// empty end status.
		assertEquals(Arrays.asList("Syncing resumes...", "Syncing cover letters...", "Syncing applications...", "Syncing favorites...", ""), statuses);
		android.content.SharedPreferences prefs = app.getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
		for (String date : new String[] { "lastSyncDate", "lastResumesPullDate", "lastLettersPullDate", "lastApplicationPullDate", "lastFavoritesPullDate" }) {
			// Each date must have been stored as a positive long; 0 is the default when a key is
			// absent.
			assertTrue(date, prefs.getLong(date, 0) > 0);
		}
		// The static lastSyncDate held in memory must equal the stored one.
		assertEquals(prefs.getLong("lastSyncDate", 0), SyncManager.lastSyncDate);
	}
}
