/*
 * Builds a small book in Locale.US with four transfer-type accounts, one category and six
 * transactions, and checks the transfers report, the interval lists it groups by and its account
 * filters. report() sets the date fields and interval chooser as a user would, and generate()
 * gives a Report whose headers and cells rows() joins into strings compared whole. Only transfers
 * inside the range appear: the Dec 31 and Apr 1 ones fall outside the Q1 2024 range and the Food
 * purchase is left out. The report's choices come back in a report opened after reopen(). The
 * default locale is set before each test and restored after it, since month titles and short dates
 * depend on it.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static com.pelnovia.apps.md.controller.time.TimeInterval.*;
import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.util.DateUtil;

import java.awt.Component;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transfers report, its interval list and its account filters. */
class TransferReportTest {
	@TempDir File dir;
	AccountBook book;
	PelnoviaGUI gui;
	Account checking, savings, card, food;

	/**
	 * Captured when the test instance is made, before book() changes it, so restoreLocale can put
	 * it back.
	 */
	final Locale locale = Locale.getDefault();

	@AfterEach
	void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** In Locale.US (month titles, short dates) */
	@BeforeEach
	void book() throws Exception {
		Locale.setDefault(Locale.US);
		book = open(new File(dir, "r.pelnovia"));
		gui = new PelnoviaGUI(book);
		checking = account(book, "Checking", BANK);
		savings = account(book, "Savings", BANK);
		card = account(book, "Card", CREDIT_CARD);
		food = account(book, "Food", EXPENSE);
		// Each call moves the amount from the first account into the split's account; 20231231 and
		// 20240401 lie outside the Jan to Mar range used below.
		sync(newTxn(checking, 20231231, "before", savings, 7000L));
		sync(newTxn(checking, 20240110, "save", savings, 10000L));
		sync(newTxn(savings, 20240205, "back", checking, 3000L));
		ParentTxn pay = newTxn(checking, 20240303, "pay card", card, 2500L);
		// Tags are tab-separated, so this transaction carries both car and trip; it is the only
		// tagged one.
		pay.setParameter("tags", "car\ttrip");
		sync(pay);
		sync(newTxn(checking, 20240304, "shop", food, 4000L));
		sync(newTxn(checking, 20240401, "after", savings, 99900L));
	}

	/** A report configured as the user does: typed dates and the grouping chosen */
	TransferReport report(int start, int end, TimeInterval interval) {
		TransferReport r = new TransferReport();
		r.init(gui);
		// The first and third components of the date ranger are cast to the start and end text
		// fields; dates are typed in the short format so they parse back.
		Component[] dates = r._dateRanger.getComponents();
		((JTextField) dates[0]).setText(gui.getPreferences().getShortDateFormatter().format(start));
		((JTextField) dates[2]).setText(gui.getPreferences().getShortDateFormatter().format(end));
		chooser(r).setSelectedItem(interval);
		return r;
	}

	static IntervalChooser chooser(TransferReport r) {
		// The chooser is found among the date ranger's siblings in the same parent.
		for (Component c : r._dateRanger.getParent().getComponents()) {
			if (c instanceof IntervalChooser) {
				return (IntervalChooser) c;
			}
		}
		throw new AssertionError("no interval chooser");
	}

