package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.NoSuchElementException;

import org.dorrilin.util.HierarchicalMap;

class Substitution implements StylesheetNode {
	private final String m_name;
	/**
	 * Constructor.
	 * 
	 * @param name name of substitution
	 */
	public Substitution(String name) {
		// The name is interned, so equal names share one String instance. A null name throws
		// NullPointerException.
		m_name = name.intern();
	}

	/**
	 * Retrieves value corresponding do name and dumps it on output
	 * stream.
	 */
	public void eval(Writer out, HierarchicalMap map) throws IOException {
		// A missing value writes nothing, whether get returns null or throws
		// NoSuchElementException.
		try {
			Object obj = map.get(m_name);
			if (obj != null)
				out.write(obj.toString());
		} catch (NoSuchElementException npe) {
			/* Nothing to be done, exception means null */
		}
	}

	/**
	 * @return string representation of substitution
	 */
	public String toString() {
		// PathMapCache uses this name as its map key.
		return m_name;
	}	
}
