/*
 * Node that renders itself to out using values looked up in map.
 */
package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;

import org.dorrilin.util.HierarchicalMap;

interface StylesheetNode extends Node {
	void eval(Writer out, HierarchicalMap map) throws IOException;
}
