/*
 * Validates numeric fields for one of six kinds chosen at construction. Input becomes a
 * BigDecimal, either exactly from a Number or by strict locale parsing of text. The
 * fractionDigits, totalDigits, boundary and enumeration constraints are checked on that exact
 * value. Only then is it turned into the Double, Float, Integer or Long the kind asks for.
 * FORMAT_VALUE skips the checks and returns the converted value.
 */
package org.dorrilin.util.xml.validator;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.dorrilin.util.DecimalFormat;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class NumberValidator extends Validator {
	public final static int DECIMAL = 0;
	public final static int DOUBLE = 1;
	public final static int FLOAT = 2;
	public final static int INT = 3;
	public final static int INTEGER = 4;
	public final static int LONG = 5;
	public final static Integer ZERO = new Integer(0);
	public final static BigDecimal ONE = BigDecimal.valueOf(1);
	private int type;
	private DecimalFormat decimalFormat;
	private DecimalFormatSymbols decimalFormatSymbols;
	private char decimalSeparator, groupSeparator;
	private int groupInterval;

	public NumberValidator(Locale locale, int type) {
		this.type = type;
		decimalFormat = DecimalFormat.getInstance(locale);
		decimalFormat.setParseBigDecimal(true);
		decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
		decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
		groupSeparator = decimalFormatSymbols.getGroupingSeparator();
		// This is the distance from the last grouping separator to the decimal separator, counting
		// the separator itself; parse enforces it.
		groupInterval = decimalFormat.getGroupingSize() + 1;
	}

	public Object validate(String currentname, Object data, HierarchicalMap hmap, Schema schema, StringBuffer s, int mode) {
		HierarchicalMap constraint = (HierarchicalMap) hmap.get("_constraints");

		if (data == null || "".equals(data)) {
			data = constraint.get("default");
		}
		if (!checkNillable(currentname, data, constraint, schema, s)) {
			return FAIL;
		}
		if (data == null) {
			return null;
		}
		// Numbers are passed on as BigDecimals with all their digits; other values as text in the
		// form parse accepts.
		data = convert(currentname, (data instanceof Number)? new BigDecimal(data.toString()): data.toString(), constraint, schema, s, mode);
		if (data == null) {
			return FAIL;
		}
		if (mode == Schema.FORMAT_VALUE) {
			return data;
		}
		BigDecimal bigDecimal = (BigDecimal) data;
		if (bigDecimal == null) {
			appendMessage(currentname, "default", constraint, schema, s, null);
			return FAIL;
		}
		// Integer kinds allow no fraction digits, so for INT both "1.5" and "1.0" (scale 1) fail.
		// Other kinds use the fractionDigits constraint only if it is present.
		Number num = (type == INT || type == INTEGER || type == LONG) ? ZERO:(Number) constraint.get("fractionDigits");
		if (num != null && bigDecimal.scale() > num.intValue()) {
			appendMessage(currentname, "fractionDigits", constraint, schema, s, null);
			return FAIL;
		}
		num = (Number) constraint.get("totalDigits");
		// Fails when the unscaled value, without its sign, reaches 10^totalDigits. With totalDigits 3
		// the limit is 1000, so "12.345" (unscaled 12345), "1000" and "-1000" fail.
		if (num != null && ONE.movePointRight(num.intValue()).unscaledValue().compareTo(bigDecimal.unscaledValue().abs()) <= 0) {
			appendMessage(currentname, "totalDigits", constraint, schema, s, null);
			return FAIL;
		}
		if (!checkBoundary(currentname, bigDecimal, constraint, schema, s)) {
			return FAIL;
		}
		if (!checkEnumeration(currentname, bigDecimal, constraint, schema, s)) {
			return FAIL;
		}

		// Constraints were checked on the exact BigDecimal. DECIMAL, INTEGER and unknown kinds
		// return it unchanged; the other kinds return the matching wrapper.
		switch (type) {
		  case DOUBLE:
			return new Double(bigDecimal.doubleValue());
		  case FLOAT:
			return new Float(bigDecimal.floatValue());
		  case INT:
			return new Integer(bigDecimal.intValue());
		  case LONG:
			return new Long(bigDecimal.longValue());
		  case DECIMAL:
		  case INTEGER:
		  	default:
			return bigDecimal;
		}
	}

	private BigDecimal parse(String s) throws ParseException, NumberFormatException {

		ParsePosition pp = new ParsePosition(0);
		BigDecimal bd = (BigDecimal) decimalFormat.parse(s, pp);
		// Characters the format did not consume make the text invalid.
		if (pp.getIndex() != s.length()) {
			throw new NumberFormatException();
		}
		int digit_end = s.lastIndexOf(decimalSeparator);
		if (digit_end < 0) {
			digit_end = s.length();
		}
		int sep_pos = s.lastIndexOf(groupSeparator);
		// With ',' grouping, '.' decimal and group size 3 the interval is 4. "1,234.5" has the
		// separator at 1 and the decimal at 5, a gap of 4, and passes; "12,34" has a gap of 3 to
		// the end and fails. Only the last separator is checked.
		if (sep_pos >= 0 && digit_end - sep_pos != groupInterval) {
			throw new NumberFormatException();
		}
		return bd;
	}

	public int compareTo(Object value1, Object value2) {
		// Null on either side gives -1, never 0.
		if (value1 == null || value2 == null) {
			return -1;
		}
		return ((BigDecimal) value1).compareTo((BigDecimal) value2);
	}

	public Object newValue(Object data) {
		try {
			// A BigDecimal is kept as it is; any other value is parsed from its text, and parse
			// failures give null.
			return (data instanceof BigDecimal) ? data: parse(data.toString());
		} catch (ParseException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
