package org.dorrilin.util.stylesheet;

import java.io.File;
import java.io.IOException;

/**
 * Base for format-specific parsers. The factory builds subclasses by reflection from the name in
 * the script's first instruction.
 */
abstract class ScriptParser {

	private ScriptCollection m_scriptContainer;
	protected Parser m_parser;

	protected ScriptParser(Parser parser, ScriptCollection scriptContainer) {
		m_scriptContainer = scriptContainer;
		m_parser = parser;
	}

	public abstract Script parseScript() throws IOException, ParserException;

	/**
	 * Facility method for concrete classes
	 * 
	 * @param filename
	 * @param inclusionPath
	 * @return
	 */
	protected final Script getScript(File filename, InclusionPath inclusionPath) throws IOException, ParserException {
		// Includes go through the shared collection, so each included file is parsed once and then
		// reused.
		return (m_scriptContainer.get(filename, inclusionPath));
	}

	/**
	 * Facility method for concrete classes
	 * 
	 * @param filename
	 * @return
	 */
	protected final Script getScript(File filename) throws IOException, ParserException {
		return (m_scriptContainer.get(filename));
	}
}
