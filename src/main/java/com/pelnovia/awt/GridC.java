package com.pelnovia.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints whose setters can be chained, e.g. GridC.getc(1, y).field().
 */
public class GridC extends GridBagConstraints {

	/** Constraints for the cell in column x, row y, with a small gap around it. */
	public static GridC getc(int x, int y) {
		GridC c = new GridC();
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(2, 2, 2, 2);
		return c;
	}

	/** A label: placed at the right end of its cell, next to its field. */
	public GridC label() {
		anchor = EAST;
		return this;
	}

	/** A field: fills its cell's width and takes the spare width. */
	public GridC field() {
		fill = HORIZONTAL;
		weightx = 1;
		return this;
	}

	public GridC west() {
		anchor = WEST;
		return this;
	}

	public GridC leftInset(int inset) {
		insets.left = inset;
		return this;
	}
}
