package com.zaltaria.pelnovia.model;

/**
 * Selects transactions.
 */
public interface TxnSearch {
	
	/** True if every transaction matches, so matches() need not be asked */
	public boolean matchesAll();
	
	public boolean matches(Txn txn);
}
