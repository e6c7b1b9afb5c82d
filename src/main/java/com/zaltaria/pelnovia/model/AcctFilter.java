/*
 * Tests accounts one at a time; ALL_ACCOUNTS_FILTER accepts every account.
 */
package com.zaltaria.pelnovia.model;

/**
 * Picks accounts.
 */
public interface AcctFilter {

	AcctFilter ALL_ACCOUNTS_FILTER = account -> true;

	boolean matches(Account account);
}
