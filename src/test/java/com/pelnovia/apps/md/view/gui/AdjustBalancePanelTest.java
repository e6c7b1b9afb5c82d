/*
 * Drives the adjust-balance panel without a window against one checking account in a fresh
 * temporary book, and checks the shortcut adjustment types on their own. The fixture gives the
 * account dated movements so that the current balance (through today), the full balance (including
 * the future) and the cleared balance differ: 77000, 72000 and 80000. Typed text goes through
 * text(), so it parses back with the GUI's separators. saveAdjustment stores the difference as the
 * account's balance adjustment, and the GUI's undo manager takes it back step by step. The
 * downloaded-balance type is checked against a DownloadedTxns item carrying the account ID, an
 * online balance, its time and the last update day.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static com.pelnovia.apps.md.view.gui.AdjustmentType.*;
import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.awt.JCurrencyField;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.DownloadedTxns;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.util.DateUtil;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The adjust-balance dialog's panel, driven headless, and its shortcut types. */
class AdjustBalancePanelTest {
	@TempDir File dir;
	AccountBook book;
	PelnoviaGUI gui;
	Account checking;
	/**
	 * Date ints from today's stripped date: yesterday, four months back (the cleared transaction's
	 * date) and a week ahead, which only the full balance includes.
	 */
	final int today = DateUtil.getStrippedDateInt(), yesterday = DateUtil.incrementDate(today, 0, 0, -1),
		old = DateUtil.incrementDate(today, 0, -4, 0), nextWeek = DateUtil.incrementDate(today, 0, 0, 7);

	/** Checking: start 1000.00, cleared -200.00 four months ago, uncleared -30.00 yesterday, -50.00 next week */
	@BeforeEach
	void book() throws Exception {
		// Each test gets its own book in the JUnit temporary folder, so no state carries between
		// tests.
		book = open(new File(dir, "a.pelnovia"));
		gui = new PelnoviaGUI(book);
		checking = account(book, "Checking", BANK);
		Account food = account(book, "Food", EXPENSE);
		checking.setStartBalance(100000);
		checking.syncItem();
		// Each split moves money into Food, so checking drops by the split's amount; marking this
		// parent cleared before the sync is what puts it in the cleared balance, 100000 - 20000 =
		// 80000.
		ParentTxn cleared = newTxn(checking, old, "Old", food, 20000L);
		cleared.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
		sync(cleared);
		sync(newTxn(checking, yesterday, "Shop", food, 3000L));
		sync(newTxn(checking, nextWeek, "Later", food, 5000L));
	}

	/**
	 * Formats an amount with the GUI's decimal and thousands characters, so setText gives the
	 * fields text that parses back to that amount.
	 */
	String text(long amount) {
		return checking.getCurrencyType().format(amount, gui.getPreferences().getDecimalChar(), gui.getPreferences().getThousandsSeparator());
	}

	@Test
	void typedTargetAndAmountFollowEachOtherFutureBoxMovesTargetSaveSetsBalanceUndoTakesBack() {
		AdjustBalancePanel panel = new AdjustBalancePanel(gui, checking, null);
		JCurrencyField target = panel.getTargetBalanceField(), amount = panel.getAdjustmentAmountField();
		assertEquals(77000, target.getValue(), "starts at the current balance");
		target.setText(text(90000));
		// The amount is target minus current balance: 90000 - 77000 = 13000; editing the amount
		// then sets the target the other way, 77000 - 2000 = 75000.
		assertEquals(13000, amount.getValue());
		amount.setText("-" + text(2000));
		assertEquals(75000, target.getValue());
		// Including future transactions bases the target on the full balance instead and keeps the
		// typed amount: 72000 - 2000 = 70000.
		panel.getIncludeFutureBox().doClick();
		assertEquals(70000, target.getValue(), "moved by the future transactions");
		assertEquals(-2000, amount.getValue());
		// Saving stores -2000 as the adjustment, which moves both balances: full 72000 to 70000,
		// current 77000 to 75000.
		assertTrue(panel.saveAdjustment());
		assertEquals(70000, checking.getBalance());
		assertEquals(75000, checking.getCurrentBalance());

		// a second adjustment adds to the stored one
		panel = new AdjustBalancePanel(gui, checking, null);
		// A new panel starts with the future box clear, so 60000 is measured from the current
		// 75000, giving -15000, and the stored adjustment becomes -2000 + -15000 = -17000.
		panel.getTargetBalanceField().setText(text(60000));
		assertEquals(-15000, panel.getAdjustmentAmountField().getValue());
		panel.saveAdjustment();
		assertEquals(60000, checking.getCurrentBalance());
		assertEquals(-17000, checking.getBalanceAdjustment());

		// Each undo takes back one saved adjustment, last first: the adjustment returns to -2000
		// (balance 70000), then to zero with both balances back to the fixture's values.
		gui.getUndoManager().undo();
		assertEquals(70000, checking.getBalance());
		gui.getUndoManager().undo();
		assertEquals(0, checking.getBalanceAdjustment());
		assertEquals(72000, checking.getBalance());
		assertEquals(77000, checking.getCurrentBalance());
	}

