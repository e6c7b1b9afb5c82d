package com.zaltaria.pelnovia.model;

/**
 * What was last downloaded for an account: "acctid", the online ledger balance "olbal", its date
 * "olbaldt" (milliseconds, 0 if unknown) and the date int of the latest download "lastupd".
 */
public class DownloadedTxns extends PelnoviaSyncableItem {
	
	public DownloadedTxns(AccountBook book) {
		super(book);
	}
	
	public String getSyncItemType() {
		return "oltxns";
	}
	
	public String getAccountID() {
		return params.getString("acctid");
	}
	
	public boolean hasOnlineLedgerBalance() {
		return params.containsKey("olbal");
	}
	
	public long getOnlineLedgerBalance() {
		return params.getLong("olbal", 0);
	}
	
	public long getOnlineLedgerBalanceDate() {
		return params.getLong("olbaldt", 0);
	}
	
	public int getMostRecentTxnUpdate() {
		return params.getInt("lastupd", 0);
	}
}
