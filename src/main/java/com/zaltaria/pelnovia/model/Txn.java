package com.zaltaria.pelnovia.model;

/**
 * A transaction node: a ParentTxn or one of its splits.
 */
public interface Txn {
	
	public int getDateInt();
	
	public long getValue();
	
	public Account getAccount();
	
	public String getDescription();
	
	public String getCheckNumber();
	
	public byte getStatus();
}
