/*
 * Tests how a book's transaction set keeps transactions, balances, payee matches, queries and
 * edits. Each test opens a fresh book in a temporary folder, creates four accounts and registers a
 * listener. The listener records an "A", "M" or "R" event plus the account name for each added,
 * modified or removed txn or split. Tests then sync, remove or re-add txns and compare the results
 * with balances(), events() and the set's look-ups. events() drains the shared list, so each check
 * sees only the events since the previous one.
 */
package com.zaltaria.pelnovia.model;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltaria.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transactions in a book, their balances, payee matching, queries and edits. */
class TransactionSetTest {
	@TempDir File dir;
	AccountBook book;
	TransactionSet ts;
	Account checking, groceries, household, salary;
	final List<String> events = new ArrayList<>();
	/**
	 * Computed once per test instance. yesterday is one day before today and nextWeek is seven
	 * days after it, so a nextWeek txn counts in getBalance but not in getCurrentBalance.
	 */
	final int today = DateUtil.getStrippedDateInt(), yesterday = DateUtil.incrementDate(today, 0, 0, -1),
		nextWeek = DateUtil.incrementDate(today, 0, 0, 7);

	@BeforeEach
	void openBook() throws Exception {
		book = open(new File(dir, "test.pelnovia"));
		ts = book.getTransactionSet();
		checking = account(book, "Checking", BANK);
		groceries = account(book, "Groceries", EXPENSE);
		household = account(book, "Household", EXPENSE);
		salary = account(book, "Salary", INCOME);
		// Uses the account of each txn or split, so one parent with two splits yields three
		// events.
		ts.addTransactionListener(new TransactionListener() {
			public void transactionAdded(AbstractTxn t) { events.add("A " + t.getAccount().getAccountName()); }
			public void transactionModified(AbstractTxn t) { events.add("M " + t.getAccount().getAccountName()); }
			public void transactionRemoved(AbstractTxn t) { events.add("R " + t.getAccount().getAccountName()); }
		});
	}

	/** balance, current, confirmed, cleared, reconciling, new count */
	static String balances(Account a) {
		// The field order is fixed, because the assertions compare the whole space-separated
		// string.
		return a.getBalance() + " " + a.getCurrentBalance() + " " + a.getConfirmedBalance() + " "
			+ a.getClearedBalance() + " " + a.getReconcilingBalance() + " " + a.getNewTxnCount();
	}

	/** The events since the last call, sorted */
	List<String> events() {
		// Copies before clearing and sorts the copy, so checks don't depend on which account is
		// notified first.
		List<String> e = new ArrayList<>(events);
		Collections.sort(e);
		events.clear();
		return e;
	}

	@Test
	void txnsWithSplitsAddedChangedRemovedNotifyUpdateBalancesAndSurviveReopen() throws Exception {
		checking.setStartBalance(100000);
		checking.syncItem();
		// Drops anything recorded so far, so the next check sees only the txn's own events.
		events.clear();
		// A synced new txn reports "M" for every account it touches. Checking drops to 100000 -
		// 5000 - 2000 = 93000. Cleared and reconciling stay at 100000 because the txn is
		// uncleared.
		ParentTxn market = sync(newTxn(checking, yesterday, "Market", groceries, 5000L, household, 2000L));
		assertEquals(List.of("M Checking", "M Groceries", "M Household"), events());
		assertEquals("93000 93000 93000 100000 100000 0", balances(checking));
		assertEquals("5000 5000 5000 0 0 0", balances(groceries));

		// The edit is made on a duplicate, and syncing it rewrites market itself, which is why
		// market.getSplitCount() is 1 afterwards. Dropping the Household split shows as "R
		// Household".
		ParentTxn edit = (ParentTxn) market.duplicate();
		edit.getSplit(0).setAmount(6000, 6000);
		edit.removeSplit(edit.getSplit(1));
		edit.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
		edit.syncItem();
		assertEquals(List.of("M Checking", "M Groceries", "R Household"), events());
		assertEquals(1, market.getSplitCount());
		// Once cleared with a single 6000 split, all five balances are 100000 - 6000 = 94000.
		assertEquals("94000 94000 94000 94000 94000 0", balances(checking));
		assertEquals(6000, groceries.getBalance());
		assertEquals(0, household.getBalance());

		// A -30000 Salary split puts +30000 into checking. Because it is dated next week, the
		// balance is 124000 while the current balance stays 94000, and the new flag makes the
		// count 1.
		ParentTxn pay = newTxn(checking, nextWeek, "Pay", salary, -30000L);
		pay.setIsNew(true);
		pay = sync(pay);
		assertEquals("124000 94000 94000 94000 94000 1", balances(checking));
		assertEquals(-30000, salary.getBalance());
		events.clear();

		// Removing the parent removes its remaining split too, adding 6000 back: 124000 + 6000 =
		// 130000.
		ts.removeTxn(market);
		assertEquals(List.of("R Checking", "R Groceries"), events());
		assertNull(ts.getTxnByID(market.getSplit(0).getUUID()));
		assertEquals("130000 100000 100000 100000 100000 1", balances(checking));
		assertEquals(0, groceries.getBalance());

		AccountBook again = reopen(book);
		assertEquals(balances(checking), balances(again.getAccountByID(checking.getUUID())));
		assertEquals(balances(salary), balances(again.getAccountByID(salary.getUUID())));
		// Two = the pay parent plus its one split.
		assertEquals(2, again.getTransactionSet().getTransactionCount());
		assertEquals(30000, again.getTransactionSet().getTxnByID(pay.getUUID()).getValue());
	}

