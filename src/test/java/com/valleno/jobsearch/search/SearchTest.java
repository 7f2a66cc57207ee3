/*
 * Drives SearchActivity under Robolectric the way a user would, against the servers ServerTest
 * provides, and checks the titles its results list shows. Each test calls start first. start signs
 * in, builds the activity into the shared controller and search fields, and drains the intents the
 * first launch starts. The helpers type, searchFor, filter and open then hand the running activity
 * new intents or results. waitForResults or settle block until the list's cursor changes and no
 * loader still runs, so every assertion reads settled results. Two Geocoder shadows, chosen per
 * test with @Config, replace the platform's place lookup.
 */
package com.valleno.jobsearch.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import com.valleno.jobsearch.AlarmReceiver;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.SignedIn;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.search.SearchEntryFragment;
import com.valleno.jobsearch.views.search.SearchFilterActivity;
import com.valleno.jobsearch.views.search.SearchHistoryActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search, results, filters, history, suggestions, alerts and share, from SearchActivity. */
public class SearchTest extends ServerTest {

	/**
	 * Set by start and reused by open and the history test to pause, hand a new intent to and
	 * resume the same SearchActivity, so each test must call start before any helper.
	 */
	private ActivityController<SearchActivity> controller;
	private SearchActivity search;

	@Test
	public void searchesFromTheEntryPanel() throws Exception {
		start();
		// The first tap waits for any loading the fresh activity started, so the panel is tapped
		// only once that is done.
		settle();
		((ViewGroup) search.findViewById(R.id.GetStartedPanel)).getChildAt(1).performClick();
		// asList equality checks the order of the titles as well as which ones appear.
		assertEquals(asList("Java Developer", "Android Developer", "Software Engineering Intern"), searchFor("java", "Austin, TX"));
		// the rows are on screen, not under the get-started panel
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// getChildCount counts laid-out row views, so 3 means every result got a row on screen,
		// not just that the adapter holds three.
		assertTrue(list.isShown() && list.getHeight() > 0 && list.getChildCount() == 3);
		// With keywords the title is the keywords; the next test shows that a search with none
		// takes the place name as its title.
		assertEquals("java", search.getTitle());
		assertEquals("Austin, TX", search.getSearchQuery().getLocationName());
		// A query run from the entry panel is saved with alerts on.
		assertTrue(search.getSearchQuery().isSendAlerts());
		// A new SearchDataSource opened on the app's database, so this checks the stored latest
		// results rather than the adapter.
		assertEquals(3, data().getLatestSearchResults().getCount());
	}

