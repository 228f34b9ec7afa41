/*
 * Turns times into text. A timestamp becomes an "MM/dd/yy hh:mm aaa" string, and a time span
 * becomes zero-padded hours:minutes:seconds. The Date overloads return "" when a date is null and
 * otherwise pass the millisecond values to the long overloads.
 */
package com.valralor.pass.helpers;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class FormattingHelper 
{
	private static final String TAG = FormattingHelper.class.getSimpleName();

	/**
	 * Calendar.getInstance uses the device's default time zone. "hh" is the 12-hour clock and
	 * "aaa" adds the AM/PM marker.
	 */
	public static String formatStartTime(long milliSeconds) 
	{
		Calendar fmtCal = Calendar.getInstance();
		fmtCal.setTimeInMillis(milliSeconds);
		String dateFormat = "MM/dd/yy hh:mm aaa";

		String timeInfo = (String) DateFormat.format(dateFormat, fmtCal);

		return timeInfo;
	}

	public static String formatStartTime(Date encodedDate) 
	{
		if (encodedDate == null)
		{
			return "";
		}
		
		long encodedLong = encodedDate.getTime();
		return formatStartTime(encodedLong);
	}

	public static String formatDuration(long startMilliSeconds, long endMilliSeconds) 
	{
		// milliseconds
		long duration = endMilliSeconds - startMilliSeconds;
		// Integer division drops leftover milliseconds. For example, 3725400 ms becomes 3725 s,
		// which gives hours 1, minutes 2 and seconds 5, or "01:02:05". Hours are not wrapped, so
		// 100 hours prints as "100:00:00".
		long durationSeconds = duration / 1000;
		
		// builds the "%02d" pattern
		String durationFormat = "%%0%dd";
		String seconds = String.format(durationFormat, 2);
		String minutes = String.format(durationFormat, 2);
		String hours = String.format(durationFormat, 2);

		seconds = String.format(seconds, durationSeconds % 60);
		minutes = String.format(minutes, durationSeconds % 3600 / 60);
		hours = String.format(hours, durationSeconds / 3600);

		String timeUsed = hours + ":" + minutes + ":" + seconds;

		return timeUsed;
	}

	public static String formatDuration(Date startDate, Date endDate) 
	{
		if ((startDate == null) || (endDate == null))
		{
			return "";
		}
		
		long startMilliSeconds = startDate.getTime();
		long endMilliSeconds = endDate.getTime();
		
		return formatDuration(startMilliSeconds, endMilliSeconds);
	}

}
