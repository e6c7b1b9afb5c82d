/*
 * Holds a report's column headers, column weights, title, subtitle and rows, and builds a Swing
 * view of them. createView wraps the live rows list in a table model and a renderer that reads
 * each row's colors and style, and it stores the table it builds. getShownColumnWeights turns that
 * table's pixel widths back into weights, the inverse of how createView sets preferred widths. Set
 * the title, subtitle and weights before calling createView, because the view copies them when it
 * is built.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A generated report: a title, a subtitle, column headers and rows; shown as a table in which
 * negative amounts are red and header and total rows bold.
 */
public class Report {

	/** The width of a column is its weight times this many pixels. */
	static final int PIXELS_PER_WEIGHT = 8;

	private final String[] columnHeaders;
	/**
	 * One weight per column, in the same order as columnHeaders.
	 */
	private final int[] columnWeights;
	private final List<RecordRow> rows = new ArrayList<>();
	private String title = "";
	private String subTitle = "";
	/**
	 * Stays null until createView runs; getShownColumnWeights uses it to tell whether a view
	 * exists.
	 */
	private JTable table = null;

	public Report(String[] columnHeaders) {
		this.columnHeaders = columnHeaders;
		columnWeights = new int[columnHeaders.length];
		// Each column starts at weight 10, which createView turns into a preferred width of 80
		// pixels.
		Arrays.fill(columnWeights, 10);
	}

	public String[] getColumnHeaders() {
		return columnHeaders;
	}

	/**
	 * column must lie within the headers, or the array throws; the weight only affects views built
	 * afterwards.
	 */
	public void setColumnWeight(int column, int weight) {
		columnWeights[column] = weight;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void addRow(RecordRow row) {
		rows.add(row);
	}

	public List<RecordRow> getRows() {
		return rows;
	}

	/** The column widths of this report's view in weights, or null while it isn't shown */
	int[] getShownColumnWeights() {
		if (table == null) {
			return null;
		}
		int[] weights = new int[columnHeaders.length];
		for (int i = 0; i < weights.length; i++) {
			// Integer division rounds down, e.g. 85 pixels gives weight 10; a column narrower than
			// 8 pixels gives 0, which is raised to 1.
			weights[i] = Math.max(1, table.getColumnModel().getColumn(i).getWidth() / PIXELS_PER_WEIGHT);
		}
		return weights;
	}

	/** The title and subtitle above a table of the rows */
	public JComponent createView() {
		// Each call builds a new table and replaces the field, so getShownColumnWeights reads the
		// most recent view.
		table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return columnHeaders.length;
			}

			@Override
			public String getColumnName(int column) {
				return columnHeaders[column];
			}

			public Object getValueAt(int row, int column) {
				// getCell returns null past a row's own cells, so a short row such as BLANK_ROW
				// shows empty cells.
				return rows.get(row).getCell(column);
			}
		});
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int column) {
				// The superclass sets the text and the default colors first; the lines below
				// override them.
				super.getTableCellRendererComponent(t, value, selected, focused, row, column);
				RecordRow r = rows.get(row);
				// Red for a negative amount wins even over the selection color.
				setForeground(r.isNegative(column) ? Color.RED : selected ? t.getSelectionForeground() : t.getForeground());
				// Any row whose style is not NORMAL, such as HEADER or TOTAL, is drawn bold.
				setFont(r.getStyle() == RecordRow.NORMAL ? t.getFont() : t.getFont().deriveFont(Font.BOLD));
				setHorizontalAlignment(column == 0 ? SwingConstants.LEFT : SwingConstants.RIGHT);
				return this;
			}
		});
		// A weight of 10 becomes a preferred width of 80 pixels.
		for (int i = 0; i < columnWeights.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(columnWeights[i] * PIXELS_PER_WEIGHT);
		}
		JLabel titleLabel = new JLabel(title);
		// The title is bold and 4 points larger than the label's default font.
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize() + 4f));
		JPanel titles = new JPanel(new BorderLayout());
		titles.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		titles.add(titleLabel, BorderLayout.NORTH);
		titles.add(new JLabel(subTitle), BorderLayout.SOUTH);
		JPanel view = new JPanel(new BorderLayout());
		view.add(titles, BorderLayout.NORTH);
		view.add(new JScrollPane(table), BorderLayout.CENTER);
		return view;
	}
}
