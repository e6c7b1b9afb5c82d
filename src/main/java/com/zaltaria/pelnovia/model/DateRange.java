package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.text.DateFormat;

/**
 * The days from a start date to an end date (date ints, both included).
 */
public class DateRange {

	private final int startDate;
	private final int endDate;

	public DateRange(int startDate, int endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public int getStartDateInt() {
		return startDate;
	}

	public int getEndDateInt() {
		return endDate;
	}

	public boolean containsInt(int date) {
		return date >= startDate && date <= endDate;
	}

	public String format(DateFormat dateFormat) {
		return dateFormat.format(DateUtil.convertIntDateToDate(startDate)) + " - " + dateFormat.format(DateUtil.convertIntDateToDate(endDate));
	}
}
