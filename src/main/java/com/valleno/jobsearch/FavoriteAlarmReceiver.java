/*
 * Reminds the user about favorite jobs they have not applied to. startAlarm schedules one
 * broadcast to this class a day later, and cancelAlarm removes it using the same intent and
 * request code. onReceive counts favorites without an application. When there are any,
 * showFavoriteNotification posts a notification that opens FavoriteResultsActivity.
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
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.views.favorites.FavoriteResultsActivity;

import java.util.Calendar;
import java.util.Hashtable;

public class FavoriteAlarmReceiver extends BroadcastReceiver {
	

	private SearchDataSource dataSource;
	private Context context;

	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, FavoriteAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	public void startAlarm(Context context) {

		Calendar calendar = Calendar.getInstance();
		long interval = AlarmManager.INTERVAL_DAY;

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, FavoriteAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// Uses set, not setRepeating, so this fires once; startAlarm must be called again for
		// another reminder.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + interval, pi);
	}
		
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		dataSource = new SearchDataSource(context);
		dataSource.open();

		int favoriteCount = dataSource.getFavoritesCountWithoutApplication();
		
		// Zero unapplied favorites means no notification is posted.
		if (favoriteCount > 0) {
			showFavoriteNotification(favoriteCount);
		}
	}

	
	private void showFavoriteNotification(int count) {
		Intent intent = new Intent(context, FavoriteResultsActivity.class);
		intent.putExtra("com.valleno.jobsearch.NOTIFICATION_TYPE", "com.valleno.jobsearch.FAVORITE_NOTIFICATION_TYPE");
		intent.putExtra(AlarmReceiver.FROM_NOTIFICATION, true);			
		// A non-negative id from the low 28 bits of the clock serves as both request code and
		// notification id, so each reminder gets its own entry.
		int iUniqueId = (int)(System.currentTimeMillis() & 0xfffffff);
		PendingIntent pIntent = PendingIntent.getActivity(context, iUniqueId, intent, PendingIntent.FLAG_ONE_SHOT);
		
		String text;
		// One favorite gets singular wording; a count of 3 gives "You have 3 favorite jobs that
		// you haven't applied to yet."
		if (count == 1) {
			text = "You have 1 favorite job that you haven't applied to";
		} else {
			text = "You have " + String.valueOf(count) + " favorite jobs that you haven't applied to yet.";
		}

		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("Notification Type", "Favorite");
		CheckpointLogger.getInstance().passCheckpoint("Sent Notification", properties);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = AlarmReceiver.buildNotification(context, mNotificationManager, "Proven Job Search", text, pIntent);
		notification.contentIntent = pIntent;
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(iUniqueId, notification);
	}

}
