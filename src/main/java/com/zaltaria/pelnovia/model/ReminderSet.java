package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A central place for tracking reminders.
 */
public class ReminderSet 
{
	private ArrayList<ReminderListener> listeners = new ArrayList<ReminderListener>();
	private AccountBook book;
	
	public ReminderSet(AccountBook book) 
	{
		this.book = book;
	}
	
	public AccountBook getAccountBook() {
		return book;
	}
	
	/** 
	 * Add a reminder to the set by logging it as a modified item.
	 */
	public void addReminder(Reminder r) 
	{
		if (r==null) {
			return;
		}
		synchronized (book) {
			// log this item
			book.logModifiedItem(r);
		}
	}
	
	/**
	 * Remove the specified reminder from the book.
	 * @param r an existing Reminder within the reminder set
	 */
	public void removeReminder(Reminder r) 
	{
		synchronized(book) {
			// log the removed item
			book.logRemovedItem(r);
		}	
	}
	
	/**
	 * Commits each past-due occurrence, then each unacknowledged occurrence in the next
	 * getAutoCommitDays() days starting tomorrow. For example, with 3 days, tomorrow and the two
	 * days after it are checked. A reminder without a transaction, or with a negative day count,
	 * is left alone.
	 */
	private void checkAutoCommits(Reminder reminder) {
		// if we don't have an auto-post transaction, our work is done here
		ParentTxn txn = reminder.getTransaction();
		if (txn==null) {
			return;
		}
        // A negative day count turns auto-commit off for this reminder, including past-due dates.
        if( reminder.getAutoCommitDays() < 0 ) {
            return;
        }
		boolean wasModified = false;

        Calendar cal = Calendar.getInstance();
        // commit every past-due occurrence
        for(Date date : reminder.getPastDueDates(cal)) {
            // Passes false so the reminder is synced once at the end, not once per occurrence.
            autoCommitReminder(date, reminder, false);
			wasModified = true;
        }

		int autoCommitRange = reminder.getAutoCommitDays();
		if (autoCommitRange>=0) {
			// commit upcoming occurrences within the auto-commit window, starting tomorrow
			DateUtil.setCalendarDate(cal, DateUtil.getStrippedDateInt());
			cal.add(Calendar.DATE, 1);
			// With a range of 0, no upcoming dates are committed; only past-due ones are.
			for (int i=0; i<autoCommitRange; i++) {
				if(!reminder.hasBeenAcknowledged(cal.getTime()) && reminder.occursOnDate(cal) ) {
					autoCommitReminder(cal.getTime(), reminder,false);
					wasModified = true;
				}
				cal.add(Calendar.DATE, 1);
			}
		}
		// The reminder is synced only if at least one occurrence was committed.
		if (wasModified) {
			reminder.syncItem();
		}
	}
	
	/**
	 * Auto-commit transactions that have reached the end of their auto-post window
	 */
	public void autoCommitReminders() {
		// Holds the book lock for the whole pass, so addReminder and removeReminder, which lock
		// the same object, wait until every reminder is processed.
		synchronized (book) {
			for (Reminder reminder : getAllReminders()) {
				checkAutoCommits(reminder);
			}
		}
	}
	
	/**
	 * Record a new transaction from the reminder's transaction for the given date
	 * and mark the reminder as acknowledged through that date.
	 */
	private void autoCommitReminder(Date date, Reminder txnRmdr, boolean saveReminder) {
		// The reminder's transaction is a template; each occurrence is committed from a new
		// duplicate of it, and the template is not changed.
		ParentTxn ptxn = txnRmdr.getTransaction().duplicateAsNew();
		int txnDate = DateUtil.convertDateToInt(date);
		// The id joins the reminder UUID and the date int, so each occurrence date gets its own
		// id.
		ptxn.setParameter("id", txnRmdr.getUUID()+"."+txnDate );
		// The template's legacy IDs are cleared on the parent and on every split so the copy does
		// not share them.
		ptxn.setOldTxnID(-1);
		ptxn.setDateInt(txnDate);
		ptxn.setTaxDateInt(txnDate);
		ptxn.setStatus(AbstractTxn.ClearedStatus.UNRECONCILED.statusByte);
		for (int i=0; i<ptxn.getSplitCount(); i++) {
			SplitTxn split = ptxn.getSplit(i);
			split.setOldTxnID(-1);
		}
		boolean loanPayment = txnRmdr.isLoanReminder();
		Account loanAccount = null;
		// For loan reminders, principal, interest and escrow come from the loan account at commit
		// time, not from the template.
		if (loanPayment) {
			LoanFields loanFields = new LoanFields();
			loanFields.loadFromTransaction(ptxn);
			loanAccount = loanFields.loanAccount;
			PaymentSchedule payments = loanAccount.getPaymentSchedule();
			loanFields.principalAmount = payments.getNxtPrincipal();
			loanFields.interestAmount = payments.getNxtInterest();
			loanFields.interestCategory = loanAccount.getInterestAccount();
			loanFields.escrowAmount = loanAccount.getEscrowPayment();
			loanFields.escrowAccount = loanAccount.getEscrowAccount();
			loanFields.saveToTransaction(ptxn);
		}
		
		CurrencyType parentCurr = ptxn.getAccount().getCurrencyType();

		for (int i=0; i<ptxn.getSplitCount(); i++) {
			SplitTxn split = ptxn.getSplit(i);
			if (split!=null) {
				split.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
				CurrencyType splitCurr = split.getAccount().getCurrencyType();
				// A split in another currency gets its amount converted on the transaction's date;
				// its parent-side amount is the negated parent amount.
				if (splitCurr!=parentCurr) {
					split.setAmount(
							CurrencyUtil.convertValue(-split.getParentAmount(), parentCurr, splitCurr, txnDate), 
							-split.getParentAmount());					
				} else {
					split.takeAmounts(split);
				}
			}
		}

		// A VAT failure is only printed, and the commit still goes ahead.
		try {
			if (book.getRootAccount().getBooleanParameter("use_vat", false)) {
				TxnUtil.applyVAT(ptxn);			
			}
		} catch (Exception e) {
			System.err.println("Error checking VAT/GST settings: "+e);
			e.printStackTrace(System.err);
		}

		// get the next check number if necessary
		String chk = ptxn.getCheckNumber();
		// A check number wrapped in angle brackets is replaced with the account's next check
		// number. Without an account, it stays as it is.
		if (chk.startsWith("<") && chk.endsWith(">")) {
			Account acct = ptxn.getAccount();
			if( acct != null ) {
				ptxn.setCheckNumber( String.valueOf(acct.getNextCheckNumber()) );
			}
		}
		for (int i=0; i<ptxn.getSplitCount(); i++) {
			SplitTxn split = ptxn.getSplit(i);
			chk = split.getCheckNumber();
			if (chk.startsWith("<") && chk.endsWith(">")) {
				Account acct = split.getAccount();
				if( acct != null ) {
					split.setCheckNumber(String.valueOf(acct.getNextCheckNumber()));
				}
			}
		}
		
		// The transaction is synced first; only then is the reminder marked acknowledged through
		// txnDate.
		ptxn.syncItem();
		txnRmdr.setAcknowledgedInt(txnDate);
		if (saveReminder) {
			txnRmdr.syncItem();
		}
	}

	
	public void addReminderListener(ReminderListener listener) {
		listeners.add(listener);
	}
	
