/*
 * Runs the resume, cover letter, job application and favorites sync operations on one background
 * thread and reports progress to registered Android Handlers. Each public do*Sync method builds a
 * list of operations and passes it to the private doSync, which starts a new SyncQueue thread only
 * if no sync is running and MobileUser.authenticated is true. A request made while a sync runs is
 * dropped, not queued. The thread pulls and then pushes each operation in order, records a
 * per-type pull time in a static field and in the private preferences file, and signals that
 * type's handlers. When the thread ends it clears currentlySyncing and sends an empty status to
 * the general handlers.
 */
package com.valleno.jobsearch.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.valleno.jobsearch.util.MobileUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncManager {
	private SyncQueue backgroundQueue;
	private Context context;
	/**
	 * Last text given to setStatus; fireHandlers sends it to each general handler as Message.obj.
	 */
	private String status;
	private boolean currentlySyncing;
	private List<Handler> handlers;
	private List<Handler> resumeSyncHandlers;
	private List<Handler> favoriteSyncHandlers;
	private List<Handler> letterSyncHandlers;
	private List<Handler> applicationSyncHandlers;
	/**
	 * Pull times are in whole seconds since the epoch (currentTimeMillis / 1000). Each stays 0
	 * until a sync of that type succeeds in this process, and is also saved under a preference key
	 * with the same name.
	 */
	public static long lastApplicationPullDate = 0;
	public static long lastResumesPullDate = 0;
	public static long lastLettersPullDate = 0;
	public static long lastFavoritesPullDate = 0;
	public static long lastSyncDate = 0;

	private static SyncManager syncManager = null;

	private SyncManager(Context context) {
		this.context = context;
		status = "";
		// Copy-on-write lists let the UI thread add or remove handlers while the sync thread is
		// looping over them: the loop walks a snapshot, so no ConcurrentModificationException is
		// thrown.
		handlers = new CopyOnWriteArrayList<Handler>();
		resumeSyncHandlers = new CopyOnWriteArrayList<Handler>();
		favoriteSyncHandlers = new CopyOnWriteArrayList<Handler>();
		letterSyncHandlers = new CopyOnWriteArrayList<Handler>();
		applicationSyncHandlers = new CopyOnWriteArrayList<Handler>();
	}

	/**
	 * Only the first call's context is kept, and it is used for every later sync and preference
	 * write; contexts passed on later calls are ignored.
	 */
	public static SyncManager getInstance(Context context) {
		if (syncManager == null) {
			syncManager = new SyncManager(context);
		}
		return syncManager;
	}

	public void addHandler(Handler handler) {
		handlers.add(handler);
	}

	public void addResumeSyncHandler(Handler handler) {
		resumeSyncHandlers.add(handler);
	}

	public void addFavoriteSyncHandler(Handler handler) {
		favoriteSyncHandlers.add(handler);
	}

	public void addApplicationSyncHandler(Handler handler) {
		applicationSyncHandlers.add(handler);
	}
	
	public void addLetterSyncHandler(Handler handler) {
		letterSyncHandlers.add(handler);
	}

	private synchronized void fireHandlers() {
		for (Handler handler : handlers) {
			// Each handler gets its own Message, because one Message object cannot sit in two
			// message queues at once.
			Message msg = new Message();
			msg.obj = status;
			handler.sendMessage(msg);
		}
	}

	private void fireResumeHandlers() {
		for (Handler handler : resumeSyncHandlers) {
			// Per-type handlers receive an empty message with what = 0. It carries no data and
			// only signals that the data can be reloaded.
			handler.sendEmptyMessage(0);
		}
	}

	private void fireFavoriteHandlers() {
		for (Handler handler : favoriteSyncHandlers) {
			handler.sendEmptyMessage(0);
		}
	}

	private void fireApplicationHandlers() {
		for (Handler handler : applicationSyncHandlers) {
			handler.sendEmptyMessage(0);
		}
	}
	
	private void fireLetterHandlers() {
		for (Handler handler : letterSyncHandlers) {
			handler.sendEmptyMessage(0);
		}
	}

	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	public void removeResumeHandler(Handler handler) {
		resumeSyncHandlers.remove(handler);
	}
	
	public void removeLetterHandler(Handler handler) {
		letterSyncHandlers.remove(handler);
	}

	public void removeApplicationHandler(Handler handler) {
		applicationSyncHandlers.remove(handler);
	}

	public void removeFavoriteHandler(Handler handler) {
		favoriteSyncHandlers.remove(handler);
	}

	public boolean isCurrentlySyncing() {
		return currentlySyncing;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
		// Notifies on the caller's thread; each handler then receives the message on its own
		// looper.
		fireHandlers();
	}

	public void doResumesSync() {
		List<ISyncOperation> operations = new ArrayList<ISyncOperation>();
		operations.add(new ResumeSyncOperation(context));
		doSync(operations);
	}
	
	public void doCoverLettersSync() {
		List<ISyncOperation> operations = new ArrayList<ISyncOperation>();
		operations.add(new CoverLetterSyncOperation(context));
		doSync(operations);
	}

	public void doApplicationsSync() {
		List<ISyncOperation> operations = new ArrayList<ISyncOperation>();
		operations.add(new JobApplicationSyncOperation(context));
		doSync(operations);
	}

	public void doFavoritesSync() {
		List<ISyncOperation> operations = new ArrayList<ISyncOperation>();
		operations.add(new FavoritesSyncOperation(context));
		doSync(operations);
	}

	/**
	 * The four operations run in this order, and four is the count TOTAL_SYNC_OPERATIONS expects
	 * before lastSyncDate is recorded.
	 */
	public void doSync() {
		List<ISyncOperation> operations = new ArrayList<ISyncOperation>();
		operations.add(new ResumeSyncOperation(context));
		operations.add(new CoverLetterSyncOperation(context));
		operations.add(new JobApplicationSyncOperation(context));
		operations.add(new FavoritesSyncOperation(context));
		doSync(operations);
	}

	private void doSync(List<ISyncOperation> operations) {
		// Because of this guard, a second request while currentlySyncing is true does nothing.
		if (!currentlySyncing && MobileUser.authenticated) {
			backgroundQueue = null;
			// A Thread can be started only once, so every sync needs a new SyncQueue.
			backgroundQueue = new SyncQueue();
			for (ISyncOperation operation : operations) {
				backgroundQueue.addToQueue(operation);
			}
			// The flag is set before start(). Otherwise a very short run could reset it to false
			// first and then be overwritten with true, leaving it stuck.
			currentlySyncing = true;
			backgroundQueue.start();
		}
	}

	class SyncQueue extends Thread {
		private Queue<ISyncOperation> queue;
		/**
		 * A single-type sync can reach a count of 1 at most, so only the full doSync, with all
		 * four pulls returning true, writes lastSyncDate.
		 */
		private static final int TOTAL_SYNC_OPERATIONS = 4;

		public SyncQueue() {
			queue = new LinkedList<ISyncOperation>();
		}

		/**
		 * All adds happen before start(), and start() makes them visible to run() on the new
		 * thread.
		 */
		public synchronized void addToQueue(ISyncOperation operation) {
			this.queue.add(operation);
		}

		public void run() {
			// Remove each serialized operation and perform it.
			int count = 0;
			while (queue.size() > 0) {
				ISyncOperation operation = queue.remove();
				// first do a pull to see if there is anything new
				if (operation.pull()) {
					// if there is then do a push of the local items
					operation.push();
					// Only pull() returning true is counted; the result of push() is never
					// checked.
					count++;
					// Matching uses the exact class, so a subclass of one of these operations
					// would be pushed and counted but would stamp no time and fire no handlers.
					if (operation.getClass().equals(ResumeSyncOperation.class)) {
						// set the last resume pull date
						lastResumesPullDate = System.currentTimeMillis() / 1000;
						updateTimestamp("lastResumesPullDate",
								lastResumesPullDate);
						fireResumeHandlers();
					} else if (operation.getClass().equals(
							JobApplicationSyncOperation.class)) {
						// set the last application pull date
						lastApplicationPullDate = System.currentTimeMillis() / 1000;
						updateTimestamp("lastApplicationPullDate",
								lastApplicationPullDate);
						fireApplicationHandlers();
					} else if (operation.getClass().equals(
							FavoritesSyncOperation.class)) {
						// set the last favorites pull date
						lastFavoritesPullDate = System.currentTimeMillis() / 1000;
						updateTimestamp("lastFavoritesPullDate",
								lastFavoritesPullDate);
						fireFavoriteHandlers();
					} else if (operation.getClass().equals(
							CoverLetterSyncOperation.class)) {
						// set the last letters pull date
						lastLettersPullDate = System.currentTimeMillis() / 1000;
						updateTimestamp("lastLettersPullDate",
								lastLettersPullDate);
						fireLetterHandlers();
					}
				}
			}
			// Example: in a full sync where the favorites pull returns false, count ends at 3, so
			// lastSyncDate and its preference keep their old values.
			if (count == TOTAL_SYNC_OPERATIONS) {
				// Everything was synced successfully so record the sync date
				lastSyncDate = System.currentTimeMillis() / 1000;
				SharedPreferences  mPrefs = context.getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
   			 	SharedPreferences.Editor ed = mPrefs.edit();
   			 	ed.putLong("lastSyncDate", SyncManager.lastSyncDate);
   			 	ed.commit();
			}
			// Cleared before setStatus, so handlers that react to the empty status already see
			// isCurrentlySyncing() as false.
			currentlySyncing = false;
			setStatus("");
		}

		private void updateTimestamp(String field, long value) {
			// Writes to the same preferences file as lastSyncDate. commit() blocks, which happens
			// here on the sync thread rather than the UI thread.
			SharedPreferences mPrefs = context.getSharedPreferences(
					"proven.properties", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putLong(field, value);
			ed.commit();
		}
	}

}
