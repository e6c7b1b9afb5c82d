package com.zaltaria.pelnovia.model;

/**
 * Conversions between currencies.
 */
public class CurrencyUtil {
	
	/** Converts an amount of from's smallest unit into to's, at the rates on dateInt */
	public static long convertValue(long amount, CurrencyType from, CurrencyType to, int dateInt) {
		if (from == null || to == null || from == to) {
			return amount;
		}
		double value = amount / Math.pow(10, from.getDecimalPlaces()) / from.getRate(dateInt) * to.getRate(dateInt);
		return Math.round(value * Math.pow(10, to.getDecimalPlaces()));
	}
}
