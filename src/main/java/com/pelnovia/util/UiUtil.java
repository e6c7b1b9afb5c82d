package com.pelnovia.util;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.pelnovia.model.Account;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UiUtil {

	/** The text under key as a label, ending in ": ". */
	public static String getLabelText(PelnoviaGUI gui, String key) {
		String text = gui.getStr(key).trim();
		return text.endsWith(":") ? text + " " : text + ": ";
	}

	/** The accounts below root, each followed by its own sub-accounts, sorted by name. */
	public static List<Account> getAccountsInTreeOrder(Account root) {
		List<Account> accounts = new ArrayList<>();
		List<Account> subAccounts = root.getSubAccounts();
		subAccounts.sort(Comparator.comparing(Account::getAccountName));
		for (Account account : subAccounts) {
			accounts.add(account);
			accounts.addAll(getAccountsInTreeOrder(account));
		}
		return accounts;
	}
}
