package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

/**
 * Reads the old-format data file. It is text, one record a line in the SyncRecord form
 * "type:key=value&amp;key=value" ('&amp;', '=' and '%' inside a value written as %26, %3D, %25);
 * lines whose type starts with '#' are comments. The types are "currency", "root", "account",
 * "txn" and "reminder"; keys the reader does not use become parameters of the item.
 */
public class FileUtils {

	/**
	 * Reads the old-format file into the book of the context and returns the book's root account,
	 * or null when the file cannot be read.
	 */
	public static Account readAccountsFromFile(File legacyFile, FileOpeningContext context) {
		AccountBook book = context.getWrapper().getBook();
		try (BufferedSource in = Okio.buffer(Okio.source(legacyFile))) {
			List<SyncRecord> records = new ArrayList<SyncRecord>();
			for (SyncRecord r = new SyncRecord(); r.readSet(in); r = new SyncRecord()) {
				if (!r.getLabel().startsWith("#")) {
					records.add(r);
				}
			}

			Map<String, CurrencyType> currencies = new HashMap<String, CurrencyType>();
			for (SyncRecord r : records) {
				if (r.getLabel().equals("currency")) {
					CurrencyType curr = new CurrencyType(book);
					setParameters(curr, r);
					currencies.put(curr.getIDString(), curr);
					curr.syncItem();
				}
			}

			// the root account, then every account with its legacy id, parents set afterwards
			SyncRecord rootRec = firstRecord(records, "root");
			Account root = new Account(book);
			root.setAccountType(Account.AccountType.ROOT);
			root.setAccountName(rootRec.getString("name", book.getName()));
			CurrencyType baseCurr = currencies.get(rootRec.remove("currency"));
			if (baseCurr == null && !currencies.isEmpty()) {
				baseCurr = currencies.values().iterator().next();
			}
			root.setCurrencyType(baseCurr);
			rootRec.remove("name");
			setParameters(root, rootRec);

			Map<String, Account> accounts = new HashMap<String, Account>();
			Map<Account, String> parents = new HashMap<Account, String>();
			for (SyncRecord r : records) {
				if (r.getLabel().equals("account")) {
					Account acct = new Account(book);
					accounts.put(r.remove("id"), acct);
					parents.put(acct, r.remove("parent"));
					acct.setAccountName(r.remove("name"));
					acct.setAccountType(Account.AccountType.valueOf(r.getString("type", "bank").toUpperCase()));
					r.remove("type");
					CurrencyType curr = currencies.get(r.remove("currency"));
					acct.setCurrencyType(curr != null ? curr : baseCurr);
					acct.setStartBalance(amount(r.remove("start"), acct.getCurrencyType()));
					setParameters(acct, r);
				}
			}
			root.syncItem();
			for (Account acct : parents.keySet()) {
				Account parent = accounts.get(parents.get(acct));
				acct.setParentAccount(parent != null ? parent : root);
				// the parameters that name another account name it by its id in the book
				for (String key : new String[] { "vat_acct", "interest_acct", "escrow_acct" }) {
					if (acct.getParameter(key) != null) {
						acct.setParameter(key, account(accounts, acct.getParameter(key)).getUUID());
					}
				}
				acct.syncItem();
			}

			for (SyncRecord r : records) {
				if (r.getLabel().equals("txn")) {
					readTxn(book, r, accounts).syncItem();
				} else if (r.getLabel().equals("reminder")) {
					Reminder rem = new Reminder(book);
					rem.setDescription(r.getString("desc", ""));
					rem.setInitialDateInt(Integer.parseInt(r.getString("date")));
					rem.setLastDateInt(r.getInt("last", 0));
					rem.setRepeat(Reminder.Repeat.valueOf(r.getString("repeat", "none").toUpperCase()), r.getInt("every", 1));
					rem.setAcknowledgedInt(r.getInt("ack", 0));
					rem.setAutoCommitDays(r.getInt("autocommit", -1));
					rem.setLoanReminder(r.getBoolean("loan", false));
					SyncRecord txnRec = r.getSubset("txn");
					if (!txnRec.isEmpty()) {
						rem.setTransaction(readTxn(book, txnRec, accounts));
					}
					rem.syncItem();
				}
			}
			return book.getRootAccount();
		} catch (Exception e) {
			System.err.println("unable to read old-format file " + legacyFile + ": " + e);
			e.printStackTrace(System.err);
			return null;
		}
	}

	/** The first record of the type, or a new empty one (a file may leave out its root line) */
	private static SyncRecord firstRecord(List<SyncRecord> records, String type) {
		for (SyncRecord r : records) {
			if (r.getLabel().equals(type)) {
				return r;
			}
		}
		SyncRecord r = new SyncRecord();
		r.setLabel(type);
		return r;
	}

	/**
	 * A transaction: "account", "date" (yyyymmdd; none in a reminder's), "desc", "check", "status" (cleared,
	 * reconciling or unreconciled), "id" (the old numeric id) and splits "split.&lt;n&gt;.account",
	 * ".amount" (into that account, in its currency), ".pamount" (the same in the transaction's
	 * account currency, when it differs) and ".desc".
	 */
	private static ParentTxn readTxn(AccountBook book, SyncRecord r, Map<String, Account> accounts) {
		ParentTxn txn = new ParentTxn(book);
		Account acct = account(accounts, r.remove("account"));
		txn.setAccount(acct);
		txn.setDateInt(r.getInt("date", 0));
		txn.setTaxDateInt(txn.getDateInt());
		txn.setDescription(r.getString("desc", ""));
		txn.setCheckNumber(r.getString("check", ""));
		txn.setClearedStatus(AbstractTxn.ClearedStatus.valueOf(r.getString("status", "unreconciled").toUpperCase()));
		txn.setOldTxnID(Long.parseLong(r.getString("id", "-1")));
		for (SyncRecord s : r.getSublist("split")) {
			SplitTxn split = new SplitTxn(txn);
			Account splitAcct = account(accounts, s.getString("account"));
			split.setAccount(splitAcct);
			long amount = amount(s.getString("amount"), splitAcct.getCurrencyType());
			split.setAmount(amount, s.containsKey("pamount") ? amount(s.getString("pamount"), acct.getCurrencyType()) : amount);
			split.setDescription(s.getString("desc", txn.getDescription()));
			split.setStatus(txn.getStatus());
			txn.addSplit(split);
		}
		r.removeSubset("split");
		for (String key : new String[] { "date", "desc", "check", "status", "id" }) {
			r.remove(key);
		}
		setParameters(txn, r);
		return txn;
	}

	/** The account of the file's id; an id that no account line has makes the file unreadable */
	private static Account account(Map<String, Account> accounts, String id) {
		Account acct = accounts.get(id);
		if (acct == null) {
			throw new IllegalArgumentException("no account with id " + id);
		}
		return acct;
	}

	/** A decimal amount such as "-12.50" in the currency's smallest unit; null is 0 */
	private static long amount(String s, CurrencyType curr) {
		return s == null ? 0 : new BigDecimal(s.trim()).movePointRight(curr == null ? 2 : curr.getDecimalPlaces()).longValue();
	}

	private static void setParameters(PelnoviaSyncableItem item, SyncRecord r) {
		for (String key : r.keySet()) {
			item.setParameter(key, r.get(key));
		}
	}
}