	@Test
	void balanceFieldsCountByDateStatusAndNewFlagFromStartPlusAdjustment() {
		checking.setStartBalance(100000);
		checking.syncItem();
		checking.setBalanceAdjustment(500);
		// Each row is {date, status, isNew, split amount}, and checking gets the negated amount.
		// Start 100000 + adjustment 500 + (-7000 + 30000 - 1000 - 200) = 122300. Current counts
		// only yesterday and today: 92500. Confirmed leaves out the new one: 123300. Cleared
		// counts only the status-20 row: 93500. Reconciling counts the status-20 and status-30
		// rows: 123500.
		Object[][] specs = {{yesterday, 20, false, 7000L}, {nextWeek, 30, false, -30000L}, {today, 40, true, 1000L}, {nextWeek, 40, false, 200L}};
		for (Object[] s : specs) {
			ParentTxn t = newTxn(checking, (Integer) s[0], "x", groceries, (Long) s[3]);
			t.setStatus(((Integer) s[1]).byteValue());
			t.setIsNew((Boolean) s[2]);
			t.syncItem();
		}
		assertEquals("122300 92500 123300 93500 123500 1", balances(checking));
		// a split has its own status and flag: uncleared, not new
		assertEquals("-21800 8000 -21800 0 0 0", balances(groceries));
		// Raising the adjustment by 1000 shifts the first five figures by 1000 without any resync.
		checking.setBalanceAdjustment(1500);
		assertEquals("123300 93500 124300 94500 124500 1", balances(checking));

		// With recalculation off, the -300 txn is kept but not counted (123300). Turning
		// recalculation back on counts it: 123000.
		book.setRecalcBalances(false);
		sync(newTxn(checking, today, "y", groceries, 300L));
		assertEquals(123300, checking.getBalance());
		book.setRecalcBalances(true);
		assertEquals(123000, checking.getBalance());
		// a split with no account yet leaves the other balances to be counted
		sync(newTxn(checking, today, "z", null, 100L));
		assertEquals(122900, checking.getBalance());
	}

	@Test
	void findBestMatchTriesExactPayeeThenTwoWordsWithin10PercentThenOneWordWithin20() {
		// Checking gets each amount negated, so Store is -1000, Depot -1020, Outlet -2000 and
		// Hardware -500. The lowercase copy and the Salary copy exist to show that they are not
		// picked.
		sync(newTxn(checking, 20240110, "Acme Corp Store", groceries, 1000L));
		sync(newTxn(checking, 20240115, "Acme Corp Depot", groceries, 1020L));
		sync(newTxn(checking, 20240201, "Acme Corp Outlet", groceries, 2000L));
		sync(newTxn(checking, 20240301, "Acme Hardware", groceries, 500L));
		sync(newTxn(checking, 20240401, "acme corp store", groceries, 9999L));
		sync(newTxn(salary, 20240501, "Acme Corp Store", groceries, 1000L));
		// exact and case-sensitive, in this account only
		assertEquals(20240110, ts.findBestMatch(" Acme Corp Store ", 0, checking).getDateInt());
		// "ACME CORP" prefix, same sign, 90-110%: the latest of Store (95%) and Depot (93%)
		assertEquals(20240115, ts.findBestMatch("ACME CORP Mall", -950, checking).getDateInt());
		// -1900 is 95% of Outlet's -2000, and Outlet is the only two-word match within range.
		assertEquals(20240201, ts.findBestMatch("Acme Corp Mall", -1900, checking).getDateInt());
		// "ACME" prefix, either sign, 80-120%: 580 is 116% of Hardware's -500
		assertEquals(20240301, ts.findBestMatch("Acme Tools", 580, checking).getDateInt());
		// 0 is outside 80-120% of every candidate, so no match is found.
		assertNull(ts.findBestMatch("Acme Tools", 0, checking));
		assertNull(ts.findBestMatch("Zeta", -1000, checking));
		// splits are never matched
		assertNull(ts.findBestMatch("Acme Corp Store", 1000, groceries));
	}

