/*
 * Robolectric tests of the account screens: sign-up, log-in, password reset, profile edits, sync
 * and log-out. Each test builds the screens with Robolectric.buildActivity, fills fields or
 * presses Done, buttons and links, then uses waitFor to wait for the asynchronous server calls. It
 * then checks three places: the static MobileUser state, the "proven.properties" preferences, and
 * the account and mail records the API holds. Tests that need an existing account take its email
 * from SignedIn.user(), then log out so the screens start signed out.
 */
package com.valleno.jobsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.resumes.ImportResumeFromComputerActivity;
import com.valleno.jobsearch.views.user.CreateAccountActivity;
import com.valleno.jobsearch.views.user.EditProfileActivity;
import com.valleno.jobsearch.views.user.LoginActivity;
import com.valleno.jobsearch.views.user.ProvenSignupLoginScreenActivity;
import com.valleno.jobsearch.views.user.ProvenStartScreenActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, profile and log out against the stand-in API. */
public class AccountsTest extends ServerTest {

	/**
	 * Runs before every test, so no test inherits a signed-in user, stored account keys or an
	 * earlier SyncManager.
	 */
	@Before
	public void signedOut() throws Exception {
		SignedIn.freshSyncManager();
		MobileUser.logout(RuntimeEnvironment.getApplication());
	}

	/**
	 * The nanoTime suffix gives a new address on each call, so sign-ups do not collide with
	 * accounts created earlier in the run.
	 */
	private static String newEmail() {
		return "acc" + System.nanoTime() + "@example.com";
	}

