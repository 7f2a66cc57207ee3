/*
 * Drives the start screen and the screens reached from it under Robolectric. The helpers launch
 * SearchActivity, open its side menu through the action bar's home button, tap an entry by its
 * text and return the Intent that tap started. A test then passes that Intent to
 * Robolectric.buildActivity to bring up the next screen. MobileUser holds static sign-in state, so
 * it is shared across tests and reset before each one. Settings are checked through their
 * preference listeners, the preference file and the alarms registered with AlarmManager; support
 * is checked through the intents its buttons start.
 */
package com.valleno.jobsearch.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.sidenavigation.SideNavigationItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.AlarmReceiver;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.SettingsActivity;
import com.valleno.jobsearch.SignedIn;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.IntroTutorialActivity;
import com.valleno.jobsearch.views.tips.BlogActivity;
import com.valleno.jobsearch.views.utility.CustomerSupportActivity;
import com.valleno.jobsearch.views.utility.FileViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The app's shell from the start screen: the side menu, the settings reached from the action bar,
 * the expert-advice blog, customer support and the intro it opens.
 */
public class ShellTest extends ServerTest {

	/**
	 * MobileUser.authenticated is static and outlives a test, while the side-menu test's first tap
	 * expects the signed-out entry "Sign Up or Log In".
	 */
	@Before
	public void signedOut() {
		MobileUser.authenticated = false;
	}

