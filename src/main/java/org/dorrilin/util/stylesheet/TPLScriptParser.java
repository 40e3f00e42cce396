package org.dorrilin.util.stylesheet;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * A parser for TPL templates.
 */

class TPLScriptParser extends ScriptParser
{
	// Instance Data

	private File m_file;
	private InclusionPath m_includePath;


	// Public Methods

	public TPLScriptParser (File file, InclusionPath includePath, ScriptCollection scripts)
		throws FileNotFoundException
	{
		// Opening the file here throws FileNotFoundException if it is missing.
		super (new Parser (new InputStreamReader (new FileInputStream (file))), scripts);
		m_includePath = includePath;
		m_file = file;
	}

	/**
	 * Without an include path, the first include starts a new path containing only this file.
	 */
	public TPLScriptParser (File file, ScriptCollection scripts)
		throws FileNotFoundException
	{
		super (new Parser (new InputStreamReader (new FileInputStream (file))), scripts);
		m_includePath = null;
		m_file = file;
	}


	// ScriptParser Methods

	public Script parseScript ()
		throws IOException, ParserException
	{
		ScriptBranch nodes = new ScriptBranch ();

		// First, scan any leading whitespace (which does not need to be interpreted).
		try {
			Literal content = parseLiteral ();
			nodes.add (content);
		} catch (EOFException ex) {
			// If the input ends while looking for leading whitespace, assume that the
			// template was empty.
			return new Script (nodes);
		}

		// Recognize (and skip) any XML metadata elements.
		try {
			// The "<?org.dorrilin.util.stylesheet.TPL ... ?>" metadata element is matched in any case
			// and dropped before each construct at top level only.
			do {
				if (m_parser.matchesCaseInsensitive ("<?org.dorrilin.util.stylesheet.TPL")) {
					m_parser.consumeCaseInsensitive ("<?org.dorrilin.util.stylesheet.TPL");
					while (!m_parser.matches ("?" + ">")) {
						m_parser.read ();
					}
					m_parser.consume ("?" + ">");
				}
			} while (parseInternal (nodes, null, null, null));
		} catch (EOFException ex) {
			// do nothing
		}

		return new Script (nodes);
	}


	// Private Methods

	private Literal parseLiteral ()
		throws IOException, ParserException
	{
		StringBuffer text = new StringBuffer ();
		try {
			// Stops before "<%" or "<?"; the literal may be empty. End of input simply ends the
			// literal.
			while (!(m_parser.matches ("<" + "%") || m_parser.matches ("<" + "?"))) {
				char ch = (char) m_parser.read ();
				text.append (ch);
			}
		} catch (EOFException ex) {
			// Note: We can safely discard EOF exceptions here (rather than rethrowing
			// them), since a missing closing <%= tag will be caught later when the
			// substitution is parsed.
		}
		return new Literal (text.toString ());
	}

	private StylesheetNode parseSubstitution (final String tag)
		throws IOException, ParserException
	{
		StringBuffer text = new StringBuffer ();
		boolean hasDefault = false;
		try {
			m_parser.consume (tag);
			// absorb whitespace
			while (m_parser.matches (" ")) {
				m_parser.consume (" ");
			}
			while (!m_parser.matches ("%" + ">")) {
				char ch = (char) m_parser.read ();
				// Any '=' in the text, not just a leading one, turns the result into a
				// NamedLiteral.
				if (ch == '=') {
					hasDefault = true;
				}
				text.append (ch);
			}
			m_parser.consume ("%" + ">");
		} catch (EOFException ex) {
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_SUBSTITUTION"));
		}
		if (hasDefault) {
			return new NamedLiteral (text.toString ());
		}
		return new Substitution (text.toString ());
	}

