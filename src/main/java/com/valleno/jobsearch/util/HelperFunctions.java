package com.valleno.jobsearch.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.DatePicker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Collection of functions that didn't fit into other categories
 */
public class HelperFunctions {

	/**
	 * Check if internet is available
	 * 
	 * @param activity - Parent activity
	 * @return - true if connected, false otherwise
	 */
	public static boolean isConnectedToInternet(Activity activity) {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A null active network, as in airplane mode, means not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
	}
	
	/**
	 * Convert a DatePicker to a Date
	 * @param datePicker - DatePicker to convert
	 * @return Date representing month, day, year value of the DatePicker
	 */
	public static Date getDateFromDatePicker(DatePicker datePicker){
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();

		Calendar calendar = Calendar.getInstance();
		// The month is already 0-based in both DatePicker and Calendar. The time of day is kept
		// from now, not set to midnight.
		calendar.set(year, month, day);

		return calendar.getTime();
	}
	
	/*
	 * Calculate distance between point A and point B in miles using lat/lon.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // This uses the spherical law of cosines. Rounding can push the value just above 1 for
        // points at or very near the same place, so it is held at 1 and acos gives 0, not NaN.
        double cosineOfArc = (Math.sin(Math.toRadians(lat1)) *
                              Math.sin(Math.toRadians(lat2)) +
                              Math.cos(Math.toRadians(lat1)) *
                              Math.cos(Math.toRadians(lat2)) *
                              Math.cos(Math.toRadians(lon1 - lon2)));

        // One degree of arc is taken as 69.09 miles. For example, a 1-degree latitude gap gives
        // 69.09.
        return (Math.toDegrees(Math.acos(Math.min(cosineOfArc, 1)))) * 69.09;
	}

    public static byte[] readFileAsBytes(File file) throws IOException {

        InputStream is = new FileInputStream(file);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] b = new byte[1024];
        int bytesRead;
        while((bytesRead = is.read(b)) != -1){
            bos.write(b, 0, bytesRead);
        }

        byte[] result = bos.toByteArray();
        // If read throws, the stream is not closed.
        is.close();

        return result;
    }

    public static String readFileAsString(File file) throws IOException {

        // Uses the platform default charset. Every line, including the last, gets a separator, so
        // the result ends with one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        StringBuilder str = new StringBuilder();
        String line = null;

        final String NL = System.getProperty("line.separator");

        while ((line = reader.readLine()) != null) {
            str.append(line + NL);
        }

        reader.close();
        return str.toString();
    }

    public static String md5(String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // Hashes the bytes in the default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
     * Converts a date to a user-friendly string like "3 weeks ago".
     *
     *@param d The date to convert.
     *@return A user-friendly string.
    **/
    public static String getWhenString(Date d) {

        String postDateFormat = "yyyy-MM-dd";
        String when = "";
        if (d == null) {
            return "";
        }

        SimpleDateFormat df = new SimpleDateFormat(postDateFormat, Locale.ENGLISH);

        Date nowDate = new Date(System.currentTimeMillis());
        String today = df.format(nowDate);
        String otherDay = df.format(d);
        // Older dates fall back to the plain date string
        when = otherDay;

        try {
            Date todayDate = df.parse(today);
            Date jobPostDate = df.parse(otherDay);
            // Both dates are truncated to midnight local time before subtracting, so the value
            // counts calendar days. Across a DST change the span is not a whole number of days,
            // and the division rounds toward zero.
            long diff = (todayDate.getTime() - jobPostDate.getTime()) / (1000 * 60 * 60 * 24);

            if (diff == 0) {

                long millisDiff = nowDate.getTime() - d.getTime();
                long durationInHours = millisDiff / 3600000;
                if (durationInHours == 0) {

                    long durationInMinutes = millisDiff / 60000;
                    if (durationInMinutes == 0) {
                        long durationInSeconds = millisDiff / 1000;
                        if (durationInSeconds > 1) {
                            when = durationInSeconds + " secs ago";
                        }
                        else {
                            when = durationInSeconds + " sec ago";
                        }
                    } else if (durationInMinutes > 1) {
                        when = durationInMinutes + " mins ago";
                    }
                    else {
                        when = durationInMinutes + " min ago";
                    }
                } else if (durationInHours > 1) {
                    when = durationInHours + " hours ago";
                }
                else {
                    when = durationInHours + " hour ago";
                }
            } else if (diff == 1 || diff == -1) {
                when = "Yesterday";
            } else if (diff <= 7) {
                when = diff + " days ago";
            } else if (diff <= 14) {
                when = "1 week ago";
            } else if (diff <= 21) {
                when = "2 weeks ago";
            } else if (diff <= 28) {
                when = "3 weeks ago";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            when = "";
        }

        return when;
    }
}
