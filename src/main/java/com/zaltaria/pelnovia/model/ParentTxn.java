package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A transaction in one account with its splits into other accounts; its value is the sum of its
 * splits' parent amounts. The splits are kept inside the transaction's record as "split.&lt;i&gt;.*".
 */
public class ParentTxn extends AbstractTxn {
	
	private int dateInt;
	private int taxDateInt;
	private long dateEntered = 0;
	private ArrayList<SplitTxn> splits = new ArrayList<SplitTxn>();
	private ArrayList<SplitTxn> removedSplits = new ArrayList<SplitTxn>();
	
	public ParentTxn(AccountBook book) {
		super(book);
	}
	
	/**
	 * Splits are matched by id, so applying a record to a held transaction keeps the split
	 * instances; splits missing from the record become removed splits.
	 */
	@Override
	void readFields(SyncRecord r) {
		super.readFields(r);
		dateInt = r.getInt("dt", 0);
		taxDateInt = r.getInt("taxdt", dateInt);
		dateEntered = r.getLong("entered", 0);
		ArrayList<SplitTxn> oldSplits = splits;
		splits = new ArrayList<SplitTxn>();
		for (SyncRecord sr : r.getSublist("split")) {
			SplitTxn split = null;
			for (SplitTxn s : oldSplits) {
				if (s.getUUID().equals(sr.getString("id"))) {
					split = s;
				}
			}
			if (split == null) {
				split = new SplitTxn(this);
			}
			oldSplits.remove(split);
			split.applyRecord(sr);
			splits.add(split);
		}
		removedSplits.addAll(oldSplits);
		params.removeSubset("split");
	}
	
	@Override
	void writeFields(SyncRecord r) {
		super.writeFields(r);
		r.put("dt", dateInt);
		r.put("taxdt", taxDateInt);
		r.put("entered", dateEntered);
		for (int i = 0; i < splits.size(); i++) {
			SyncRecord sr = new SyncRecord();
			splits.get(i).itemWillSync(sr);
			r.put("split." + i, sr);
		}
	}
	
	@Override
	void itemApplied(boolean isNew) {
		TransactionSet txns = getBook().getTransactionSet();
		if (isNew && !getBook().isFinishedInitialLoad()) {
			txns.loadTxn(this);
		} else {
			txns.txnWasUpdated(this, isNew);
		}
	}
	
	@Override
	void itemRemoved() {
		getBook().getTransactionSet().txnWasRemoved(this);
		getBook().refreshAccountBalances();
	}
	
	public ParentTxn getParentTxn() {
		return this;
	}
	
	public long getValue() {
		long value = 0;
		for (SplitTxn split : splits) {
			value += split.getParentAmount();
		}
		return value;
	}
	
	public int getDateInt() {
		return dateInt;
	}
	
	public void setDateInt(int dateInt) {
		this.dateInt = dateInt;
	}
	
	public void setTaxDateInt(int taxDateInt) {
		this.taxDateInt = taxDateInt;
	}
	
	/** When the transaction was entered, in milliseconds; 0 if unset */
	public long getDateEntered() {
		return dateEntered;
	}
	
	public void setDateEntered(long dateEntered) {
		this.dateEntered = dateEntered;
	}
	
	public int getSplitCount() {
		return splits.size();
	}
	
	public SplitTxn getSplit(int index) {
		return splits.get(index);
	}
	
	public int indexOfSplit(SplitTxn split) {
		return splits.indexOf(split);
	}
	
	public void addSplit(SplitTxn split) {
		split.parent = this;
		removedSplits.remove(split);
		splits.add(split);
	}
	
	/** The split is kept as a removed split until clearRemovedSplits() */
	public void removeSplit(SplitTxn split) {
		if (splits.remove(split)) {
			removedSplits.add(split);
		}
	}
	
	public List<SplitTxn> getRemovedSplits() {
		return removedSplits;
	}
	
	public void clearRemovedSplits() {
		removedSplits.clear();
	}
	
	/** A copy that is a new transaction: it and each of its splits get new ids */
	public ParentTxn duplicateAsNew() {
		ParentTxn txn = (ParentTxn) duplicate();
		txn.params.put("id", UUID.randomUUID().toString());
		for (SplitTxn split : txn.splits) {
			split.params.put("id", UUID.randomUUID().toString());
		}
		txn.info = null;
		return txn;
	}
}
