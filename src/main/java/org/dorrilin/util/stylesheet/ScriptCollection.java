package org.dorrilin.util.stylesheet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of parsed scripts keyed by File. The files are resolved under a main root and optional
 * alternate roots.
 */
public class ScriptCollection {

	private File m_root;
	private File [] m_alternateroot;
	
	/**
	 * Collection of scripts
	 */
	private Map m_scripts;

	/**
	 * Script parser factory object
	 */
	private ScriptParserFactory m_factory;

	/**
	 * Creates script collection
	 *
	 */
	public ScriptCollection (File root) {
		this(root, null, new ScriptParserFactory());
	}

	/**
	 * Creates script collection, with possibility to access other files
	 * when more than one pathname is given for a file name
	 *
	 */
	public ScriptCollection (File root, File [] alternateroot) {
		this (root, alternateroot, new ScriptParserFactory());
	}

	/**
	 * @param root
	 * @param alternateroot
	 * @param factory
	 */
	private ScriptCollection(File root, File[] alternateroot, ScriptParserFactory factory) {
		super();
		m_root = root;
		m_alternateroot = alternateroot;
		m_factory = factory;
		m_scripts = new HashMap();
	}

	/**
	 * Creates, stores and returns a parsed script
	 * 
	 * @param pathname
	 * @return
	 * @throws IOException
	 */
	public Script get(String pathname) throws IOException, ParserException {
		File scriptFile = new File(m_root, pathname);
		// Alternate roots are tried in array order only when the file is missing under the main
		// root, and the first one found wins. If none exist, the error names the last alternate
		// tried.
		if (!scriptFile.exists() && m_alternateroot != null) {
			for (int i = 0; i < m_alternateroot.length; i++) {
				scriptFile = new File(m_alternateroot[i], pathname);
				if(scriptFile.exists())
					break;
			}
		}
		if (!scriptFile.exists()) {
			throw new IOException("File doesn't exists: " + scriptFile.getAbsolutePath());
		}
		return get(scriptFile);
	}
	/**
	 * Creates, stores and returns a parsed script
	 * 
	 * @param scriptFile
	 * @return parsed script
	 * @throws IOException
	 * @throws ParserException
	 */
	Script get(File scriptFile) throws IOException, ParserException {
		// The key is the resolved File, and File equality compares paths. The same script reached
		// through two different roots is therefore parsed twice.
		Script script = (Script) m_scripts.get(scriptFile);
		if (script == null) {
			ScriptParser parser = m_factory.getParser(scriptFile, this);
			try {
				script = parser.parseScript();
			} finally {
				parser.m_parser.close();
			}
			put(scriptFile, script);
		}
		return script;
	}
	/**
	 * Creates, stores and returns a parsed script
	 * 
	 * @param scriptFile
	 * @return parsed script
	 * @throws IOException
	 * @throws ParserException
	 */
	Script get(File scriptFile, InclusionPath path) throws IOException, ParserException {
		Script script = (Script) m_scripts.get(scriptFile);
		// A cached script is returned whatever inclusion path is given. The path only affects the
		// first parse.
		if (script == null) {
			ScriptParser parser = m_factory.getParser(scriptFile, path, this);
			try {
				script = parser.parseScript();
			} finally {
				parser.m_parser.close();
			}
			put(scriptFile, script);
		}
		return script;
	}

	/**
	 * Puts a parsed script on the collection
	 * @param scriptFile
	 * @param script
	 */
	Script put(File scriptFile, Script script) {
		// Returns the script previously stored for this file, or null.
		return (Script) m_scripts.put(scriptFile, script);
	}
	
	/**
	 * Remove a parsed script from the collection
	 * 
	 * @param scriptFile
	 * @return parsed script
	 */
	Script remove (File scriptFile) {
		return (Script) m_scripts.remove(scriptFile);
	}
}
