package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;

import org.dorrilin.util.HierarchicalMap;

/**
 * A stylesheet node that passes through the content of an XML-style metadata
 * element verbatim.
 */
class XMLProcessingInstruction implements StylesheetNode {

	// Instance Data
	
	private final String m_text;

	// Public Methods

	
	public XMLProcessingInstruction(String text) {
		m_text = text;
	}

	// StylesheetNode Methods


	public void eval (Writer out, HierarchicalMap context)
	    throws IOException {
		// Restores the "<?" and "?>" delimiters the parser stripped, so the element is written out
		// verbatim.
		out.write("<" + "?" + m_text + "?" + ">");
	}

}
