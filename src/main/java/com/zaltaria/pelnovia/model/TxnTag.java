package com.zaltaria.pelnovia.model;

/**
 * A tag that transactions can carry; its parameter "name" is the tag's name.
 */
public class TxnTag extends PelnoviaSyncableItem {

	public TxnTag(AccountBook book) {
		super(book);
	}

	public String getSyncItemType() {
		return "tag";
	}
}
