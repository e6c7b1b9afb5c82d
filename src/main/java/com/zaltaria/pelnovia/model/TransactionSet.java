package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maintains one or more list of transactions. Also handles transaction related data-model
 * events and updates.
 */

public class TransactionSet implements Iterable<AbstractTxn> {
	
	/** Our parent AccountBook */
	private AccountBook book;
	
	/** True if have any modified transactions to save */
	private boolean dirty = false;
	
	/**
	 * Keyed by UUID; each ParentTxn and each of its splits gets its own entry.
	 */
	private HashMap<String, AbstractTxn> txns;
	
	private long nextTxnId = -1;
	
	/**
	 * Copy-on-write so a listener can add or remove listeners while being notified without
	 * breaking the loop.
	 */
	private CopyOnWriteArrayList<TransactionListener> listeners = new CopyOnWriteArrayList<TransactionListener>();
	
	public TransactionSet(AccountBook book) {
		this.book = book;
		txns = new HashMap<String, AbstractTxn>();
	}
	
	/**
	 * When a transaction is modified in whatever way, this method will be
	 * called.
	 */
	public void setDirty() {
		dirty = true;
	}
	
	/**
	 * Return true if any transaction has been modified
	 */
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Called after loading or after a successful save to clear the dirty flags
	 */
	public void resetDirtyFlags() {
		dirty = false;
	}
	
	/**
	 * Adds a ParentTxn to this set, needs to be resultant from a load, doesn't 
	 * fire any events or mark anything as dirty
	 */
	public void loadTxn(ParentTxn t) {
		// Loaded transactions are stored as they are, with no events and no dirty flag; only a
		// missing entry date is filled in.
		synchronized(book) {
			t.resetDirty();
			if(t.getDateEntered()==0) t.setDateEntered(System.currentTimeMillis());
			txns.put(t.getUUID(), t);
			for(int i=0; i<t.getSplitCount(); i++) {
				SplitTxn split = t.getSplit(i);
				txns.put(split.getUUID(), split);
			}
		}
	}
	
	/**
	 * Called by the data serialization process when loading is finished
	 */
	void doneLoading() {  }
	
	/**
	 * Add a new ParentTxn and its splits to this set, notify the listeners
	 * and mark this set as dirty
	 */
	public void addNewTxn(ParentTxn t) {
		if (t == null) {
			return;
		}
		synchronized(book) {
			// An entry date of 0 means unset and is replaced with the current time.
			if(t.getDateEntered()==0) t.setDateEntered(System.currentTimeMillis());
			// The map is filled before any notification, so a listener that looks up the parent or
			// a split already finds it.
			txns.put(t.getUUID(), t);

			for (int i = 0; i < t.getSplitCount(); i++) {
				SplitTxn split = t.getSplit(i);
				txns.put(split.getUUID(), split);
			}
			
			// The parent is announced before its splits.
			notifyTxnAdded(t);

			for(int i = 0; i<t.getSplitCount(); i++) {
				notifyTxnAdded(t.getSplit(i));
			}

			// Balances are refreshed only after every split is in the map and announced.
			book.refreshAccountBalances();
			
			dirty = true;
		}
	}
	
