/*
 * Validates date, time or date-time values. Instances parse text with a short locale format in the
 * zone given at construction. Nillability, boundary and enumeration checks are then applied to the
 * resulting Date, and FORMAT_VALUE stops after conversion. A separate static parse reads XML
 * Schema lexical forms into a Date and takes the zone from the text when it carries one.
 */
package org.dorrilin.util.xml.validator;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class DateTimeValidator extends Validator {
	public final static int NOT_DATE = 0;
	public final static int DATE = 1;
	public final static int TIME = 2;
	public final static int DATE_TIME = 3;
	static final int DATE_LENGTH = "CCYY-MM-DD".length();
	private DateFormat dateFormat;

	public DateTimeValidator(Locale locale, TimeZone tz, int type) {

		// Only DATE and TIME select narrower formats; DATE_TIME, NOT_DATE and any other type get
		// the short date-time format.
		dateFormat = (type == DATE) ?
			DateFormat.getDateInstance(DateFormat.SHORT, locale):
			(type == TIME)?
				DateFormat.getTimeInstance(DateFormat.SHORT, locale):
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);

		dateFormat.setTimeZone(tz);
	}

	public Object validate(String currentname, Object data, HierarchicalMap hmap, Schema schema, StringBuffer s, int mode)
	{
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
		// Date and Calendar values are passed on as Dates, so no part of them is lost to the locale
		// pattern; other values as text in the form parse accepts.
		data = convert(currentname, (data instanceof Date)? data: (data instanceof Calendar)? ((Calendar) data).getTime(): data.toString(), constraint, schema, s, mode);
		if (data == null) {
			return FAIL;
		}
		// FORMAT_VALUE returns the converted value without the boundary and enumeration checks.
		if (mode == Schema.FORMAT_VALUE) {
			return data;
		}
		// In other modes the converted value is cast to Date, and the boundary and enumeration
		// checks run on that Date.
		Date date = (Date) data;
		if (!checkBoundary(currentname, date, constraint, schema, s)) {
			return FAIL;
		}
		if (!checkEnumeration(currentname, date, constraint, schema, s)) {
			return FAIL;
		}

		return date;
	}

	private Date parse(String s) throws IllegalArgumentException {

		ParsePosition pp = new ParsePosition(0);
		Date d = dateFormat.parse(s, pp);
		// The whole string must be consumed, so trailing text fails, and the exception message
		// carries the locale pattern. An empty string passes with a null Date.
		if (pp.getIndex() != s.length()) {
			String fmt = ((SimpleDateFormat) dateFormat).toPattern();
			throw new IllegalArgumentException(fmt);
		}
		return d;
	}

	public static Date parse(String date_str, TimeZone tz, int type) {

		boolean negative = false;
		String[] parts, ymd, hms, timezone;
		int year, month, mday, hour, min, sec;
		TimeZone tz2 = tz;

		char firstchar = 0;

		if (type == TIME) {
			// A time alone is placed on the epoch day so that the same split below applies.
			date_str = "1970-01-01T" + date_str;
		} else {
			firstchar = date_str.charAt(0);
			negative = (firstchar == '-');
			if (negative || (firstchar == '+')) {
				date_str = date_str.substring(1);
			}
			if (type == DATE) {
				// A date gets midnight inserted before any zone suffix, so "CCYY-MM-DD+09:00"
				// becomes "CCYY-MM-DDT00:00:00+09:00".
				date_str = date_str.substring(0, DATE_LENGTH) + "T00:00:00" + (date_str.length() == DATE_LENGTH ? "": date_str.substring(DATE_LENGTH));
			}
		}
		parts = date_str.split("T");
		ymd = parts[0].split("[-]");
		year = Integer.parseInt(ymd[0]) * (negative ? -1:1);
		month = Integer.parseInt(ymd[1]) - 1;
		mday = Integer.parseInt(ymd[2]);
		// Splitting on Z, + or - separates the clock from the offset: "10:00:00-05:00" gives
		// ["10:00:00", "05:00"], and the '-' after T makes the zone GMT-05:00. A trailing Z gives
		// GMT+00:00, and with no suffix the given zone stays.
		timezone = parts[1].split("[Z+-]");
		hms = timezone[0].split(":");
		hour = Integer.parseInt(hms[0]);
		min = Integer.parseInt(hms[1]);
		sec = Integer.parseInt(hms[2]);
		negative = parts[1].indexOf('-') > 0;	// 'T'より右にある'-'の存在で判断
		boolean isUTC = parts[1].charAt(parts[1].length() - 1) == 'Z';
		if (isUTC || (timezone.length > 1)) {
			tz2 = TimeZone.getTimeZone("GMT" + (negative ? "-":"+") + (isUTC ? "00:00":timezone[1]));
		}
		Calendar c = Calendar.getInstance(tz2);
		c.set(year, month, mday, hour, min, sec);
		// Calendar.getInstance starts from the current time, so without this its milliseconds
		// would leak into the result.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public int compareTo(Object value1, Object value2) {
		return ((Date) value1).compareTo((Date) value2);
	}

	public Object newValue(Object data) {
		try {
			// Unparseable text becomes null rather than an exception.
			return (data instanceof Date) ? data: parse(data.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
