/*
 * Checks that a value is an instance of one of the types listed as enumeration constraints. Type
 * parses each entry into a base name and a list of array sizes, then builds a JVM class name such
 * as "[I" from them. A value matches when its class name equals that name exactly and its arrays
 * have the listed lengths. No default is substituted and no conversion is done, so a matching
 * value is returned unchanged.
 */
package org.dorrilin.util.xml.validator;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class ObjectValidator extends Validator {

	public ObjectValidator() {

	}

	public Object validate(String currentname, Object data, HierarchicalMap hmap, Schema schema, StringBuffer s, int mode) {
		HierarchicalMap constraint = (HierarchicalMap) hmap.get("_constraints");
		if (!checkNillable(currentname, data, constraint, schema, s)) {
			return FAIL;
		}
		if (data == null) {
			return null;
		}
		boolean found = false;
		int cnt = 0;
		Type type = null;
		Iterator it = constraint.getAll("enumeration").iterator();
		while (it.hasNext()) {
			// cnt counts the entries tried; with exactly one entry the failure message names the
			// value's class and the expected type. With no entries nothing matches, and the value
			// fails with no message of its own.
			cnt++;
			type = Type.parse((String) it.next());
			if (found = type.match(data)) {
				break;
			}
		}
		if (!found) {
			String message = null;
			if (cnt == 1) {
				String defaultMessage = schema.getDefaultMessage("MSG_OBJECT_IS_NOT_INSTANCEOF");
				Object[] param = {data.getClass().getName(), type.toString()};
				message = MessageFormat.format(defaultMessage, param);
			}
			appendMessage(currentname, "default", constraint, schema, s, message);
			return FAIL;
		}
		return data;
	}

	public Object convert(Object data, HierarchicalMap hmap, int mode) {
		return null;
	}

	public int compareTo(Object value1, Object value2) {
		return value1.equals(value2) ? 0: -1;
	}

	public Object newValue(Object data) {
		return data;
	}

	public static class Type {

		/**
		 * Maps primitive names to their JVM type codes and is filled on first construction.
		 */
		private static HashMap primitives;
		private String classtype, classname;
		private Vector sizes;

		private Type(String cl, Vector sizes) {
			if (primitives == null) {
				init();
			}
			this.classtype = cl;
			this.sizes = sizes;
			this.classname = getClassName();
		}

		private void init() {

			primitives = new HashMap();
			primitives.put("boolean", "Z");
			primitives.put("byte", "B");
			primitives.put("char", "C");
			primitives.put("short", "S");
			primitives.put("int", "I");
			primitives.put("long", "J");
			primitives.put("float", "F");
			primitives.put("double", "D");
		}

		public static Type parse(String str) {
			String clname = str;
			String n = null;
			Vector sizes = new Vector();
			int ps, pe;
			// Each bracket pair adds one size, with empty brackets stored as 0: "int[3][]" gives
			// base "int" and sizes [3, 0].
			int st = ps = pe = 0;

			while (ps >= 0) {
				ps = str.indexOf('[', st);
				if (ps > 0) {
					pe = str.indexOf(']', st);
					if (pe < 0) {
						throw new IllegalArgumentException();
					}
					if (pe == ps + 1) {
						n = "0";
					} else {
						n = str.substring(ps + 1, pe);
					}
					sizes.add(new Integer(n));
					if (st == 0) {
						clname = str.substring(0, ps);
					}
					st = pe + 1;
				}
			}
			return new Type(clname, sizes);
		}

		private String getClassName() {
			int size = sizes.size();
			String cl;
			if (size > 0) {
				StringBuffer sb = new StringBuffer();
				// One '[' is written per dimension, followed by the primitive code or "L...;", so
				// "int[3][]" gives "[[I" and "String[]" gives "[Ljava.lang.String;".
				for (int idx = size - 1; idx >= 0; idx--) {
					sb.append('[');
				}
				cl = (String) primitives.get(classtype);
				if (cl == null) {
					if (classtype.indexOf('.') == -1) {
						// An unqualified name is taken from java.lang, and classtype itself is
						// replaced, which getType and toString then show.
						classtype = "java.lang." + classtype;
					}
					sb.append('L');
					sb.append(classtype);
					sb.append(';');
				} else {
					sb.append(cl);
				}
				cl = sb.toString();
			} else {
				cl = classtype;
			}
			return cl;
		}

		public String getType() {
			return classtype;
		}

		public Vector getSizes() {
			return sizes;
		}

		public String getName() {
			return classname;
		}

		/**
		 * The class name must match exactly, so subclasses fail. Each nonzero size is checked
		 * against the array at that depth, following element 0 down; an empty array ends the way.
		 */
		public boolean match(Object value) {
			Class cls = value.getClass();
			if (!classname.equals(cls.getName())) {
				return false;
			}
			int size = sizes.size();
			Object obj = value;
			// For "int[2][]", new int[2][5] matches: length 2 is checked, then element 0 is
			// followed, and its length of 5 is not checked because the size is 0.
			for (int idx = 0; idx < size; idx++) {
				int len = ((Integer) sizes.get(idx)).intValue();
				if (len != 0) {
					if (obj == null || Array.getLength(obj) != len) {
						return false;
					}
				}
				obj = (obj == null || Array.getLength(obj) == 0) ? null: Array.get(obj, 0);
			}
			return true;
		}

		public boolean match(boolean value) {
			// Primitive overloads compare only the type name, so they match entries written
			// without brackets.
			return classname.equals("boolean");
		}

		public boolean match(byte value) {
			return classname.equals("byte");
		}

		public boolean match(char value) {
			return classname.equals("char");
		}

		public boolean match(short value) {
			return classname.equals("short");
		}

		public boolean match(int value) {
			return classname.equals("int");
		}

		public boolean match(long value) {
			return classname.equals("long");
		}

		public boolean match(float value) {
			return classname.equals("float");
		}

		public boolean match(double value) {
			return classname.equals("double");
		}

		public String toString() {
			// Prints the base name with its sizes list, for example "int[3, 0]".
			return classtype + sizes;
		}
	}
}
