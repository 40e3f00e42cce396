/*
 * Validates a value through the validator of another named type, given by the reference
 * constraint, after applying this element's default and nillability checks. The element's own
 * enumeration is then checked against the original value.
 */
package org.dorrilin.util.xml.validator;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class ReferenceValidator extends Validator {

	public ReferenceValidator() {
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
		String ref_name = (String) constraint.get("reference");
		boolean old_constraints = schema.hasFixedConstraints();
		// Fixed constraints are switched off only for this lookup, and the previous setting is
		// restored afterwards.
		schema.setFixedConstraints(false);
		HierarchicalMap ref_constraint = (HierarchicalMap) schema.getConstraints().get(ref_name);
		schema.setFixedConstraints(old_constraints);
		Validator v = (Validator) ref_constraint.get("_constraints/validator");
		Object result = v.validate(currentname, data, ref_constraint, schema, s, mode);
		if (!checkEnumeration(currentname, data, constraint, schema, s)) {
			return FAIL;
		}
		// The referenced validator's result, FAIL included, is returned unless this element's
		// enumeration check fails.
		return result;
	}

	public int compareTo(Object value1, Object value2) {
		return value1.equals(value2) ? 0: -1;
	}

	public Object newValue(Object data) {
		return data;
	}
}