	@Test
	void payeeListsMatchPrefixesSkipNewTxnsAndRepeatedPayeesAndKeepTheLatest() {
		sync(newTxn(checking, 20240101, "Bakery", groceries, 100L));
		sync(newTxn(checking, 20240201, "Bakery", groceries, 200L));
		sync(newTxn(checking, 20240301, "Bank fee", household, 300L));
		ParentTxn bar = newTxn(checking, 20240401, "Bar", groceries, 400L);
		bar.setIsNew(true);
		sync(bar);
		sync(newTxn(salary, 20240501, "Bazaar", groceries, 500L));
		// Bakery appears once even though it has two txns, Bar is left out because it is new, and
		// Bazaar is in another account.
		assertEquals("[Bakery, Bank fee]", payees(ts.matchPayee(checking, "ba", false, 5)));
		// A null account searches all accounts, and the prefix matches regardless of case.
		assertEquals("[Bakery, Bank fee, Bazaar]", payees(ts.matchPayee(null, "BA", false, 5)));
		// With a limit of 2, the two latest payees are kept (March and May) and the older Bakery
		// is dropped.
		assertEquals("[Bank fee, Bazaar]", payees(ts.matchPayee(null, "ba", false, 2)));
		// With the flag set, "Ban", which fits only Bank fee, returns it, while "ba", which fits
		// two payees, returns null.
		assertEquals("[Bank fee]", payees(ts.matchPayee(checking, "Ban", true, 5)));
		assertNull(ts.matchPayee(checking, "ba", true, 5));

		// Unlike matchPayee, both Bakery splits are listed.
		assertEquals("[Bakery, Bakery]", payees(ts.matchSplitPayee(groceries, "bak", false, 5)));
		// the splits of this account's txns
		assertEquals(4, ts.matchSplitPayee(checking, "ba", false, 10).length);
		assertEquals(2, ts.matchSplitPayee(checking, "ba", false, 2).length);
		assertNull(ts.matchSplitPayee(checking, "Zeta", false, 2));
	}

	@Test
	void matchSplitPayeeWithoutAnAccountListsEachSplitOnce() {
		ParentTxn market = sync(newTxn(checking, yesterday, "Market", groceries, 5000L));
		assertArrayEquals(new SplitTxn[] {market.getSplit(0)}, ts.matchSplitPayee(null, "mar", false, 5));
	}

	@Test
	void aReopenedBookIsCleanUntilSomethingChanges() throws Exception {
		// the log holds the txn and a change to it, which the load replays as an update
		sync(newTxn(checking, yesterday, "Market", groceries, 5000L)).syncItem();
		TransactionSet again = reopen(book).getTransactionSet();
		// Loading replays the log without leaving the set dirty.
		assertFalse(again.isDirty());
		again.removeTxn(again.getAllTxns().getTxnAt(0));
		assertTrue(again.isDirty());
	}

	/**
	 * Descriptions in array order, formatted by List.toString.
	 */
	static String payees(AbstractTxn[] txns) {
		List<String> names = new ArrayList<>();
		for (AbstractTxn t : txns) names.add(t.getDescription());
		return names.toString();
	}

