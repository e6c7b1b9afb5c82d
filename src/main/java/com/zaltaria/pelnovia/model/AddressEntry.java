package com.zaltaria.pelnovia.model;

/**
 * An entry of the book's address book; its fields are its parameters (name, street, phone, email...).
 */
public class AddressEntry extends PelnoviaSyncableItem {

	public AddressEntry(AccountBook book) {
		super(book);
	}

	public String getSyncItemType() {
		return "address";
	}
}
