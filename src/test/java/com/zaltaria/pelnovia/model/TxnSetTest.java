/*
 * Tests the TxnSet of one account's txns, covering running balances, field sorting, look-ups and
 * edits. Each test opens a book where checking starts at 1000 and has three Food txns, beta (-10),
 * Alpha (-10) and alpha (+20) from checking's side, then takes checking's set. Sorting has to come
 * first, because the balance checks depend on the resulting order.
 */
package com.zaltaria.pelnovia.model;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An account's transactions as a TxnSet: running balances, sorting, look-ups and edits. */
class TxnSetTest {
	@TempDir File dir;
	Account checking, food;
	TxnSet set;

	@BeforeEach
	void openBook() throws Exception {
		AccountBook book = open(new File(dir, "t.pelnovia"));
		checking = account(book, "Checking", Account.AccountType.BANK);
		food = account(book, "Food", Account.AccountType.EXPENSE);
		checking.setStartBalance(1000);
		checking.syncItem();
		txn(20240101, "beta", "9", 40, 10);
		txn(20240102, "Alpha", "7", 20, 10);
		txn(20231231, "alpha", "9", 20, -20);
		set = book.getTransactionSet().getTransactionsForAccount(checking);
	}

	/**
	 * Sets the check number and the status byte before syncing, so both are saved with the txn.
	 */
	void txn(int date, String desc, String chk, int status, long amount) {
		ParentTxn t = newTxn(checking, date, desc, food, amount);
		t.setCheckNumber(chk);
		t.setStatus((byte) status);
		t.syncItem();
	}

	static List<Long> balances(TxnSet s) {
		List<Long> b = new ArrayList<>();
		for (int i = 0; i < s.getSize(); i++) b.add(s.getBalanceAt(i));
		return b;
	}

	static String order(TxnSet s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.getSize(); i++) sb.append(s.getTxnAt(i).getDescription()).append(' ');
		return sb.toString().trim();
	}

	@Test
	void runningBalancesForwardReverseAndNegatedFromTheAccountsTxns() {
		set.sortByField(TxnUtil.TXN_SORT_DATE);
		// Without held balances, every entry reads 0.
		assertEquals(List.of(0L, 0L, 0L), balances(set));
		set.setHoldBalances(true);
		set.recalcBalances(1000, false);
		// In date order alpha (+20), beta (-10), Alpha (-10): 1000 + 20 = 1020, then 1010, then
		// 1000.
		assertEquals(List.of(1020L, 1010L, 1000L), balances(set));
		assertEquals(checking.getBalance(), set.getBalanceAt(set.getSize() - 1));
		set.recalcBalances(0, false, true);
		assertEquals(List.of(0L, -20L, -10L), balances(set));
		// The true flag gives the negated list of the forward run.
		set.recalcBalances(1000, true);
		assertEquals(List.of(-1020L, -1010L, -1000L), balances(set));
		set.setHoldBalances(false);
		set.recalcBalances(1000, false);
		assertEquals(List.of(0L, 0L, 0L), balances(set));
	}

	@Test
	void sortByFieldOrdersByTheFieldThenByDate() {
		set.sortByField(TxnUtil.TXN_SORT_DATE);
		// Date order: alpha (2023-12-31), beta (2024-01-01), Alpha (2024-01-02).
		assertEquals("alpha beta Alpha", order(set));
		set.sortByField(TxnUtil.TXN_SORT_AMOUNT);
		// beta and Alpha tie at -10, and beta's earlier date puts it first. alpha (+20) comes
		// last.
		assertEquals("beta Alpha alpha", order(set));
		set.sortByField(TxnUtil.TXN_SORT_DESCRIPTION);
		// Text is compared regardless of case, so alpha and Alpha tie and the earlier date wins.
		assertEquals("alpha Alpha beta", order(set));
		set.sortByField(TxnUtil.TXN_SORT_CHECKNUM);
		// Alpha's "7" comes first, then the two "9"s by date.
		assertEquals("Alpha alpha beta", order(set));
		set.sortByField(TxnUtil.TXN_SORT_STATUS);
		// alpha and Alpha share status 20 ahead of beta's 40, and the tie is broken by date.
		assertEquals("alpha Alpha beta", order(set));
	}

	@Test
	void editsKeepHeldBalancesLongEnoughAndLookUpsFindTxns() {
		set.sortByField(TxnUtil.TXN_SORT_DATE);
		set.setHoldBalances(true);
		set.recalcBalances(1000, false);
		ParentTxn extra = newTxn(checking, 20240105, "extra", food, 5L);
		extra.setOldTxnID(42);
		// The added txn gets a 0 balance while the held balances stay as they were.
		set.addTxn(extra);
		assertEquals(List.of(1020L, 1010L, 1000L, 0L), balances(set));
		set.insertTxnAt(newTxn(checking, 20240106, "first", food, 1L), 0);
		// Index 4 is extra after the insert, so it is replaced and the size stays 5.
		set.setTxnAt(newTxn(checking, 20240107, "last", food, 2L), 4);
		assertEquals(5, balances(set).size());
		set.recalcBalances(1000, false);
		// Order first (-1), alpha (+20), beta (-10), Alpha (-10), last (-2): 999, 1019, 1009, 999,
		// 997.
		assertEquals(List.of(999L, 1019L, 1009L, 999L, 997L), balances(set));
		assertNull(set.getTxnByID(extra.getUUID()));

		// Adding to the copy leaves the original at five txns.
		TxnSet copy = set.cloneTxns();
		copy.addTxn(extra);
		assertEquals(5, set.getSize());
		assertEquals(5, copy.indexOf(extra));
		assertSame(extra, copy.getTxnByID(extra.getUUID()));
		assertSame(extra, copy.getTxnByLegacyID(42));
		assertEquals(0, copy.getBalanceAt(5));
		List<AbstractTxn> backwards = new ArrayList<>();
		// Iteration runs from the last index to the first.
		for (AbstractTxn t : copy) backwards.add(t);
		assertSame(extra, backwards.get(0));
		assertEquals("first", backwards.get(5).getDescription());

		set.removeAllTxns();
		set.addTxn(extra);
		assertEquals(List.of(0L), balances(set));
	}
}
