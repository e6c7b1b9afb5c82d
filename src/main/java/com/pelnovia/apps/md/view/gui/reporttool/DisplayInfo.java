package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.text.DateFormat;

/**
 * How a report's amounts are laid out: the interval columns, where the amounts start and whether
 * a total column follows them.
 */
public class DisplayInfo {

	final char dec;
	final int numColumns;
	final int amountOffset;
	final boolean totalColumn;
	/** Appended to a section's name to label its total row */
	final String totalSuffix;

	/**
	 * @param numColumns the number of interval columns
	 * @param amountOffset the index of the first amount column
	 */
	public DisplayInfo(PelnoviaGUI mdGUI, char dec, DateFormat dateFormat, int numColumns, int amountOffset,
					   boolean totalColumn, boolean showZeroRows, boolean indentNames) {
		this.dec = dec;
		this.numColumns = numColumns;
		this.amountOffset = amountOffset;
		this.totalColumn = totalColumn;
		totalSuffix = mdGUI.getStr("report_total_suffix");
	}
}
