/*
 * Holds an all-accounts flag and a set of account ids, and turns them into an AcctFilter that
 * matches accounts by UUID.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.AcctFilter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A choice of accounts: all of them, or those with the given ids.
 */
public class AccountFilter {

	private final boolean allAccounts;
	private final Set<String> accountIDs;

	public AccountFilter(boolean allAccounts, Collection<String> accountIDs) {
		this.allAccounts = allAccounts;
		// The copy drops duplicate ids and keeps their first-seen order; a null collection throws
		// NullPointerException.
		this.accountIDs = new LinkedHashSet<>(accountIDs);
	}

	public boolean isAllAccounts() {
		return allAccounts;
	}

	public Set<String> getAccountIDs() {
		return accountIDs;
	}

	public AcctFilter getAcctSearch() {
		// When allAccounts is true the id set is ignored, even if it is non-empty.
		return allAccounts ? AcctFilter.ALL_ACCOUNTS_FILTER : account -> accountIDs.contains(account.getUUID());
	}
}
