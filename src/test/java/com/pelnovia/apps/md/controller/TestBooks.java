package com.pelnovia.apps.md.controller;

import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.SplitTxn;

import java.io.File;

/** Test fixture: opens a book folder the way Main does (built-in passphrase, no prompt). */
public final class TestBooks {

	/** A prompt that must not be asked: books opened here have no user passphrase */
	public static final SecretKeyCallback NO_PROMPT = new SecretKeyCallback() {
		public void setVerifier(SecretKeyVerifier verifier) {  }

		public String getPassphrase(String dataName, String hint) {
			throw new AssertionError("unexpected passphrase prompt for " + dataName);
		}
	};

	/** The loaded wrapper of the book in dir, created there when dir holds no book */
	public static AccountBookWrapper openWrapper(File dir) throws Exception {
		AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(dir);
		if (wrapper == null) {
			wrapper = AccountBookWrapper.createWrapperForNewFolder(dir);
		}
		if (!wrapper.loadDataModel(NO_PROMPT)) {
			throw new AssertionError("book did not load: " + dir);
		}
		return wrapper;
	}

	public static AccountBook open(File dir) throws Exception {
		return openWrapper(dir).getBook();
	}

	/** Closes the book as the main window does (last log flushed) and opens it again */
	public static AccountBook reopen(AccountBook book) throws Exception {
		book.stopSyncing();
		book.getLocalStorage().save();
		return open(book.getRootFolder());
	}

	/** Logs the item with its book and returns the instance the book now holds */
	@SuppressWarnings("unchecked")
	public static <T extends PelnoviaSyncableItem> T sync(T item) {
		item.syncItem();
		return (T) item.getBook().itemForID(item.getUUID());
	}

	/** A new account of the given type under the root, in the base currency */
	public static Account account(AccountBook book, String name, Account.AccountType type) {
		Account a = new Account(book);
		a.setAccountName(name);
		a.setAccountType(type);
		a.setParentAccount(book.getRootAccount());
		a.setCurrencyType(book.getCurrencies().getBaseType());
		return sync(a);
	}

	/**
	 * An unsynced transaction in acct on date; splits are pairs (Account, Long amount moved into
	 * that account, same currency), so acct changes by minus their sum
	 */
	public static ParentTxn newTxn(Account acct, int date, String desc, Object... splits) {
		ParentTxn t = new ParentTxn(acct.getBook());
		t.setAccount(acct);
		t.setDateInt(date);
		t.setTaxDateInt(date);
		t.setDescription(desc);
		for (int i = 0; i < splits.length; i += 2) {
			SplitTxn s = new SplitTxn(t);
			s.setAccount((Account) splits[i]);
			s.setDescription(desc);
			s.setAmount((Long) splits[i + 1], (Long) splits[i + 1]);
			t.addSplit(s);
		}
		return t;
	}
}
