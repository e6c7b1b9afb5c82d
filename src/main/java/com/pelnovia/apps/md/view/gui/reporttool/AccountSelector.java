/*
 * Lets the user choose either all accounts or those picked in a list, and turns the choice into an
 * AccountFilter holding the picked accounts' UUIDs. setAccountFilter does the reverse, checking
 * the box and selecting the accounts whose UUIDs the filter names.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.UiUtil;
import com.zaltaria.pelnovia.model.Account;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A choice of the book's accounts (not its categories): all of them, or those picked in the list.
 */
public class AccountSelector extends JPanel {

	private final JCheckBox allBox;
	private final List<Account> accounts = new ArrayList<>();
	private final JList<Account> list;

	public AccountSelector(PelnoviaGUI mdGUI) {
		super(new BorderLayout());
		// The root account is walked once at construction, so accounts added to the book later do
		// not appear in this list.
		for (Account account : UiUtil.getAccountsInTreeOrder(mdGUI.getBook().getRootAccount())) {
			if (GraphReportUtil.isTransferAccount(account)) {
				accounts.add(account);
			}
		}
		// The list is built from the accounts list, so an index in the JList is the same index in
		// accounts, which setAccountFilter relies on.
		list = new JList<>(accounts.toArray(new Account[0]));
		list.setVisibleRowCount(4);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
				// Each row shows the account's full name rather than the Account's own string
				// form.
				return super.getListCellRendererComponent(list, ((Account) value).getFullAccountName(), index, selected, focused);
			}
		});
		allBox = new JCheckBox(mdGUI.getStr("report_all_accounts"));
		// With "all accounts" checked, the list is disabled.
		allBox.addActionListener(e -> list.setEnabled(!allBox.isSelected()));
		// The starting state is all accounts, with none picked.
		setAccountFilter(new AccountFilter(true, List.of()));
		add(allBox, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public AccountFilter getAccountFilter() {
		// The picked accounts are kept even when "all" is checked, so they are still selected when
		// a stored filter is loaded again.
		List<String> ids = new ArrayList<>();
		for (Account account : list.getSelectedValuesList()) {
			ids.add(account.getUUID());
		}
		return new AccountFilter(allBox.isSelected(), ids);
	}

	public void setAccountFilter(AccountFilter filter) {
		allBox.setSelected(filter.isAllAccounts());
		list.setEnabled(!filter.isAllAccounts());
		list.clearSelection();
		for (int i = 0; i < accounts.size(); i++) {
			// UUIDs the filter names that match no account in this list are passed over.
			if (filter.getAccountIDs().contains(accounts.get(i).getUUID())) {
				list.addSelectionInterval(i, i);
			}
		}
	}
}
