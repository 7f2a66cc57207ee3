package com.valleno.jobsearch;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.MobileUser;

import java.lang.reflect.Field;

/**
 * Test helper: a signed-in user. as(email, password) creates the account on the stand-in API through
 * ProvenAPI.createAccount (an account that already exists is kept) and stores what a log-in stores
 * (LoginActivity.saveLoginInfo: the keys in "proven.properties", MobileUser.user, authenticated),
 * without starting a sync. Call it from a ServerTest (the servers must be running).
 */
public class SignedIn {

	private static int count;

	/** Signs in a new account with a unique email; returns the email (password "secret1"). */
	public static String user() throws Exception {
		String email = "user" + System.nanoTime() + "-" + (++count) + "@example.com";
		as(email, "secret1");
		return email;
	}

	public static void as(String email, String password) throws Exception {
		freshSyncManager();
		MobileUser.user.clear();
		final String[][] reply = new String[1][];
		ProvenAPI.createAccount(email, password, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				reply[0] = (String[]) object;
			}
		});
		ServerTest.waitFor(() -> reply[0] != null);

		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor e = context.getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit();
		e.putString("password", password);
		e.putString("email", email);
		e.putString("firstName", "");
		e.putString("lastName", "");
		e.putLong("facebookUserId", 0);
		e.putString("facebookAccessToken", "");
		e.commit();
		MobileUser.authenticated = true;
		MobileUser.user.setEmail(email);
		MobileUser.user.setPassword(password);
	}

	/**
	 * Drops the SyncManager singleton (and its handlers), so the next getInstance keeps this
	 * test's context rather than an earlier test's; waits for a running sync to end first.
	 */
	public static void freshSyncManager() throws Exception {
		Field field = SyncManager.class.getDeclaredField("syncManager");
		field.setAccessible(true);
		SyncManager old = (SyncManager) field.get(null);
		if (old != null) {
			ServerTest.waitFor(() -> !old.isCurrentlySyncing());
		}
		field.set(null, null);
	}
}
