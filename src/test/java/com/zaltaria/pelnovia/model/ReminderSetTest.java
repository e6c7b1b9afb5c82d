/*
 * Exercises a book's reminder set: adding and removing reminders with listener events, day and
 * overdue queries, how repeats step from the first date, and autoCommitReminders, which turns due
 * occurrences into transactions. Each test opens a fresh book with Checking and Rent; helpers
 * build reminders, add daily ones starting yesterday, and find a commit by the ID made of the
 * reminder's UUID, a dot and the date int. Commits copy the reminder's template transaction and
 * fill in check numbers, currency amounts, VAT and loan splits per commit, while the template
 * keeps its <next> check number. Acknowledged dates are read from the instance the book holds,
 * since committing moves that date forward.
 */
package com.zaltaria.pelnovia.model;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static com.zaltaria.pelnovia.model.Reminder.Repeat.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltaria.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reminders in a book, their queries and the auto-commit of their transactions. */
class ReminderSetTest {
	@TempDir File dir;
	AccountBook book;
	ReminderSet rs;
	Account checking, rent;
	/**
	 * today, yesterday and tomorrow are date ints taken through day() when the instance is made.
	 */
	final int today = DateUtil.getStrippedDateInt(), yesterday = day(-1), tomorrow = day(1);

	static int day(int offset) {
		return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, offset);
	}

	@BeforeEach
	void openBook() throws Exception {
		book = open(new File(dir, "r.pelnovia"));
		rs = book.getReminderSet();
		checking = account(book, "Checking", BANK);
		rent = account(book, "Rent", EXPENSE);
	}

	/**
	 * Builds a reminder without adding it to the set; every is the repeat's step, so 2 with WEEKLY
	 * means every two weeks.
	 */
	Reminder reminder(String desc, int first, Reminder.Repeat repeat, int every) {
		Reminder r = new Reminder(book);
		r.setDescription(desc);
		r.setInitialDateInt(first);
		r.setRepeat(repeat, every);
		return r;
	}

	/** A daily reminder from yesterday committing txn, with the given auto-commit days */
	Reminder daily(ParentTxn txn, int autoCommitDays) {
		// A reminder without a transaction is only a note; autoCommitDays is how many days past
		// today it commits ahead, and -1 commits nothing, as the auto-commit test shows.
		Reminder r = reminder(txn == null ? "note" : txn.getDescription(), yesterday, DAILY, 1);
		r.setTransaction(txn);
		r.setAutoCommitDays(autoCommitDays);
		rs.addReminder(r);
		return r;
	}

	static Calendar cal(int date) {
		Calendar c = Calendar.getInstance();
		DateUtil.setCalendarDate(c, date);
		return c;
	}

	static List<String> names(List<Reminder> rems) {
		List<String> l = new ArrayList<>();
		for (Reminder r : rems) l.add(r.getDescription());
		return l;
	}

	ParentTxn committed(Reminder r, int date) {
		return (ParentTxn) book.getTransactionSet().getTxnByID(r.getUUID() + "." + date);
	}

	/**
	 * Read from the book's instance, which committing updates, not from the object the test built.
	 */
	int ack(Reminder r) {
		return ((Reminder) book.itemForID(r.getUUID())).getAcknowledgedInt();
	}

	@Test
	void remindersAddedAndRemovedThroughTheSetNotifyAndAnswerDayQueries() {
		List<String> events = new ArrayList<>();
		rs.addReminderListener(new ReminderListener() {
			public void reminderAdded(Reminder r) { events.add("A " + r.getDescription()); }
			public void reminderModified(Reminder r) { events.add("M " + r.getDescription()); }
			public void reminderRemoved(Reminder r) { events.add("R " + r.getDescription()); }
		});
		rs.addReminder(reminder("Rent", 20240105, MONTHLY, 1));
		Reminder gym = reminder("Gym", 20240101, WEEKLY, 2);
		// Gym falls on Jan 1, 15 and 29 and ends after the 30th, so the Feb 12 step is dropped;
		// Jan 8 falls in its off week.
		gym.setLastDateInt(20240130);
		rs.addReminder(gym);
		assertEquals(List.of("A Rent", "A Gym"), events);
		assertEquals(2, rs.getAllReminders().size());
		assertEquals(List.of("Gym"), names(rs.getRemindersOnDay(cal(20240115))));
		assertEquals(List.of(), names(rs.getRemindersOnDay(cal(20240108))));
		assertEquals(List.of("Rent"), names(rs.getRemindersOnDay(cal(20240205))));
		assertEquals(List.of(), names(rs.getRemindersOnDay(cal(20240212))));

		List<Integer> overdue = new ArrayList<>();
		for (DateReminderPair p : rs.getOverdueItems(cal(20240131))) overdue.add(p.getDateInt());
		// Overdue items up to Jan 31 come in date order: Gym's three dates and Rent's Jan 5, its
		// only date so far.
		assertEquals(List.of(20240101, 20240105, 20240115, 20240129), overdue);

		// The reminder returned by the set is the book's instance; syncing it after setting the
		// acknowledged date fires the modified event.
		Reminder rentHeld = (Reminder) rs.getRemindersOnDay(cal(20240105)).get(0);
		rentHeld.setAcknowledgedInt(20240105);
		rentHeld.syncItem();
		assertEquals("M Rent", events.get(2));
		// An acknowledged date drops out of the reminders due that day and of the overdue list (4
		// to 3), but getEventsInDay still lists it.
		assertEquals(List.of(), names(rs.getRemindersOnDay(cal(20240105))));
		assertEquals(List.of("Rent"), names(rs.getEventsInDay(cal(20240105))));
		assertEquals(3, rs.getOverdueItems(cal(20240131)).size());

		rs.removeReminder(gym);
		assertEquals("R Gym", events.get(3));
		assertEquals(List.of("Rent"), names(rs.getAllReminders()));
		assertEquals(List.of(), names(rs.getEventsInDay(cal(20240115))));
	}

	@Test
	void repeatsCountFromTheFirstDateStopAtTheLastDateAndSkipAcknowledgedOnes() {
		// Monthly from Jan 31 clamps to each month's last day and returns to the 31st in March;
		// yearly from Feb 29 gives Feb 28 outside leap years and Feb 29 again in 2028.
		assertEquals(List.of(20240131, 20240229, 20240331, 20240430), due(reminder("m", 20240131, MONTHLY, 1), 20240430));
		assertEquals(List.of(20240229, 20250228, 20260228, 20270228, 20280229), due(reminder("y", 20240229, YEARLY, 1), 20280301));
		assertEquals(List.of(20240110), due(reminder("once", 20240110, NONE, 1), 20250101));
		Reminder d = reminder("d", 20240101, DAILY, 3);
		d.setLastDateInt(20240110);
		// Every third day from Jan 1 stops at the last date Jan 10 though asOf is later;
		// acknowledging Jan 4 removes it and every date before it, and Jan 13, the next step, is
		// past the last date.
		assertEquals(List.of(20240101, 20240104, 20240107, 20240110), due(d, 20240120));
		d.setAcknowledgedInt(20240104);
		assertEquals(List.of(20240107, 20240110), due(d, 20240120));
		assertFalse(d.occursOnDate(cal(20240113)));
	}

	static List<Integer> due(Reminder r, int asOf) {
		List<Integer> l = new ArrayList<>();
		// getPastDueDates returns Date objects, turned into date ints for the comparison.
		for (Date d : r.getPastDueDates(cal(asOf))) l.add(DateUtil.convertDateToInt(d));
		return l;
	}

	@Test
	void dueReminderIsCommittedAtStartIntoTheBalancesAndNotTwiceOnTheNextStart() throws Exception {
		// Weekly from 14 days ago with no days ahead: occurrences 14 and 7 days ago and today.
		int first = day(-14);
		Reminder r = reminder("Rent", first, WEEKLY, 1);
		r.setTransaction(newTxn(checking, first, "Rent", rent, 100000L));
		r.setAutoCommitDays(0);
		rs.addReminder(r);
		assertEquals(0, checking.getBalance());
		// The loop reopens twice: the first start commits three payments of 100000 (-300000), and
		// the second finds them already committed, so balance, count and acknowledged date stay
		// the same.
		for (int start = 0; start < 2; start++) {
			book = reopen(book);
			book.getReminderSet().autoCommitReminders();
			assertEquals(-300000, book.getAccountByID(checking.getUUID()).getBalance());
			assertEquals(6, book.getTransactionSet().getTransactionCount());
			for (int d : new int[] {first, day(-7), today}) assertEquals(d, committed(r, d).getDateInt());
			assertEquals(today, ack(r));
		}
	}

	@Test
	void autoCommitTakesPastDueAndWindowDatesOnlyWhenOnAndWithATxn() {
		ParentTxn template = newTxn(checking, 20200101, "Gas", rent, 1000L);
		template.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
		template.getSplit(0).setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
		// window commits two days ahead, off has -1, note has no transaction, and later starts
		// tomorrow with no days ahead, so only window commits.
		Reminder window = daily(template, 2), off = daily(template, -1), note = daily(null, 3);
		Reminder later = reminder("later", tomorrow, DAILY, 1);
		later.setTransaction(template);
		later.setAutoCommitDays(0);
		rs.addReminder(later);
		assertEquals(0, book.getTransactionSet().getTransactionCount());

		rs.autoCommitReminders();
		// window's four dates, yesterday through two days ahead, each take 1000 out of checking:
		// -4000.
		assertEquals(-4000, checking.getBalance());
		for (int d : new int[] {yesterday, today, tomorrow, day(2)}) {
			ParentTxn t = committed(window, d);
			// Each commit copies the template's status on the parent and the split, while the
			// split gets a new UUID.
			assertEquals(40, t.getStatus());
			assertEquals(40, t.getSplit(0).getStatus());
			assertNotEquals(template.getSplit(0).getUUID(), t.getSplit(0).getUUID());
		}
		// The acknowledged date moves to the last committed date; reminders that committed nothing
		// stay at 0.
		assertEquals(day(2), ack(window));
		assertEquals(0, ack(off));
		assertEquals(0, ack(note));
		assertEquals(0, ack(later));
	}

	@Test
	void commitFillsCheckNumbersConvertsCurrencyAndAppliesVat() {
		CurrencyType base = book.getCurrencies().getBaseType();
		// Base currency with two decimals at rate 1 and EUR at 0.5; Supplies books 20 percent VAT
		// into the VAT account once the root turns VAT on.
		base.setParameter("dec", "2");
		base.setParameter("rate", "1");
		CurrencyType eur = new CurrencyType(book);
		eur.setParameter("idstr", "EUR");
		eur.setParameter("dec", "2");
		eur.setParameter("rate", "0.5");
		Account travel = account(book, "Travel", EXPENSE), supplies = account(book, "Supplies", EXPENSE), vat = account(book, "VAT", LIABILITY);
		travel.setCurrencyType(sync(eur));
		travel.syncItem();
		supplies.setParameter("vat_rate", "20");
		supplies.setParameter("vat_acct", vat.getUUID());
		book.getRootAccount().setParameter("use_vat", "1");
		// Check number 100 is already used in checking, so <next> continues from it.
		ParentTxn old = newTxn(checking, day(-5), "old", rent, 0L);
		old.setCheckNumber("100");
		old.syncItem();

		// 100.00 into Travel (EUR) and 12.00 into Supplies; daily from yesterday with no days
		// ahead, so it commits yesterday and today.
		ParentTxn template = newTxn(checking, yesterday, "Trip", travel, 10000L, supplies, 1200L);
		template.setCheckNumber("<next>");
		template.getSplit(0).setCheckNumber("<next>");
		Reminder r = daily(template, 0);
		rs.autoCommitReminders();

		ParentTxn first = committed(r, yesterday), second = committed(r, today);
		// Each commit takes the next number in turn, 101 then 102; the split's own <next> gives 2
		// on the second commit.
		assertEquals("101", first.getCheckNumber());
		assertEquals("102", second.getCheckNumber());
		assertEquals("2", second.getSplit(0).getCheckNumber());
		// The Travel split holds 10000 in the parent's currency and 5000 in EUR at rate 0.5; the
		// 1200 Supplies split becomes 1000 plus a third split of 200 into VAT, 20 percent of 1000,
		// so the transaction still totals -11200.
		assertEquals(5000, second.getSplit(0).getValue());
		assertEquals(-10000, second.getSplit(0).getParentAmount());
		assertEquals(1000, second.getSplit(1).getValue());
		assertEquals(vat, second.getSplit(2).getAccount());
		assertEquals(200, second.getSplit(2).getValue());
		assertEquals(-11200, second.getValue());
		// Two commits: checking -22400 and VAT 400, while the reminder's template still holds
		// <next>.
		assertEquals(-22400, checking.getBalance());
		assertEquals(400, vat.getBalance());
		assertEquals("<next>", ((Reminder) book.itemForID(r.getUUID())).getTransaction().getCheckNumber());
	}

	@Test
	void loanPaymentIsSplitIntoPrincipalInterestAndEscrowFromTheLoansBalance() {
		Account loan = account(book, "Mortgage", LOAN), interest = account(book, "Interest", EXPENSE), escrow = account(book, "Escrow", ASSET);
		// The loan starts owing 1200.00; each 50.00 payment plus the 3.00 escrow leaves checking,
		// so two commits take 2 * 5300 = 10600.
		loan.setStartBalance(-120000);
		loan.setParameter("interest_rate", "10");
		loan.setParameter("pmt_amount", "5000");
		loan.setParameter("interest_acct", interest.getUUID());
		loan.setParameter("escrow_amount", "300");
		loan.setParameter("escrow_acct", escrow.getUUID());
		Reminder r = daily(newTxn(checking, yesterday, "Mortgage", loan, 5000L), 0);
		r.setLoanReminder(true);
		r.syncItem(); // a modified reminder is checked for auto-commits at once

		// Each commit splits the payment three ways: principal to the loan, interest and escrow.
		assertEquals(3, committed(r, yesterday).getSplitCount());
		// 1000 interest on 1200.00 at 10%/12, then 967 on the 1160.00 left
		assertEquals(-111967, loan.getBalance());
		assertEquals(1967, interest.getBalance());
		assertEquals(600, escrow.getBalance());
		assertEquals(-10600, checking.getBalance());
	}
}