	/**
	 * Sets the text directly, without key events, so nothing fires until done() or a button is
	 * used.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Presses the keyboard's Done on the field. */
	private static void done(Activity activity, int id) {
		((TextView) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Each call takes the next intent off the activity's started queue, so repeated calls return
	 * the started screens in order; null when none is left.
	 */
	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * The same preferences file that MobileUser.logout clears, so assertions see the stored
	 * account keys.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
	}

	/**
	 * Searches the API's account list by email; returns null when no account matches, which the
	 * create-account test relies on.
	 */
	private static JSONObject account(String email) throws Exception {
		for (int i = 0; i < servers.getApi().getAccounts().length(); i++) {
			JSONObject a = servers.getApi().getAccounts().getJSONObject(i);
			if (a.getString("email").equals(email)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Matching on the title, not just on any alert, keeps an older alert still reported as the
	 * latest from satisfying the wait.
	 */
	private static AlertDialog waitForAlert(String title) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Hands the href straight to the WebView's client, as if the link were tapped; the screens
	 * branch on values such as "sync", "logout" and "forgot_password".
	 */
	private static void clickLink(Activity activity, int webViewId, String href) {
		WebView webView = (WebView) activity.findViewById(webViewId);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href);
	}

	/**
	 * A signed-out launch starts two screens in this order: the sign-up gate, flagged as a splash
	 * launch, then the start screen.
	 */
	@Test
	public void signedOutLaunchSignsUpWithDoneAndReturnsToSearch() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		Intent gateIntent = shadowOf(search).getNextStartedActivity();
		assertEquals(ProvenSignupLoginScreenActivity.class.getName(), gateIntent.getComponent().getClassName());
		assertTrue(gateIntent.getBooleanExtra(SearchActivity.SPLASH_SCREEN_LAUNCH, false));
		Intent firstLaunchIntent = shadowOf(search).getNextStartedActivity();
		assertEquals(ProvenStartScreenActivity.class.getName(), firstLaunchIntent.getComponent().getClassName());

		ProvenSignupLoginScreenActivity gate = Robolectric.buildActivity(ProvenSignupLoginScreenActivity.class, gateIntent).setup().get();
		String email = newEmail();
		type(gate, R.id.EmailText, email);
		type(gate, R.id.PasswordText, "pass123");
		done(gate, R.id.PasswordText);
		// Taken right after Done, before waiting, so the test can later check that this progress
		// dialog was dismissed when the gate finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(gate::isFinishing);

		assertFalse(progress.isShowing());
		assertEquals(SearchActivity.class.getName(), started(gate));
		assertTrue(MobileUser.authenticated);
		assertEquals(email, prefs().getString("email", ""));
		assertEquals("pass123", account(email).getString("password"));
		// The sign-up's sync runs through the SyncManager the side menu created, to its end.
		waitFor(() -> SyncManager.lastSyncDate > 0);
		// The invite start screen under the sign-up screen closes once the user is signed in.
		assertTrue(Robolectric.buildActivity(ProvenStartScreenActivity.class, firstLaunchIntent).setup().get().isFinishing());
	}

	@Test
	public void signUpShowsTheServersMessageForATakenEmailOrAnEmptyPassword() throws Exception {
		// The signed-in account's email serves as the taken address; logging out lets the gate run
		// signed out.
		String taken = SignedIn.user();
		MobileUser.logout(RuntimeEnvironment.getApplication());
		ProvenSignupLoginScreenActivity gate = Robolectric.buildActivity(ProvenSignupLoginScreenActivity.class).setup().get();

		type(gate, R.id.EmailText, taken);
		type(gate, R.id.PasswordText, "other1");
		gate.createAccount(null);
		assertEquals("An account already exists for this email address.", message(waitForAlert("Cannot Create Account")));

		// Both failures use the title "Cannot Create Account", so without the reset the first
		// alert would satisfy the second wait at once.
		ShadowAlertDialog.reset();
		type(gate, R.id.EmailText, newEmail());
		type(gate, R.id.PasswordText, "");
		gate.createAccount(null);
		assertEquals("Please enter a password.", message(waitForAlert("Cannot Create Account")));
		// After both rejected attempts the user stays signed out and the gate stays open.
		assertFalse(MobileUser.authenticated);
		assertFalse(gate.isFinishing());
	}

	@Test
	public void createAccountScreenFromSignedOutImportReturnsThere() throws Exception {
		ImportResumeFromComputerActivity importScreen = Robolectric.buildActivity(ImportResumeFromComputerActivity.class).setup().get();
		// Asking to sync from the import screen while signed out leads to the create-account
		// screen.
		importScreen.syncAccount(null);
		Intent intent = shadowOf(importScreen).getNextStartedActivity();
		assertEquals(CreateAccountActivity.class.getName(), intent.getComponent().getClassName());

		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
		String email = newEmail();
		type(create, R.id.EmailText, email);
		type(create, R.id.PasswordText, "pass123");
		done(create, R.id.PasswordText);
		waitFor(create::isFinishing);
		assertTrue(MobileUser.authenticated);
		assertEquals(email, prefs().getString("email", ""));
		// The account exists in the API's records, not only in local preferences.
		assertTrue(account(email) != null);
	}

	@Test
	public void logInRejectsAWrongPasswordAndAcceptsTheRightOne() throws Exception {
		String email = SignedIn.user();
		MobileUser.logout(RuntimeEnvironment.getApplication());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		type(login, R.id.EmailText, email);
		type(login, R.id.PasswordText, "wrong");
		done(login, R.id.PasswordText);
		// A wrong password leaves the screen open, so the same activity is reused for the second
		// attempt.
		assertEquals("Please check that your email and password are correct.", message(waitForAlert("Cannot Log In")));
		assertFalse(MobileUser.authenticated);

		// "secret1" is the password of the account SignedIn.user() created.
		type(login, R.id.PasswordText, "secret1");
		done(login, R.id.PasswordText);
		waitFor(login::isFinishing);
		assertTrue(MobileUser.authenticated);
		assertEquals(email, prefs().getString("email", ""));
		assertEquals("secret1", prefs().getString("password", ""));
	}

	@Test
	public void forgotPasswordSendsTheResetMail() throws Exception {
		String email = SignedIn.user();
		MobileUser.logout(RuntimeEnvironment.getApplication());
		// The mail count before the request; the reset mail is expected at that index, appended
		// after it.
		int mails = servers.getApi().getMail().length();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		clickLink(login, R.id.ForgotPasswordText, "forgot_password");
		// The reset dialog opened by the link is the latest dialog; its own ForgotPasswordText
		// field takes the email.
		Dialog reset = ShadowDialog.getLatestDialog();
		((TextView) reset.findViewById(R.id.ForgotPasswordText)).setText(email);
		reset.findViewById(R.id.ButtonReset).performClick();

		assertTrue(message(waitForAlert("Password Reset")).startsWith("Password recovery e-mail has been sent."));
		assertEquals(email, servers.getApi().getMail().getJSONObject(mails).getString("to"));
	}

	@Test
	public void profileUpdatesNameEmailAndPassword() throws Exception {
		SignedIn.user();
		EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		String email = newEmail();
		// The profile is saved with a new email, so the server account is then looked up under
		// that new address.
		type(profile, R.id.FirstNameText, "Ada");
		type(profile, R.id.LastNameText, "Lovelace");
		type(profile, R.id.EmailText, email);
		done(profile, R.id.EmailText);
		waitFor(() -> "Profile has been updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Ada", account(email).getString("fname"));
		assertEquals("Lovelace", prefs().getString("lastName", ""));
		assertEquals(email, MobileUser.user.getEmail());

		profile.changePassword(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.Password1Text)).setText("newpass1");
		((TextView) dialog.findViewById(R.id.Password2Text)).setText("newpass2");
		// Mismatched passwords only raise an alert; the dialog stays, and the same one is reused
		// with matching values.
		dialog.findViewById(R.id.ButtonSaveLetter).performClick();
		assertEquals("Passwords do not match.", message(waitForAlert("Password Problem")));
		((TextView) dialog.findViewById(R.id.Password2Text)).setText("newpass1");
		dialog.findViewById(R.id.ButtonSaveLetter).performClick();
		waitFor(() -> "Password has been updated.".equals(ShadowToast.getTextOfLatestToast()));
		// The new password is stored both on the server and in preferences.
		assertEquals("newpass1", account(email).getString("password"));
		assertEquals("newpass1", prefs().getString("password", ""));
	}

	@Test
	public void profileSyncLinkSyncsAndLogOutClearsTheUser() throws Exception {
		SignedIn.user();
		EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

		clickLink(profile, R.id.SyncWebView, "sync");
		waitFor(() -> SyncManager.lastSyncDate > 0);

		// Logging out needs no waiting: the screen finishes and the user and stored keys are
		// cleared at once.
		clickLink(profile, R.id.LogoutText, "logout");
		assertTrue(profile.isFinishing());
		assertFalse(MobileUser.authenticated);
		assertEquals("", MobileUser.user.getEmail());
		assertFalse(prefs().contains("email"));
		assertFalse(prefs().contains("password"));
	}
}