	/**
	 * To be called when a transaction has been removed from from an account,
	 * but later is added back.  For example during a common 'undo' operation.
	 */
	public void addTxnAgain(AbstractTxn txn) {
		if (txn == null) {
			return;
		}
		synchronized(book) {
			// A split is put back on its parent first, so the loop below can pick it up when the
			// parent itself is re-added.
			ParentTxn ptxn = txn.getParentTxn();
			ArrayList<AbstractTxn> addedTxns = new ArrayList<AbstractTxn>();
			boolean modifiedParent = false;
			if (txn instanceof SplitTxn) {
				SplitTxn stxn = (SplitTxn) txn;
				if (ptxn.indexOfSplit(stxn) < 0) {
					modifiedParent = true;
					ptxn.addSplit(stxn);
				}
			}
			// When the parent is missing, all of its splits that are not already present are
			// restored with it.
			if (txns.get(ptxn.getUUID()) == null) {
				txns.put(ptxn.getUUID(), ptxn);
				addedTxns.add(ptxn);
				// reattach all the splits attached to the parent in this transaction
				for (int i = 0; i < ptxn.getSplitCount(); i++) {
					SplitTxn stxn = ptxn.getSplit(i);
					if (!txns.containsKey(stxn.getUUID())) {
						txns.put(stxn.getUUID(), stxn);
						addedTxns.add(stxn);
					}
				}
			}
			// Covers a split whose parent was still in the map; already present entries are never
			// announced twice.
			if (!txns.containsKey(txn.getUUID())) {
				txns.put(txn.getUUID(), txn);
				addedTxns.add(txn);
			}
			// Notifications wait until every entry is back in the map, and they keep the order
			// parent, splits, then txn.
			for (int i = 0; i < addedTxns.size(); i++) {
				notifyTxnAdded(addedTxns.get(i));
			}
			if (modifiedParent) {
				notifyTxnModified(ptxn);
			}
			
			book.refreshAccountBalances();
		}
	}
	
	/**
	 * Remove a single transaction. It must be one that was already part of the dataset
	 */
	public void removeTxn(AbstractTxn txn) {
		if (txn instanceof SplitTxn) {
			ParentTxn ptxn = txn.getParentTxn();
			SplitTxn stxn = (SplitTxn)txn;
			// Removing the only split leaves nothing on the parent, so the whole parent is removed
			// instead.
			if (ptxn.getSplitCount() <= 1) {
				removeTxn(ptxn);
			} else {
				ptxn.removeSplit(stxn);
				this.txnModified(ptxn);
			}
		} else {
			// Only logs the removal with the book; this method does not touch the map for a
			// parent.
			book.logRemovedItem(txn.getParentTxn());
		}
	}
	
	void txnWasRemoved(ParentTxn txn) {
		synchronized(book) {
			dirty = true;

			// Entries for current splits and for splits already taken off the parent are all
			// dropped, and their attachment tags are cleared.
			txns.remove(txn.getUUID());
			
			// remove all associated tags as well
			for (String attachTag : txn.getAttachmentKeys()) {
				txn.removeAttachmentTag(attachTag);
			}
	
			for (int i=0; i<txn.getSplitCount(); i++) {
				SplitTxn splitTxn = txn.getSplit(i);
				for (String attachTag : splitTxn.getAttachmentKeys()) {
					splitTxn.removeAttachmentTag(attachTag);
				}
				txns.remove(splitTxn.getUUID());
			}
			for (SplitTxn splitTxn : txn.getRemovedSplits()) {
				for (String attachTag : splitTxn.getAttachmentKeys()) {
					splitTxn.removeAttachmentTag(attachTag);
				}
				txns.remove(splitTxn.getUUID());
			}
			
			// notify the listeners about the parent and each of its splits
			notifyTxnRemoved(txn);
			for (int i = 0; i < txn.getSplitCount(); i++) {
				notifyTxnRemoved(txn.getSplit(i));
			}
		}
	}
	
