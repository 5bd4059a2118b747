/*
 * Formats durations and timestamps as display strings. The date methods all end in getDate(long,
 * DateFormat) with the default locale and time zone.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;

import com.solvelin.appsupport.R;
import com.solvelin.payment.util.IabHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * App collection of helper methods
 */
public class TH {
	/**
	 * Picks the largest unit above 0.9 and rounds. For example, 80,000,000 ms is 0.93 days, giving
	 * 1 day, and 3,000,000 ms is 0.83 hours, falling to 50 minutes.
	 */
	public static String getReadableTimeDuration(Context context, long ms) {
		float sec = ms / 1000f;
		float days = sec / (60f * 60f * 24f);
		if (days > .9)
			return Math.round(days) + " " + context.getString(R.string.t_days);
		float hours = sec / (60f * 60f);
		if (hours > .9)
			return Math.round(hours) + " " + context.getString(R.string.t_hours);
		float minutes = sec / 60f;
		if (minutes > .9)
			return Math.round(minutes) + " " + context.getString(R.string.t_minutes);
		return Math.round(sec) + " " + context.getString(R.string.t_seconds);
	}

	/**
	 * Delegates to IabHelper.getDate with a millisecond-precision pattern.
	 */
	public static String getReadableTime(long time) {
		return IabHelper.getDate(time, "yyyy-MM-dd HH:mm:ss.SSS");
	}


	public static String getDate(String pattern) {
		return getDate(System.currentTimeMillis(), pattern);
	}

	public static String getFullDate() {
		return getDate(System.currentTimeMillis(), SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()));
	}

	public static String getLongDate() {
		return getDate(System.currentTimeMillis(), SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()));
	}

	public static String getMediumDate() {
		return getDate(System.currentTimeMillis(), SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
	}

	public static String getShortDate() {
		return getDate(System.currentTimeMillis(), SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()));
	}

	public static String getDbDate() {
		return getDate("yyyy-MM-dd");
	}

	public static String get12hTime() {
		// A 12-hour clock with an AM/PM marker, in the default locale.
		return getDate("hh:mm a");
	}

	public static String get24hTime() {
		return getDate("HH:mm");
	}


	/**
	 * Builds a new SimpleDateFormat for each call in the default locale.
	 */
	public static String getDate(long millis, String pattern) {
		return getDate(millis, new SimpleDateFormat(pattern, Locale.getDefault()));
	}

	public static String getDate(long millis, DateFormat df) {
		// Calendar.getInstance uses the default time zone, so the same millis can format
		// differently on other devices.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return df.format(c.getTime());
	}
}
