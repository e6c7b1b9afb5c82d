package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An in-memory set of transactions, optionally holding running balances.
 */

public class TxnSet implements Iterable<AbstractTxn> {
	
	private ArrayList<AbstractTxn> txns = new ArrayList<AbstractTxn>();
	
	// the holder of the cumulative balances of the transactions in this set.
	//  if null, no balance tracking will be performed
	private long[] balances = null;
	
	/**
	 * Creates a new, empty transaction set
	 */
	public TxnSet() {
		// A null collection gives an empty list.
		this(null);
	}
	
	/**
	 * Creates a new transaction set from all of the transactions contained
	 * in the given collection
	 * @param txnList The list of transactions from which to build this set
	 */
	public TxnSet(Collection<AbstractTxn> txnList) {
		if (txnList == null) {
			txns = new ArrayList<AbstractTxn>();
		} else {
			// The collection is copied, so later changes to it don't reach this set.
			txns = new ArrayList<AbstractTxn>(txnList); 
		}
	}
	
	public void removeAll(Collection<AbstractTxn> c) {
		txns.removeAll(c);
	}
	
	public synchronized void removeAllTxns() {
		txns.clear();
		if (balances != null) {
			// Balance tracking stays on, and the array grows again as transactions are added.
			balances = new long[0];
		}
	}
	
	/**
	 * Should this transaction set hold balances for its various entries?
	 * @param trackBalances True if balances should be tracked / stored
	 */
	public synchronized void setHoldBalances(final boolean trackBalances) {
		if (trackBalances) {
			if (balances == null) {
				// New slots are 0 until recalcBalances runs.
				balances = new long[txns.size()];
			}
		} else {
			balances = null;
		}
	}
	
	/**
	 * Copies all elements of this transaction set into the given transaction list
	 */
	public synchronized void copyInto(List<AbstractTxn> txnList) {
		txnList.addAll(txns);
	}
	
	/**
	 * Copies all elements of this transaction set into the given transaction set
	 */
	public synchronized void copyInto(TxnSet txnSet) {
		txnSet.addAll(txns);
	}
	
	/**
	 * Adds all elements from the given collection into this one
	 */
	public synchronized void addAll(Collection<AbstractTxn> txnList) {
		txns.addAll(txnList);
	}
	
	/**
	 * Recalculate all running balances in this set, you should call this if
	 * the dataset is modified in any way
	 * @param startBalance The balance before the current set happens, or the opening balance of the account
	 * @param negateBalances if true then the stored running balances are negated
	 */
	public final synchronized void recalcBalances(final long startBalance, boolean negateBalances) {
		if(balances == null) return;
		long runningBalance = startBalance;
		int i = 0;
		if(negateBalances) {
			for(AbstractTxn txn : txns) {
				runningBalance += txn.getValue();
				balances[i] = -runningBalance;
				i++;
			}
		} else {
			for(AbstractTxn txn : txns) {
				runningBalance += txn.getValue();
				balances[i] = runningBalance;
				i++;
			}
		}
	}
	
	/** 
	 * Get the transaction at this 0-based index
	 */
	public final AbstractTxn getTxnAt(int i) {
		return txns.get(i);
	}
	
	/**
	 * Returns the transaction with the specified legacy transaction id
	 * @param txnID A long-valued id matching {@link AbstractTxn#getOldTxnID()}
	 * @return The transaction, or null if not found
	 */
	public AbstractTxn getTxnByLegacyID(long txnID) {
		for (AbstractTxn txn : this.txns) {
			if (txn.getOldTxnID() == txnID) {
				return txn;
			}
		}
		return null;
	}
	
	public AbstractTxn getTxnByID(String uuid) {
		for (AbstractTxn txn : txns) {
			if (txn.getUUID().equals(uuid))
				return txn;
		}
		return null;
	}

	/**
	 * Get the associated running balance at 0-based index i
	 * @return 0 if there is no balances store
	 */
	public final long getBalanceAt(int i) {
		long balance = 0;
		// Returns 0 when balances are not tracked.
		if(balances != null) balance = balances[i];
		return balance;
	}
	
	/**
	 * @return Returns the i'th transaction in this set
	 */
	public AbstractTxn getTxn(int i) {
		if (i >= txns.size()) {
			// Only the upper bound is checked here; a negative index fails inside ArrayList.
			throw new ArrayIndexOutOfBoundsException(i + " >= " + txns.size());
		}
		return txns.get(i);
	}
	
	/**
	 * @return The last transaction in this set
	 */
	public AbstractTxn getLastTxn() {
		// Throws on an empty set.
		return txns.get(txns.size() - 1);
	}
	
	public final int indexOf(AbstractTxn txn) {
		return txns.indexOf(txn);
	}
	
	/**
	 * Adds the transaction to the end of the list
	 * @param txn A transaction to add
	 */
	public final synchronized void addTxn(AbstractTxn txn) {
		if(balances != null) {
			// Grows the array by one and keeps the old running balances; the new slot is 0 until
			// the next recalcBalances.
			long[] newBalances = new long[txns.size() + 1];
			System.arraycopy(balances, 0, newBalances, 0, newBalances.length - 1);
			balances = newBalances;
		}
		txns.add(txn);
	}
	
	/** Set the transaction value at a 0-based index */
	public final synchronized void setTxnAt(final AbstractTxn txn, final int index) {
		txns.set(index, txn);
		// Keeps at least size+1 slots; existing balances are not shifted to match the new
		// position.
		if(balances != null && txns.size()+1 > balances.length) balances = Arrays.copyOf(balances, txns.size()+1);
	}
	
	public final synchronized void insertTxnAt(final AbstractTxn txn, final int index) {
		txns.add(index, txn);
		if(balances != null && txns.size()+1 > balances.length) balances = Arrays.copyOf(balances, txns.size()+1);
	}
	
	/**
	 * @param txn A transaction to check for
	 * @return true if this dataset contains the given transaction
	 */
	public final synchronized boolean contains(AbstractTxn txn) {
		return txns.contains(txn);
	}
	
	/**
	 * Removes the txn at the given index
	 */
	public final synchronized void removeTxnAt(int i) {
		// The balances array is not shrunk, so it can be longer than the list.
		txns.remove(i);
	}
	
	/**
	 * Attempts to remove the first instance of the given transaction
	 * @param txn A transaction to remove
	 * @return True if the transaction was removed, false if it wasn't found
	 */
	public final synchronized boolean removeTxn(AbstractTxn txn) {
		return txns.remove(txn);
	}
	
	/** Swaps the transactions at the given 0-based indices */
	public final void swap(int index1, int index2) {
		Collections.swap(txns, index1, index2);
	}

	/**
	 * Returns the number of items in this set
	 */
	public final int getSize() {
		return txns.size();
	}
	
	public Iterator<AbstractTxn> iterator() {
		return txns.iterator();
	}
	
	/**
	 * @return A shallow copy of the underlying list of transactions in a new {@link TxnSet}
	 */
	public final synchronized TxnSet cloneTxns() {
		return new TxnSet(txns);
	}
	
	/**
	 * @return A copy of the transactions in this set in a properly-sized array
	 */
	public final synchronized AbstractTxn[] toArray() {
		return txns.toArray(new AbstractTxn[txns.size()]);
	}
	
}
