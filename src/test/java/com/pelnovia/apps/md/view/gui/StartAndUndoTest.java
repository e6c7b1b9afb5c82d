/*
 * Checks the start path that opens or creates a book and commits due reminders, and the undo
 * manager's handling of recorded changes. start() follows the start order: find or create the
 * wrapper for the folder, build the GUI on its book, load local storage and then the data model
 * with a passphrase prompt, and only then auto-commit reminders. Balances are read through rows()
 * for the account tree and state() for one transaction and two accounts, each joined into strings
 * so a whole state compares in one assertion. The undo tests record UndoableChange objects with
 * the GUI's MDUndoManager, and recording a change applies it to the book.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.controller.TestBooks.*;
import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.util.UiUtil;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.util.DateUtil;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, with its commit of due reminders, and undo and redo. */
class StartAndUndoTest {
	@TempDir File dir;
	final int today = DateUtil.getStrippedDateInt();

	/** What Main.main does before it shows the window (no passphrase: the prompt would throw headless) */
	static PelnoviaGUI start(File bookDir) throws Exception {
		// Null when the folder holds no book yet; a new book is then created in it, as the first
		// test checks.
		AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(bookDir);
		if (wrapper == null) {
			wrapper = AccountBookWrapper.createWrapperForNewFolder(bookDir);
		}
		PelnoviaGUI gui = new PelnoviaGUI(wrapper.getBook());
		PassphrasePrompt prompt = new PassphrasePrompt(gui);
		assertTrue(wrapper.loadLocalStorage(prompt));
		assertTrue(wrapper.loadDataModel(prompt));
		// Runs after both loads, so reminders due by now are committed into the opened book before
		// the GUI is returned.
		wrapper.getBook().getReminderSet().autoCommitReminders();
		return gui;
	}

	/** The main window's rows: full name, balance, current balance */
	static List<String> rows(AccountBook book) {
		// Rows follow tree order, so a sub-account comes after its parent under its colon-joined
		// full name; the root gives no row, which is why a new book gives an empty list.
		return UiUtil.getAccountsInTreeOrder(book.getRootAccount()).stream()
			.map(a -> a.getFullAccountName() + " " + a.getBalance() + " " + a.getCurrentBalance()).collect(Collectors.toList());
	}

	@Test
	void startCreatesBookInEmptyFolderThenOpensItWithBalancesAndCommitsDueReminders() throws Exception {
		File bookDir = new File(dir, "Home");
		bookDir.mkdirs();
		AccountBook book = start(bookDir).getBook();
		assertNotNull(AccountBookWrapper.wrapperForFolder(bookDir), "a book was created in the folder");
		assertEquals(List.of(), rows(book));

		Account checking = account(book, "Checking", BANK);
		Account food = account(book, "Food", EXPENSE);
		// Built by hand instead of with account() so its parent is Food rather than the root.
		Account fruit = new Account(book);
		fruit.setAccountName("Fruit");
		fruit.setAccountType(EXPENSE);
		fruit.setParentAccount(food);
		fruit.setCurrencyType(food.getCurrencyType());
		fruit = sync(fruit);
		checking.setStartBalance(50000);
		checking.syncItem();
		sync(newTxn(checking, today, "Market", fruit, 1500L));
		// Dated three days ahead, so it counts in the balance but not in the current balance.
		sync(newTxn(checking, DateUtil.incrementDate(today, 0, 0, 3), "Later", food, 500L));
		Reminder r = new Reminder(book);
		r.setDescription("Rent");
		// Due two days ago, with no repeat and no days ahead; its committed transaction gets the
		// ID made of the reminder UUID, a dot and the due date.
		int due = DateUtil.incrementDate(today, 0, 0, -2);
		r.setInitialDateInt(due);
		r.setRepeat(Reminder.Repeat.NONE, 0);
		r.setAutoCommitDays(0);
		r.setTransaction(newTxn(checking, due, "Rent", food, 10000L));
		book.getReminderSet().addReminder(r);
		assertNull(book.getTransactionSet().getTxnByID(r.getUUID() + "." + due), "not committed before the start");
		// Stops syncing and saves before the second start, as TestBooks.reopen does when closing a
		// book.
		book.stopSyncing();
		book.getLocalStorage().save();

		book = start(bookDir).getBook();
		assertNotNull(book.getTransactionSet().getTxnByID(r.getUUID() + "." + due), "due reminder committed at start");
		// Checking: 50000 - 1500 - 500 - 10000 = 38000, and 38500 without the future 500; Food
		// holds the 500 and the committed 10000 but not its child's 1500, and its current balance
		// leaves out the future 500.
		assertEquals(List.of("Checking 38000 38500", "Food 10500 10000", "Food:Fruit 1500 1500"), rows(book));
	}