	@Test
	void shortcutTypesGiveTheirBalancesAndDatesAndSetTheTarget() {
		// Current is 100000 - 20000 - 3000; full also subtracts next week's 5000; cleared
		// subtracts only the cleared 20000.
		assertEquals(77000, CURRENT_BALANCE.balanceOfAccount(checking));
		assertEquals(72000, BALANCE.balanceOfAccount(checking));
		assertEquals(80000, CLEARED_BALANCE.balanceOfAccount(checking));
		assertEquals(today, CURRENT_BALANCE.asOfDate(checking));
		assertEquals(nextWeek, BALANCE.asOfDate(checking), "latest transaction, in the future");
		assertEquals(old, CLEARED_BALANCE.asOfDate(checking), "latest cleared transaction");
		// A new account with no transactions has no date for the full or cleared balance.
		Account savings = account(book, "Savings", BANK);
		assertNull(BALANCE.asOfDate(savings), "no future transaction");
		assertNull(CLEARED_BALANCE.asOfDate(savings));

		// the menu's picks
		AdjustBalancePanel panel = new AdjustBalancePanel(gui, checking, null);
		// A pick from the menu sets the target to that type's balance and the future box to match:
		// BALANCE checks it, so the amount is 72000 - 72000 = 0; CLEARED_BALANCE clears it, so the
		// amount is measured from the current balance, 80000 - 77000 = 3000.
		panel.updateTargetBalance(BALANCE);
		assertTrue(panel.getIncludeFutureBox().isSelected());
		assertEquals(72000, panel.getTargetBalanceField().getValue());
		assertEquals(0, panel.getAdjustmentAmountField().getValue());
		panel.updateTargetBalance(CLEARED_BALANCE);
		assertFalse(panel.getIncludeFutureBox().isSelected());
		assertEquals(3000, panel.getAdjustmentAmountField().getValue());
	}

	@Test
	void downloadedBalanceOnlyWithOnlineBalanceDownloadedWithinAMonth() {
		// The three balance types apply to this account without download data; the downloaded type
		// needs a download item for the account.
		for (AdjustmentType t : new AdjustmentType[] {CURRENT_BALANCE, BALANCE, CLEARED_BALANCE}) {
			assertTrue(t.canApplyTo(checking));
		}
		assertFalse(DOWNLOADED_BALANCE.canApplyTo(checking), "no download data");
		assertNull(DOWNLOADED_BALANCE.asOfDate(checking));

		DownloadedTxns d = new DownloadedTxns(book);
		// Links the download to checking by its UUID; olbaldt is a millisecond time an hour after
		// the start of yesterday, so its date is yesterday, and lastupd is a date int 20 days
		// back.
		d.setParameter("acctid", checking.getUUID());
		d.setParameter("olbal", "81234");
		d.setParameter("olbaldt", String.valueOf(DateUtil.convertIntDateToDate(yesterday).getTime() + 3600000));
		d.setParameter("lastupd", String.valueOf(DateUtil.incrementDate(today, 0, 0, -20)));
		// Continues with the instance the book holds, so later edits start from it.
		d = sync(d);
		assertFalse(DOWNLOADED_BALANCE.canApplyTo(account(book, "Other", BANK)), "another account's data");
		assertTrue(DOWNLOADED_BALANCE.canApplyTo(checking));
		assertEquals(81234, DOWNLOADED_BALANCE.balanceOfAccount(checking), "no unconfirmed transactions");
		// A transaction flagged new on both the parent and its split counts as unconfirmed: it
		// took 400 out of checking, so the downloaded balance adds it back, 81234 + 400 = 81634.
		ParentTxn unconfirmed = newTxn(checking, yesterday, "Unconfirmed", account(book, "Fees", EXPENSE), 400L);
		unconfirmed.setIsNew(true);
		unconfirmed.getSplit(0).setIsNew(true);
		sync(unconfirmed);
		assertEquals(81634, DOWNLOADED_BALANCE.balanceOfAccount(checking), "only this account's unconfirmed ones");
		assertEquals(yesterday, DOWNLOADED_BALANCE.asOfDate(checking));

		// Edits a copy and logs it, after which the type sees a last update two months back and
		// rejects it; a fresh update day with the online balance removed is rejected as well.
		d = (DownloadedTxns) d.duplicate();
		d.setParameter("lastupd", String.valueOf(DateUtil.incrementDate(today, 0, -2, 0)));
		d.syncItem();
		assertFalse(DOWNLOADED_BALANCE.canApplyTo(checking), "stale download");
		d.setParameter("lastupd", String.valueOf(today));
		d.removeParameter("olbal");
		d.syncItem();
		assertFalse(DOWNLOADED_BALANCE.canApplyTo(checking), "no online balance");
	}
}
