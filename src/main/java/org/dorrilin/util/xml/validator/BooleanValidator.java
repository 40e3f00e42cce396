/*
 * Checks a boolean field: an empty value takes the schema default, nillability is checked, and the
 * value is then converted. A failed conversion is reported as FAIL.
 */
package org.dorrilin.util.xml.validator;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class BooleanValidator extends Validator {

	public BooleanValidator() {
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
		data = convert(currentname, data, constraint, schema, s, mode);
		if (data == null) {
			return FAIL;
		}
		return data;
	}

	public int compareTo(Object value1, Object value2) {
		// Booleans have no order, so any unequal pair gives -1 and never 1.
		return value1.equals(value2) ? 0: -1;
	}

	public Object newValue(Object data) {
		if (data instanceof Boolean) {
			return data;
		}
		// Upper-casing makes the match case-insensitive: "True" gives Boolean.TRUE, while "yes" or
		// "1" gives null.
		String s = data.toString().toUpperCase();
		if ("TRUE".equals(s) || "FALSE".equals(s)) {
			return Boolean.valueOf(s);
		}
		return null;
	}
}