	@Test
	void undoAndRedoOfCreationModificationDeletionInOrder() throws Exception {
		PelnoviaGUI gui = start(new File(dir, "b"));
		AccountBook book = gui.getBook();
		TransactionSet ts = book.getTransactionSet();
		Account checking = account(book, "Checking", BANK), food = account(book, "Food", EXPENSE);
		MDUndoManager undo = gui.getUndoManager();

		ParentTxn t = newTxn(checking, today, "Shop", food, 1000L);
		// Beginning and finishing with the same new, unsynced transaction makes the change a
		// creation; recording it adds the transaction to the set.
		UndoableChange create = new UndoableChange();
		create.beginModification(t);
		undo.recordChange(create.finishModification(t));
		String id = t.getUUID();
		assertEquals(UndoableChange.ChangeType.CREATION, create.getChangeType());

		ParentTxn held = (ParentTxn) ts.getTxnByID(id);
		// The edit goes on a duplicate: the change takes the held transaction as before and the
		// duplicate as after, and recording it moves checking from -1000 to -3000.
		ParentTxn edit = (ParentTxn) held.duplicate();
		edit.getSplit(0).setAmount(3000, 3000);
		UndoableChange modify = new UndoableChange();
		modify.beginModification(held);
		undo.recordChange(modify.finishModification(edit));
		assertEquals(-3000, checking.getBalance());

		undo.recordChange(new UndoableChange().finishDeletion(ts.getTxnByID(id)));
		// Expected state after each step: index 0 before the creation, 1 after it, 2 after the
		// modification, 3 after the deletion.
		String[] states = {"false 0 0", "true -1000 1000", "true -3000 3000", "false 0 0"};
		assertEquals(states[3], state(ts, id, checking, food));
		// Undo walks the states back from 3 to 0 and redo walks them forward to 3; one more undo
		// or redo at either end leaves the state as it is.
		for (int i = 2; i >= 0; i--) {
			undo.undo();
			assertEquals(states[i], state(ts, id, checking, food), "undo to " + i);
		}
		undo.undo();
		assertEquals(states[0], state(ts, id, checking, food), "nothing left to undo");
		for (int i = 1; i <= 3; i++) {
			undo.redo();
			assertEquals(states[i], state(ts, id, checking, food), "redo to " + i);
		}
		undo.redo();
		assertEquals(states[3], state(ts, id, checking, food), "nothing left to redo");

		// a change recorded after an undo drops the undone ones
		undo.undo();
		Account cash = new Account(book);
		cash.setAccountName("Cash");
		cash.setAccountType(BANK);
		cash.setParentAccount(book.getRootAccount());
		UndoableChange add = new UndoableChange();
		add.beginModification(cash);
		undo.recordChange(add.finishModification(cash));
		assertNotNull(book.getAccountByID(cash.getUUID()));
		undo.redo();
		assertEquals(states[2], state(ts, id, checking, food));
		undo.undo();
		assertNull(book.getAccountByID(cash.getUUID()), "undoing an account's creation removes it");
		assertEquals(states[2], state(ts, id, checking, food));
	}

	@Test
	void undoOfAChangeCreatingAnAccountWithItsTxnRemovesBoth() throws Exception {
		PelnoviaGUI gui = start(new File(dir, "c"));
		AccountBook book = gui.getBook();
		Account checking = account(book, "Checking", BANK), cash = new Account(book);
		cash.setParameter("id", "a"); // undone before the txn "b"
		cash.setAccountName("Cash");
		cash.setParentAccount(book.getRootAccount());
		cash.setCurrencyType(checking.getCurrencyType());
		ParentTxn t = newTxn(checking, today, "Cash", cash, 700L);
		t.setParameter("id", "b");
		// One change holds two creations: the account, finished without a begin, and the
		// transaction moving 700 into it.
		UndoableChange both = new UndoableChange();
		both.finishModification(cash);
		gui.getUndoManager().recordChange(both.finishModification(t));
		// Recording the combined change creates both items, so the new account is already found by
		// the ID set above.
		assertEquals("true -700 700", state(book.getTransactionSet(), "b", checking, book.getAccountByID("a")));
		gui.getUndoManager().undo(); // threw (txn "b" without its account) while balances were recomputed
		assertNull(book.getAccountByID("a"));
		assertNull(book.getTransactionSet().getTxnByID("b"));
		assertEquals(0, checking.getBalance());
	}

	/**
	 * Whether the transaction exists, then the two accounts' balances, space-separated.
	 */
	static String state(TransactionSet ts, String id, Account a, Account b) {
		return (ts.getTxnByID(id) != null) + " " + a.getBalance() + " " + b.getBalance();
	}
}
