package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * A part of a ParentTxn moving an amount into another account. Its amount is in its own account's
 * currency; its parent value is the same amount in the parent account's currency, and its effect
 * on the parent account is the negation of that (getParentAmount()).
 */
public class SplitTxn extends AbstractTxn {
	
	ParentTxn parent;
	private long amount = 0;
	private long parentValue = 0;
	
	public SplitTxn(ParentTxn parent) {
		super(parent.getBook());
		this.parent = parent;
	}
	
	@Override
	void readFields(SyncRecord r) {
		super.readFields(r);
		amount = r.getLong("amt", 0);
		parentValue = r.getLong("pamt", 0);
	}
	
	@Override
	void writeFields(SyncRecord r) {
		super.writeFields(r);
		r.put("amt", amount);
		r.put("pamt", parentValue);
	}
	
	public ParentTxn getParentTxn() {
		return parent;
	}
	
	@Override
	public PelnoviaSyncableItem getGroupObject() {
		return parent;
	}
	
	@Override
	public boolean hasBeenSynced() {
		return parent.hasBeenSynced();
	}
	
	@Override
	public void syncItem() {
		parent.syncItem();
	}
	
	/** The same split in a copy of the parent */
	@Override
	public PelnoviaSyncableItem duplicate() {
		return splitIn((ParentTxn) parent.duplicate());
	}
	
	@Override
	public PelnoviaSyncableItem getOriginalItem() {
		return splitIn((ParentTxn) parent.getOriginalItem());
	}
	
	private SplitTxn splitIn(ParentTxn txn) {
		for (int i = 0; i < txn.getSplitCount(); i++) {
			if (txn.getSplit(i).getUUID().equals(getUUID())) {
				return txn.getSplit(i);
			}
		}
		return this;
	}
	
	/** The amount in this split's account */
	public long getValue() {
		return amount;
	}
	
	public int getDateInt() {
		return parent.getDateInt();
	}
	
	/** The effect on the parent account, in its currency */
	public long getParentAmount() {
		return -parentValue;
	}
	
	/**
	 * @param amount the amount in this split's account currency
	 * @param parentAmount the same amount in the parent account's currency
	 */
	public void setAmount(long amount, long parentAmount) {
		this.amount = amount;
		this.parentValue = parentAmount;
	}
	
	public void takeAmounts(SplitTxn source) {
		setAmount(source.amount, source.parentValue);
	}
}
