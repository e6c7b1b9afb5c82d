package com.zaltaria.pelnovia.model;

import java.util.Comparator;

/**
 * Transaction helpers and sort fields.
 */
public class TxnUtil {
	
	public static final int TXN_SORT_DATE = 0;
	public static final int TXN_SORT_AMOUNT = 1;
	public static final int TXN_SORT_DESCRIPTION = 2;
	public static final int TXN_SORT_CHECKNUM = 3;
	public static final int TXN_SORT_STATUS = 4;
	
	private static final Comparator<Txn> DATE_COMPARATOR = Comparator.comparingInt(Txn::getDateInt);
	
	/** Orders by the given sort field, then by date */
	public static Comparator<Txn> comparatorForField(int sortField) {
		Comparator<Txn> c;
		switch (sortField) {
			case TXN_SORT_AMOUNT: c = Comparator.comparingLong(Txn::getValue); break;
			case TXN_SORT_DESCRIPTION: c = Comparator.comparing(Txn::getDescription, String.CASE_INSENSITIVE_ORDER); break;
			case TXN_SORT_CHECKNUM: c = Comparator.comparing(Txn::getCheckNumber); break;
			case TXN_SORT_STATUS: c = Comparator.comparingInt(Txn::getStatus); break;
			default: return DATE_COMPARATOR;
		}
		return c.thenComparing(DATE_COMPARATOR);
	}
	
	/**
	 * Takes the VAT out of each split whose category has a VAT rate (parameter "vat_rate", in
	 * percent) and a VAT account (parameter "vat_acct", an account id): the split keeps the net
	 * amount and a new split into the VAT account gets the VAT, so the total stays the same.
	 */
	public static void applyVAT(ParentTxn txn) {
		for (int i = txn.getSplitCount() - 1; i >= 0; i--) {
			SplitTxn split = txn.getSplit(i);
			Account category = split.getAccount();
			Account vatAcct = category == null ? null : txn.getBook().getAccountByID(category.getParameter("vat_acct"));
			if (vatAcct == null) {
				continue;
			}
			double share = Double.parseDouble(category.getParameter("vat_rate", "0"));
			share /= 100 + share;
			long parentValue = -split.getParentAmount();
			long vat = Math.round(parentValue * share);
			split.setAmount(split.getValue() - Math.round(split.getValue() * share), parentValue - vat);
			SplitTxn vatSplit = new SplitTxn(txn);
			vatSplit.setAccount(vatAcct);
			vatSplit.setDescription(split.getDescription());
			vatSplit.setAmount(CurrencyUtil.convertValue(vat, txn.getAccount().getCurrencyType(), vatAcct.getCurrencyType(), txn.getDateInt()), vat);
			txn.addSplit(vatSplit);
		}
	}
}
