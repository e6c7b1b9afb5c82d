package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.zaltaria.pelnovia.model.Account;

import java.util.Arrays;
import java.util.List;

public class GraphReportUtil {

	public static String encodeAcctList(AccountSelector selector) {
		return encodeAcctList(selector.getAccountFilter());
	}

	/** "all", or the chosen accounts' ids joined with commas */
	public static String encodeAcctList(AccountFilter filter) {
		return filter.isAllAccounts() ? "all" : String.join(",", filter.getAccountIDs());
	}

	public static AccountFilter decodeAcctList(String encoded) {
		return "all".equals(encoded) ? new AccountFilter(true, List.of()) : new AccountFilter(false, Arrays.asList(encoded.split(",")));
	}

	/** Money moves between accounts in a transfer; categories and the root take no part. */
	public static boolean isTransferAccount(Account account) {
		switch (account.getAccountType()) {
			case ROOT:
			case EXPENSE:
			case INCOME:
				return false;
			default:
				return true;
		}
	}
}
