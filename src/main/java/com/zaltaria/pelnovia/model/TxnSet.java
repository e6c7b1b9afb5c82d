package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** 
 * <p>
 * A utility class for maintaining a list of transactions, along with optional
 * 'balance at this time' information for each transaction.  The intended
 * use of this list is for quick calculations on potentially large sets
 * of transactions (e.g., the transactions represented in a ledger).
 * </p>
 * 
 * <p>
 * You can get the balance at a given transaction with {@link #getBalanceAt(int)}.
 * Balances are only kept after {@link #setHoldBalances(boolean)} has been
 * enabled and are computed by {@link #recalcBalances(long, boolean)}.
 * </p>
 */
public class TxnSet implements Iterable<AbstractTxn>
{
  /**
   * When held, balances are parallel to txns by index; null means no balances are tracked.
   */
  private ArrayList<AbstractTxn> txns = new ArrayList<AbstractTxn>();
  private long[] balances = null;

  /**
   * Create an empty TxnSet.
   */
  public TxnSet() {
    this(null);
  }

  /**
   * Create a TxnSet from the specified list of transactions.
   * @param txnList list of {@link AbstractTxn} to wrap
   */
  public TxnSet( Collection<AbstractTxn> txnList ) {
    if( txnList == null ) {
      txns = new ArrayList<AbstractTxn>();
    } 
    else {
      // The argument is copied, so later changes to it do not affect this set.
      txns = new ArrayList<AbstractTxn>(txnList);
    }
  }
  
  public void removeAll( Collection<AbstractTxn> c ) {
    txns.removeAll(c);
  }

  /**
   * Remove all transactions, and any enclosed balances, from this list.
   */
  synchronized
  public void removeAllTxns() {
    txns.clear(); 
    // Balance tracking stays on, but the array becomes empty.
    if( balances != null ) {
      balances = new long[0];
    }
  }
  
  /**
   * Give this list of transactions a chance to track and hold on to balances.
   * Specify false here to throw out balances and/or prevent further tracking
   * of balances for this list.
   * @param trackBalances true to track balances, false to throw them out
   */
  synchronized
  public void setHoldBalances( boolean trackBalances ) {
    if( trackBalances ) {
      // Turning tracking on allocates zeroed balances until recalcBalances runs; an existing array
      // is kept as it is.
      if( balances == null ) {
        balances = new long[txns.size()];
      }
    }
    else {
      balances = null;
    }
  }

  /**
   * Copy this list's contents into the specified target list of transactions.
   * @param txnList a List to add all of this list's contents into
   */
  synchronized
  public void copyInto( List<AbstractTxn> txnList ) {
    txnList.addAll(txns);
  }
  
  /**
   * Copy this list's contents into the specified target set of transactions.
   * @param txnList a Set to add all of this list's contents into
   */
  synchronized
  public void copyInto( Set<AbstractTxn> txnList ) {
    txnList.addAll(txns);
  }

  /**
   * Copy this list's contents into the specified target set of transactions.
   * @param txnSet a TxnSet to add all of this set's contents into
   */
  synchronized
  public void copyInto( TxnSet txnSet ) {
    txnSet.addAll(txns);
  }
  
  synchronized
  public void addAll( Collection<AbstractTxn> txnList ) {
    txns.addAll(txnList);
  }

  /**
   * Recalculate our balances based on the current order of the transaction 
   * list.
   */
  synchronized
  final public void recalcBalances(long startBalance, boolean negateBalances) {
    recalcBalances(startBalance, negateBalances, false);
  }
  
  /**
   * Recalculate our balances based on the current order of the transaction 
   * list.
   */
  synchronized
  final public void recalcBalances(long startBalance, boolean negateBalances, 
                                   boolean reverseOrder)
  {
    // Does nothing unless balances are held.
    if( balances == null ) {
      return;
    }
    long runningBalance = startBalance;
    // The new array replaces the old one only once the whole pass is done.
    long[] newBalances = new long[txns.size()];
    // In reverse, index i holds the balance after all transactions from the last index down to i.
    // Example with start 0 and values 10, 20, 30: forward gives 10, 30, 60; reverse gives 60, 50,
    // 30.
    int balanceIdx = reverseOrder ?
                      txns.size()-1 : // start at backwards 
                      0;              // start at front
    
    int balanceIdxIncrement = reverseOrder ?
                               -1 : // increment from backwards
                                1;  // increment from front
    
    Iterator<AbstractTxn> txnIter = reverseOrder ?
                                     new ReverseIterator() :
                                     new ForwardIterator();
    
    // Negation applies to each stored balance, never to the running sum. Example: start 100 with
    // value -30 stores -70.
    int balanceMultiplier = negateBalances ? -1 : 1;
    while( txnIter.hasNext() ){
      runningBalance += txnIter.next().getValue();
      newBalances[balanceIdx] = balanceMultiplier * runningBalance; 
      balanceIdx += balanceIdxIncrement;
    }
    balances = newBalances;
  }

  /**
   * Get the transaction at the specified position in this list.
   * @param i index of the transaction to return, starting with 0
   * @return the transaction
   */
  final public AbstractTxn getTxnAt(int i) {
    return txns.get(i);
  }
  
  /** 
   * A cheap search for a transaction by legacy ID. Will return null if a txn with the specified ID
   * isn't in this set.
   */
  public AbstractTxn getTxnByLegacyID(long txnID) {
    // This is a linear scan, and the first match in index order wins.
    for (AbstractTxn txn : txns) {
      if (txn.getOldTxnID() == txnID) {
        return txn;
      }
    }
    return null;
  }
  
  /** 
   * A cheap search for a transaction by ID. Will return null if a txn with the specified ID
   * isn't in this set.
   */
  public AbstractTxn getTxnByID(String uuid) {
    for (AbstractTxn txn : txns) {
      if (txn.getUUID().equals(uuid)) {
        return txn;
      }
    }
    return null;    
  }
    
  /**
   * Get the balance for the transaction at the specified index.  0 if
   * balances are not being kept.
   * @param i index of the transaction whose balance you wish to know
   * @return the balance for the specified transaction
   */
  final public long getBalanceAt(int i) {
    // Returns 0 for every index while balances are not held.
    return (balances == null) ? 
            0 :
            balances[i];
  }
  
  /**
   * Get the AbstractTxn object at position i
   */
  public AbstractTxn getTxn(int i){
      // Only the upper bound is checked here; a negative i fails inside ArrayList.get.
      if( i >= txns.size() ) {
        throw new ArrayIndexOutOfBoundsException( i + " >= " + txns.size() );
      }
      else {
        return txns.get(i) ;
      }
  }

  public AbstractTxn getLastTxn() {
    // Throws on an empty set, since the index is -1.
    return txns.get(txns.size() - 1);
    }

  /**
   * Get the index of the specified transaction in this list.
   * @param txn an {@link AbstractTxn}
   * @return the index of the specified transaction, or -1 if not present
   */
  final public int indexOf(AbstractTxn txn) {
    if (txn == null) {
      return -1;
    }
    // identity search from the end first
    for (int i = txns.size() - 1; i >= 0; i--) {
       if (txns.get(i) == txn) {
          return i;
        }
    }
    return txns.indexOf(txn);
  }
  
  /**
   * Add a transaction to this list.
   * @param txn an {@link AbstractTxn} to add
   */
  synchronized
  final public void addTxn(AbstractTxn txn){
      txns.add(txn);
      // Held balances grow with the list and keep their old values; new slots are 0 until the
      // next recalcBalances.
      growBalances();
  }
  
  /**
   * Set a transaction at the specified index, overwriting the transaction
   * already at that index
   * @param txn an {@link AbstractTxn}
   * @param index the index at which to place the transaction
   */
  synchronized
  final public void setTxnAt(AbstractTxn txn, int index) {
    txns.set(index, txn);
    growBalances();
  }
      
  /** Held balances grow with the list, keeping their old values */
  private void growBalances() {
    if( balances != null && txns.size() > balances.length ) balances = Arrays.copyOf(balances, txns.size());
  }

  /**
   * Insert a txn at the specified index.
   * @param txn an {@link AbstractTxn} to add
   * @param index the index in this list to insert the txn
   */
  synchronized
  final public void insertTxnAt(AbstractTxn txn, int index) {
    txns.add(index, txn);
    // Existing balances are not shifted to match the new position.
    growBalances();
  }
  
  synchronized
  final public boolean contains(AbstractTxn txn) {
    return txns.contains(txn);
  }

  /**
   * Remove the txn at the specified index.
   * @param i the index of the transaction to remove
   */
  synchronized
  final public void removeTxnAt(int i){
      txns.remove(i);
  }
  
  /**
   * Remove this transaction from the list.
   * @param txn the txn to remove
   * @return true if this transaction was removed from this list
   */
  synchronized
  final public boolean removeTxn(AbstractTxn txn){
      return txns.remove(txn);
  }
  
  /**
   * Swap the order of the transaction at index1 and the transaction at index2.
   * @param index1 the index of a transaction to swap
   * @param index2 the index of a transaction to swap
   */
  final public void swap(int index1, int index2) {
    Collections.swap(txns, index1, index2);
  }
  
  /**
   * Get the size of this TxnSet.
   * @return the number of transactions in this TxnSet
   */
  final public int getSize(){
      return txns.size();
  }
  
  /**
   * Return an iterator over the elements of this set.  The elements will be
   * returned in reverse index order.
   */
  public Iterator<AbstractTxn> iterator() {
    // For-each loops over a TxnSet run from the last index down to the first.
    return new ReverseIterator();
  }
  
  /**
   * Return a new TxnSet holding the same transactions as this TxnSet.  The copy
   * does not contain balance information.
   **/
  synchronized
  final public TxnSet cloneTxns() {
    // The copy has its own list, so adding or removing in one does not affect the other.
    return new TxnSet(txns);
  }
  
  /**
   * Copy the transactions in this txn set into an array.
   */
  synchronized
  final public AbstractTxn[] toArray() {
    return txns.toArray(new AbstractTxn[0]);
  }
  
  /**
   * Sort this list in the order of the specified sort field.
   * @param sortField a {@link TxnUtil} sort field identifier
   */
  public void sortByField(int sortField) {
    sortWithComparator( TxnUtil.comparatorForField(sortField) );
  }
  
  /**
   * sort this list with the specified comparator
   **/
  public void sortWithComparator( Comparator<Txn> comparator ) {
    // Only the transactions are reordered. Held balances keep their old order until recalcBalances
    // runs.
    Collections.sort(txns,comparator);
  }
  
  private class ReverseIterator implements Iterator<AbstractTxn> {
    private int currentIdx;
    
    public ReverseIterator() {
      // Starts from the size when the iterator is created; an empty set yields nothing.
      currentIdx = getSize() - 1;
    }
    
    public boolean hasNext() {
      return currentIdx >= 0;     
    }

    public AbstractTxn next() {
      return getTxn(currentIdx--);    
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
  
  private class ForwardIterator implements Iterator<AbstractTxn> {
    private int currentIdx = 0;
    
    public boolean hasNext() {
      // The size is read again on every step.
      return currentIdx < txns.size();     
    }

    public AbstractTxn next() {
      return getTxn(currentIdx++);    
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
  
}
