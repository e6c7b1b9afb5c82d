package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * An account or category. Accounts form a tree under the book's root account; each has a
 * currency, a start balance and a balance adjustment. The balance fields are computed by the
 * book from the transactions (AccountBook.refreshAccountBalances).
 */
public class Account extends PelnoviaSyncableItem {
	
	public enum AccountType { ROOT, BANK, CREDIT_CARD, INVESTMENT, ASSET, LIABILITY, LOAN, EXPENSE, INCOME }
	
	private AccountType accountType = AccountType.BANK;
	private String accountName = "";
	private String parentID = null;
	private String currencyID = null;
	private long startBalance = 0;
	private long balanceAdjustment = 0;
	
	// computed balances, see TransactionSet.calculateAcctBalances()
	long balance;
	long currentBalance;
	long confirmedBalance;
	long clearedBalance;
	long reconcilingBalance;
	int newTxnCount;
	
	public Account(AccountBook book) {
		super(book);
	}
	
	public String getSyncItemType() {
		return "acct";
	}
	
	@Override
	void readFields(SyncRecord r) {
		accountType = AccountType.valueOf(r.getString("type", "BANK"));
		accountName = r.getString("name", "");
		parentID = r.getString("parentid");
		currencyID = r.getString("curr");
		startBalance = r.getLong("sbal", 0);
		balanceAdjustment = r.getLong("badj", 0);
	}
	
	@Override
	void writeFields(SyncRecord r) {
		r.put("type", accountType.name());
		r.put("name", accountName);
		r.put("parentid", parentID);
		r.put("curr", currencyID);
		r.put("sbal", startBalance);
		r.put("badj", balanceAdjustment);
	}
	
	@Override
	void itemApplied(boolean isNew) {
		if (accountType == AccountType.ROOT) {
			getBook().rootAccount = this;
		}
		getBook().refreshAccountBalances();
	}
	
	@Override
	void itemRemoved() {
		if (getBook().rootAccount == this) {
			getBook().rootAccount = null;
		}
		getBook().refreshAccountBalances();
	}
	
	/** Sets every balance to the start balance plus the balance adjustment */
	void resetBalances() {
		balance = currentBalance = confirmedBalance = clearedBalance = reconcilingBalance = startBalance + balanceAdjustment;
		newTxnCount = 0;
	}
	
	public AccountType getAccountType() {
		return accountType;
	}
	
	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}
	
	public String getAccountName() {
		return accountName;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	/** The names from below the root down to this account, joined with ':' */
	public String getFullAccountName() {
		Account parent = getParentAccount();
		if (parent == null || parent.getAccountType() == AccountType.ROOT) {
			return accountName;
		}
		return parent.getFullAccountName() + ":" + accountName;
	}
	
	public Account getParentAccount() {
		return getBook().getAccountByID(parentID);
	}
	
	public void setParentAccount(Account parent) {
		parentID = parent == null ? null : parent.getUUID();
	}
	
	public List<Account> getSubAccounts() {
		List<Account> subs = new ArrayList<Account>();
		for (Account a : getBook().getAccounts()) {
			if (getUUID().equals(a.parentID)) {
				subs.add(a);
			}
		}
		return subs;
	}
	
	public CurrencyType getCurrencyType() {
		PelnoviaSyncableItem curr = getBook().itemForID(currencyID);
		return curr instanceof CurrencyType ? (CurrencyType) curr : null;
	}
	
	public void setCurrencyType(CurrencyType curr) {
		currencyID = curr == null ? null : curr.getUUID();
	}
	
	public void setStartBalance(long startBalance) {
		this.startBalance = startBalance;
	}
	
	public long getBalanceAdjustment() {
		return balanceAdjustment;
	}
	
	/** Stores the adjustment and logs the account, so its balances follow */
	public void setBalanceAdjustment(long balanceAdjustment) {
		this.balanceAdjustment = balanceAdjustment;
		syncItem();
	}
	
	public long getBalance() {
		return balance;
	}
	
	/** The balance of the transactions up to today */
	public long getCurrentBalance() {
		return currentBalance;
	}
	
	public long getConfirmedBalance() {
		return confirmedBalance;
	}
	
	public long getClearedBalance() {
		return clearedBalance;
	}
	
	public long getReconcilingBalance() {
		return reconcilingBalance;
	}
	
	public int getNewTxnCount() {
		return newTxnCount;
	}
	
	/** The sync settings among this account's parameters: those named "...netsync.*" */
	public SyncRecord getSyncInfo() {
		SyncRecord info = new SyncRecord();
		for (String key : params.keySet()) {
			if (key.contains("netsync.")) {
				info.put(key, params.get(key));
			}
		}
		return info;
	}
	
	/** The download data of this account, or null if it has none */
	public DownloadedTxns getDownloadedTxns() {
		for (PelnoviaSyncableItem item : getBook().getItemsWithType("oltxns")) {
			if (getUUID().equals(((DownloadedTxns) item).getAccountID())) {
				return (DownloadedTxns) item;
			}
		}
		return null;
	}
	
	/** One more than the highest numeric check number of this account's transactions */
	public long getNextCheckNumber() {
		long max = 0;
		for (AbstractTxn txn : getBook().getTransactionSet().getTxnsForAccount(this)) {
			try {
				max = Math.max(max, Long.parseLong(txn.getCheckNumber().trim()));
			} catch (NumberFormatException e) {  }
		}
		return max + 1;
	}
	
	/**
	 * The next payment of this loan, from its terms (parameters "interest_rate", in percent a
	 * year, "pmts_per_year" and "pmt_amount", principal plus interest) and its balance
	 */
	public PaymentSchedule getPaymentSchedule() {
		return new PaymentSchedule(this);
	}
	
	/** The category this loan's interest goes to (parameter "interest_acct", an account id) */
	public Account getInterestAccount() {
		return getBook().getAccountByID(getParameter("interest_acct"));
	}
	
	/** The escrow part of each payment of this loan (parameter "escrow_amount") */
	public long getEscrowPayment() {
		return Long.parseLong(getParameter("escrow_amount", "0"));
	}
	
	/** The account this loan's escrow goes to (parameter "escrow_acct", an account id) */
	public Account getEscrowAccount() {
		return getBook().getAccountByID(getParameter("escrow_acct"));
	}
}
