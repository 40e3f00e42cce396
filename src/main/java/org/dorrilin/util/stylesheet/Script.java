package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;

import org.dorrilin.util.HierarchicalMap;

/**
 * Parsed script. Evaluation is delegated to its root node.
 */
public class Script implements StylesheetNode {

	private StylesheetNode m_branch;

	/**
	 * Constructor
	 */
	Script(StylesheetNode branch) {
		m_branch = branch;
	}

	/**
	 * outputs processed document to writer
	 */
	public void eval(Writer out, HierarchicalMap map) throws IOException {
		m_branch.eval(out, map);
	}

	/**
	 * @return Returns the branch.
	 */
	Branch getBranch() {
		// This cast requires that the node given to the constructor was a Branch.
		return (Branch) m_branch;
	}
}
