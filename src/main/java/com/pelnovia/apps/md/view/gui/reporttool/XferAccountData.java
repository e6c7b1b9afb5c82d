package com.pelnovia.apps.md.view.gui.reporttool;

/**
 * The transfers of one account per interval, in the base currency: into it and out of it
 * (negative).
 */
public class XferAccountData {

	final long[] inAmounts;
	final long[] outAmounts;

	XferAccountData(int intervalCount) {
		inAmounts = new long[intervalCount];
		outAmounts = new long[intervalCount];
	}
}
