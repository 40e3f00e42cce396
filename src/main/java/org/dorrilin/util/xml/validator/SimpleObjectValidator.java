/*
 * Accepts a value only if it is an instance of the class named by the "default" constraint, after
 * the shared nillable check. It returns the value itself on success, null for an allowed null, or
 * FAIL with a message appended.
 */
package org.dorrilin.util.xml.validator;

import java.text.MessageFormat;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Schema;

public class SimpleObjectValidator extends Validator {
	
	
	public Object validate(
	                String name,
	                Object value,
	                HierarchicalMap vc,
	                Schema schema,
	                StringBuffer msg,
	                int targetMode) {
		HierarchicalMap constraints = (HierarchicalMap) vc.get("_constraints");

		if (!checkNillable(name, value, constraints, schema, msg))
			return FAIL;				
		
		if (value != null) {
			// Here "default" holds a class name, not a default value; without it every non-null
			// value passes.
			String classname = (String) constraints.get("default");
			if (classname != null) {
				try {
					Class classobj = Class.forName(classname);
					if (!classobj.isInstance(value)) {
						String xmsg = schema.getDefaultMessage("MSG_OBJECT_IS_NOT_INSTANCEOF");
						Object[] values = {value.getClass().getName(), classname};
						appendMessage(name, "default", 
									  constraints, schema, msg, 
									  MessageFormat.format(xmsg, values));
						return FAIL;
					}
				} catch (ClassNotFoundException ex) {
					String xmsg = schema.getDefaultMessage("MSG_OBJECT_CLASS_NOT_FOUND");
					Object[] values = {classname};
					appendMessage(name, "default", 
								  constraints, schema, msg, 
								  MessageFormat.format(xmsg, values));
					return FAIL;				
				}
			}
			return value;
		}
		return null;
	}
	
	public int compareTo(Object v1, Object v2) {
		// Any unequal pair gives -1, so this only tests equality and imposes no ordering.
		return v1.equals(v2) ? 0 : -1; 
	}
	
	public Object newValue(Object value) {
		return value;
	}
}