	private Decision parseDecision ()
		throws IOException, ParserException
	{
		DecisionCondition trueCond;
		DecisionCondition falseCond;
		DecisionBranch trueBranch;
		DecisionBranch falseBranch = null;
		DecisionBranch subBranch = null;
		DecisionBranch emptyBranch = new DecisionBranch();
		boolean hasElse;
		try {
			// Extract the condition expression. (Whitepace is significant withing the
			// expression.)
			StringBuffer cond = new StringBuffer ();
			m_parser.consume ("<" + "%" + "?");
			// absorb leading whitespace
			while (m_parser.matches (" ")) {
				m_parser.consume (" ");
			}
			while (!m_parser.matches ("%" + ">")) {
				char ch = (char) m_parser.read ();
				cond.append (ch);
			}
			m_parser.consume ("%" + ">");
			// Parse the remainder of the construct.
			String elseMarker = "<" + "%" + ":" + cond.toString () + "%" + ">";
			String endMarker = "<" + "%" + "/" + "?" + cond.toString () + "%" + ">";
			trueCond = new DecisionCondition (cond.toString () + "==" + "TRUE");
			falseCond = new DecisionCondition (cond.toString () + "==" + "FALSE");
			trueBranch = parseDecisionTrue ();
			// Any "<%:" ends the true branch, even one naming another condition; such a marker
			// then fails the end-marker check below.
			if (m_parser.matchesCaseInsensitive(elseMarker)) {
				hasElse = true;
				m_parser.consumeCaseInsensitive(elseMarker);
				falseBranch = parseDecisionFalse ();
			} else {
				hasElse = false;
			}
			if (!m_parser.matchesCaseInsensitive(endMarker)) {
				throw new ScriptError (Messages.getString("MSG_TPL_UNMATCHED_CONDITIONAL_TAG"));
			}
			m_parser.consumeCaseInsensitive (endMarker);
		} catch (EOFException ex) {
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_DECISION"));
		}
		// Construct the nested decision nodes.
		if (hasElse) {
			subBranch = new DecisionBranch ();
			// The else branch is a nested decision on "cond==FALSE", so it runs only when the
			// condition is FALSE, not merely when it is not TRUE.
			subBranch.add (new Decision (falseCond, falseBranch, emptyBranch));
			return new Decision (trueCond, trueBranch, subBranch);
		} else {
			return new Decision (trueCond, trueBranch, emptyBranch);
		}
	}

	private DecisionBranch parseDecisionTrue ()
		throws IOException, ParserException
	{
		DecisionBranch nodes = new DecisionBranch ();
		Literal content;
		// Parse (the first) literal component of the body of the decision.
		try {
			content = parseLiteral ();
			nodes.add (content);
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CONDITIONAL_BRANCH"));
		}
		// Parse the internal template components.
		try {
			while (parseInternal (nodes, "<%:;<%/?", null, null)) {
			}
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CONDITIONAL_BRANCH"));
		}
		return nodes;
	}

	private DecisionBranch parseDecisionFalse ()
		throws IOException, ParserException {
		DecisionBranch nodes = new DecisionBranch ();
		Literal content;
		// Parse (the first) literal component of the body of the decision.
		try {
			content = parseLiteral ();
			nodes.add (content);
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_ELSE_BRANCH"));
		}
		// Parse the internal template components.
		try {
			while (parseInternal (nodes, "<%/?", null, null)) {
			}
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_ELSE_BRANCH"));
		}
		return nodes;
	}

	private Iteration parseIteration ()
		throws IOException, ParserException
	{
		String rootName;
		String closingTag;
		IterationBranch body;
		Literal firstContent;
		m_parser.consumeCaseInsensitive ("<" + "%" + "+");
		// Extract the root name for the iterated variable.
		StringBuffer root = new StringBuffer ();
		while (m_parser.matchesCaseInsensitive(" ")) {
			m_parser.consumeCaseInsensitive (" ");
		}
		while (!m_parser.matchesCaseInsensitive ("%" + ">")) {
			// A root name may not span lines.
			if (m_parser.matchesCaseInsensitive ("\r") ||
				m_parser.matchesCaseInsensitive ("\n")) {
					throw new ScriptError (Messages.getString("MSG_INVALID_ROOTNAME", root.toString()));
			}
			char ch = (char) m_parser.read ();
			root.append (ch);
		}
		m_parser.consumeCaseInsensitive ("%" + ">");
		rootName = root.toString ();
		closingTag = "<" + "%" + "/" + "+" + rootName + "%" + ">";
		// Parse the body of the iterator.
		body = new IterationBranch ();
		try {
			firstContent = parseLiteral ();
			body.add (firstContent);
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_ITERATION", rootName));
		}
		try {
			while (parseInternal (body, "<%/+", null, null)) {
			}
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_ITERATION", rootName));
		}
		// Any failure to consume the closing tag, for example a root name that does not match, is
		// reported as an unterminated iteration.
		try {
			m_parser.consumeCaseInsensitive(closingTag);
		} catch (Exception e) {
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_ITERATION", rootName));
		}
		// Note that the trailing whitespace is left to be picked up by the next literal
		// in the template.
		return new Iteration (rootName, 1, body);
	}

