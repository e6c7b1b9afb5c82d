package com.zaltaria.pelnovia.model;

import java.util.Iterator;

/**
 * Walks the transactions of a TransactionSet; the elements are the set's own instances.
 */
public class TxnIterator implements Iterator<Txn> {
	
	private final Iterator<AbstractTxn> txns;
	
	public TxnIterator(TransactionSet set) {
		txns = set.iterator();
	}
	
	public boolean hasNext() {
		return txns.hasNext();
	}
	
	public Txn next() {
		return txns.next();
	}
}
