/*
 * Shows a start and an end date as text in the given date format and keeps the last dates that
 * could be read as yyyymmdd ints. getDateRange reads both fields again, writes the dates back into
 * them and returns the range; storeToParameters and loadFromParameters move the two ints in and
 * out of a settings record.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;

import java.awt.FlowLayout;
import java.text.DateFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A start and an end date typed in the user's short date format; from the start of this year
 * to today at first. A date that can't be read keeps its last value.
 */
public class DateRangeChooser extends JPanel {

	private final DateFormat dateFormat;
	private final JTextField startField = new JTextField(9);
	private final JTextField endField = new JTextField(9);
	private int startDate;
	private int endDate;

	public DateRangeChooser(DateFormat dateFormat, String toLabel) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.dateFormat = dateFormat;
		int today = DateUtil.getStrippedDateInt();
		// Integer division by 10000 drops the month and day, leaving yyyy0000, and adding 101
		// gives the first of January of the current year.
		setDates(today / 10000 * 10000 + 101, today);
		add(startField);
		add(new JLabel(" " + toLabel + " "));
		add(endField);
	}

	private void setDates(int start, int end) {
		startDate = start;
		endDate = end;
		startField.setText(dateFormat.format(DateUtil.convertIntDateToDate(start)));
		endField.setText(dateFormat.format(DateUtil.convertIntDateToDate(end)));
	}

	/**
	 * DateFormat.parse reads from the start of the text and throws ParseException when it can't,
	 * and then the last good date is kept.
	 */
	private int parse(JTextField field, int lastDate) {
		try {
			return DateUtil.convertDateToInt(dateFormat.parse(field.getText().trim()));
		} catch (ParseException e) {
			return lastDate;
		}
	}

	public DateRange getDateRange() {
		// The fields are written back, so an entry that could not be read shows the kept date
		// again.
		setDates(parse(startField, startDate), parse(endField, endDate));
		return new DateRange(startDate, endDate);
	}

	public void storeToParameters(SyncRecord config) {
		DateRange range = getDateRange();
		// These keys are the ones loadFromParameters reads back.
		config.put("start_date", range.getStartDateInt());
		config.put("end_date", range.getEndDateInt());
	}

	public void loadFromParameters(SyncRecord settings) {
		// A key missing from the settings keeps the current date, which is the constructor's
		// default at first.
		setDates(settings.getInt("start_date", startDate), settings.getInt("end_date", endDate));
	}
}