	/** Starts the launcher screen and drops the screens it opens over itself. */
	static SearchActivity launch() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// menu and views exist when this returns.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Each getNextStartedActivity call removes one recorded intent, so the empty loop drains
		// everything the launch started; later calls see only what a tap starts.
		while (shadowOf(search).getNextStartedActivity() != null) { }
		return search;
	}

	/** Opens the side menu (if closed) from the action bar's home button, as a user does. */
	static SideNavigationView openMenu(Activity host) {
		SideNavigationView nav = (SideNavigationView) host.findViewById(R.id.side_navigation_view);
		// The home click is sent only while the list is hidden, so a menu that is already open
		// gets no second click.
		if (nav.getListView().getVisibility() != View.VISIBLE) {
			shadowOf(host).clickMenuItem(android.R.id.home);
		}
		// Fails here if the home click did not show the list.
		assertEquals(View.VISIBLE, nav.getListView().getVisibility());
		return nav;
	}

	/**
	 * Exact text match; the first match wins if two items share a text, and a missing text fails
	 * the test instead of returning null.
	 */
	static SideNavigationItem item(SideNavigationView nav, String text) {
		for (SideNavigationItem item : nav.getMenuItems()) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		throw new AssertionError("no side menu item " + text);
	}

	/** Taps the side menu item with this text and returns the screen it starts. */
	static Intent tap(Activity host, String text) {
		SideNavigationView nav = openMenu(host);
		ListView list = nav.getListView();
		// SideNavigationItem does not override equals, so indexOf finds the very instance item
		// returned and gives its row position.
		int position = nav.getMenuItems().indexOf(item(nav, text));
		// The row id comes from the adapter, which returns the item's resource id as a real tap
		// would; the click listener hides the menu before calling back, so the next tap reopens it
		// through openMenu.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		// Null when the tap started no screen.
		return shadowOf(host).getNextStartedActivity();
	}

	static String screen(Intent intent) {
		// The name is relative to the app package, so com.valleno.jobsearch.SearchActivity gives
		// ".SearchActivity".
		return intent.getComponent().getShortClassName();
	}

	@Test
	public void sideMenuOpensEachScreenAndShowsCountsAndTheUsersName() throws Exception {
		SearchActivity search = launch();
		assertEquals(".views.user.ProvenSignupLoginScreenActivity", screen(tap(search, "Sign Up or Log In")));

		// One saved cover letter, so the Cover Letters count reads 1 when the menu is opened
		// again.
		SearchDataSource data = new SearchDataSource(search);
		data.open();
		CoverLetter letter = new CoverLetter();
		letter.setTitle("Mine");
		letter.setContent("Dear team");
		letter.setCreatedDate(new java.util.Date());
		data.saveCoverLetter(letter);
		// After sign-in and naming, index 1 of the menu shows the user's first and last name where
		// the sign-up entry was.
		SignedIn.user();
		MobileUser.user.setFirstName("Ann");
		MobileUser.user.setLastName("Lee");

		SideNavigationView nav = openMenu(search);
		assertEquals("Ann Lee", nav.getMenuItems().get(1).getText());
		assertEquals(1, item(nav, "Cover Letters").getCount());
		// A count of 0 makes the adapter hide that row's count view.
		assertEquals(0, item(nav, "Favorites").getCount());
		// Pairs of menu text and the short class name its tap starts, in menu order; the size
		// check below ties the table to the whole menu.
		String[][] expected = { { "Search", ".SearchActivity" }, { "Ann Lee", ".views.user.EditProfileActivity" },
				{ "Favorites", ".views.favorites.FavoriteResultsActivity" },
				{ "Applied To", ".views.appliedto.AppliedToResultsActivity" },
				{ "Featured", ".views.featured.FeaturedResultsActivity" }, { "Resumes", ".ResumeListActivity" },
				{ "Cover Letters", ".CoverLetterListActivity" }, { "Search Tips", ".views.tips.JobTipsActivity" },
				{ "Expert Advice", ".views.tips.BlogActivity" },
				{ "Customer Support", ".views.utility.CustomerSupportActivity" } };
		assertEquals(expected.length, nav.getMenuItems().size());
		for (String[] entry : expected) {
			// The entry text is the assertion message, so a failure names the item.
			assertEquals(entry[0], entry[1], screen(tap(search, entry[0])));
		}
	}

	/**
	 * Builds what a PackageManager returns for a mail app; for example "Letters" gives package
	 * org.example.letters and activity org.example.letters.Compose.
	 */
	static ResolveInfo mailApp(String name) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = name;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example." + name.toLowerCase();
		info.activityInfo.name = info.activityInfo.packageName + ".Compose";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
		return info;
	}

	/** Installs mail apps that take an HTML ACTION_SEND. */
	static void installMailApps(String... names) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/html");
		for (String name : names) {
			// Each app is registered for the same HTML ACTION_SEND intent, in the order given; the
			// settings test expects Post before Letters.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mailApp(name));
		}
	}

	/**
	 * Finds the alarm whose PendingIntent targets AlarmReceiver; null when none is scheduled,
	 * which is how a cancel is checked.
	 */
	static ScheduledAlarm alertAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** What the list dialog does when the user picks a value: it asks the change listener. */
	static void choose(ListPreference list, String value) {
		// Mirrors the list dialog: the value is stored only when the listener returns true. The
		// preference must have a change listener.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}

	@Test
	public void settingsFromTheActionBar() throws Exception {
		// Installed before launch so the settings screen finds both apps when it builds the email
		// list.
		installMailApps("Post", "Letters");
		SearchActivity search = launch();
		shadowOf(search).clickMenuItem(R.id.menu_settings);
		// Settings is built from the intent the menu click started, so any extras it carries reach
		// the activity.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		android.content.SharedPreferences prefs = settings.getSharedPreferences("proven.properties", Context.MODE_PRIVATE);

		assertEquals("Version 1.0", settings.findPreference("version").getTitle());

		// Alerts: the daily alarm the app started is replaced by a weekly one, then cancelled.
		ListPreference alerts = (ListPreference) settings.findPreference("receive_alerts");
		assertEquals("Daily Alerts", alerts.getValue());
		// Daily alerts repeat every 8 hours: INTERVAL_HOUR 3,600,000 ms times 8 is 28,800,000 ms.
		assertEquals(AlarmManager.INTERVAL_HOUR * 8, alertAlarm().interval);
		choose(alerts, "Weekly Alerts");
		assertEquals("Weekly Alerts", alerts.getValue());
		assertEquals("Weekly Alerts", prefs.getString("alerts_setting", null));
		// Weekly is INTERVAL_DAY 86,400,000 ms times 7, which is 604,800,000 ms.
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alertAlarm().interval);
		choose(alerts, "Turn Off Alerts");
		assertNull(alertAlarm());
		assertEquals("Turn Off Alerts", prefs.getString("alerts_setting", null));

		// The email program list holds the installed mail apps; the choice is kept by package.
		ListPreference email = (ListPreference) settings.findPreference("email_preference");
		// Entries are the app labels, in the order installMailApps registered them.
		assertEquals("Post", email.getEntries()[0].toString());
		assertEquals("Letters", email.getEntries()[1].toString());
		// Values are package names, so choosing Letters stores org.example.letters.
		choose(email, "org.example.letters");
		assertEquals("org.example.letters", email.getValue());
		assertEquals("org.example.letters", prefs.getString("default_email", null));

		// Terms and privacy open in the in-app viewer.
		Preference terms = settings.findPreference("terms");
		// The click listener is called directly, as a tap would call it; it starts
		// FileViewerActivity.
		terms.getOnPreferenceClickListener().onPreferenceClick(terms);
		FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Terms of Service", viewer.getTitle().toString());
		// The viewer loads the page into its own WebView.
		assertEquals("http://www.company.example/pages/termsOfService",
				shadowOf((WebView) viewer.findViewById(R.id.FileWebView)).getLastLoadedUrl());
		Preference privacy = settings.findPreference("privacy");
		privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
		// For privacy only the title extra of the started intent is checked; the viewer is not
		// built.
		assertEquals("Privacy Policy", shadowOf(settings).getNextStartedActivity()
				.getStringExtra("com.valleno.jobsearch.FILE_TITLE"));
	}

	@Test
	public void expertAdviceLoadsTheBlog() {
		BlogActivity blog = Robolectric.buildActivity(BlogActivity.class, tap(launch(), "Expert Advice")).setup().get();
		// The blog page goes into the screen's WebView.
		assertEquals(Constants.getBlogURL(), shadowOf((WebView) blog.findViewById(R.id.BlogWebView)).getLastLoadedUrl());
		// The blog screen has its own side menu, opened by the same home button.
		assertEquals(".views.tips.JobTipsActivity", screen(tap(blog, "Search Tips")));
	}

	@Test
	public void customerSupportDialsEmailsAndShowsHowItWorks() {
		CustomerSupportActivity support = Robolectric.buildActivity(CustomerSupportActivity.class,
				tap(launch(), "Customer Support")).setup().get();

		support.findViewById(R.id.PhoneSupportButton).performClick();
		Intent dial = shadowOf(support).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in and places no call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 (555) 010-0199", dial.getDataString());

		support.findViewById(R.id.EmailSupportButton).performClick();
		// The started intent carries the SEND intent in EXTRA_INTENT, as a chooser intent does.
		Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("App Version: 1.0"));

		// Called as a layout onClick handler would be, with null for the View.
		support.howItWorks(null);
		IntroTutorialActivity intro = Robolectric.buildActivity(IntroTutorialActivity.class,
				shadowOf(support).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.TutorialPage);
		assertEquals(4, pager.getAdapter().getCount());
		boolean firstPage = false;
		// A ViewPager builds only the pages near the current one, so the loop looks for the first
		// page's title among whichever children exist rather than at a fixed index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.AboutTitle);
			firstPage |= title.getText().toString().equals("Find Your Dream Job");
		}
		assertTrue(firstPage);
		// Moving to the last page, index 3 of 4, finishes the intro.
		pager.setCurrentItem(3);
		assertTrue(intro.isFinishing());
		// Opened from support, closing the intro leads back there, not to the sign-up screen.
		assertNull(shadowOf(intro).getNextStartedActivity());
		// The support screen stays open beneath the intro.
		assertFalse(support.isFinishing());
	}
}
