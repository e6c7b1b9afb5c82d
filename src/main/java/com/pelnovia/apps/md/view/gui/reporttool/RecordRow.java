package com.pelnovia.apps.md.view.gui.reporttool;

/**
 * One row of a report: its cell texts, a color code per cell and the row's style.
 */
public class RecordRow {

	public static final int NORMAL = 0;
	public static final int HEADER = 1;
	public static final int TOTAL = 2;

	/** Color codes of amounts */
	public static final byte COLOR_NORMAL = 1;
	public static final byte COLOR_NEGATIVE = 2;

	public static final RecordRow BLANK_ROW = new RecordRow(new String[0], new byte[0], NORMAL);

	private final String[] cells;
	private final byte[] colors;
	private final int style;

	/** cells and colors are kept as given. */
	public RecordRow(String[] cells, byte[] colors, int style) {
		this.cells = cells;
		this.colors = colors;
		this.style = style;
	}

	/** The text of the cell, or null for a column the row leaves empty */
	public String getCell(int column) {
		return column < cells.length ? cells[column] : null;
	}

	public boolean isNegative(int column) {
		return column < colors.length && colors[column] == COLOR_NEGATIVE;
	}

	public int getStyle() {
		return style;
	}
}
