package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One period of a report, from its start date to its end date (date ints, both included).
 */
public class GraphInterval {

	private final DateRange range;
	private final TimeInterval interval;
	private final DateFormat dateFormat;

	public GraphInterval(int startDate, int endDate, TimeInterval interval, DateFormat dateFormat) {
		this.range = new DateRange(startDate, endDate);
		this.interval = interval;
		this.dateFormat = dateFormat;
	}

	public boolean containsDate(int date) {
		return range.containsInt(date);
	}

	/** The column title: "Mar 2024" for a month, "Q1 2024", "2024", else the dates. */
	public String toTitleString(Locale locale) {
		int startDate = range.getStartDateInt();
		switch (interval) {
			case MONTH:
				return new SimpleDateFormat("MMM yyyy", locale).format(DateUtil.convertIntDateToDate(startDate));
			case QUARTER:
				return "Q" + ((startDate / 100 % 100 + 2) / 3) + " " + startDate / 10000;
			case YEAR:
				return String.valueOf(startDate / 10000);
			default:
				return range.format(dateFormat);
		}
	}
}
