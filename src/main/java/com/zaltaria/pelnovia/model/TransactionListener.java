package com.zaltaria.pelnovia.model;

/**
 * Told about changes to the transactions of a TransactionSet; a parent and each of its splits
 * are announced separately.
 */
public interface TransactionListener {
	
	public void transactionAdded(AbstractTxn t);
	
	public void transactionModified(AbstractTxn t);
	
	public void transactionRemoved(AbstractTxn t);
}
