package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;

/**
 * The user's number and date conventions, taken from the default locale.
 */
public class UserPreferences {

	private final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
	private final ShortDateFormatter shortDateFormatter = new ShortDateFormatter(DateFormat.getDateInstance(DateFormat.SHORT));

	public char getDecimalChar() {
		return symbols.getDecimalSeparator();
	}

	public char getThousandsSeparator() {
		return symbols.getGroupingSeparator();
	}

	public ShortDateFormatter getShortDateFormatter() {
		return shortDateFormatter;
	}

	/** Writes date ints (yyyymmdd) in the user's short date format. */
	public static class ShortDateFormatter {
		private final DateFormat format;

		ShortDateFormatter(DateFormat format) {
			this.format = format;
		}

		public DateFormat getFormat() {
			return format;
		}

		public String format(int dateInt) {
			return format.format(DateUtil.convertIntDateToDate(dateInt));
		}
	}
}