	@Test
	@Config(shadows = NoPlaceGeocoder.class)
	public void anUnknownPlaceIsRefusedAndNoKeywordsListTheCity() throws Exception {
		start();
		// pick is false because NoPlaceGeocoder answers every lookup with an empty list, so no
		// suggestion is waited for.
		type("", "Atlantis", false);
		search.findViewById(R.id.SearchButton).performClick();
		// The refusal shows as an alert dialog with this message.
		assertEquals("You must choose a valid location to search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The panel still works after the refusal: picking a listed place runs the search, and
		// with no keywords 7 Austin postings come back.
		assertEquals(7, searchFor("", "Austin, TX").size());
		assertEquals("Austin, TX", search.getTitle());
	}

	@Test
	@Config(shadows = CityHallGeocoder.class)
	public void aTypedPlaceIsSearchedAtTheCityNearestToIt() throws Exception {
		start();
		// Not picked from the suggestions, so the search relies on CityHallGeocoder, which puts
		// any name at the same point.
		type("", "San Francisco", false);
		search.findViewById(R.id.SearchButton).performClick();
		// The search button starts a results intent; open delivers it to the running activity,
		// whose query then names the nearest listed city.
		open(shadowOf(search).getNextStartedActivity());
		assertEquals("San Francisco, CA", search.getSearchQuery().getLocationName());
	}

	@Test
	public void endlessScrollLoadsTheNextPagesAndRefreshReloads() throws Exception {
		start();
		// Craigslist: one page holds all 30; scrolling to the end tries the next pages up to the last.
		assertEquals(30, searchFor("", "Denver, CO").size());
		assertEquals(30, scrollToEnd().size());
		// The page number reached 10 while the list stayed at 30, so each further page added no
		// rows.
		assertEquals(10, search.getSearchQuery().getPageNum());
		// Back at the top, so that the new list does not start at its end and load more at once.
		((ListView) search.findViewById(R.id.searchListView)).setSelection(0);
		// Simply Hired pages hold 25: the new query loads its next page.
		assertEquals(25, filter(2).size());
		// Scrolling to the end of the 25 rows loads the next page and brings the list to 30.
		assertEquals(30, scrollToEnd().size());
		// Kept so that waitForResults can tell the refreshed cursor from the current one.
		Cursor before = adapter().getCursor();
		shadowOf(search).clickMenuItem(R.id.menu_search_refresh);
		// Refresh drops the pages loaded by scrolling, so the list falls back to the first page of
		// 25.
		assertEquals(25, waitForResults(before).size());
		// the page count starts again: the next scroll loads page 2
		((ListView) search.findViewById(R.id.searchListView)).setSelection(0);
		assertEquals(30, scrollToEnd().size());
	}

	@Test
	public void filtersRunTheQueryWithTheChosenSourceAndOptions() throws Exception {
		start();
		assertEquals(asList("Java Developer", "Software Engineering Intern"), searchFor("software", "Austin, TX"));
		// filter takes the source position and then pairs of spinner id and position: source 1
		// here is Beyond, with its sort spinner at position 1.
		assertEquals(asList("Java Developer", "Software Engineering Intern"), filter(1, R.id.BeyondSortBySpinner, 1));
		// Switching the source keeps the query's place.
		assertEquals("Austin, TX", search.getSearchQuery().getLocationName());
		// Source 2 is Simply Hired; job type position 5 keeps only the intern posting.
		assertEquals(asList("Software Engineering Intern"), filter(2, R.id.SimplyHiredJobTypeSpinner, 5));
	}

	@Test
	public void titleOnlyScopeAndBeyondRelevanceTakeEffect() throws Exception {
		start();
		searchFor("software", "Austin, TX");
		// Source 0 with scope position 1 searches titles only, leaving the one posting whose title
		// holds the keyword.
		assertEquals(asList("Software Engineering Intern"), filter(0, R.id.SearchScopeSpinner, 1));
		// Beyond's sort at position 0 reverses the order of the same two titles, which asList
		// equality detects.
		assertEquals(asList("Software Engineering Intern", "Java Developer"), filter(1, R.id.BeyondSortBySpinner, 0));
	}

	@Test
	public void craigslistGetsTheKeywordsAsTyped() throws Exception {
		start();
		// No Austin posting names C++ (unencoded, its plus signs read as spaces and every posting with a c matched).
		assertEquals(asList(), searchFor("C++", "Austin, TX"));
		// The plus sign in "3+ years" reaches Craigslist as typed as well, so only one posting
		// matches.
		assertEquals(asList("Java Developer"), searchFor("3+ years", "Austin, TX"));
	}

	@Test
	public void aFixAtAPlacesOwnPointStartsTheFirstSearchThere() throws Exception {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.1540); // Tulsa's point in the places list
		fix.setLongitude(-95.9928);
		// Granting fine location and enabling the network provider gives the app a last fix it can
		// read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Every provider reports the same fix, so whichever one the app asks gives the same point.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setLastKnownLocation(provider, fix);
		}
		// A static flag on MobileUser, set before start builds the activity that reads it.
		MobileUser.locationManagerCheck = true;
		try {
			start();
			assertEquals("Tulsa, OK", search.getSearchQuery().getLocationName());
		} finally {
			// The entry fragment keeps the GPS coordinates in static fields, so they are reset to
			// zero for later tests even when the assertion fails.
			SearchEntryFragment.GPS_LAT = SearchEntryFragment.GPS_LON = 0;
		}
	}

	@Test
	public void historyListsRerunsAndDeletesPastQueries() throws Exception {
		start();
		searchFor("java", "Austin, TX");
		// The saved id of the java query identifies its row in the history list, whose order the
		// test does not assume.
		long javaQuery = search.getSearchQuery().getId();
		searchFor("", "Chicago, IL");
		shadowOf(search).clickMenuItem(R.id.menu_recent);
		// The history screen is built from the intent the recent menu item started.
		SearchHistoryActivity history = Robolectric.buildActivity(SearchHistoryActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		ListView list = (ListView) history.findViewById(R.id.SearchHistoryListView);
		// The list fills asynchronously; two rows means both queries were saved.
		waitFor(() -> list.getCount() == 2);
		// Column 0 of each history row is the query id, so the row whose id matches is the one
		// clicked.
		int javaRow = ((Cursor) list.getItemAtPosition(0)).getLong(0) == javaQuery ? 0 : 1;
		list.performItemClick(null, javaRow, javaQuery);
		Intent rerun = shadowOf(history).getNextStartedActivity();
		// The rerun intent carries the query id under this extra key.
		assertEquals(javaQuery, rerun.getLongExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", 0));
		// Opening the rerun gives the java query's 3 results again.
		assertEquals(3, open(rerun).size());

		// Deletes the top row twice, each time ticking its box, choosing delete and confirming,
		// until 1 and then 0 rows remain.
		for (int left = 1; left >= 0; left--) {
			((CheckBox) list.getChildAt(0).findViewById(R.id.SelectQueryCheck)).setChecked(true);
			shadowOf(history).clickMenuItem(R.id.menu_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Copied to a final local so that the lambda can read it.
			final int rows = left;
			// With no rows left the screen may show its empty container instead, so either state
			// ends the wait.
			waitFor(() -> list.getCount() == rows || (rows == 0 && history.findViewById(R.id.NoHistoryContainer).isShown()));
			shadowOf(Looper.getMainLooper()).idle();
		}
		((ViewGroup) history.findViewById(R.id.NoHistoryContainer)).getChildAt(1).performClick();
		// The empty-history panel's second child starts an intent that is handed to the running
		// SearchActivity, which then shows the entry panel.
		controller.pause().newIntent(shadowOf(history).getNextStartedActivity()).resume();
		assertEquals(View.VISIBLE, search.findViewById(R.id.SearchFragmentRoot).getVisibility());
	}

	@Test
	public void suggestsPastKeywordsAndPlacesByCityAndState() throws Exception {
		start();
		searchFor("java", "Austin, TX");
		// A prefix of the keywords searched above; pick false leaves the place as typed.
		type("ja", "Austin, TX", false);
		AutoCompleteTextView keywords = (AutoCompleteTextView) search.findViewById(R.id.SearchText);
		// Focus lets the field filter its suggestions and load matches into the adapter.
		keywords.requestFocus();
		// Exactly one suggestion: the keywords saved by the earlier search.
		waitFor(() -> keywords.getAdapter().getCount() == 1);
		assertEquals("java", column(keywords, "keywords"));
		// A Beyond query's place field looks up cities, by "City" and by "City, ST".
		filter(1);
		// Each form must yield a single suggestion whose city column equals the text before any
		// comma, so "Denver, CO" is matched by "Denver".
		for (String place : new String[] { "Chicago", "Denver, CO" }) {
			AutoCompleteTextView field = type("", place, false);
			String city = place.split(",")[0];
			waitFor(() -> field.getAdapter().getCount() == 1 && city.equals(column(field, "city")));
		}
		// a Craigslist site's places by a city with no state
		assertTrue(data().getMatchingLocationsByUrl("http://austin.craigslist.org/", "Austin").moveToFirst());
	}

	@Test
	public void alertsNotifyNewResultsThatOpenTheirQuery() throws Exception {
		// start returns the signed-in email, which is used to find the alert mail.
		String email = start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Of all the scheduled alarms, keeps the last one whose saved intent targets
		// AlarmReceiver.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
			if (shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
				alarm = scheduled;
			}
		}
		// Alerts repeat every 8 hours.
		assertEquals(8 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		// The query is saved; the alarm goes off before its results were fetched.
		type("java", "Austin, TX", true);
		search.findViewById(R.id.SearchButton).performClick();
		// Fired right after the click, so the check counts all 3 results as new, as the
		// notification text shows.
		alarms.fireAlarm(alarm);
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for both the notification and the mail the server's API recorded for this user.
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1 && mailTo(email) != null);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Found 3 new java jobs in Austin, TX", shadowOf(notification).getContentText());
		assertEquals("Found 3 new java jobs in Austin, TX", mailTo(email).getString("subject"));
		// The notification's content intent opens the query it reports, with the same 3 results.
		assertEquals(3, open(shadowOf(notification.contentIntent).getSavedIntent()).size());
	}

	@Test
	public void sharesTheApp() throws Exception {
		start();
		shadowOf(search).clickMenuItem(R.id.menu_share);
		// The share menu item starts a chooser whose EXTRA_INTENT is the send intent itself.
		Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text ends with the share link that Constants builds for this id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.getShareLink("35600")));
	}

	@Test
	public void aListingWhoseResultFailsToParseStillEnds() throws Exception {
		// A relative link with no site address to join it to fails; the parse must still end.
		String page = "<html><head><meta name=\"description\" content=\"" + "jobs in austin ".repeat(40) + "\"></head><body>"
				+ "<p class=\"row\" data-pid=\"1\"> <span class=\"pl\"> <a href=\"/sof/1.html\">Java Developer</a> </span> (Austin)</p></body></html>";
		// Filled from the parser thread, so an empty list afterwards means the parse never
		// returned.
		final List<Object> parsed = new ArrayList<Object>();
		Thread parser = new Thread(() -> parsed.add(CraigslistUtil.parseSearchResults(page, null)));
		// A daemon thread cannot keep the JVM alive if the parse never ends.
		parser.setDaemon(true);
		parser.start();
		// Waits 10 seconds at most.
		parser.join(10000);
		// One parse returned, and its result list is empty: the row that failed is dropped rather
		// than returned.
		assertEquals(asList(asList()), parsed);
	}

	// ---- the user's steps

	/** Signed in as a new user and started at SearchActivity, past the first-launch screens. */
	private String start() throws Exception {
		String email = SignedIn.user();
		// setup runs create, start and resume, during which the activity may start first-launch
		// screens.
		controller = Robolectric.buildActivity(SearchActivity.class).setup();
		search = controller.get();
		// getNextStartedActivity removes each queued intent it returns, so the empty loop drains
		// them all, and later calls see only intents started by the test's own steps.
		while (shadowOf(search).getNextStartedActivity() != null) {
		}
		return email;
	}

	/** Fills the entry panel (opening it if needed); pick taps the first place suggested. */
	private AutoCompleteTextView type(String keywords, String place, boolean pick) throws Exception {
		// Waits for pending loading before reading the panel's visibility.
		settle();
		// The panel is hidden while results show, and the search menu item brings it back.
		if (search.findViewById(R.id.SearchFragmentRoot).getVisibility() != View.VISIBLE) {
			shadowOf(search).clickMenuItem(R.id.menu_search);
		}
		((EditText) search.findViewById(R.id.SearchText)).setText(keywords);
		AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.LocationSearchText);
		field.requestFocus();
		if (field.length() > 0) {
			// the clear icon at the field's right end drops the place chosen before
			long now = SystemClock.uptimeMillis();
			// An ACTION_UP at x = width - 1, y = 1 lands on the clear icon; no down event is sent.
			field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
		}
		field.setText(place);
		if (pick) {
			// Waits until the popup's first row has a city the typed place begins with, so a stale
			// suggestion list is not picked.
			waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0 && place.startsWith(column(field, "city")));
			// AutoCompleteTextView keeps its popup in the private field mPopup, which is read by
			// reflection so that row 0 can be clicked as a tap would.
			Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			// Lets the popup lay out its rows before the click.
			shadowOf(Looper.getMainLooper()).idle();
			((ListPopupWindow) popup.get(field)).performItemClick(0);
		}
		return field;
	}

	/** Searches from the entry panel and returns the titles the results screen then lists. */
	private List<String> searchFor(String keywords, String place) throws Exception {
		type(keywords, place, true);
		search.findViewById(R.id.SearchButton).performClick();
		// The search button starts a results intent rather than changing the list in place.
		return open(shadowOf(search).getNextStartedActivity());
	}

	/** SearchActivity is singleTop: an intent it starts reaches the running one. */
	private List<String> open(Intent intent) throws Exception {
		// The current cursor, so that the wait returns only once a new one has replaced it.
		Cursor before = adapter().getCursor();
		// Pausing before newIntent and resuming after it follows the order the platform uses to
		// deliver an intent.
		controller.pause().newIntent(intent).resume();
		return waitForResults(before);
	}

	/** Filter screen from the results: source, then spinner id / position pairs; applied. */
	private List<String> filter(int source, int... choices) throws Exception {
		settle();
		shadowOf(search).clickMenuItem(R.id.menu_filter);
		Intent request = shadowOf(search).getNextStartedActivity();
		// The filter screen is built from the intent the filter menu item started.
		SearchFilterActivity screen = Robolectric.buildActivity(SearchFilterActivity.class, request).setup().get();
		((Spinner) screen.findViewById(R.id.SourceListSpinner)).setSelection(source);
		// choices holds id and position pairs, so the loop steps by two.
		for (int i = 0; i < choices.length; i += 2) {
			((Spinner) screen.findViewById(choices[i])).setSelection(choices[i + 1]);
		}
		// Lets the spinners' selection callbacks run before the button reads them.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.FilterResultsButton).performClick();
		Cursor before = adapter().getCursor();
		// The filter screen's result intent is handed back as the result of the original request.
		shadowOf(search).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		return waitForResults(before);
	}

	/** Scrolls the results to their end, which loads the next pages in the background. */
	private List<String> scrollToEnd() throws Exception {
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// Selecting the last row sets off the endless-scroll load.
		list.setSelection(list.getCount() - 1);
		settle();
		return results();
	}

	/**
	 * Waits for the page loader a short or scrolled list starts (it runs on AsyncTask's serial
	 * executor) and the reload after it, as a user waits for "Loading more results..." to go.
	 */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		final boolean[] ran = { false };
		// A marker task queued behind any loader on the serial executor; once it has run, every
		// task queued before it has run too.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran[0] = true);
		waitFor(() -> ran[0]);
		// Delivers the finished tasks' results on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// Then waits until the reload those results cause is done.
		waitFor(() -> !search.getSupportLoaderManager().hasRunningLoaders());
	}

	// ---- what the screens show

	private CursorAdapter adapter() {
		// The results list's adapter, whose cursor identifies the current result set.
		return (CursorAdapter) ((ListView) search.findViewById(R.id.searchListView)).getAdapter();
	}

	private List<String> waitForResults(Cursor before) throws Exception {
		// A non-null cursor that differs from before, with no loader running, means a new result
		// set has fully loaded.
		waitFor(() -> adapter().getCursor() != null && adapter().getCursor() != before && !search.getSupportLoaderManager().hasRunningLoaders());
		return results();
	}

	private List<String> results() {
		List<String> titles = new ArrayList<String>();
		Cursor cursor = adapter().getCursor();
		// Stops at the first position the cursor cannot reach; a null cursor gives an empty list.
		for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
			titles.add(cursor.getString(cursor.getColumnIndex("title")));
		}
		return titles;
	}

	private static String column(AutoCompleteTextView field, String name) {
		// Row 0 of the suggestion adapter; without a cursor this returns an empty string, so waits
		// that compare it keep waiting.
		Cursor cursor = (Cursor) field.getAdapter().getItem(0);
		return cursor == null ? "" : cursor.getString(cursor.getColumnIndex(name));
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static SearchDataSource data() {
		// Opens a new data source on each call.
		SearchDataSource data = new SearchDataSource(context());
		data.open();
		return data;
	}

	private static JSONObject mailTo(String email) throws Exception {
		// The mail the test API server recorded; the first message addressed to email is returned,
		// or null while none has arrived.
		JSONArray mail = servers.getApi().getMail();
		for (int i = 0; i < mail.length(); i++) {
			if (email.equals(mail.getJSONObject(i).optString("to"))) {
				return mail.getJSONObject(i);
			}
		}
		return null;
	}

	/** Finds every place at San Francisco's city hall. */
	@Implements(Geocoder.class)
	public static class CityHallGeocoder {
		@Implementation
		protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			// One US address that holds only the coordinates, passed at once to the listener.
			Address address = new Address(Locale.US);
			address.setLatitude(37.7793);
			address.setLongitude(-122.4193);
			listener.onGeocode(asList(address));
		}
	}

	/**
	 * The platform's geocoding service: under the host it never answers (the app's wait ends in
	 * an IOException after a minute); this one answers at once that it knows no such place.
	 */
	@Implements(Geocoder.class)
	public static class NoPlaceGeocoder {
		@Implementation
		protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			// An empty list tells the app that the place is unknown.
			listener.onGeocode(new ArrayList<Address>());
		}
	}
}
