/*
 * Shows the book's accounts in tree order with their balance and current balance, with buttons for
 * a balance adjustment, the transfers report, undo and redo, and a label for the sync status. The
 * table model reads the accounts list, which refresh rebuilds after every button action, after
 * every transaction event and after every sync status change, always on the event thread. Closing
 * the window stops syncing, saves the local storage and ends the program.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.gui.reporttool.TransferReport;
import com.pelnovia.util.UiUtil;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.tiksync.SyncStatus;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The book's accounts with their balances, the actions on them, and the sync status.
 */
public class MainWindow extends JFrame {

	private final PelnoviaGUI mdGUI;
	private final AccountBook book;
	/**
	 * The table's rows in display order: row i shows accounts.get(i), so refresh must refill this
	 * list before it tells the model that the data changed.
	 */
	private final List<Account> accounts = new ArrayList<>();
	private final String[] columnNames;
	private final AccountsModel tableModel = new AccountsModel();
	private final JTable table;
	private final JLabel statusLabel = new JLabel();

	MainWindow(PelnoviaGUI mdGUI) {
		// The "{book_name}" placeholder in the title text is replaced by the book's name.
		super(mdGUI.getStr("main_title").replace("{book_name}", mdGUI.getBook().getName()));
		this.mdGUI = mdGUI;
		this.book = mdGUI.getBook();
		// The order of these names fixes the column indices used below: 0 is the name, 1 the
		// balance and 2 the current balance.
		columnNames = new String[] {mdGUI.getStr("table_column_account"), mdGUI.getStr("balance"), mdGUI.getStr("current_balance")};
		table = new JTable(tableModel);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(button("adjust_balance", () -> {
			int row = table.getSelectedRow();
			// getSelectedRow gives -1 when nothing is selected, and then the button does nothing.
			if (row >= 0) {
				new AdjustBalancePanel(mdGUI, accounts.get(row), null).showInWindow(this);
			}
		}));
		buttons.add(button("transfers_report", () -> {
			// a secondary has no accounts until the master's root account arrives
			if (book.getRootAccount() != null) {
				TransferReport report = new TransferReport();
				report.init(mdGUI);
				report.showInWindow(this);
			}
		}));
		buttons.add(button("undo", () -> mdGUI.getUndoManager().undo()));
		buttons.add(button("redo", () -> mdGUI.getUndoManager().redo()));

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultTableCellRenderer amountRenderer = new DefaultTableCellRenderer();
		amountRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// The amount columns are right-aligned; column 0 keeps the default renderer.
		table.getColumnModel().getColumn(1).setCellRenderer(amountRenderer);
		table.getColumnModel().getColumn(2).setCellRenderer(amountRenderer);

		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);

		// Transaction events are turned into a queued refresh, so the table is rebuilt on the
		// event thread whichever thread sends the event.
		book.getTransactionSet().addTransactionListener(new TransactionListener() {
			public void transactionAdded(AbstractTxn t) { refreshLater(); }
			public void transactionModified(AbstractTxn t) { refreshLater(); }
			public void transactionRemoved(AbstractTxn t) { refreshLater(); }
		});
		// Changes from the sync folder arrive while syncing, so each status change refreshes too.
		book.addSyncStatusListener(status -> SwingUtilities.invokeLater(() -> {
			showSyncStatus(status);
			refresh();
		}));
		// Shows the current status and fills the table once, before any event has arrived.
		showSyncStatus(book.getSyncStatus());
		refresh();

		// Closing is left to the listener below, so syncing is stopped and the local storage saved
		// before System.exit ends the program.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				book.stopSyncing();
				book.getLocalStorage().save();
				dispose();
				System.exit(0);
			}
		});
		setSize(640, 420);
		setLocationRelativeTo(null);
	}

	/** A button running the action and then showing the balances again. */
	private JButton button(String key, Runnable action) {
		JButton button = new JButton(mdGUI.getStr(key));
		button.addActionListener(e -> {
			action.run();
			refresh();
		});
		return button;
	}

	private void refreshLater() {
		SwingUtilities.invokeLater(this::refresh);
	}

	/** Lists the accounts again, keeping the chosen one chosen. */
	void refresh() {
		// The selection is kept as an Account rather than a row index, because
		// fireTableDataChanged clears the JTable's selection and the rows can shift; if the
		// account is gone, indexOf gives -1 and no row is selected.
		int row = table.getSelectedRow();
		Account selected = row >= 0 ? accounts.get(row) : null;
		accounts.clear();
		// Without a root account the table stays empty.
		if (book.getRootAccount() != null) {
			accounts.addAll(UiUtil.getAccountsInTreeOrder(book.getRootAccount()));
		}
		tableModel.fireTableDataChanged();
		row = accounts.indexOf(selected);
		if (row >= 0) {
			table.setRowSelectionInterval(row, row);
		}
	}

	private void showSyncStatus(SyncStatus status) {
		StringBuilder sb = new StringBuilder(mdGUI.getStr("sync_status")).append(' ');
		// The status code's constant name is shown in lower case with spaces, so a constant named
		// A_B shows as "a b".
		sb.append(status.getCode().name().toLowerCase(Locale.ROOT).replace('_', ' '));
		if (status.getMessage() != null) {
			sb.append(": ").append(status.getMessage());
		}
		// Progress appears as "(progress/total)" only when the total is above zero, for example "
		// (3/10)".
		if (status.getTotal() > 0) {
			sb.append(" (").append(status.getProgress()).append('/').append(status.getTotal()).append(')');
		}
		statusLabel.setText(sb.toString());
	}

	private class AccountsModel extends AbstractTableModel {
		public int getRowCount() {
			return accounts.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Object getValueAt(int row, int column) {
			Account account = accounts.get(row);
			if (column == 0) {
				return account.getFullAccountName();
			}
			// An account without its own currency is shown in the book's base currency.
			CurrencyType currency = account.getCurrencyType() != null ? account.getCurrencyType() : book.getCurrencies().getBaseType();
			// Column 1 shows the balance, column 2 the current balance, both written with the
			// user's decimal character.
			return currency.formatFancy(column == 1 ? account.getBalance() : account.getCurrentBalance(), mdGUI.getPreferences().getDecimalChar());
		}
	}
}