	private Decision parseSwitch ()
		throws IOException, ParserException
	{
		String condName;
		Decision root = null;
		DecisionBranch current = null;
		String caseTag;
		String defaultTag;
		String caseValue;
		try {
			StringBuffer cond;
			String endMarker;
			DecisionBranch body;
			// Extract the condition name variable.
			cond = new StringBuffer ();
			m_parser.consume ("<" + "%" + "!");
			while (m_parser.matches (" ")) {
				m_parser.consume (" ");
			}
			while (!m_parser.matches ("%" + ">")) {
				char ch = (char) m_parser.read ();
				cond.append (ch);
			}
			m_parser.consume ("%" + ">");
			condName = cond.toString ();
			caseTag = "<" + "%" + "^" + condName + "=";
			defaultTag = "<" + "%" + "^" + condName + "%" + ">";
			endMarker = "<" + "%" + "/" + "!" + condName + "%" + ">";
			// Parse the literal component of the body of the first case.
			body = null;
			// Text between the switch tag and the first case is read but not kept.
			parseLiteral ();
			while (m_parser.matchesCaseInsensitive(caseTag)) {
				m_parser.consumeCaseInsensitive (caseTag);
				// Read the case condition.
				StringBuffer sb = new StringBuffer();
				// The case value keeps its spaces; "<%^colour=red%>" yields the condition
				// "colour==red".
				while (!m_parser.matches ("%" + ">")) {
					sb.append ((char) m_parser.read ());
				}
				m_parser.consume ("%" + ">");
				caseValue = sb.toString();
				// Parse the branch for this case.
				body = parseCase ();
				// Construct this switch node.
				if (root == null) {
					current = new DecisionBranch ();
					root = new Decision (new DecisionCondition (condName + "==" + caseValue),
						body, current);
				} else {
					DecisionBranch branch = new DecisionBranch ();
					current.add (new Decision (new DecisionCondition (condName + "==" + caseValue),
						body, branch));
					current = branch;
				}
			}
			// Without cases, the default body is written whatever the condition holds.
			if (root == null) {
				current = new DecisionBranch ();
				root = new Decision (new DecisionCondition (condName), current, current);
			}
			if (m_parser.matchesCaseInsensitive(defaultTag)) {
				m_parser.consumeCaseInsensitive (defaultTag);
				// The default body goes into the else branch of the last case.
				parseDefault (current);
			}
			if (!m_parser.matchesCaseInsensitive(endMarker)) {
				throw new ScriptError (Messages.getString("MSG_TPL_UNMATCHED_SWITCH_TAG"));
			}
			m_parser.consumeCaseInsensitive (endMarker);
			return root;
		} catch (EOFException ex) {
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_SWITCH"));
		}
	}

	private DecisionBranch parseCase ()
		throws IOException, ParserException
	{
		DecisionBranch node = new DecisionBranch();
		Literal content;
		// Parse content for this case.
		try {
			content = parseLiteral ();
			node.add (content);
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CASE_BRANCH"));
		}
		try {
			while (parseInternal (node, "<%/!;<%^", null, null)) {
			}
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CASE_BRANCH"));
		}
		return node;
	}

	private void parseDefault (DecisionBranch node)
		throws IOException, ParserException
	{
		Literal content;
		// Parse content for the default case.
		try {
			content = parseLiteral ();
			node.add (content);
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CASE_BRANCH"));
		}
		try {
			while (parseInternal (node, "<%/!", "<%^", "default case followed by another case")) {
			}
		} catch (EOFException ex) {
			// This is not a valid EOF
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_CASE_BRANCH"));
		}
	}

	private Substitution parseIncrement ()
		throws IOException, ParserException
	{
		StringBuffer text = new StringBuffer ();
		try {
			// Only "<%" is consumed, so "<%++count%>" yields the substitution text "++count"; the
			// space loop never matches here because '+' follows.
			m_parser.consume ("<" + "%");
			while (m_parser.matches (" ")) {
				m_parser.consume (" ");
			}
			while (!m_parser.matches ("%" + ">")) {
				char ch = (char) m_parser.read ();
				text.append (ch);
			}
			m_parser.consume ("%" + ">");
		} catch (EOFException ex) {
			throw new ScriptError (Messages.getString("MSG_TPL_UNTERMINATED_INCREMENT"));
		}
		return new Substitution(text.toString ());
	}
	
