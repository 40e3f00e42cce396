/*
 * Evaluates each child in order into the same writer and map, so every child must be a
 * StylesheetNode.
 */
package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.dorrilin.util.HierarchicalMap;

class ScriptBranch extends Branch implements StylesheetNode {
	public ScriptBranch() {
		super();
	}

	/**
	 * outputs processed document to writer
	 */
	public void eval(Writer out, HierarchicalMap map) throws IOException {
		for (Iterator iter = iterator(); iter.hasNext();) {
			// A child of any other type raises ClassCastException.
			StylesheetNode node = (StylesheetNode) iter.next();
			node.eval(out, map);
		}
	}
}
