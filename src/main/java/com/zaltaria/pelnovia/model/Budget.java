package com.zaltaria.pelnovia.model;

/**
 * A budget; its name, period and amounts are its parameters.
 */
public class Budget extends PelnoviaSyncableItem {

	public Budget(AccountBook book) {
		super(book);
	}

	public String getSyncItemType() {
		return "budget";
	}
}