	public void removeReminderListener(ReminderListener listener) {
		listeners.remove(listener);
	}
	
	///////////////////////////////////////////
	// listener notifications

	void notifyReminderAdded(Reminder r) {
		// Each listener's failure is caught so that the listeners after it are still notified.
		for (ReminderListener rl : listeners) {
			try {
				rl.reminderAdded(r);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
	}

	void notifyReminderModified(Reminder r, boolean checkAutoCommit) {
		for (ReminderListener rl : listeners) {
			try {
				rl.reminderModified(r);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
		// Listeners are told first; auto-commit runs after all of them have returned.
		if (checkAutoCommit) {
			checkAutoCommits(r);
		}
	}

	void notifyReminderRemoved(Reminder r) {
		for (ReminderListener rl : listeners) {
			try {
				rl.reminderRemoved(r);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
	}
	
	///////////////////////////////////////////
	// queries
	/**
	 * Get a list of Reminders that occur on the specified date.
	 * @param day the specified date
	 * @return a List of Reminders (List is guaranteed to be non-null)
	 */
	public List<Reminder> getRemindersOnDay(Calendar day) {
		List<Reminder> list = new ArrayList<Reminder>();

		int dt = DateUtil.convertCalToInt(day);
		// The caller's calendar is modified: it is reset to its own date int dt.
		DateUtil.setCalendarDate(day, dt);

		for (SyncableItem item : book.getItemsWithType("reminder")) {
			if (item instanceof Reminder) {
				Reminder r = (Reminder)item;
				if (r.occursOnDate(day) && !r.hasBeenAcknowledgedInt(dt)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/**
	 * Get a list of Reminders that need to be acknowledged as of the specified day
	 * @return a List of Reminders (List is guaranteed to be non-null)
	 * @param today the current day
	 */
	public List<DateReminderPair> getOverdueItems(Calendar today) {
		List<DateReminderPair> list = new ArrayList<DateReminderPair>();

		for (SyncableItem item : book.getItemsWithType("reminder")) {
			if (item instanceof Reminder) {
				Reminder r = (Reminder)item;
				for( Date date : r.getPastDueDates(today) ) {
					list.add(new DateReminderPair(DateUtil.convertDateToInt(date), r));
				}
			}
		}
		// Sorted by DateReminderPair's natural order.
		Collections.sort(list);
		return list;
	}

	/**
	 * Get a list of Reminders in the set
	 * @return a List of Reminders (List is guaranteed to be non-null)
	 */
	public List<Reminder> getAllReminders() {
		List<Reminder> list = new ArrayList<Reminder>();

		for (SyncableItem item : book.getItemsWithType("reminder")) {
			if (item instanceof Reminder) {
				Reminder r = (Reminder)item;
				list.add(r);
			}
		}
		return list;
	}

	void clearListeners() {
		listeners.clear();
	}

	public List<Reminder> getEventsInDay(Calendar queryDay) {
		List<Reminder> list = new ArrayList<Reminder>();

		// The caller's calendar is stripped of its time in place.
		queryDay.setTime(DateUtil.stripTimeFromDate(queryDay.getTime()));
		
		for (SyncableItem item : book.getItemsWithType("reminder")) {
			if (item instanceof Reminder) {
				Reminder r = (Reminder)item;
				if (r.occursOnDate(queryDay)) {
					list.add(r);
				}
			}
		}

		return (list);
	}

}
