package com.zaltaria.pelnovia.model;

/**
 * The book's address book: its "address" items.
 */
public class AddressBook {

	private final AccountBook book;

	AddressBook(AccountBook book) {
		this.book = book;
	}

	/** Makes address items of the old-format entries, root account parameters "addr.&lt;n&gt;.&lt;field&gt;" */
	public void loadFromLegacyData() {
		Legacy.migrateGroups(book, "addr", "address");
	}
}
