/*
 * Wraps one java.text.DecimalFormat and forwards every call to it, so formatting and parsing
 * follow the wrapped pattern or locale. Both public ways in, the pattern constructor and
 * getInstance, end in the private constructor that stores the delegate.
 */
package org.dorrilin.util;

import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A number format that hands its work to a java.text.DecimalFormat. It can be had for a locale
 * through getInstance, which java.text.NumberFormat does not let a subclass hide.
 */
public class DecimalFormat extends Format {

	static final long serialVersionUID = -4719264735186410523L;

	private java.text.DecimalFormat format;

	public DecimalFormat(String pattern) {
		this(new java.text.DecimalFormat(pattern));
	}

	private DecimalFormat(java.text.DecimalFormat format) {
		this.format = format;
	}

	public static DecimalFormat getInstance(Locale locale) {
		// Takes the locale's general number format, with its grouping size and decimal symbols.
		return new DecimalFormat((java.text.DecimalFormat) NumberFormat.getInstance(locale));
	}

	public void setParseBigDecimal(boolean newValue) {
		// When set, parse returns BigDecimal values instead of Long or Double.
		format.setParseBigDecimal(newValue);
	}

	public Number parse(String source) throws ParseException {
		return format.parse(source);
	}

	public Number parse(String source, ParsePosition pos) {
		return format.parse(source, pos);
	}

	public DecimalFormatSymbols getDecimalFormatSymbols() {
		return format.getDecimalFormatSymbols();
	}

	public int getGroupingSize() {
		return format.getGroupingSize();
	}

	/**
	 * Format's own format(Object) and parseObject(String) end up here and in parseObject below, so
	 * they use the wrapped format too.
	 */
	public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
		return format.format(number, toAppendTo, pos);
	}

	public Object parseObject(String source, ParsePosition pos) {
		return format.parseObject(source, pos);
	}
}