	/**
	 * Call this when a parenttxn has been added or modified, will notify the necessary listeners etc
	 */
	void txnWasUpdated(ParentTxn t, boolean isAllNew) {
		synchronized(book) {
			dirty = true;

			synchronized(t) {
				if (t instanceof ParentTxn) {
					ParentTxn pt = t;
					
					
					for (int i = 0; i < pt.getSplitCount(); i++) {
						SplitTxn split = pt.getSplit(i);
						// An existing entry is kept unless isAllNew, so the instance listeners
						// already hold stays in the map.
						if (isAllNew || !txns.containsKey(split.getUUID())) {
							txns.put(split.getUUID(), split);
						}
					}
					
					// need to notify that the child splits have been modified
					for (int i = 0; i < pt.getSplitCount(); i++) {
						SplitTxn split = pt.getSplit(i);
						notifyTxnModified(split);
					}
					
					// remove all removed splits from our map
					for (SplitTxn removed : pt.getRemovedSplits()) {
						// replace removed with its copy in the map, if possible,
						//  so that when we remove it, account balances are affected properly
						AbstractTxn rsplit = txns.get(removed.getUUID());
						// The map's copy is used only when it belongs to this same parent, so the
						// removal event carries the instance the balances were built from.
						if (rsplit instanceof SplitTxn && rsplit.getParentTxn().getUUID().equals(pt.getUUID())) {
							removed = (SplitTxn) rsplit;
						}
						if (removed != null) {
							txns.remove(removed.getUUID());
							notifyTxnRemoved(removed);
						}
					}
					// Cleared so the same removed splits are not dropped and announced again on
					// the next update.
					pt.clearRemovedSplits();
					
					if (isAllNew || !txns.containsKey(pt.getUUID())) {
						txns.put(pt.getUUID(), pt);
					}
					
					notifyTxnModified(t);
					
				} else {
					//It was modified, not new
					t.resetDirty();
					notifyTxnModified(t);
					
					// notify the parent as well so that listeners stay in sync
					//  with the parent when a child is modified
					notifyTxnModified(t.getParentTxn());
				}
				
				book.refreshAccountBalances();
			}
		}
	}
	
	/**
	 * Tell account book to log that a transaction has been modified, will be
	 * saved to disk later
	 */
	public void txnModified(AbstractTxn t) {
		book.logModifiedItem(t.getParentTxn());
	}
	
	/**
	 * Called when a transaction has been added, this will synchronously notify the listeners
	 */
	private void notifyTxnAdded(AbstractTxn t) {
		// The dirty flag is reset before listeners see the transaction.
		t.resetDirty();
		for(TransactionListener l : listeners) {
			try {
				// A failing listener is ignored, so the rest still run and the caller's change
				// still goes through.
				l.transactionAdded(t);
			} catch(Throwable th) {  }
		}
	}
	
	/**
	 * Called when a transaction has been modified, this will synchronously notify the listeners
	 */
	private void notifyTxnModified(AbstractTxn t) {
		t.resetDirty();
		try {
			for(TransactionListener l : listeners) {
				try {
					l.transactionModified(t);
				} catch(Throwable th) {  }
			}
		} catch(Throwable th) {  }
	}
	
	/**
	 * Called when a transaction has been removed, this will synchronously notify the listeners
	 */
	private void notifyTxnRemoved(AbstractTxn t) {
		for(TransactionListener l : listeners) {
			try {
				l.transactionRemoved(t);
			} catch(Throwable th) {  }
		}
	}
	
	/**
	 * Register a transaction listener.  These are not persistent and are not
	 * saved between sessions.  It is the responsibility of the current program
	 * to register any transaction listeners upon startup.
	 */
	public void addTransactionListener(TransactionListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Remove a registered transaction listener
	 */
	public void removeTransactionListener(TransactionListener listener) {
		this.listeners.remove(listener);
	}

	void clearListeners() {
		listeners.clear();
		
	}

	public Iterator<AbstractTxn> iterator() {
		// Iterates the live map values in no defined order and takes no lock.
		return txns.values().iterator();
	}

	/** 
	 * Returns a new TxnSet holding all transactions of this set.
	 * Callers should synchronize on the book while using it, as in
	 * <pre>
	 *     synchronized(book) {
	 *        TxnSet txns = txnSet.getAllTxns();
	 *        ...
	 *     }
	 * </pre>
	 */
	public TxnSet getAllTxns() {
		// A snapshot list of the map values at call time; later adds and removes don't show in it.
		return new TxnSet(txns.values());
	}

	/**
	 * Returns total number of transactions
	 */
	public long getTransactionCount() {
		return txns.size();
	}

	final void calculateAcctBalances() {
		synchronized(book) {
			int today = DateUtil.getStrippedDateInt();
			
			// Adds onto each account's balance fields and never zeroes them first.
			for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
				AbstractTxn txn = iterator.next();
				if (txn == null) {
					continue;
				}
				Account acct = txn.getAccount();
				// a transaction whose account is not in the book yet is skipped
				if (acct == null) {
					continue;
				}
				
				int txnDate = txn.getDateInt();
				byte txnStatus = txn.getStatus();
				
				CurrencyType curr = acct == null ? null : acct.getCurrencyType();
				// The value goes through the currency's adjustValueForSplitsInt for the
				// transaction date; it is 0 when there is no currency.
				long txnVal = curr == null ? 0 : curr.adjustValueForSplitsInt(txnDate, txn.getValue());
	
				acct.balance += txnVal;
				if (txnDate <= today) {
					acct.currentBalance += txnVal;
				}
				if (!txn.isNew()) {
					acct.confirmedBalance += txnVal;
				}
				// clearedBalance counts only cleared transactions, while reconcilingBalance counts
				// every status except unreconciled.
				if (txnStatus == AbstractTxn.ClearedStatus.CLEARED.statusByte) {
					acct.clearedBalance += txnVal;
				}
				if (txnStatus != AbstractTxn.ClearedStatus.UNRECONCILED.statusByte) {
					acct.reconcilingBalance += txnVal;
				}
				if (txn.isNew()) {
					acct.newTxnCount++;
				}
			}
		}
	}

