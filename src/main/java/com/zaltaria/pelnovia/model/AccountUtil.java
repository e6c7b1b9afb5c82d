package com.zaltaria.pelnovia.model;

import java.util.Comparator;

/**
 * Account helpers.
 */
public class AccountUtil {
	
	/** Orders transactions by date, then by value */
	public static final Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR =
		Comparator.comparingInt(Txn::getDateInt).thenComparingLong(Txn::getValue);
}
