package com.valleno.jobsearch.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.valleno.jobsearch.network.OnTaskCompleted;

import java.util.List;

/**
 * Small helpers shared by the screens: dialogs, device checks and images.
 */
public class ViewHelper {

	/**
	 * Shows an alert with the message, the title and an OK button.
	 */
	public static void showBasicMessage(String message, String title, Context context) {
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setTitle(title)
			.setPositiveButton("OK", null)
			.show();
	}

	public static void showNoEmailClientFound(Activity activity) {
		showBasicMessage("No email program was found on this device. Please set up an email account first.", "No Email Program", activity);
	}

	/**
	 * Finds the email program to send with and hands its ResolveInfo to the callback, or null
	 * when no program handles text/html mail. The program saved under the default_email
	 * preference is taken without asking while it is installed; with several programs and no
	 * default the user picks one from a list titled chooserTitle.
	 */
	public static void getEmailClient(String chooserTitle, Activity activity, final OnTaskCompleted callback) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/html");
		PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> clients = pm.queryIntentActivities(mailIntent, 0);

		if (clients.size() == 0) {
			callback.onTaskCompleted(null);
			return;
		}

		SharedPreferences settings = activity.getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
		String defaultEmailProgram = settings.getString("default_email", "");
		for (ResolveInfo info : clients) {
			if (info.activityInfo.applicationInfo.packageName.equals(defaultEmailProgram)) {
				callback.onTaskCompleted(info);
				return;
			}
		}

		if (clients.size() == 1) {
			callback.onTaskCompleted(clients.get(0));
			return;
		}

		CharSequence[] labels = new CharSequence[clients.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = clients.get(i).loadLabel(pm);
		}
		new AlertDialog.Builder(activity)
			.setTitle(chooserTitle)
			.setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.onTaskCompleted(clients.get(which));
				}
			})
			.show();
	}

	/**
	 * Text for a search source, in the order SearchSourceAdapter lists them.
	 */
	public static String getSourceAsText(int queryType) {
		switch (queryType) {
			case 1:
				return "Beyond";
			case 2:
				return "Simply Hired";
			default:
				return "Craigslist";
		}
	}

	/**
	 * True on an Amazon device, whose store takes the rating link.
	 */
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExtraLargeTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Decodes the image at a power-of-two sample size that still covers reqWidth x reqHeight,
	 * to save memory on large images.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
