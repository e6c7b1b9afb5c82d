package com.zaltaria.pelnovia.model;

/**
 * Told by ReminderSet when a reminder enters, changes in or leaves the book.
 */
public interface ReminderListener
{
	void reminderAdded(Reminder r);

	void reminderModified(Reminder r);

	void reminderRemoved(Reminder r);
}