	/**
	 * Takes a String payee/description and tries to find the best matching
	 * ParentTxn from our TxnSet with the same payee and similar amount
	 * in the given account.  This is used for populating fields when the
	 * user starts typing into the description field of a transaction.
	 * Currently, it will only match ParentTxn classes.
	 */
	public ParentTxn findBestMatch(String payee, long amount, Account acct) {
		if (payee == null || acct == null || payee.trim().length() <= 0) {
			return null;
		}
		synchronized(book) {
			payee = payee.trim();
			
			int latestDate = 0;
			ParentTxn match = null;
			
			// first we check if there is an exact match
			for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
				AbstractTxn txn = iterator.next();
				
				// Exact, case-sensitive payee match on ParentTxn only; the latest date wins, and
				// on equal dates the one seen last wins.
				if (txn.getAccount() != acct 
						|| txn.getDateInt() < latestDate
						|| txn.getClass() != ParentTxn.class
						|| !txn.getDescription().equals(payee)) {
					continue;
				}
				
				match = (ParentTxn)txn;
				latestDate = txn.getDateInt();
			}
			if (match != null) {
				return match;
			}
	
			// next, we check if there is a partial payee match up to the second
			//  space within 10% of the desired amount
			int spaceIdx = payee.indexOf(' ');
			// Cut at the second space, e.g. "Acme Corp Store" becomes "ACME CORP"; with one space
			// or none the whole payee is kept.
			spaceIdx = payee.indexOf(' ', spaceIdx + 1);
			if (spaceIdx > 0) {
				payee = payee.substring(0, spaceIdx);
			}
			payee = payee.toUpperCase();
			
			for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
				AbstractTxn txn = iterator.next();
				
				if (txn.getAccount() != acct 
						|| txn.getDateInt() < latestDate
						|| txn.getClass() != ParentTxn.class
						|| !txn.getDescription().toUpperCase().startsWith(payee)) {
					continue;
				}
				// Amount as a percentage of the stored value, e.g. 950 against 1000 is 95%. Signs
				// must agree here, and a stored value of 0 never matches.
				double percentOfValue = 1.0 * amount;
				long txnValue = txn.getValue();
				if (txnValue == 0) {
					percentOfValue = 0;
				} else {
					percentOfValue /= txnValue;
					percentOfValue *= 100.00;
				}
				if (percentOfValue > 90.0 && percentOfValue < 110.0) {
					match = (ParentTxn)txn;
					latestDate = txn.getDateInt();
				}
			}
			if (match != null) {
				return match;
			}
			
			// next, we check if there is a partial payee match up to the first
			//  space within 20% of the desired amount
			spaceIdx = payee.indexOf(' ');
			if (spaceIdx > 0) {
				payee = payee.substring(0, spaceIdx);
			}
			payee = payee.toUpperCase();
			
			for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
				AbstractTxn txn = iterator.next();
				
