package com.zaltaria.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates as ints of the form yyyymmdd (31 January 2024 is 20240131), so that they compare in date order.
 * Conversions use the default time zone.
 */
public class DateUtil {

	/** today */
	public static int getStrippedDateInt() {
		return convertLongDateToInt(System.currentTimeMillis());
	}

	public static int convertLongDateToInt(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return convertCalToInt(cal);
	}

	public static int convertDateToInt(Date date) {
		return convertLongDateToInt(date.getTime());
	}

	public static int convertCalToInt(Calendar cal) {
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	/** Sets cal to the start of the given day. */
	public static void setCalendarDate(Calendar cal, int date) {
		cal.set(date / 10000, date / 100 % 100 - 1, date % 100, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public static Date convertIntDateToDate(int date) {
		Calendar cal = Calendar.getInstance();
		setCalendarDate(cal, date);
		return cal.getTime();
	}

	/** The start of the day of the given date. */
	public static Date stripTimeFromDate(Date date) {
		return convertIntDateToDate(convertDateToInt(date));
	}

	public static int firstDayInMonth(int date) {
		return date / 100 * 100 + 1;
	}

	/** Adds the years, then the months (a day past the month's end becomes its last day), then the days. */
	public static int incrementDate(int date, int years, int months, int days) {
		Calendar cal = Calendar.getInstance();
		setCalendarDate(cal, date);
		cal.add(Calendar.YEAR, years);
		cal.add(Calendar.MONTH, months);
		cal.add(Calendar.DATE, days);
		return convertCalToInt(cal);
	}
}
