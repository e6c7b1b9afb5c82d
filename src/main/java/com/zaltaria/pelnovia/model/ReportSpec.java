package com.zaltaria.pelnovia.model;

/**
 * A memorized report; its name, report type and settings are its parameters.
 */
public class ReportSpec extends PelnoviaSyncableItem {

	public ReportSpec(AccountBook book) {
		super(book);
	}

	public String getSyncItemType() {
		return "rptspec";
	}
}
