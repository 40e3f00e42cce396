/*
 * Node with children; PathMapCache appends the root path of Iteration nodes.
 */
package org.dorrilin.util.stylesheet;

import java.util.Iterator;

interface StylesheetParentNode extends StylesheetNode {
	String getRootPath();
	Iterator iterator();
}