	@Test
	void queriesFindTxnsAndSplitsByAccountIdLegacyIdAndSearch() {
		// Legacy ID 77 is set before the sync so that getTxnByLegacyID can find the parent.
		ParentTxn market = newTxn(checking, yesterday, "Market", groceries, 5000L, household, 2000L);
		market.setOldTxnID(77);
		market = sync(market);
		sync(newTxn(checking, today, "Pay", salary, -30000L));
		SplitTxn food = market.getSplit(0);
		// Five = two parents plus three splits.
		assertEquals(5, ts.getTransactionCount());
		assertEquals(5, ts.getAllTxns().getSize());
		// Only the two parents belong to checking; the splits belong to their own accounts.
		assertEquals(2, ts.getTransactionsForAccount(checking).getSize());
		assertEquals(List.of(food), ts.getTxnsForAccount(groceries));
		assertSame(food, ts.getTxnByID(food.getUUID()));
		assertSame(market, ts.getTxnByLegacyID(77));
		assertNull(ts.getTxnByLegacyID(78));
		assertTrue(ts.hasTxnsForAccount(salary));
		assertFalse(ts.hasTxnsForAccount(account(book, "Unused", BANK)));

		// At a threshold of 7000, Market (7000) and both Pay entries (30000) pass, while the 5000
		// and 2000 splits fail: three in all.
		TxnSearch big = search(false, 7000);
		assertEquals(3, ts.getTransactions(big).getSize());
		assertEquals(3, ts.getListOfTxnNodes(big).size());
		// matchesAll() takes every txn without asking matches()
		assertEquals(5, ts.getTransactions(search(true, Long.MAX_VALUE)).getSize());
	}

	/**
	 * Builds a search that matches by absolute value, or takes everything when all is true.
	 */
	static TxnSearch search(boolean all, long minAbsValue) {
		return new TxnSearch() {
			public boolean matchesAll() { return all; }
			public boolean matches(Txn t) { return Math.abs(t.getValue()) >= minAbsValue; }
		};
	}

	@Test
	void removingASplitKeepsItsTxnUnlessItIsTheLastAndAddTxnAgainPutsItBack() {
		ParentTxn market = sync(newTxn(checking, yesterday, "Market", groceries, 5000L, household, 2000L));
		ParentTxn pay = sync(newTxn(checking, today, "Pay", salary, -30000L));
		SplitTxn food = market.getSplit(0);
		ts.resetDirtyFlags();
		events.clear();
		// Removing one split modifies the parent and the remaining split, and only the removed
		// split's account gets "R". Checking becomes 0 - 2000 + 30000 = 28000.
		ts.removeTxn(food);
		assertTrue(ts.isDirty());
		assertEquals(List.of("M Checking", "M Household", "R Groceries"), events());
		assertNull(ts.getTxnByID(food.getUUID()));
		assertEquals(1, ((ParentTxn) ts.getTxnByID(market.getUUID())).getSplitCount());
		assertEquals(28000, checking.getBalance());
		assertEquals(0, groceries.getBalance());

		// Putting the split back announces it as added and changes checking by -5000 to 23000.
		ts.addTxnAgain(food);
		assertEquals(List.of("A Groceries", "M Checking"), events());
		assertSame(food, ts.getTxnByID(food.getUUID()));
		assertEquals(23000, checking.getBalance());

		// Removing the last split takes the parent with it, leaving Market and its two splits:
		// three.
		ts.removeTxn(pay.getSplit(0));
		assertEquals(List.of("R Checking", "R Salary"), events());
		assertNull(ts.getTxnByID(pay.getUUID()));
		assertEquals(3, ts.getTransactionCount());
	}

	@Test
	void addNewTxnAnnouncesTheParentThenItsSplitsAndMarksTheSetDirty() {
		ts.resetDirtyFlags();
		ParentTxn cash = newTxn(checking, today, "Cash", groceries, 100L, household, 50L);
		ts.addNewTxn(cash);
		// Reads events directly rather than through events(), so the unsorted order is checked:
		// the parent first, then its splits in order.
		assertEquals(List.of("A Checking", "A Groceries", "A Household"), events);
		assertTrue(ts.isDirty());
		assertNotEquals(0, cash.getDateEntered());
		assertSame(cash.getSplit(1), ts.getTxnByID(cash.getSplit(1).getUUID()));
		// Checking's balance is -(100 + 50) with no start balance.
		assertEquals(-150, checking.getBalance());
		ts.resetDirtyFlags();
		assertFalse(ts.isDirty());
	}
}
