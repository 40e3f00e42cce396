/*
 * Base for the schema validators. Subclasses supply validate, newValue and compareTo, and reuse
 * the shared nillable, bound, enumeration and pattern checks plus convert for the target modes.
 * Each check reports errors through appendMessage into the caller's buffer and returns false,
 * while validate signals failure by returning the shared FAIL object that hasFailed recognises.
 * Constraints and messages are read from a HierarchicalMap by path keys such as
 * "message/minLength/text".
 */
package org.dorrilin.util.xml.validator;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

abstract public class Validator {
	
	/**
	 * A single shared marker, so callers can tell failure apart from a legitimate null result.
	 */
	protected final static ValidationFailed FAIL = new ValidationFailed();
	
	/**
	 * This goes through ValidationFailed.equals, so any ValidationFailed instance counts and null
	 * gives false.
	 */
	static public boolean hasFailed(Object value) {
		return FAIL.equals(value);
	}

	abstract public Object validate(String elementName, 
			                         Object source, 
			                         HierarchicalMap template, 
			                         Schema schema,
			                         StringBuffer msg,
			                         int targetMode);
	
	/**
	 * The message is searched for in this order: text under the given code, then a schema message
	 * named by that code's reference, then the same two under "message/default". If none is found,
	 * a generic schema message is built only when the schema allows default messages. A null
	 * buffer disables messages entirely.
	 */
	static public void appendMessage(String name, 
	                          String code, 
	                          HierarchicalMap vc, 
	                          Schema schema,
	                          StringBuffer msg,
	                          String addl) {
		if (msg == null) return;
		if (code == null || "".equals(code))
			code = "default";
		String prefix = "message/" + code;
		Object xmsg = vc.get(prefix + "/text");
		if (xmsg == null) {
			Object ref = vc.get(prefix + "/reference");
			if (ref != null && schema.hasMessage())
				xmsg = schema.getMessage(ref.toString());
		}
		if (xmsg == null) {
			prefix = "message/default";
			xmsg = vc.get(prefix + "/text");
			if (xmsg == null) {
				Object ref = vc.get(prefix + "/reference");
				if (ref != null && schema.hasMessage())
					xmsg = schema.getMessage(ref.toString());
			}			
		}
		if (xmsg == null) {
			if (schema.isUseDefaultMessage()) {
				String xmsg2 = schema.getDefaultMessage("MSG_DEFAULT_ERROR_MESSAGE");
				String type = "default".equals(code) ? 
				         schema.getDefaultMessage("MSG_OBJECT_TYPE") : code;
				Object[] values = new Object[] {
					name, 
					type, 
					addl == null ? "" : ' ' + addl
				};
				msg.append(MessageFormat.format(xmsg2, values));
				msg.append("\n");
			}
			return;
		}
		// The facet list holds constraint keys whose values fill placeholders from {1} on, with
		// {0} the element name. For example, facets ["minLength"] with minLength 3 formats against
		// {name, 3}.
		String[] facets = (String[]) vc.get(prefix + "/facet");
		if (facets != null) {
			Object[] v2 = new Object[facets.length + 1];
			v2[0] = name;
			for (int i = 0; i < facets.length; i++)
				v2[i+1] = vc.get(facets[i]);
			xmsg = MessageFormat.format(xmsg.toString(), v2);
		}
		msg.append(xmsg);
		msg.append("\n");
	}

	public boolean checkNillable(String name, 
	                             Object value, 
	                             HierarchicalMap constraints, 
	                             Schema schema,
	                             StringBuffer msg) {
		// Check nillable property
		if (value == null) {
			Boolean b = (Boolean) constraints.get("nillable");
			// A missing nillable flag counts as false, so null passes only when nillable is
			// explicitly true.
			if (b == null || !b.booleanValue()) {
				appendMessage(name, "nillable", 
				              constraints, schema, msg, 
				              null);
				return false;
			}
		}
		return true;				
	}

