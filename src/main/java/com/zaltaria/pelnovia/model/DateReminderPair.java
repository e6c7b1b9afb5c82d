package com.zaltaria.pelnovia.model;

/**
 * One occurrence of a reminder: the reminder and the date int it falls on. Sorts by date.
 */
public class DateReminderPair implements Comparable<DateReminderPair>
{
	private final int dateInt;
	private final Reminder reminder;

	public DateReminderPair(int dateInt, Reminder reminder) {
		this.dateInt = dateInt;
		this.reminder = reminder;
	}

	public int getDateInt() {
		return dateInt;
	}

	public Reminder getReminder() {
		return reminder;
	}

	public int compareTo(DateReminderPair other) {
		return Integer.compare(dateInt, other.dateInt);
	}
}
