package org.dorrilin.util.stylesheet;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory class, that instantiates Script parsers
 * 
 *
 */
class ScriptParserFactory {

	static Messages messages = new Messages();

	public ScriptParserFactory() {
		super();
	}
	
	/**
	 * Returns a ScriptParser object for a given script
	 * 
	 * @param scriptFile
	 * @param scriptContainer
	 * @return appropriate ScriptParser object
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ParserException
	 */
	public ScriptParser getParser(File scriptFile, ScriptCollection scriptContainer)
		throws FileNotFoundException, IOException, ParserException {
		// The word after the first "<?" plus "ScriptParser" gives the class name. Class.forName
		// needs a fully qualified name, so "<?org.dorrilin.util.stylesheet.TPL ?>" yields
		// "org.dorrilin.util.stylesheet.TPLScriptParser".
		ScriptParser parser = null;
		FileReader fr = new FileReader(scriptFile);
		Parser p = new Parser(fr);
		try {
			// Everything before "<?" is skipped. Reaching end of file first becomes a ScriptError
			// that names the file.
			while (!p.matches("<?"))
				p.read();
			p.consume("<?");
		} catch (EOFException e) {
			fr.close();
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_INSTRUCTIONS") + scriptFile.toString());
		}
		// Only spaces are skipped here. Tabs or newlines become part of the name.
		while (p.matches(" "))
			p.consume(" ");
		StringBuffer sb = new StringBuffer();
		// The name ends at a space or "?>". Running out of input here surfaces as EOFException,
		// which is an IOException.
		while (!p.matches(" ") && !p.matches("?>"))
			sb.append((char) p.read());
		String className = sb + "ScriptParser";
		fr.close();
		// The subclass needs a public (File, ScriptCollection) constructor. It receives the File,
		// not the reader opened and closed above.
		try {
			parser =
				(ScriptParser) Class.forName(className).getConstructor(
					new Class[] { File.class, ScriptCollection.class}).
					newInstance(new Object[]{scriptFile, scriptContainer});
		} catch (ClassNotFoundException cnfe) {
			throw new ScriptError(cnfe.toString());
		} catch (InvocationTargetException ite) {
			// IOException and ParserException thrown by the constructor are passed on as they are;
			// any other failure becomes a ScriptError.
			if (ite.getTargetException() instanceof IOException)
				throw (IOException) ite.getTargetException();
			else if (ite.getTargetException() instanceof ParserException)
				throw (ParserException) ite.getTargetException();
			else
				throw new ScriptError(Messages.getString("MSG_NO_CONFORMING_EXCEPTION", className));
		} catch (IllegalAccessException iae) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_ACESSIBLE_CONSTRUCTOR"));
		} catch (IllegalArgumentException iae) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_CONSTRUCTOR_ARGUMENT", className));
		} catch (InstantiationException ie) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_CLASS_ABSTRACT", className));
		} catch (NoSuchMethodException ie) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_CLASS_CONSTRUCTOR", className));
		} catch (Exception e) {
			throw new ScriptError(e.toString());
		}
		return parser;
	}
	/**
	 * @param scriptFile
	 * @param includePath
	 * @param scriptContainer
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ParserException
	 */
	public ScriptParser getParser(File scriptFile, InclusionPath includePath, ScriptCollection scriptContainer)
		throws FileNotFoundException, IOException, ParserException {
		// Same lookup as above, but the constructor takes (File, InclusionPath, ScriptCollection).
		ScriptParser parser = null;
		FileReader fr = new FileReader(scriptFile);
		Parser p = new Parser(fr);
		try {
			while (!p.matches("<?"))
				p.read();
			p.consume("<?");
		} catch (EOFException e) {
			fr.close();
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_INSTRUCTIONS") + scriptFile.toString());
		}
		while (p.matches(" "))
			p.consume(" ");
		StringBuffer sb = new StringBuffer();
		while (!p.matches(" ") && !p.matches("?>"))
			sb.append((char) p.read());
		String className = sb + "ScriptParser";
		fr.close();
		try {
			parser =
				(ScriptParser) Class.forName(className).getConstructor(new Class[] {File.class, InclusionPath.class, ScriptCollection.class}).newInstance(new Object[]{scriptFile, includePath, scriptContainer});
		} catch (ClassNotFoundException cnfe) {
			throw new ScriptError(cnfe.toString());
		} catch (InvocationTargetException ite) {
			// In this variant only FileNotFoundException passes through. Every other constructor
			// failure becomes a ScriptError.
			if (ite.getTargetException() instanceof FileNotFoundException)
				throw (FileNotFoundException) ite.getTargetException();
			else
				throw new ScriptError(Messages.getString("MSG_NO_CONFORMING_EXCEPTION", className));
		} catch (IllegalAccessException iae) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_ACESSIBLE_CONSTRUCTOR", className));
		} catch (IllegalArgumentException iae) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_CONSTRUCTOR_ARGUMENT", className));
		} catch (InstantiationException ie) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_CLASS_ABSTRACT", className));
		} catch (NoSuchMethodException ie) {
			throw new ScriptError(Messages.getString("MSG_FACTORY_NO_CLASS_CONSTRUCTOR", className));
		}
		return parser;
	}

}