	public boolean checkBoundary(String name, 
	                             Object value, 
	                             HierarchicalMap constraints, 
	                             Schema schema,
	                             StringBuffer msg) {
		// Check boundary ranges
		boolean valid = true;
		// "closed" marks that the exclusive bound is in use; the inclusive bound wins if both are
		// present.
		boolean closed = false;
		Object lb = constraints.get("minInclusive");
		if (lb == null) {
			lb = constraints.get("minExclusive");
			closed = true;
		}

		// For minExclusive 5, a value of 5 gives compareTo 0, which is not below 0, so it fails.
		// For minInclusive 5, the same value passes.
		if (lb == null ||
		    closed && compareTo(lb, value) < 0 ||
		    !closed && compareTo(lb, value) <= 0) {
			valid = true;
		} else {
			valid = false;
			appendMessage(name, closed ? "minExclusive" : "minInclusive", 
		              constraints, schema, msg, 
		              null);
		}

		if (!valid)
			return false;
		
		// The same scheme is repeated for the upper bound, reusing lb and closed; the comparison
		// signs are mirrored.
		closed = false;
		lb = constraints.get("maxInclusive");
		if (lb == null) {
			lb = constraints.get("maxExclusive");
			closed = true;
		}

		if (lb == null ||
		    closed && compareTo(lb, value) > 0 ||
		    !closed && compareTo(lb, value) >= 0) {
			valid = true;
		} else {
			valid = false;
			appendMessage(name, closed ? "maxExclusive" : "maxInclusive", 
		              constraints, schema, msg, 
		              null);
		}

		if (!valid)
			return false;
		return true;
	}
	

	public boolean checkEnumeration(String name, 
	                                Object value, 
	                                HierarchicalMap constraints, 
	                                Schema schema,
	                                StringBuffer msg) {
		// This only tests presence; getAll then supplies every listed value.
		Object elm = constraints.get("enumeration");
		if (elm != null) {
			boolean valid = false;
			Iterator list = constraints.getAll("enumeration").iterator();
			while (list.hasNext()) {
				Object obj = list.next();
				// Each listed value goes through the subclass's newValue first, so it is compared
				// in the validator's own type, e.g. as a string in StringValidator.
				if (compareTo(value, newValue(obj)) == 0) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				appendMessage(name, "enumeration", 
				              constraints, schema, msg, 
				              null);
				return false;
			}
		}
		return true;
	}
	
	public boolean checkPattern(String name, 
	                            Object value, 
	                            HierarchicalMap constraints, 
	                            Schema schema,
	                            StringBuffer msg) {
		Object elm = constraints.get("pattern");
		if (elm != null) {
			boolean valid = false;
			Iterator list = constraints.getAll("pattern").iterator();
			while (list.hasNext()) {
				// Entries must already be compiled Pattern objects. matches() requires the whole
				// string to match, and a match on any one entry suffices.
				Pattern p = (Pattern) list.next();
				if (p.matcher(value.toString()).matches()) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				appendMessage(name, "pattern", 
				              constraints, schema, msg, 
				              null);
				return false;
			}
		}
		return true;		
	}
	
	abstract public Object newValue(Object value);

	abstract public int compareTo(Object v1, Object v2);

	public Object convert(String name, 
	                      Object value, 
	                      HierarchicalMap constraints, 
	                      Schema schema,
	                      StringBuffer msg,
	                      int targetMode) {
		// Null means failure. FORMAT_VALUE and REPLACEUSINGFORMAT_VALUE need a DefaultFormatter under
		// "format/formatter"; other modes return null with no message.
		switch (targetMode) {
			// Both modes build the value with newValue; a null result is reported under the
			// "default" code.
			case Schema.DO_NOT_REPLACE_VALUE:
			case Schema.REPLACE_VALUE:
				// Create new data
				Object obj = newValue(value);
				if (obj == null) {
					appendMessage(name, "default", 
								  constraints, schema, msg, 
								  null);
					return null;
				}
				return obj;

			case Schema.FORMAT_VALUE:
				// Format value to string
				try {
					DefaultFormatter fm =
					    (DefaultFormatter) constraints.get("format/formatter");
					// A null formatter entry is not caught here; only ParseException is turned
					// into a message.
					return fm.valueToString(value);
				} catch (ParseException e) {
					appendMessage(name, "default", 
								  constraints, schema, msg, 
					              schema.getDefaultMessage("MSG_OBJECT_FORMAT_ERROR"));
					return null;					
				}

			case Schema.REPLACEUSINGFORMAT_VALUE:
				// Parse string to value
				try {
					DefaultFormatter fm =
				    	(DefaultFormatter) constraints.get("format/formatter");
					// The value is parsed from its string form, so any input type is accepted.
					return fm.stringToValue(value.toString());
				} catch (ParseException e) {
					appendMessage(name, "default", 
								  constraints, schema, msg, 
					              schema.getDefaultMessage("MSG_OBJECT_PARSE_ERROR"));
					return null;					
				}
		}
		return null;
	}

	
	static public class ValidationFailed {
		/**
		 * Equality is by type alone, so every ValidationFailed instance equals FAIL.
		 */
		public boolean equals(Object obj) {
			return obj instanceof ValidationFailed;
		}
	}
}