	private Script parseSubscript()
	throws IOException, ParserException {
		String includeTag = "<" + "%" + "INCLUDE";
		m_parser.consumeCaseInsensitive(includeTag);
		StringBuffer text = new StringBuffer ();
		String name = null;
		String altName = null;
		while (m_parser.matches (" ")) {
			m_parser.consume (" ");
		}
		while (!m_parser.matches ("%" + ">")) {
			char ch = (char) m_parser.read ();
			text.append (ch);
		}						
		m_parser.consume ("%" + ">");
		// The text is "name" or "name;alternate"; an empty text makes nextElement throw
		// NoSuchElementException.
		StringTokenizer fileNames = new StringTokenizer(text.toString(),";");
		name = (String) fileNames.nextElement();
		if (fileNames.hasMoreElements()) {
			altName = (String) fileNames.nextElement();
		}
		// Both names resolve against the directory of the including file, and the alternate is
		// tried only when the first file does not exist.
		File includeFile = new File(m_file.getParentFile(),name);
		if (!includeFile.exists() && altName != null) {
			includeFile = new File(m_file.getParentFile(),altName);
		}
		InclusionPath path;
		if (m_includePath == null) {
			path = new InclusionPath();
		} else {
			path = m_includePath;
		}
		// The current file joins the path before the loop check; a path passed in is the same
		// object and is extended in place.
		path.add(m_file);
		if (!path.hasLoop()) {
			return getScript(
				includeFile, 
				path
			);
		} else {
			throw new InclusionLoopException(Messages.getString("MSG_TPL_INCLUDE_LOOP",m_file.toString()),path);
		}
	}

	private XMLProcessingInstruction parseProcessingInstruction ()
		throws IOException, ParserException
	{
		StringBuffer text = new StringBuffer ();		
		try {
			m_parser.consume("<?");
			// Stores only the text between "<?" and "?>"; XMLProcessingInstruction adds the
			// delimiters back on output.
			while (!m_parser.matches("?>")) {
				char ch = (char) m_parser.read();
				text.append(ch);
			}
			m_parser.consumeCaseInsensitive("?>");
		} catch (EOFException ex) {
			throw new ScriptError(Messages.getString("MSG_TPL_XML_UNTERMINATED"));
		}
		return new XMLProcessingInstruction(text.toString());
	}

	/**
	 * Handles one construct at the current position, then the literal after it, and returns false
	 * only at a stop tag; callers loop until false or until an EOFException ends the input. Test
	 * order matters: "<%++" before "<%+", and every specific "<%" form and the stop tags before
	 * the generic "<%" substitution, or closing tags would be read as substitutions.
	 */
	private boolean parseInternal (
		Branch nodes, 
		String stopTags, 
		String nextTags, 
		String tagDescription
	)
		throws IOException, ParserException
	{
		Literal content;
		if (m_parser.matches ("<" + "%" + "=")) {
			StylesheetNode substitution = parseSubstitution ("<" + "%" + "=");
			nodes.add (substitution);
		} else if (m_parser.matches ("<" + "%" + "+" + "+")) {
			Substitution substitution = parseIncrement ();
			nodes.add (substitution);
		} else if (m_parser.matches ("<" + "%" + "+")) {
			Iteration iteration = parseIteration ();
			nodes.add (iteration);
		} else if (m_parser.matches ("<" + "%" + "?")) {
			Decision decision = parseDecision ();
			nodes.add (decision);
		} else if (m_parser.matches ("<" + "%" + "!")) {
			Decision decisionTree = parseSwitch ();
			nodes.add (decisionTree);
		} else if (m_parser.matches ("<" + "%" + "*")) {
			// Absorb comments, which do not need to be recorded.
			m_parser.consume ("<" + "%" + "*");
			while (!m_parser.matches ("*" + "%" + ">")) {
				m_parser.read ();
			}
			m_parser.consume ("*" + "%" + ">");
		} else if (m_parser.matchesCaseInsensitive("<" + "%" + "INCLUDE") ) {
			Script script = parseSubscript();
			nodes.add(script);
		} else if (stopTags != null && matchesOneOf (stopTags)) {
			return false;
		} else if (nextTags != null && m_parser.matches (nextTags)) {
			throw new ScriptError (tagDescription);
		} else if (m_parser.matches ("<" + "%")) {
			StylesheetNode psubstitution = parseSubstitution ("<" + "%");
			nodes.add (psubstitution);
		} else if (m_parser.matches("<" + "?")) {
			XMLProcessingInstruction instruction = parseProcessingInstruction();
			nodes.add(instruction);
		}
		content = parseLiteral ();
		nodes.add (content);
		return true;
	}

	private boolean matchesOneOf (String tags)
		throws IOException
	{
		if (tags != null) {
			// Tags are separated by ';', so "<%:;<%/?" checks "<%:" and "<%/?".
			StringTokenizer tok = new StringTokenizer(tags,";");
			while (tok.hasMoreTokens()) {
				String t = tok.nextToken();
				if (m_parser.matches(t)) {
					return true;
				}
			}
		}
		return false;
	}

}
