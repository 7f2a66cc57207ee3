/*
 * Periodically reminds the user about new jobs, unless they have reported being hired after their
 * latest application. startAlarm schedules a repeating broadcast to this class, and cancelAlarm
 * removes it using the matching intent. onReceive reads the stored hired date and compares it with
 * the newest application. If the user has any saved searches, showApplicationNotification then
 * posts the reminder.
 */
package com.valleno.jobsearch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.util.CheckpointLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class ApplicationAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * A stored hired_date must match this pattern exactly, including the two spaces after the
	 * comma, or parsing fails.
	 */
	private static final String DATE_FORMATTER = "yyyy-MM-dd,  hh:mm:ssa zzz";
	private SearchDataSource dataSource;
	private Context context;


	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, ApplicationAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	public void startAlarm(Context context) {

		Calendar calendar = Calendar.getInstance();
		long alarmInterval = AlarmManager.INTERVAL_DAY * 4;

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ApplicationAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// The first broadcast fires four days from now, then every four days after that.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + alarmInterval, alarmInterval, pi);
	}
		


	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		String rawDate = context.getSharedPreferences("proven.properties", Context.MODE_PRIVATE).getString("hired_date", "");
		dataSource = new SearchDataSource(context);
		dataSource.open();
		
		// An empty hired_date means none was recorded, so the date check is skipped.
		if (rawDate.length() > 0) {
			
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
			Date date;
			try {
				date = formatter.parse(rawDate);
				Application application = dataSource.getLatestApplication();
				// If a hired date exists but there are no applications, no notification is shown.
				if (application == null) {
					return;
				}
				// A hired date later than the newest application's creation date suppresses the
				// reminder; an equal date does not.
				if (date.compareTo(application.getCreatedDate()) > 0) {
					return;
				}
			} catch (ParseException e) {
				// A date that fails to parse falls through to the query check, as if none were
				// stored.
				e.printStackTrace();
			}
		}
		
		int jobSearchCount = dataSource.getQueryCount();
		
		// The reminder is shown only when at least one search query is saved.
		if (jobSearchCount != 0) {
			showApplicationNotification();
		}
	}

	
	private void showApplicationNotification() {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("com.valleno.jobsearch.NOTIFICATION_TYPE", "com.valleno.jobsearch.APPLICATION_NOTIFICATION_TYPE");
		intent.putExtra(AlarmReceiver.FROM_NOTIFICATION, true);			
		// Uses the same id scheme as the alert notifications: a non-negative value from the
		// clock's low 28 bits serves as both request code and notification id, so reminders do not
		// overwrite each other.
		int iUniqueId = (int)(System.currentTimeMillis() & 0xfffffff);
		PendingIntent pIntent = PendingIntent.getActivity(context, iUniqueId, intent, PendingIntent.FLAG_ONE_SHOT);
		
		String text = "You have new jobs.";
		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("Notification Type", "Applied");
		
		CheckpointLogger.getInstance().passCheckpoint("Sent Notification", properties);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = AlarmReceiver.buildNotification(context, mNotificationManager, "View New Jobs", text, pIntent);
		notification.contentIntent = pIntent;
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(iUniqueId, notification);
	}
}