				if (txn.getAccount()!= acct 
						|| txn.getDateInt() < latestDate   		// if we have a result that is more recent, we don't look back in time
						|| txn.getClass() != ParentTxn.class	// make sure this is a ParentTxn object, not a SplitTxn
						|| !txn.getDescription().toUpperCase().startsWith(payee)) {
					continue;
				}
				double percentOfValue = 1.0 * amount;
				long txnValue = txn.getValue();
				if (txnValue == 0) {
					percentOfValue = 0;
				} else {
					percentOfValue /= txnValue;
					// Unlike the pass above, the absolute value is taken, so an amount of -950
					// against a stored 1000 counts as 95%.
					percentOfValue = Math.abs(percentOfValue * 100);
				}
				if (percentOfValue > 80.0 && percentOfValue < 120.0) {
					match = (ParentTxn)txn;
					latestDate = txn.getDateInt();
				}
			}
			
			// we don't try to match a payee with no other condition
			return match;
		}
	}

	public final AbstractTxn getTxnByID(String txnID) {
		return txns.get(txnID);
	}

	/**
	 * @param txnID The legacy, old-school long ID of the transaction
	 * @return The transaction, or null if not found
	 */
	public final AbstractTxn getTxnByLegacyID(long txnID) {
		// Linear scan over all entries; the first match in map order is returned.
		for (AbstractTxn txn : txns.values()) {
			if (txn.getOldTxnID() == txnID) {
				return txn;
			}
		}
		return null;
	}

	public final boolean hasTxnsForAccount(Account acct) {
		for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
			AbstractTxn txn = iterator.next();
			if (txn.getAccount().equals(acct)) {
				return true;
			}
		}
		return false;
	}
	
	public TxnSet getTransactions(TxnSearch filter) {
		TxnSet ts;
		synchronized(book) {
			ts = new TxnSet();

			if (filter.matchesAll()) {
				ts.addAll(txns.values());
			} else {
				for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
					AbstractTxn txn = iterator.next();
					if (filter.matches(txn)) {
						ts.addTxn(txn);
					}
				}
			}
		}
		return ts;
	}

	/**
	 * @return A list of all transactions (both ParentTxn and SplitTxn) from
	 * 			the system matching the given account, in no particular order
	 */
	public TxnSet getTransactionsForAccount(Account acct) {
		synchronized(book) {
			TxnSet txnSet = new TxnSet();
			for (AbstractTxn txn : txns.values()) {
				if (txn.getAccount() == acct) {
					txnSet.addTxn(txn);
				}
			}
			return txnSet;
		}
	}
	
	/**
	 * @return A list of all transactions from the system matching the given account, in no particular order
	 */
	public List<AbstractTxn> getTxnsForAccount(Account acct) {
		synchronized(book) {
			ArrayList<AbstractTxn> acctTxns = new ArrayList<AbstractTxn>();
			for (AbstractTxn txn : txns.values()) {
				if (txn.getAccount() == acct) {
					acctTxns.add(txn);
				}
			}
			return acctTxns;
		}
	}

	/**
	 * Find the split txns whose description starts with the given description
	 * @param account To search within, or null to search in all
	 * @param description prefix of the descriptions of the results
	 * @param caseSensitive whether or not the comparison is case sensitive
	 * @param numMatches max number results to stop after
	 * @return list of matching split transactions, can be null if no results
	 */
	public SplitTxn[] matchSplitPayee(Account account, String description, boolean caseSensitive, int numMatches) {
		// Stays null until the first match, so null is returned when nothing matches.
		SplitTxn[] matches = null;
		
		if (caseSensitive == false) {
			description = description.toUpperCase();
		}
		
		int matchCount = 0;
		for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
			AbstractTxn txn = iterator.next();
			if (account != null && txn.getAccount() != account) {
				continue;
			}
			if(txn.getClass().equals(ParentTxn.class)) {
				ParentTxn ptxn = txn.getParentTxn();
				
				// Splits of each parent are scanned from last to first.
				for (int j = ptxn.getSplitCount() - 1; j >= 0; j--) {
					SplitTxn split = ptxn.getSplit(j);
					if (matchDescription(description, split.getDescription(), caseSensitive)) {
						if (matchCount == 0) {
							matches = new SplitTxn[numMatches];
						}
						matches[matchCount++] = split;
						if (matchCount >= numMatches) {
							break;
						}
					}
				}
				if (matchCount >= numMatches) {
					break;
				}
			}
			else if(account != null && txn.getClass().equals(SplitTxn.class)) {
				if (matchDescription(description, txn.getDescription(), caseSensitive)) {
					if (matchCount == 0) {
						matches = new SplitTxn[numMatches];
					}
					matches[matchCount++] = (SplitTxn)txn;
					if (matchCount >= numMatches) {
						break;
					}
				}
			}
		}
		// trim the return array if not enough matches were found
		if (matchCount > 0 && matchCount < matches.length) {
			SplitTxn[] tmpMatches = new SplitTxn[matchCount];
			System.arraycopy(matches, 0, tmpMatches, 0, matchCount);
			matches = tmpMatches;
		}
		return matches;
	}

	/**
	 * Find the confirmed ParentTxn matches whose description starts with the given description in the
	 * given account, or if the account is null then it will search across all accounts.  The same payee
	 * is not returned twice.
	 * @param account account to match from, or null to match based on all accounts
	 * @param description prefix of the descriptions of the results
	 * @param caseSensitive whether or not the comparison is case sensitive
	 * @param numMatches max number results to return
	 * @return list of matching parent transactions, can be null if no results
	 */
	public ParentTxn[] matchPayee(Account account, String description, boolean caseSensitive, int numMatches) {
		String origDescription = description;
		if (caseSensitive == false) {
			description = description.toUpperCase();
		}
		// Kept in DATE_THEN_AMOUNT_COMPARATOR order; entries the comparator calls equal are kept
		// only once.
		TreeSet<ParentTxn> matches = new TreeSet<ParentTxn>(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
		int matchCount = 0;
		for (Iterator<AbstractTxn> iterator = txns.values().iterator(); iterator.hasNext();) {
			AbstractTxn txn = iterator.next();

			if ((account == null || txn.getAccount() == account) 
					&& txn.getClass() == ParentTxn.class 
					&& !txn.isNew()
					&& matchDescription(description, txn.getDescription(), caseSensitive)) {
				
				boolean alreadyHavePayee = false;
				for (Iterator<ParentTxn> matchIterator = matches.iterator(); matchIterator.hasNext();) {
					ParentTxn match = matchIterator.next();
					// Duplicate payees are detected by exact description, even when the prefix
					// match ignored case.
					if (match.getDescription().equals(txn.getDescription())) {
						alreadyHavePayee = true;
					}
				}
				if (alreadyHavePayee) {
					continue;
				}
				
				matches.add((ParentTxn)txn);
				if (matches.size() > numMatches) {
					// Past numMatches the first entry in comparator order is dropped, keeping the
					// last numMatches.
					matches.remove(matches.first());
				}
			}
		}
		if (matches.size() > 0) {
			return matches.toArray(new ParentTxn[matches.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Simple matching method.  The matchStr must begin the possibleStr
	 */
	private final boolean matchDescription(final String matchStr, final String possibleStr, final boolean caseSensitive) {
		if (caseSensitive) {
			return possibleStr.startsWith(matchStr);
		}
		return possibleStr.toUpperCase().startsWith(matchStr.toUpperCase());
	}
	
	/**
	 * Remove all the transactions contained in this TxnSet
	 */
	public void removeAll() {
		txns.clear();
	}
	
	/** Returns a new list of the transactions in this set that match the given search.
	 * The elements are not copies.
	 */
	public List<Txn> getListOfTxnNodes(TxnSearch search) {
		ArrayList<Txn> filteredTxnSet = new ArrayList<Txn>();
		// Goes through TxnIterator rather than the map, so the results are Txn nodes and not
		// copies.
		TxnIterator txnIterator = new TxnIterator(this);
		while (txnIterator.hasNext()) {
			Txn txn = txnIterator.next();
			if (search.matches(txn)) {
				filteredTxnSet.add(txn);
			}
		}
		return filteredTxnSet;
	}
	
}
