/*
 * Drives the app's sharing screens under Robolectric. It covers unlocking search tips once the
 * user confirms sharing through the messaging app or an email app, and texting invites to friends
 * from the in-app contact picker. Contacts serves two fixed contact rows, and telephony switches
 * the device feature that chooses between texting and email. Tests send SMS_SENT broadcasts with
 * chosen result codes as each text's report. Each step builds the next activity from the intent
 * the previous one started, and answer checks and dismisses each dialog in turn.
 */
package com.valleno.jobsearch.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valleno.jobsearch.InviteFriendsActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.tips.JobTipsActivity;
import com.valleno.jobsearch.views.tips.ShareTipsActivity;
import com.valleno.jobsearch.views.user.ProvenStartScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the app: the search tips that unlock once shared, and invite friends, through the
 * in-app contact picker, the messaging app and an email app.
 */
public class ShareAppTest extends ServerTest {

	/**
	 * The start of every invite text; the link appended to it differs by route.
	 */
	static final String SMS_TEXT = "Hey, you should download this free job search app. It's amazing. ";

	/** The phone's contacts: two with a number. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, selection and order, and gives every query both rows as id, name and
		 * number, so three columns must be asked for.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { 1, "Ann Lee", "555-0101" });
			cursor.addRow(new Object[] { 2, "Bob Ray", "555-0102" });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Runs before each test: signed out, and with no text left over from an earlier test, so
	 * getLastSentTextMessageParams reads null until this test sends one.
	 */
	@Before
	public void signedOut() {
		MobileUser.authenticated = false;
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	static void telephony(boolean present) {
		// Whether the device has telephony chooses the sharing route: the messaging app with it,
		// email without it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the dialog on screen says this (message, or title when it has none) and presses a button. */
	static void answer(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = shadowOf(dialog).getMessage();
		// A dialog with an empty message is matched by its title instead, as the Invites Sent
		// dialog is.
		assertEquals(text, (message.length() > 0 ? message : shadowOf(dialog).getTitle()).toString());
		dialog.getButton(button).performClick();
		// Idles the main looper so that the click's effects, such as a follow-up dialog, show
		// before the next check.
		idle();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static boolean tipsShown(JobTipsActivity tips) {
		// The tip content and the unlocking panel must be in opposite states; this is checked
		// before the visibility is returned.
		assertEquals(tips.findViewById(R.id.TipContainer).getVisibility() == View.VISIBLE,
				tips.findViewById(R.id.UnlockingContainer).getVisibility() == View.GONE);
		return tips.findViewById(R.id.TipContainer).getVisibility() == View.VISIBLE;
	}

	static boolean unlockStored() {
		// The unlock is stored as the tip_search flag in the proven.properties preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("proven.properties", Context.MODE_PRIVATE)
				.getBoolean("tip_search", false);
	}

	@Test
	public void searchTipsUnlockAfterSharingWithTheMessagingApp() {
		telephony(true);
		// Opened the way a user opens it, from the launch screen's Search Tips entry.
		ActivityController<JobTipsActivity> tipsScreen = Robolectric.buildActivity(JobTipsActivity.class,
				ShellTest.tap(ShellTest.launch(), "Search Tips")).setup();
		JobTipsActivity tips = tipsScreen.get();
		assertFalse(tipsShown(tips));

		tips.shareNow(null);
		ShareTipsActivity share = start(ShareTipsActivity.class, shadowOf(tips).getNextStartedActivity());
		// With telephony, the share screen at once starts an sms: intent that carries the text and
		// the share link.
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertEquals(SMS_TEXT + Constants.getShareLink("35612"), sms.getStringExtra("sms_body"));
		// The result code is canceled here and OK in the next test; the app asks the user either
		// way, so only the answer decides.
		shadowOf(share).receiveResult(sms, Activity.RESULT_CANCELED, null);
		answer("Did you share the Proven app?", DialogInterface.BUTTON_POSITIVE);
		answer("Your search tips are now unlocked. You can access them at any time from the app menu.\n\nGood luck!",
				DialogInterface.BUTTON_POSITIVE);
		assertTrue(share.isFinishing());

		// Pausing and resuming makes the tips screen read the stored unlock again.
		tipsScreen.pause().resume();
		assertTrue(tipsShown(tips));
		assertTrue(unlockStored());
		// Unlocked tips open their entries; Expert Advice leads to BlogActivity.
		assertEquals(".views.tips.BlogActivity", ShellTest.screen(ShellTest.tap(tips, "Expert Advice")));
	}

	@Test
	public void searchTipsStayLockedWhenTheUserDidNotShare() {
		telephony(true);
		ActivityController<JobTipsActivity> tipsScreen = Robolectric.buildActivity(JobTipsActivity.class).setup();
		tipsScreen.get().shareNow(null);
		ShareTipsActivity share = start(ShareTipsActivity.class, shadowOf(tipsScreen.get()).getNextStartedActivity());
		Intent sms = shadowOf(share).getNextStartedActivity();
		// This route has no contact list: its Share button does nothing.
		share.findViewById(R.id.ShareButton).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(share).receiveResult(sms, Activity.RESULT_OK, null);
		// Answering no finishes the share screen without storing the unlock.
		answer("Did you share the Proven app?", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(share.isFinishing());
		tipsScreen.pause().resume();
		assertFalse(tipsShown(tipsScreen.get()));
		assertFalse(unlockStored());
	}

	/** The invite screen the first launch opens, with the phone's contacts in place. */
	static ProvenStartScreenActivity inviteScreen() {
		// Registers Contacts under the contacts authority so that the picker reads its two rows.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		telephony(true);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		Intent next;
		// Drains the intents of the first launch up to the invite screen, skipping any other
		// screen.
		while ((next = shadowOf(search).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(ProvenStartScreenActivity.class.getName())) {
				return start(ProvenStartScreenActivity.class, next);
			}
		}
		throw new AssertionError("the first launch opened no invite screen");
	}

	static int rows(Activity share) {
		// The rows the contact list's adapter holds after any name filter.
		return ((ListView) share.findViewById(R.id.ContactList)).getAdapter().getCount();
	}

	@Test
	public void inviteFriendsTextsThePickedContacts() {
		ProvenStartScreenActivity startScreen = inviteScreen();
		startScreen.inviteFriends(null);
		Intent inviteIntent = shadowOf(startScreen).getNextStartedActivity();
		InviteFriendsActivity invite = start(InviteFriendsActivity.class, inviteIntent);

		assertEquals(2, rows(invite));
		((EditText) invite.findViewById(R.id.SearchContactText)).setText("BO");
		assertEquals(1, rows(invite));
		// clearText empties the field and brings both rows back.
		invite.clearText(null);
		assertEquals("", ((EditText) invite.findViewById(R.id.SearchContactText)).getText().toString());
		assertEquals(2, rows(invite));

		ListView list = (ListView) invite.findViewById(R.id.ContactList);
		// Clicks position 1 with id 2, which is Bob Ray's row.
		list.performItemClick(null, 1, 2);
		invite.findViewById(R.id.ShareButton).performClick();
		assertEquals("555-0102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(SMS_TEXT + Constants.getDownloadAppUrl(), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// An OK report for the one text sent completes the invite and brings up the Invites Sent
		// dialog.
		invite.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		idle();
		answer("Invites Sent", DialogInterface.BUTTON_POSITIVE);
		assertTrue(invite.isFinishing());

		// The invite screen's result goes back to the start screen, which then opens
		// SearchActivity and finishes.
		shadowOf(startScreen).receiveResult(inviteIntent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
		assertEquals(".SearchActivity", ShellTest.screen(shadowOf(startScreen).getNextStartedActivity()));
		assertTrue(startScreen.isFinishing());
	}

	@Test
	public void contactPickerSendsOnlyToEnoughPickedContactsAndCountsOnlySentTexts() {
		ProvenStartScreenActivity startScreen = inviteScreen();
		startScreen.inviteFriends(null);
		InviteFriendsActivity invite = start(InviteFriendsActivity.class, shadowOf(startScreen).getNextStartedActivity());

		// Sharing with nobody picked is refused with a dialog, and no text is sent.
		invite.findViewById(R.id.ShareButton).performClick();
		answer("You must choose at least 1 contact.", DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// Picked then unpicked is not picked.
		ListView list = (ListView) invite.findViewById(R.id.ContactList);
		list.performItemClick(null, 0, 1);
		list.performItemClick(null, 0, 1);
		list.performItemClick(null, 1, 2);
		invite.findViewById(R.id.ShareButton).performClick();
		assertEquals("555-0102", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// A failed report is shown as a toast; the earlier dialog stays dismissed and the screen
		// stays open.
		invite.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		idle();
		assertEquals("Generic failure", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(invite.isFinishing());

		// Two picked, sent from the menu: one text sent and one failed is not all sent.
		list.performItemClick(null, 0, 1);
		shadowOf(invite).clickMenuItem(R.id.menu_share);
		// One OK report out of two is not enough for the success dialog.
		sent(invite, Activity.RESULT_OK);
		assertFalse(invitesSent());
		sent(invite, SmsManager.RESULT_ERROR_NO_SERVICE);
		// Sent again: the text sent before does not count for this time.
		invite.findViewById(R.id.ShareButton).performClick();
		// The second round needs two new OK reports, because the earlier OK report is not carried
		// over.
		sent(invite, Activity.RESULT_OK);
		assertFalse(invitesSent());
		sent(invite, Activity.RESULT_OK);
		answer("Invites Sent", DialogInterface.BUTTON_POSITIVE);
	}

	static void sent(Activity share, int result) {
		// Sends an SMS_SENT report with this result code and idles so that the screen handles it.
		share.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, result, null, null);
		idle();
	}

	static boolean invitesSent() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only while the latest dialog is showing and its title is Invites Sent.
		return dialog.isShowing() && "Invites Sent".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	@Test
	public void withoutTelephonyTheAppIsSharedByEmail() {
		// Telephony is not switched on in this test, so sharing takes the email route.
		JobTipsActivity tips = Robolectric.buildActivity(JobTipsActivity.class).setup().get();
		tips.shareNow(null);
		Intent shareIntent = shadowOf(tips).getNextStartedActivity();
		// With no email app installed, the share screen shows this notice.
		start(ShareTipsActivity.class, shareIntent);
		answer("No email program was found on this device. Please set up an email account first.",
				DialogInterface.BUTTON_POSITIVE);

		// Installs two mail apps for the chooser to list.
		ShellTest.installMailApps("Post", "Letters");
		ShareTipsActivity share = start(ShareTipsActivity.class, shareIntent);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share app with...", shadowOf(chooser).getTitle().toString());
		// Item 1 is the second app listed, whose compose activity receives the email.
		shadowOf(chooser).clickOnItem(1);
		Intent email = shadowOf(share).getNextStartedActivity();
		assertEquals("org.example.letters.Compose", email.getComponent().getClassName());
		assertEquals("You should check out this great app", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String link = Constants.getShareLink("35612");
		assertEquals("Check out the Proven Job Search App for Android: " + link + "\n\n\nDownload the app: "
				+ Constants.getDownloadAppUrl(), email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		shadowOf(share).receiveResult(email, Activity.RESULT_OK, null);
		answer("Did you share the Proven app?", DialogInterface.BUTTON_POSITIVE);
		answer("Your search tips are now unlocked. You can access them at any time from the app menu.\n\nGood luck!",
				DialogInterface.BUTTON_POSITIVE);
		assertTrue(share.isFinishing());

		// The email program chosen in Settings is used without asking.
		share.getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit().putString("default_email", "org.example.post").commit();
		// A new share screen reads the stored default_email package and starts that app's compose
		// activity with no chooser.
		share = start(ShareTipsActivity.class, shareIntent);
		assertEquals("org.example.post.Compose", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}
}
