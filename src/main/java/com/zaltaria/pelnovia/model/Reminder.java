package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A reminder: a description that falls on a first date and then every N days, weeks, months
 * or years (NONE: only once) until an optional last date. It is acknowledged through a date; an
 * optional transaction template (kept inside the reminder's record) is committed for its
 * occurrences, auto-commit days ahead (negative: never). All its data are keys of its record.
 */
public class Reminder extends PelnoviaSyncableItem
{
	public enum Repeat {
		NONE(0), DAILY(Calendar.DATE), WEEKLY(Calendar.WEEK_OF_YEAR), MONTHLY(Calendar.MONTH), YEARLY(Calendar.YEAR);

		final int calendarField;

		Repeat(int calendarField) {
			this.calendarField = calendarField;
		}
	}

	public Reminder(AccountBook book) {
		super(book);
	}

	public String getSyncItemType() {
		return "reminder";
	}

	@Override
	void itemApplied(boolean isNew) {
		ReminderSet reminders = getBook().getReminderSet();
		if (isNew) {
			reminders.notifyReminderAdded(this);
		} else {
			reminders.notifyReminderModified(this, getBook().isFinishedInitialLoad());
		}
	}

	@Override
	void itemRemoved() {
		getBook().getReminderSet().notifyReminderRemoved(this);
	}

	public String getDescription() {
		return params.getString("desc", "");
	}

	public void setDescription(String desc) {
		params.put("desc", desc);
	}

	public int getInitialDateInt() {
		return params.getInt("sdt", 0);
	}

	public void setInitialDateInt(int date) {
		params.put("sdt", date);
	}

	/** The last date an occurrence may fall on; 0 when there is none */
	public int getLastDateInt() {
		return params.getInt("ldt", 0);
	}

	public void setLastDateInt(int date) {
		params.put("ldt", date);
	}

	public Repeat getRepeat() {
		return Repeat.valueOf(params.getString("repeat", Repeat.NONE.name()));
	}

	public int getRepeatEvery() {
		return params.getInt("repeat_every", 1);
	}

	/** Repeats every `every` days, weeks, months or years */
	public void setRepeat(Repeat repeat, int every) {
		params.put("repeat", repeat.name());
		params.put("repeat_every", every);
	}

	/** The date the reminder is acknowledged through; 0 when never acknowledged */
	public int getAcknowledgedInt() {
		return params.getInt("ackdt", 0);
	}

	public void setAcknowledgedInt(int date) {
		params.put("ackdt", date);
	}

	public int getAutoCommitDays() {
		return params.getInt("autocommit", -1);
	}

	public void setAutoCommitDays(int days) {
		params.put("autocommit", days);
	}

	public boolean isLoanReminder() {
		return params.getBoolean("loan", false);
	}

	public void setLoanReminder(boolean loan) {
		params.put("loan", loan);
	}

	/** A new copy of the transaction template, or null when the reminder commits none */
	public ParentTxn getTransaction() {
		SyncRecord r = params.getSubset("txn");
		if (r.isEmpty()) {
			return null;
		}
		ParentTxn txn = new ParentTxn(getBook());
		txn.applyRecord(r);
		return txn;
	}

	public void setTransaction(ParentTxn txn) {
		params.removeSubset("txn");
		if (txn != null) {
			SyncRecord r = new SyncRecord();
			txn.itemWillSync(r);
			params.put("txn", r);
		}
	}

	public boolean hasBeenAcknowledged(Date date) {
		return hasBeenAcknowledgedInt(DateUtil.convertDateToInt(date));
	}

	public boolean hasBeenAcknowledgedInt(int date) {
		return date <= getAcknowledgedInt();
	}

	public boolean occursOnDate(Calendar day) {
		int dt = DateUtil.convertCalToInt(day);
		return !occurrences(dt - 1, dt).isEmpty();
	}

	/** The unacknowledged occurrences up to and including asOf's day, oldest first */
	public List<Date> getPastDueDates(Calendar asOf) {
		List<Date> dates = new ArrayList<Date>();
		for (int dt : occurrences(getAcknowledgedInt(), DateUtil.convertCalToInt(asOf))) {
			dates.add(DateUtil.convertIntDateToDate(dt));
		}
		return dates;
	}

	/** The occurrences after the date int `after` and up to `to`, in order */
	private List<Integer> occurrences(int after, int to) {
		List<Integer> list = new ArrayList<Integer>();
		int first = getInitialDateInt(), last = getLastDateInt();
		if (last > 0 && last < to) {
			to = last;
		}
		Repeat repeat = getRepeat();
		int every = Math.max(1, getRepeatEvery());
		Calendar cal = Calendar.getInstance();
		// each occurrence is counted from the first date, so a day clipped at a month's end
		// comes back in longer months
		for (int i = 0, dt = first; dt <= to; i++) {
			if (dt > after) {
				list.add(dt);
			}
			if (repeat == Repeat.NONE) {
				break;
			}
			DateUtil.setCalendarDate(cal, first);
			cal.add(repeat.calendarField, (i + 1) * every);
			dt = DateUtil.convertCalToInt(cal);
		}
		return list;
	}
}
