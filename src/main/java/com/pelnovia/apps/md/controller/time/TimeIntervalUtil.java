package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.DateUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeIntervalUtil {

	/**
	 * Splits the range into one interval per week, month, quarter or year it touches (the first
	 * and last cut to the range), or a single interval for NONE.
	 */
	public static GraphInterval[] getDateIntervalList(DateFormat dateFormat, DateRange range, TimeInterval interval) {
		List<GraphInterval> list = new ArrayList<>();
		int end = range.getEndDateInt();
		for (int start = range.getStartDateInt(); start <= end; ) {
			int next = interval == TimeInterval.NONE ? DateUtil.incrementDate(end, 0, 0, 1) : nextPeriodStart(start, interval);
			list.add(new GraphInterval(start, Math.min(DateUtil.incrementDate(next, 0, 0, -1), end), interval, dateFormat));
			start = next;
		}
		return list.toArray(new GraphInterval[0]);
	}

	/** The first day of the period after the one holding date; weeks start on the locale's first weekday. */
	private static int nextPeriodStart(int date, TimeInterval interval) {
		Calendar cal = Calendar.getInstance();
		DateUtil.setCalendarDate(cal, date);
		switch (interval) {
			case WEEK:
				cal.add(Calendar.DATE, 7 - (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7);
				break;
			case MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 1);
				break;
			case QUARTER:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 3 - cal.get(Calendar.MONTH) % 3);
				break;
			default:
				cal.set(Calendar.DAY_OF_YEAR, 1);
				cal.add(Calendar.YEAR, 1);
		}
		return DateUtil.convertCalToInt(cal);
	}
}
