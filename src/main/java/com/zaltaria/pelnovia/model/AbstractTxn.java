/*
 * Keeps the fields that a transaction and its splits share, reads them from a SyncRecord and
 * writes them to one under short keys, and falls back to defaults when a key is missing. The
 * account is stored as an id and is looked up through the book on each call. The cleared status is
 * kept as a raw byte, and getClearedStatus maps it back to the enum. Attachment keys are read out
 * of the item's parameters by their prefix.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of a transaction (ParentTxn) and its splits (SplitTxn). Attachment tags are the
 * parameters named "attach.&lt;key&gt;".
 */
public abstract class AbstractTxn extends PelnoviaSyncableItem implements Txn {
	
	/** The status byte of each state: 20 cleared, 40 uncleared */
	public static enum ClearedStatus {
		CLEARED(20), RECONCILING(30), UNRECONCILED(40);
		
		final byte statusByte;
		
		ClearedStatus(int statusByte) {
			this.statusByte = (byte) statusByte;
		}
	}
	
	/**
	 * A null id means no account; getAccount then returns null.
	 */
	private String accountID = null;
	private String description = "";
	private String checkNumber = "";
	/**
	 * A new transaction starts as unreconciled, status byte 40.
	 */
	private byte status = ClearedStatus.UNRECONCILED.statusByte;
	private long oldTxnID = -1;
	private boolean isNew = false;
	
	AbstractTxn(AccountBook book) {
		super(book);
	}
	
	public String getSyncItemType() {
		return "txn";
	}
	
	@Override
	void readFields(SyncRecord r) {
		accountID = r.getString("acctid");
		description = r.getString("desc", "");
		checkNumber = r.getString("chk", "");
		// The int is narrowed to a byte, which matches writeFields storing the byte as an int.
		status = (byte) r.getInt("stat", ClearedStatus.UNRECONCILED.statusByte);
		oldTxnID = r.getLong("oldid", -1);
		isNew = r.getBoolean("new", false);
	}
	
	@Override
	void writeFields(SyncRecord r) {
		r.put("acctid", accountID);
		r.put("desc", description);
		r.put("chk", checkNumber);
		r.put("stat", (int) status);
		r.put("oldid", oldTxnID);
		r.put("new", isNew);
	}
	
	public abstract ParentTxn getParentTxn();
	
	public abstract long getValue();
	
	public abstract int getDateInt();
	
	public Account getAccount() {
		// Returns null if the id is unknown or names an item that is not an Account.
		return getBook().getAccountByID(accountID);
	}
	
	public void setAccount(Account account) {
		accountID = account == null ? null : account.getUUID();
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// A null description is stored as an empty string.
		this.description = description == null ? "" : description;
	}
	
	public String getCheckNumber() {
		return checkNumber;
	}
	
	public void setCheckNumber(String checkNumber) {
		this.checkNumber = checkNumber == null ? "" : checkNumber;
	}
	
	public byte getStatus() {
		return status;
	}
	
	public void setStatus(byte status) {
		// Any byte is accepted; getClearedStatus decides how it reads.
		this.status = status;
	}
	
	public ClearedStatus getClearedStatus() {
		for (ClearedStatus cs : ClearedStatus.values()) {
			if (cs.statusByte == status) {
				return cs;
			}
		}
		// A byte that matches none of 20, 30 and 40, e.g. 25, reads as RECONCILING.
		return ClearedStatus.RECONCILING;
	}
	
	public void setClearedStatus(ClearedStatus cs) {
		setStatus(cs.statusByte);
	}
	
	/** The legacy long id, -1 if none */
	public long getOldTxnID() {
		return oldTxnID;
	}
	
	public void setOldTxnID(long oldTxnID) {
		this.oldTxnID = oldTxnID;
	}
	
	/** True if the transaction is new, i.e. not yet confirmed */
	public boolean isNew() {
		return isNew;
	}
	
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public void resetDirty() {
	}
	
	/** A snapshot of the attachment keys */
	public List<String> getAttachmentKeys() {
		List<String> keys = new ArrayList<String>();
		for (String key : params.keySet()) {
			if (key.startsWith("attach.")) {
				// Strips the 7-character prefix "attach.", e.g. "attach.receipt" gives "receipt".
				keys.add(key.substring(7));
			}
		}
		return keys;
	}
	
	public void removeAttachmentTag(String key) {
		// Takes the bare key, as getAttachmentKeys returns it, and adds the prefix back.
		params.remove("attach." + key);
	}
}
