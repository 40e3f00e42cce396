package org.dorrilin.util.xml.validator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

/**
 * Validates an element that holds other elements: a sequence or a choice. The template holds the
 * group's "_constraints" and one declaration for each child element.
 */
public class GroupValidator extends Validator {

	public Object validate(String name, Object value, HierarchicalMap template, Schema schema, StringBuffer msg, int targetMode) {
		HierarchicalMap constraints = (HierarchicalMap) template.get("_constraints");
		if (!checkNillable(name, value, constraints, schema, msg)) {
			return FAIL;
		}
		if (value == null) {
			return null;
		}
		if (!(value instanceof HierarchicalMap)) {
			appendMessage(name, "default", constraints, schema, msg, null);
			return FAIL;
		}
		HierarchicalMap map = (HierarchicalMap) value;
		// Every entry is checked even after a failure, so msg collects every message.
		boolean valid = true;
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = entry.getKey().toString();
			HierarchicalMap child = (HierarchicalMap) template.get(key);
			if (child == null) {
				valid = false;
				if (msg != null && schema.isUseDefaultMessage()) {
					Object parameters[] = { key, schema.getSchemaLocation() };
					msg.append(MessageFormat.format(schema.getDefaultMessage("MSG_NO_CONSTRAINT"), parameters));
					msg.append("\n");
				}
				continue;
			}
			Validator validator = (Validator) child.get("_constraints/validator");
			// As in Schema, a declaration without a validator is a choice group.
			if (validator == null) {
				validator = new GroupValidator();
				child.add("_constraints/subType", "choice");
				child.add("_constraints/validator", validator);
			}
			Object result = validator.validate(key, entry.getValue(), child, schema, msg, targetMode);
			if (hasFailed(result)) {
				valid = false;
			} else if (targetMode == Schema.REPLACE_VALUE || targetMode == Schema.REPLACEUSINGFORMAT_VALUE) {
				entry.setValue(result);
			}
		}
		// Occurrences: a sequence checks each declared child, a choice the number of children
		// present and then each present child. -1 stands for unbounded.
		boolean choice = "choice".equals(constraints.get("subType"));
		int present = 0;
		for (Iterator iter = template.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if ("_constraints".equals(entry.getKey()) || "_occurs".equals(entry.getKey())) {
				continue;
			}
			String key = entry.getKey().toString();
			HierarchicalMap childConstraints = (HierarchicalMap) ((HierarchicalMap) entry.getValue()).get("_constraints");
			// A reference keeps its own occurrence limits beside the shared declaration.
			HierarchicalMap limits = (HierarchicalMap) ((HierarchicalMap) entry.getValue()).get("_occurs/_constraints");
			Collection values = map.getAll(key);
			int count = values == null ? 0 : values.size();
			if (count > 0) {
				present++;
			} else if (choice) {
				continue;
			}
			if (count < occurs(limits == null ? childConstraints : limits, "minOccurs")) {
				valid = false;
				appendMessage(key, "minOccurs", childConstraints, schema, msg, null);
			} else if (exceeds(count, occurs(limits == null ? childConstraints : limits, "maxOccurs"))) {
				valid = false;
				appendMessage(key, "maxOccurs", childConstraints, schema, msg, null);
			}
		}
		if (choice && present < occurs(constraints, "gminOccurs")) {
			valid = false;
			appendMessage(name, "gminOccurs", constraints, schema, msg, null);
		} else if (choice && exceeds(present, occurs(constraints, "gmaxOccurs"))) {
			valid = false;
			appendMessage(name, "gmaxOccurs", constraints, schema, msg, null);
		}
		return valid ? value : FAIL;
	}

	/**
	 * An occurrence limit, 1 when it is not given.
	 */
	private static int occurs(HierarchicalMap constraints, String key) {
		Number n = constraints == null ? null : (Number) constraints.get(key);
		return n == null ? 1 : n.intValue();
	}

	private static boolean exceeds(int count, int max) {
		return max != -1 && count > max;
	}

	public int compareTo(Object v1, Object v2) {
		return v1.equals(v2) ? 0 : -1;
	}

	public Object newValue(Object value) {
		return value;
	}
}