	/** Headers, then each row's cells joined by '|' */
	static List<String> rows(Report rpt) {
		// The header row comes first; every row's column count comes from the headers, and null
		// cells become empty strings.
		List<String> rows = new ArrayList<>(List.of(String.join("|", rpt.getColumnHeaders())));
		for (RecordRow row : rpt.getRows()) {
			StringBuilder sb = new StringBuilder(row.getCell(0) == null ? "" : row.getCell(0));
			for (int i = 1; i < rpt.getColumnHeaders().length; i++) {
				sb.append('|').append(row.getCell(i) == null ? "" : row.getCell(i));
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	String row(String name, long... amounts) {
		StringBuilder sb = new StringBuilder(name);
		for (long a : amounts) {
			// Formats as the report does, with formatFancy and the GUI's decimal character, so
			// expected cells compare as text.
			sb.append('|').append(book.getCurrencies().getBaseType().formatFancy(a, gui.getPreferences().getDecimalChar()));
		}
		return sb.toString();
	}

	@Test
	void transfersByMonthInAndOutWithTotalsAndStoredChoicesComeBack() throws Exception {
		Report rpt = (Report) report(20240101, 20240331, MONTH).generate();
		// Transfers In: Card got 2500 in March, Checking 3000 in February, Savings 10000 in
		// January, total 15500; Transfers Out mirror them as negatives, so the grand total is zero
		// in each month.
		assertEquals(List.of("Account|Jan 2024|Feb 2024|Mar 2024|Total",
			"Transfers In||||",
			row("Card", 0, 0, 2500, 2500), row("Checking", 0, 3000, 0, 3000), row("Savings", 10000, 0, 0, 10000),
			row("Transfers In Total", 10000, 3000, 2500, 15500), "||||",
			"Transfers Out||||",
			row("Checking", -10000, 0, -2500, -12500), row("Savings", 0, -3000, 0, -3000),
			row("Transfers Out Total", -10000, -3000, -2500, -15500), "||||", "||||",
			row("Grand Total", 0, 0, 0, 0)), rows(rpt));
		// Row indexes count from the first data row: row 7 is Transfers Out's Checking with -10000
		// in January, row 3 is Transfers In's Savings with a positive 10000.
		assertTrue(rpt.getRows().get(7).isNegative(1));
		assertFalse(rpt.getRows().get(3).isNegative(1));

		// shown: Checking; with: three chosen accounts; tag "trip"; one quarter (so no total column)
		TransferReport r = report(20240101, 20240331, QUARTER);
		// Only Checking is shown, with Checking, Savings and Card as the other side, and only
		// trip-tagged transactions count: that leaves the 2500 card payment, on the out side only
		// since Card is not shown.
		r._targetAccountList.setAccountFilter(new AccountFilter(false, List.of(checking.getUUID())));
		r._sourceAcctSelector.setAccountFilter(new AccountFilter(false, List.of(checking.getUUID(), savings.getUUID(), card.getUUID())));
		r._filterTagsCheckbox.setSelected(true);
		r._tagsField.setText("trip");
		List<String> expected = List.of("Account|Q1 2024", "Transfers In|", row("Transfers In Total", 0), "|",
			"Transfers Out|", row("Checking", -2500), row("Transfers Out Total", -2500), "|", "|", row("Grand Total", -2500));
		assertEquals(expected, rows((Report) r.generate()));

		// Reopens the saved book with a new GUI; the new report comes back with the stored
		// interval, tag choice and filters, so it generates the same rows without being set up
		// again.
		gui = new PelnoviaGUI(reopen(book));
		TransferReport again = new TransferReport();
		again.init(gui);
		assertEquals(QUARTER, chooser(again).getSelectedInterval());
		assertTrue(again._filterTagsCheckbox.isSelected());
		assertEquals(expected, rows((Report) again.generate()));
	}

	/** The first and last date of the range that the interval holds */
	static int[] span(GraphInterval g, int start, int end) {
		// Scans every day from start to end; span[0] takes the first contained day (0 meaning none
		// yet) and span[1] the last, so an interval with no day in range gives 0 and 0.
		int[] span = new int[2];
		for (int d = start; d <= end; d = DateUtil.incrementDate(d, 0, 0, 1)) {
			if (g.containsDate(d)) {
				span[0] = span[0] == 0 ? d : span[0];
				span[1] = d;
			}
		}
		return span;
	}

	static String list(TimeInterval interval, int start, int end) {
		StringBuilder sb = new StringBuilder();
		for (GraphInterval g : TimeIntervalUtil.getDateIntervalList(DateFormat.getDateInstance(), new DateRange(start, end), interval)) {
			int[] span = span(g, start, end);
			// Quarter and year entries add their title in Locale.ROOT, for example Q4 2023 or
			// 2024.
			sb.append(sb.length() == 0 ? "" : " ").append(span[0]).append('-').append(span[1])
				.append(interval == QUARTER || interval == YEAR ? " " + g.toTitleString(Locale.ROOT) : "");
		}
		return sb.toString();
	}

	@Test
	void intervalListsCutTheRangeIntoPeriods() {
		// Periods are clipped to the range: the first month starts on the 15th and the last ends
		// on the 10th; February 2024 runs to the 29th, a one-day range gives one period, and NONE
		// gives the whole range as one.
		assertEquals("20240115-20240131 20240201-20240229 20240301-20240310", list(MONTH, 20240115, 20240310));
		assertEquals("20231115-20231231 Q4 2023 20240101-20240331 Q1 2024 20240401-20240420 Q2 2024", list(QUARTER, 20231115, 20240420));
		assertEquals("20231115-20231231 2023 20240101-20240420 2024", list(YEAR, 20231115, 20240420));
		assertEquals("20231115-20240420", list(NONE, 20231115, 20240420));
		assertEquals("20240229-20240229", list(MONTH, 20240229, 20240229));
		assertEquals("20241201-20241231", list(MONTH, 20241201, 20241231));

		// Scanning Jan 1 to Feb 10, wider than the range, shows each week clipped to Jan 3 to Jan
		// 31: the first starts Jan 3, the others on the calendar's first day of the week, each
		// lasts under seven days and starts the day after the previous one ends, and the last ends
		// Jan 31, leaving start at Feb 1.
		GraphInterval[] weeks = TimeIntervalUtil.getDateIntervalList(DateFormat.getDateInstance(), new DateRange(20240103, 20240131), WEEK);
		Calendar cal = Calendar.getInstance();
		int start = 20240103;
		for (GraphInterval w : weeks) {
			int[] span = span(w, 20240101, 20240210);
			assertEquals(start, span[0]);
			DateUtil.setCalendarDate(cal, start);
			assertTrue(start == 20240103 || cal.get(Calendar.DAY_OF_WEEK) == cal.getFirstDayOfWeek(), "week starts " + start);
			assertTrue(span[1] < DateUtil.incrementDate(start, 0, 0, 7));
			start = DateUtil.incrementDate(span[1], 0, 0, 1);
		}
		assertEquals(20240201, start);
		assertTrue(weeks.length == 5 || weeks.length == 6);
	}

	@Test
	void accountFiltersPickAllOrChosenTransferAccounts() {
		// A filter keeps its meaning through encoding and decoding; the all-accounts filter
		// matches even the Food category.
		AccountFilter all = GraphReportUtil.decodeAcctList(GraphReportUtil.encodeAcctList(new AccountFilter(true, List.of())));
		assertTrue(all.isAllAccounts() && all.getAcctSearch().matches(food));
		AccountFilter some = GraphReportUtil.decodeAcctList(GraphReportUtil.encodeAcctList(new AccountFilter(false, List.of(savings.getUUID(), card.getUUID()))));
		assertFalse(some.isAllAccounts());
		assertEquals(Set.of(savings.getUUID(), card.getUUID()), some.getAccountIDs());
		assertTrue(some.getAcctSearch().matches(card));
		assertFalse(some.getAcctSearch().matches(checking));

		// The six types below count as transfer accounts; the root, expense and income accounts do
		// not.
		assertFalse(GraphReportUtil.isTransferAccount(book.getRootAccount()));
		assertFalse(GraphReportUtil.isTransferAccount(food));
		assertFalse(GraphReportUtil.isTransferAccount(account(book, "Pay", INCOME)));
		for (Account.AccountType t : new Account.AccountType[] {BANK, CREDIT_CARD, INVESTMENT, ASSET, LIABILITY, LOAN}) {
			assertTrue(GraphReportUtil.isTransferAccount(account(book, t.name(), t)), t.name());
		}

		AccountSelector selector = new AccountSelector(gui);
		assertTrue(selector.getAccountFilter().isAllAccounts());
		// The selector offers only transfer accounts, so Food is dropped from the given filter and
		// only Card stays chosen.
		selector.setAccountFilter(new AccountFilter(false, List.of(food.getUUID(), card.getUUID())));
		assertFalse(selector.getAccountFilter().isAllAccounts());
		assertEquals(Set.of(card.getUUID()), selector.getAccountFilter().getAccountIDs(), "categories are not offered");
	}
}
