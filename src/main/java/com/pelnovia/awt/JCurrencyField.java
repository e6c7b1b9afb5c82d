package com.pelnovia.awt;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;

import javax.swing.JTextField;

/**
 * A text field holding an amount of a currency, written and read with the user's decimal and
 * thousands characters. Its value is always what its text says.
 */
public class JCurrencyField extends JTextField {

	private final CurrencyType currency;
	private final char decimalChar;
	private final char thousandsSeparator;

	public JCurrencyField(CurrencyType currency, CurrencyTable currencies, char decimalChar, char thousandsSeparator) {
		super(10);
		this.currency = currency != null ? currency : currencies.getBaseType();
		this.decimalChar = decimalChar;
		this.thousandsSeparator = thousandsSeparator;
		setHorizontalAlignment(RIGHT);
	}

	/** The amount the text says, in the currency's smallest unit; other characters are ignored. */
	public long parseValue() {
		return currency.parse(getText(), decimalChar);
	}

	public long getValue() {
		return parseValue();
	}

	/** Rewrites the text, so the document's listeners hear of it. */
	public void setValue(long value) {
		setText(currency.format(value, decimalChar, thousandsSeparator));
	}
}
