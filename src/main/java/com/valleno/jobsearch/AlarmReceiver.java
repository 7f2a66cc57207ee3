/*
 * Runs scheduled background job searches for every saved query that has alerts turned on, and
 * posts one notification per query. startAlarm and cancelAlarm build the same broadcast
 * PendingIntent, with request code 0 aimed at this class, so a cancel matches what start scheduled
 * and a new start replaces the old schedule. Each broadcast lands in onReceive, which stores the
 * context and fresh helpers in fields. A background task then downloads, parses and saves results
 * for each query, and showNotification reports how many job posts that save added.
 */
package com.valleno.jobsearch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.valleno.jobsearch.adapters.CraigslistCategoryAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.BeyondUtil;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.SimplyHiredUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String FROM_NOTIFICATION = "com.valleno.jobsearch.FROM_NOTIFICATION";

	private SearchDataSource dataSource;
	private Context context;
	private DownloadWebpage downloadWebpage;
	private CraigslistCategoryAdapter categoryAdapter;

	/**
	 * Stops the alert alarm; this works only because the intent and request code match the ones
	 * startAlarm uses.
	 */
	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	 * "Daily Alerts" repeats every 8 hours; any other type repeats weekly, with the start moved to
	 * day-of-week 2 (Monday). Either way the first trigger is 9:00:00, two days after that date.
	 */
	public void startAlarm(Context context, String alertType) { 

		Calendar calendar = Calendar.getInstance();
		long interval;

		if ("Daily Alerts".equals(alertType)) {
			interval = AlarmManager.INTERVAL_HOUR * 8;
		} else {
			interval = AlarmManager.INTERVAL_DAY * 7;
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}

		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Example: with a weekly type, the date first moves to Monday of the calendar's current
		// week, and adding two days makes the first trigger that week's Wednesday at 9:00.
		calendar.add(Calendar.DAY_OF_MONTH, 2);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Kept in a field because showNotification reads this rather than a parameter.
		this.context = context;

		downloadWebpage = new DownloadWebpage();
		dataSource = new SearchDataSource(context);
		categoryAdapter = new CraigslistCategoryAdapter(context);

		// Network and database work run inside this task, off the main thread; onReceive returns
		// as soon as the task is queued.
		new AsyncTask<Object, Object, Object>() {
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Opened only when needed, so a source that is already open is reused.
				if(!dataSource.isOpen()) {
					dataSource.open();
				}

				Cursor cursor = dataSource.getQueriesWithAlerts();	
				if (cursor != null && !cursor.isClosed()) {
					while(cursor.moveToNext()) {
						// Counting posts before and after the save gives the number this query
						// added; for example, 120 before and 124 after reports 4.
						int count = dataSource.getJobPostCount();
						SearchQuery query = dataSource.cursorToSearchQuery(cursor);
						updateSearchResults(query);
						int newCount = dataSource.getJobPostCount();
						showNotification(newCount - count , query);
					}
					cursor.close();
				}
				return null;
			}

		}.execute();
	}

	private void showNotification(int count, SearchQuery query) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId());
		intent.putExtra(FROM_NOTIFICATION, true);
		// Keeping the low 28 bits of the clock gives a non-negative id. Using it as both the
		// request code and the notification id gives each notification its own PendingIntent, so
		// it does not replace earlier ones.
		int iUniqueId = (int)(System.currentTimeMillis() & 0xfffffff);
		PendingIntent pIntent = PendingIntent.getActivity(context, iUniqueId, intent, PendingIntent.FLAG_ONE_SHOT);
		String jobString = "jobs";
		if (count == 1) {
			jobString = "job";
		}
		String text;
		// Keyword searches read like "Found 4 new nurse jobs in <location>". Craigslist queries
		// without keywords name the category instead of "jobs", and other queries without keywords
		// just say jobs.
		if (query.getKeywords().length() > 0) {
			text = "Found " + String.valueOf(count) + " new " + query.getKeywords() + " " + jobString + " in " + query.getLocationName();
		} else {

			// query type 0 is a Craigslist search
			if (query.getQueryType() == 0) {
				text = "Found " + String.valueOf(count) + " new " + categoryAdapter.getCategoryByKey(query.getCategory()) + " in " + query.getLocationName();
			} else {
				text = "Found " + String.valueOf(count) + " new " + jobString + " in " + query.getLocationName();
			}

		}

		// Hashtable rejects null values, so these getters must not return null here.
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("keywords", query.getKeywords());
		properties.put("category", query.getCategory());
		properties.put("location", query.getLocationName());
		properties.put("query_type", "craigslist");
		properties.put("Notification Type", "Background Update");

		CheckpointLogger.getInstance().passCheckpoint("Sent Notification", properties);
		// The email goes out only when the current user has a non-empty email address.
		if (MobileUser.user.getEmail().length() > 0) {
			CheckpointLogger.getInstance().passCheckpoint("Sent Email Notification", properties);
			ProvenAPI.notifyUserByEmail(MobileUser.user.getEmail(), count, query, categoryAdapter.getCategoryByKey(query.getCategory()));
		}
				
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = AlarmReceiver.buildNotification(context, mNotificationManager, "Proven Job Search", text, pIntent);
		notification.contentIntent = pIntent;
		notification.defaults |= Notification.DEFAULT_ALL;
		// Auto-cancel removes the notification when it is tapped; only-alert-once keeps updates to
		// it from sounding again.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(iUniqueId, notification);
	}

	private void updateSearchResults(SearchQuery query) {
		try {	
			// On IOException nothing is saved, so the caller's before-and-after count difference
			// is zero for this query.
			String rawResults = downloadWebpage.downloadUrl(query.getSearchUrl());
			List<SearchResult> results;
			// query types: 0 Craigslist, 2 SimplyHired, otherwise Beyond
			if (query.getQueryType() == 0) {
				results = CraigslistUtil.parseSearchResults(rawResults, query.getLocationUrl());
			} else if (query.getQueryType() == 2) {
				results = SimplyHiredUtil.parseSearchResults(rawResults);
			} else {
				results = BeyondUtil.parseSearchResults(rawResults);
			}

			dataSource.saveSearchResults(query.getId(), results);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The notification the alarms show: the ticker and text, the title, and the intent it opens.
	 * Since Android 8 a notification is shown only under a channel.
	 */
	static Notification buildNotification(Context context, NotificationManager manager, String title, String text, PendingIntent pIntent) {
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel("jobs", "Job Search", NotificationManager.IMPORTANCE_DEFAULT));
		return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "jobs") : new Notification.Builder(context))
				.setSmallIcon(R.drawable.ic_launcher).setTicker(text).setContentTitle(title).setContentText(text)
				.setContentIntent(pIntent).getNotification();
	}
}
