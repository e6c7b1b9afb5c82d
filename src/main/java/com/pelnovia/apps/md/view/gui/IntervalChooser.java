package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.time.TimeInterval;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A choice of time interval, shown by the names in the strings resource ("interval_month", ...).
 */
public class IntervalChooser extends JComboBox<TimeInterval> {

	/**
	 * @param selectedIndex the index in intervals of the initial choice
	 */
	public IntervalChooser(PelnoviaGUI mdGUI, boolean includeNone, TimeInterval[] intervals, int selectedIndex) {
		for (TimeInterval interval : intervals) {
			addItem(interval);
		}
		setSelectedItem(intervals[selectedIndex]);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
				return super.getListCellRendererComponent(list, mdGUI.getStr("interval_" + ((TimeInterval) value).getConfigKey()), index, selected, focused);
			}
		});
	}

	public TimeInterval getSelectedInterval() {
		return (TimeInterval) getSelectedItem();
	}

	/** Selects the interval whose config key is given; an unknown key changes nothing. */
	public void selectFromParams(String configKey) {
		TimeInterval interval = TimeInterval.fromConfigKey(configKey);
		if (interval != null) {
			setSelectedItem(interval);
		}
	}
}
