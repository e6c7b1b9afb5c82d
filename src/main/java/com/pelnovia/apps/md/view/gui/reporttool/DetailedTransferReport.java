package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A report of the transfers between the accounts shown and the source accounts, in a date range,
 * optionally only those with given tags. init builds the configuration controls (the subclass
 * adds its own in addSpecificControls) and brings back the settings of the last run, which
 * storeReportSettings keeps in the book's local settings.
 */
public abstract class DetailedTransferReport {

	protected PelnoviaGUI mdGUI;
	protected AccountBook book;
	protected JCheckBox _filterTagsCheckbox;
	protected TagsField _tagsField;
	protected DateRangeChooser _dateRanger;
	protected AccountSelector _targetAccountList;
	protected AccountSelector _sourceAcctSelector;
	protected DateFormat _dateFormat;
	protected Locale _locale;
	protected char _dec;

	private JPanel configPanel;
	/** The report last shown, whose column widths the next one takes over */
	private Report shownReport = null;

	/** The name of the report, shown as its title */
	public abstract String getName();

	/** Builds the report from the configuration controls; returns a Report. */
	public abstract Object generate();

	protected abstract void addSpecificControls(JPanel configPanel, int y);

	protected abstract void setSpecificParameters(SyncRecord settings);

	public void init(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
		book = mdGUI.getBook();
		loadSettingsFromPreferences();
		_filterTagsCheckbox = new JCheckBox(mdGUI.getStr("report_filter_tags"));
		_tagsField = new TagsField();
		_dateRanger = new DateRangeChooser(_dateFormat, mdGUI.getStr("report_end_date"));
		_targetAccountList = new AccountSelector(mdGUI);
		_sourceAcctSelector = new AccountSelector(mdGUI);

		configPanel = new JPanel(new GridBagLayout());
		int y = 0;
		configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
		configPanel.add(_tagsField, GridC.getc(2, y++).field());
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_start_date")), GridC.getc(1, y).label());
		configPanel.add(_dateRanger, GridC.getc(2, y++).field());
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_accounts")), GridC.getc(1, y).label());
		configPanel.add(_targetAccountList, GridC.getc(2, y++).field());
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_source_accounts")), GridC.getc(1, y).label());
		configPanel.add(_sourceAcctSelector, GridC.getc(2, y++).field());
		addSpecificControls(configPanel, y);

		SyncRecord settings = book.getLocalStorage().getSubset(getSettingsKey());
		List<String> tags = settings.getStringList("tags2");
		_filterTagsCheckbox.setSelected(!tags.isEmpty());
		_tagsField.setSelectedTags(tags);
		_dateRanger.loadFromParameters(settings);
		if (settings.containsKey("accounts")) {
			_targetAccountList.setAccountFilter(GraphReportUtil.decodeAcctList(settings.getStr("accounts", "")));
		}
		if (settings.containsKey("source_accts")) {
			_sourceAcctSelector.setAccountFilter(GraphReportUtil.decodeAcctList(settings.getStr("source_accts", "")));
		}
		setSpecificParameters(settings);
	}

