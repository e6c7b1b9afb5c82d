package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A report that lists transfers between accounts.
 */
public class TransferReport extends DetailedTransferReport {

  /**
   * This is only created in addSpecificControls, so generate and setSpecificParameters must run
   * after it.
   */
  private IntervalChooser     intervalChoice;  // GUI: How the results are grouped into time intervals

  /**
   * Provides the name that this report type will appear as in the
   * <code>ReportChooser</code> dialog.
   * 
   * @return The name of this report type.
   */
  @Override
  public String getName() {
    return mdGUI.getStr("report_transfers");
  }
  
  /**
   * Generates a TransferReport.
   */
  @Override
  public Object generate() {
    // 1. Get the parameters
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();

    CurrencyType baseCurrency = book.getCurrencies().getBaseType();
    String hdrStr;
    
    // 1.1 Tags?
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    
    if (filterTags) {
      // Tags go into the config only when tag filtering is on. Otherwise no "tags2" entry is
      // stored.
      config.put("tags2", new StreamVector(tags.toArray(new String[tags.size()])));
    }
    
    // 1.2 Dates
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);

    TimeInterval interval = intervalChoice.getSelectedInterval();
    config.put("group_by", interval.getConfigKey());
    
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
    
    // 1.3 The date ranges
    int numColumns = dateRanges.length;   // The table needs a column for each interval
    boolean totalColumn = numColumns > 1; // Add a total column, if there is more than one interval
    // One leading account column plus one per interval, plus a total column only when there are
    // two or more intervals. For example, three months give 3 + 2 = 5 columns (account, three
    // months, total), while a single interval gives 1 + 1 = 2 with no total.
    int columnCount = (totalColumn) ? numColumns + 2 : numColumns + 1;

    // 1.4 The column headers
    String[] columnHeaders = new String[columnCount];
    columnHeaders[0] = mdGUI.getStr("table_column_account");
    for (int index=1; index <= numColumns; index++) {
      columnHeaders[index] = dateRanges[index-1].toTitleString(_locale);
    }
      
    // Add a 'Total' column
    if (totalColumn) {
      columnHeaders[columnCount-1] = mdGUI.getStr("total");
    }
      
    // 2. Field widths
    DisplayInfo di = new DisplayInfo(
        mdGUI, _dec, _dateFormat, numColumns, 1, totalColumn, false, false);

    // 2.1 Create a Report object
    Report rpt = new Report(columnHeaders);
    
    // 2.2 Widen the first column so full account names can be seen
    rpt.setColumnWeight(0, 40);
    for (int index=1; index < columnHeaders.length; index++) { 
      rpt.setColumnWeight(index, 10);
    }
    
    // 2.3 Widen the Total column
    if (totalColumn) {
      // This runs after the loop above so that it overwrites the weight of 10 the loop gave the
      // total column.
      rpt.setColumnWeight(columnHeaders.length - 1, 15);
    }
    
    // 2.6 Set the column widths
    setColumnWeightsFromWidths(rpt);

    // 2.7 Add the title and subtitle
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));

    // 2.8 Accounts
    AccountFilter targetAccounts = _targetAccountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_targetAccountList));

    AcctFilter   tgtAcctFilter = targetAccounts.getAcctSearch();        // accounts to show
    AcctFilter   srcAcctFilter = null;
    AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
    // Only one of "all_accounts" or "source_accts" is written to the config, depending on this
    // choice.
    if (sourceAccounts.isAllAccounts()) {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
        config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
        srcAcctFilter = sourceAccounts.getAcctSearch();
    }
    
    // 3. Create a hashtable to use determining which transactions/accounts qualify, and to place the transfer amount totals into
    Hashtable<Account,XferAccountData> accountTable = buildTotalAmounts(filterTags, tags, 
        dateRange, dateRanges, srcAcctFilter, tgtAcctFilter, di);
      
    // 5. Add the accounts that the user chose
    
    int numericColumnCount = (totalColumn) ? numColumns + 1 : numColumns;
    // The numeric columns leave out the account column, so index 0 here matches header index 1.
    // These arrays are refilled for each of the three total rows below.
    String[] amtStr = new String[numericColumnCount];
    byte[] amtColor = new byte[numericColumnCount];
    
    // 5.1 Transfers In
    hdrStr = mdGUI.getStr("TRANSFERS_IN");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));

    // The last argument picks transfers in (true) or out (false). The returned array must hold at
    // least numericColumnCount entries, because the loop below reads that many.
    long[] incAmt = computeTotalAmounts(rpt, book.getRootAccount(), 
        baseCurrency, accountTable, targetAccounts, sourceAccounts, di, true);
    
    for (int index=0; index < numericColumnCount; index++) {
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, incAmt[index]);
      // Negative amounts get a different color code from zero or positive ones.
      amtColor[index] = (incAmt[index] < 0) ? RecordRow.COLOR_NEGATIVE : RecordRow.COLOR_NORMAL;
    }

    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);

    // 5.2 Transfers Out
    hdrStr = mdGUI.getStr("TRANSFERS_OUT");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));

    long[] expAmt = computeTotalAmounts(rpt, book.getRootAccount(), 
        baseCurrency, accountTable, targetAccounts, sourceAccounts, di, false);

    for (int index=0; index < numericColumnCount; index++) {
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, expAmt[index]);
      amtColor[index] = (expAmt[index] < 0) ? RecordRow.COLOR_NEGATIVE : RecordRow.COLOR_NORMAL;
    }

    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);
    
    // 5.6 add the final Grand Total row
    for (int index=0; index < numericColumnCount; index++) { 
      // The grand total for each column is transfers in plus transfers out for that same column.
      long total = incAmt[index] + expAmt[index];
      amtStr[index] = getAmountDisplay(baseCurrency, di.dec, total);
      amtColor[index] = (total < 0) ? RecordRow.COLOR_NEGATIVE : RecordRow.COLOR_NORMAL;
    }
    rpt.addRow(RecordRow.BLANK_ROW);
    rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));
    
    // 7. Store the results settings for later use, before returning
    storeReportSettings(config, rpt);
    
    return rpt;
  }
  
  /**
   * Add additional components needed to configure this report-specific
   * options.
   */
  @Override
  protected void addSpecificControls(JPanel configPanel, int y) {
    // Index 0, which is NONE, is the initial selection.
    intervalChoice = new IntervalChooser(mdGUI, true,
      new TimeInterval[] {TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.YEAR},
      0);
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
        GridC.getc(1,y).label());
    configPanel.add(intervalChoice, GridC.getc(2,y).field());
}

/**
 * Set stored selections for the report specific selection-controls.
 */
@Override
protected void setSpecificParameters(SyncRecord settings) {
  // With no stored "group_by", the current interval selection is left as it is.
  if (settings.containsKey("group_by")) {
    intervalChoice.selectFromParams(settings.getStr("group_by", ""));
  }
}

}
