package com.valleno.jobsearch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.valleno.jobsearch.db.DbHelper;
import com.valleno.jobsearch.util.MobileUser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;

/**
 * Base of the tests that run the app against the stand-in servers: starts them once, before the
 * Application is created, and points the app's settings at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected static StubServers servers;

	@BeforeClass
	public static void startServers() throws IOException {
		if (servers == null) {
			servers = StubServers.start(0, null);
			servers.useFromApp();
		}
	}

	/**
	 * The app keeps its database, sync manager and sign-in in statics, which outlive a test in
	 * this JVM: drop them, so that the next test's application starts as a fresh install.
	 */
	@After
	public void forgetTheAppsState() throws Exception {
		waitForBackgroundTasks();
		SignedIn.freshSyncManager();
		dropDatabase(true);
		MobileUser.authenticated = false;
	}

	/** A loader of an earlier test may still have opened the database of that test's application. */
	@Before
	public void dropAnEarlierTestsDatabase() throws Exception {
		dropDatabase(false);
	}

	/**
	 * A loader still running would open the database again, for this test's application, while
	 * the next test opens its own (the helper keeps its folder in a static).
	 */
	private static void waitForBackgroundTasks() throws Exception {
		Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
		loaders.setAccessible(true);
		long end = System.currentTimeMillis() + 20000;
		for (Object executor : new Object[] { loaders.get(null), AsyncTask.THREAD_POOL_EXECUTOR }) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
			while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
	}

	private static void dropDatabase(boolean always) throws Exception {
		Field field = DbHelper.class.getDeclaredField("dbHelper");
		field.setAccessible(true);
		DbHelper helper = (DbHelper) field.get(null);
		Field context = DbHelper.class.getDeclaredField("dbContext");
		context.setAccessible(true);
		if (helper != null && (always || ((Context) context.get(helper)).getApplicationContext() != RuntimeEnvironment.getApplication())) {
			helper.close();
			field.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