	/** Opens a window with the configuration controls and a Generate button above the generated report. */
	public void showInWindow(Component parent) {
		JDialog window = new JDialog(SwingUtilities.getWindowAncestor(parent), getName());
		JPanel reportArea = new JPanel(new BorderLayout());
		JButton generateButton = new JButton(mdGUI.getStr("report_generate"));
		generateButton.addActionListener(e -> {
			Report report = (Report) generate();
			reportArea.removeAll();
			reportArea.add(report.createView(), BorderLayout.CENTER);
			shownReport = report;
			reportArea.revalidate();
			reportArea.repaint();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(generateButton);
		JPanel top = new JPanel(new BorderLayout());
		top.add(configPanel, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.SOUTH);
		window.getContentPane().add(top, BorderLayout.NORTH);
		window.getContentPane().add(reportArea, BorderLayout.CENTER);
		window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		window.setSize(800, 640);
		window.setLocationRelativeTo(parent);
		window.setVisible(true);
	}

	private String getSettingsKey() {
		return "report." + getClass().getSimpleName();
	}

	/** Takes the user's decimal character, date format and locale. */
	protected void loadSettingsFromPreferences() {
		_dec = mdGUI.getPreferences().getDecimalChar();
		_dateFormat = mdGUI.getPreferences().getShortDateFormatter().getFormat();
		_locale = Locale.getDefault();
	}

	/** The column widths the user gave the report shown last become the weights, if it had as many columns. */
	protected void setColumnWeightsFromWidths(Report rpt) {
		int[] weights = shownReport == null ? null : shownReport.getShownColumnWeights();
		if (weights != null && weights.length == rpt.getColumnHeaders().length) {
			for (int i = 0; i < weights.length; i++) {
				rpt.setColumnWeight(i, weights[i]);
			}
		}
	}

	/** Keeps the settings of this run in the book's local settings for the next one. */
	protected void storeReportSettings(SyncRecord config, Report rpt) {
		book.getLocalStorage().putInline(getSettingsKey(), config);
		book.getLocalStorage().save();
	}

	/**
	 * Finds the transfers: the splits in the date range (with one of the tags when filtering) that
	 * move money between a shown account and a source account. Each shown account gets an entry,
	 * which holds per interval what moved into it and out of it, in the base currency.
	 */
	protected Hashtable<Account, XferAccountData> buildTotalAmounts(boolean filterTags, List<String> tags, DateRange dateRange,
			GraphInterval[] dateRanges, AcctFilter srcAcctFilter, AcctFilter tgtAcctFilter, DisplayInfo di) {
		Hashtable<Account, XferAccountData> accountTable = new Hashtable<>();
		for (Account account : book.getAccounts()) {
			if (GraphReportUtil.isTransferAccount(account) && tgtAcctFilter.matches(account)) {
				accountTable.put(account, new XferAccountData(dateRanges.length));
			}
		}
		CurrencyType base = book.getCurrencies().getBaseType();
		synchronized (book) {
			for (AbstractTxn txn : book.getTransactionSet().getAllTxns()) {
				if (!(txn instanceof ParentTxn) || !dateRange.containsInt(txn.getDateInt())) {
					continue;
				}
				ParentTxn ptxn = (ParentTxn) txn;
				int date = ptxn.getDateInt();
				int column = 0;
				while (!dateRanges[column].containsDate(date)) {
					column++;
				}
				for (int i = 0; i < ptxn.getSplitCount(); i++) {
					SplitTxn split = ptxn.getSplit(i);
					if (filterTags && !hasTag(ptxn, tags) && !hasTag(split, tags)) {
						continue;
					}
					addTransfer(accountTable, ptxn.getAccount(), split.getAccount(), split.getParentAmount(), date, column, srcAcctFilter, base);
					addTransfer(accountTable, split.getAccount(), ptxn.getAccount(), split.getValue(), date, column, srcAcctFilter, base);
				}
			}
		}
		return accountTable;
	}

	/** A transaction's tags are the names in its "tags" parameter, separated by tabs. */
	private static boolean hasTag(AbstractTxn txn, List<String> tags) {
		String txnTags = txn.getParameter("tags");
		return txnTags != null && Arrays.stream(txnTags.split("\t")).anyMatch(tags::contains);
	}

	private void addTransfer(Hashtable<Account, XferAccountData> accountTable, Account account, Account other, long amount,
			int date, int column, AcctFilter srcAcctFilter, CurrencyType base) {
		if (account == null || other == null || other == account || !accountTable.containsKey(account)
				|| !GraphReportUtil.isTransferAccount(other) || !srcAcctFilter.matches(other)) {
			return;
		}
		long value = CurrencyUtil.convertValue(amount, account.getCurrencyType(), base, date);
		XferAccountData data = accountTable.get(account);
		(value < 0 ? data.outAmounts : data.inAmounts)[column] += value;
	}

	/**
	 * Adds a row per shown account, in account order, with its transfers in (transfersIn) or out
	 * per interval and, with a total column, their sum; returns the sums of the columns.
	 */
	protected long[] computeTotalAmounts(Report rpt, Account root, CurrencyType baseCurrency, Hashtable<Account, XferAccountData> accountTable,
			AccountFilter targetAccounts, AccountFilter sourceAccounts, DisplayInfo di, boolean transfersIn) {
		long[] totals = new long[di.totalColumn ? di.numColumns + 1 : di.numColumns];
		for (Account account : UiUtil.getAccountsInTreeOrder(root)) {
			XferAccountData data = accountTable.get(account);
			if (data == null) {
				continue;
			}
			long[] amounts = Arrays.copyOf(transfersIn ? data.inAmounts : data.outAmounts, totals.length);
			if (di.totalColumn) {
				amounts[di.numColumns] = Arrays.stream(amounts).sum();
			}
			if (Arrays.stream(amounts).allMatch(a -> a == 0)) {
				continue;
			}
			String[] cells = new String[di.amountOffset + amounts.length];
			byte[] colors = new byte[cells.length];
			cells[0] = account.getFullAccountName();
			for (int i = 0; i < amounts.length; i++) {
				cells[di.amountOffset + i] = getAmountDisplay(baseCurrency, di.dec, amounts[i]);
				colors[di.amountOffset + i] = amounts[i] < 0 ? RecordRow.COLOR_NEGATIVE : RecordRow.COLOR_NORMAL;
				totals[i] += amounts[i];
			}
			rpt.addRow(new RecordRow(cells, colors, RecordRow.NORMAL));
		}
		return totals;
	}

	protected String getAmountDisplay(CurrencyType currency, char dec, long amount) {
		return currency.formatFancy(amount, dec);
	}

	protected RecordRow getAcctTypeHeaderRow(String header, int amountOffset, int columnCount) {
		String[] cells = new String[columnCount];
		cells[0] = header;
		return new RecordRow(cells, new byte[0], RecordRow.HEADER);
	}

	/** A total row; the amounts and their colors are copied, so the arrays can be refilled. */
	protected RecordRow getAcctTypeTotalRow(String label, String[] amounts, byte[] colors, int amountOffset) {
		String[] cells = new String[amountOffset + amounts.length];
		byte[] cellColors = new byte[cells.length];
		cells[0] = label;
		System.arraycopy(amounts, 0, cells, amountOffset, amounts.length);
		System.arraycopy(colors, 0, cellColors, amountOffset, colors.length);
		return new RecordRow(cells, cellColors, RecordRow.TOTAL);
	}

	protected RecordRow getGrandTotalRow(String[] amounts, byte[] colors, int amountOffset) {
		return getAcctTypeTotalRow(mdGUI.getStr("report_grand_total"), amounts, colors, amountOffset);
	}
}
