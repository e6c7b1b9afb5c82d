package com.zaltaria.pelnovia.model;

/**
 * A currency. Everything is kept in the item's record: "idstr" (e.g. "EUR"), "name", "dec"
 * (decimal places), "prefix", "suffix", "rate" (units of this currency per unit of the base
 * currency) and dated rates as "snap.&lt;yyyymmdd&gt;". Amounts are longs in the smallest unit.
 */
public class CurrencyType extends PelnoviaSyncableItem {
	
	public CurrencyType(AccountBook book) {
		super(book);
	}
	
	public String getSyncItemType() {
		return "curr";
	}
	
	public String getIDString() {
		return params.getString("idstr", "");
	}
	
	public int getDecimalPlaces() {
		return params.getInt("dec", 2);
	}
	
	public String getPrefix() {
		return params.getString("prefix", "");
	}
	
	public String getSuffix() {
		return params.getString("suffix", "");
	}
	
	/** The rate of the latest snapshot on or before dateInt, else the current rate */
	public double getRate(int dateInt) {
		int best = 0;
		for (String key : params.keySet()) {
			if (key.startsWith("snap.")) {
				int date = Integer.parseInt(key.substring(5));
				if (date <= dateInt && date > best) {
					best = date;
				}
			}
		}
		return params.getDouble(best > 0 ? "snap." + best : "rate", 1.0);
	}
	
	/** Currencies have no stock splits, so the value stays as it is */
	public long adjustValueForSplitsInt(int dateInt, long value) {
		return value;
	}
	
	/** The amount grouped by thousandsSeparator, e.g. -1,234.50 for -123450 with 2 places */
	public String format(long amount, char decimalChar, char thousandsSeparator) {
		return format(amount, decimalChar, thousandsSeparator, false);
	}
	
	/** The amount with prefix, grouping and suffix, e.g. -$1,234.50 */
	public String formatFancy(long amount, char decimalChar) {
		return format(amount, decimalChar, decimalChar == ',' ? '.' : ',', true);
	}
	
	private String format(long amount, char decimalChar, char thousandsSeparator, boolean fancy) {
		int dec = getDecimalPlaces();
		StringBuilder sb = new StringBuilder(Long.toString(Math.abs(amount)));
		while (sb.length() <= dec) {
			sb.insert(0, '0');
		}
		int intDigits = sb.length() - dec;
		if (dec > 0) {
			sb.insert(intDigits, decimalChar);
		}
		for (int i = intDigits - 3; i > 0; i -= 3) {
			sb.insert(i, thousandsSeparator);
		}
		if (fancy) {
			sb.insert(0, getPrefix()).append(getSuffix());
		}
		return amount < 0 ? "-" + sb : sb.toString();
	}
	
	/** Reads an amount typed with the given decimal character; other characters are ignored */
	public long parse(String str, char decimalChar) {
		long value = 0;
		int fracDigits = -1;
		for (char ch : str.toCharArray()) {
			if (ch == decimalChar && fracDigits < 0) {
				fracDigits = 0;
			} else if (ch >= '0' && ch <= '9' && fracDigits < getDecimalPlaces()) {
				value = value * 10 + (ch - '0');
				if (fracDigits >= 0) fracDigits++;
			}
		}
		for (int i = Math.max(fracDigits, 0); i < getDecimalPlaces(); i++) {
			value *= 10;
		}
		return str.trim().startsWith("-") || str.trim().startsWith("(") ? -value : value;
	}
}
