package org.dorrilin.util.xml.validator;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class StringValidator extends Validator {
	
	
	public Object validate(
	                String name,
	                Object value,
	                HierarchicalMap vc,
	                Schema schema,
	                StringBuffer msg,
	                int targetMode) {
		HierarchicalMap constraints = (HierarchicalMap) vc.get("_constraints");
		
		// set default value for null
		if (value == null) value = constraints.get("default");

		if (!checkNillable(name, value, constraints, schema, msg))
			return FAIL;				
		
		// A nil value that passed the nillable check comes back as null, skipping conversion and
		// facets.
		if (value == null) return null;

		// Data conversion / formatting
		value = convert(name, value, constraints, schema, msg, targetMode);
		// convert appends its own message before returning null.
		if (value == null) return FAIL;
		// format mode: return the formatted string without facet checks
		if (targetMode == Schema.FORMAT_VALUE)
			return value;

		// Facets and the result use the string form, so a value parsed with REPLACEUSINGFORMAT_VALUE
		// is returned as its toString.
		String str = value.toString();

		// Simple Facets
		int len = str.length();
		// Length facets must be Numbers. The first one that fails stops with a single message;
		// e.g. minLength 3 rejects "ab".
		Number n = (Number) constraints.get("minLength");
		if (n != null && len < n.intValue()) {
			appendMessage(name, "minLength", 
			              constraints, schema, msg, 
			              null);
			return FAIL;
		}
		n = (Number) constraints.get("maxLength");
		if (n != null && len > n.intValue()) {
			appendMessage(name, "maxLength", 
			              constraints, schema, msg, 
			              null);
			return FAIL;
		}
		n = (Number) constraints.get("length");
		if (n != null && len != n.intValue()) {
			appendMessage(name, "length", 
			              constraints, schema, msg, 
			              null);
			return FAIL;
		}

		// Multi-valued facets
		if (!checkEnumeration(name, str, constraints, schema, msg))
			return FAIL;
		if (!checkPattern(name, str, constraints, schema, msg))
			return FAIL;
		
		//Result value
		return str;
	}
	
	public int compareTo(Object v1, Object v2) {
		return ((String) v1).compareTo((String) v2);
	}
	
	public Object newValue(Object value) {
		return value.toString();
	}
}
