/*
 * Lists the book's "curr" items and picks the base currency from the root account, or else the
 * first listed currency.
 */
package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The currencies of a book. The base currency is the root account's currency.
 */
public class CurrencyTable {
	
	private final AccountBook book;
	
	CurrencyTable(AccountBook book) {
		this.book = book;
	}
	
	public CurrencyType getBaseType() {
		Account root = book.getRootAccount();
		CurrencyType base = root == null ? null : root.getCurrencyType();
		List<CurrencyType> all = getAllCurrencies();
		// Without a root currency the first listed one is used; with no currencies at all the
		// result is null.
		if (base == null && !all.isEmpty()) {
			base = all.get(0);
		}
		return base;
	}
	
	public List<CurrencyType> getAllCurrencies() {
		List<CurrencyType> list = new ArrayList<CurrencyType>();
		for (PelnoviaSyncableItem item : book.getItemsWithType("curr")) {
			list.add((CurrencyType) item);
		}
		return list;
	}
}
