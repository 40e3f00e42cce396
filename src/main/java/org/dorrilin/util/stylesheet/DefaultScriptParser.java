package org.dorrilin.util.stylesheet;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

/**
 * Hand-written parser for the tag language. Each tag method starts at its opening tag and returns
 * with the stream just past the end of that construct.
 */
class DefaultScriptParser extends ScriptParser
{
    /// A ResourceBundle from which all the parser messages are obtained. Provides localization
    /// of the messages.
    static ResourceBundle messages = ResourceBundle.getBundle( "org.dorrilin.util.stylesheet.Messages" );
    /// A List of files that has been included so far.
    private InclusionPath m_includePath;
    /// The script which is being parsed.
    private File m_file;

    /**
     * Used for included scripts. The caller's inclusion chain object is shared, not copied.
     */
    public DefaultScriptParser( final File aScript, final InclusionPath includePath,
                                final ScriptCollection collection )
               throws FileNotFoundException
    {
        // The file is opened here, so a missing script fails with FileNotFoundException before
        // parsing starts. InputStreamReader without a charset argument uses the platform default.
        super( new Parser( new InputStreamReader( new FileInputStream( aScript ) ) ),
               collection );
        m_includePath = includePath;
        m_file = aScript;
    }

    /**
     * Used for a root script. parseSubscript then creates a fresh chain for each SUBSCRIPT it
     * meets.
     */
    public DefaultScriptParser( final File aScript,
                                final ScriptCollection collection )
               throws FileNotFoundException
    {
        super( new Parser( new InputStreamReader( new FileInputStream( aScript ) ) ),
               collection );
        m_includePath = null;
        m_file = aScript;
    }

    // Main method that begins parsing a script.
    // 
    // This method parses a stream looking for the following constructs:
    //           <SUBSTITUTION></SUBSTITUTION>
    //           <DECISION></DECISION>
    //           <TRUE></TRUE>
    //           <FALSE></FALSE>
    //           <ITERATION></ITERATION>
    //           <SUBSCRIPT></SUBSCRIPT>
    // If any other text is found it is treated as a Literal and output without changing it.
    //
    // @throws  ScriptError
    public Script parseScript( ) throws IOException, ParserException
    {
        // The tree alternates literal, construct, literal, and so on. Empty Literals appear
        // wherever two tags are adjacent.
        final ScriptBranch root = new ScriptBranch( );
        // To start with at the top level parse node, we always start with a literal.
        try
        {
            // On EOFException the script ends with the nodes gathered so far.
            root.add( parseLiteral( ) );
        }
        catch ( EOFException nonEntity )
        {
            // There was an empty file specified.
            return new Script( root );
        }

        try
        {
            // This loop has no normal exit. Only an EOFException ends it, and for a root script
            // that is the normal end, unlike nested sections where EOF is an error. The
            // "<?org.dorrilin.util.stylesheet.Default" test must stay before the plain "<?" test,
            // because "<?" also matches it. The control tag's contents up to "?>" are discarded
            // and add no node.
            do
            {
                // Depending on what the next character sequence is the correct method
                // for parsing that syntax is called.
                if ( m_parser.matchesCaseInsensitive( "<SUBSTITUTION" ) )
                {
                    // We'll perform a variable substitution.
                    root.add( parseSubstitution( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<DECISION" ) )
                {
                    // Yikes a decision, time to make a sub-tree.
                    root.add( parseDecision( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<ITERATION" ) )
                {
                    // An iteration follows, hang in there.
                    root.add( parseIteration( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<SUBSCRIPT" ) )
                {
                    // We'll pull it in verbatim from a template script.
                    root.add( parseSubscript( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<?org.dorrilin.util.stylesheet.Default" ) )
                {
                    // This is our control.
                    m_parser.consumeCaseInsensitive( "<?org.dorrilin.util.stylesheet.Default" );

                    // After this control tag, everything has to be upto the control tag terminator.
                    while ( !m_parser.matchesCaseInsensitive( "?>" ) )
                        m_parser.read( );

                    // And now we can consume that as well.
                    m_parser.consumeCaseInsensitive( "?>" );
                }
                else if ( m_parser.matchesCaseInsensitive( "<?" ) )
                {
                    // An XML processing instruction. We'll include this verbatim in the parse tree.
                    root.add( parseProcessingInstruction( ) );
                }
                // A closing, TRUE or FALSE tag outside its section.
                else
                    throw new ScriptError( messages.getString( "MSG_UNEXPECTED_TAG" ) );

                // Everything should be terminated by a literal.
                root.add( parseLiteral( ) );
            }
            while ( true );
        }
        catch ( EOFException nonEntity )
        {
            // The end of the input ends the script.
            return new Script( root );
        }
    }

    /**
     * Collects raw text, XML markup included, up to the next tag this language recognises. That
     * tag is left unread for the caller, and reaching the end of input simply ends the literal.
     */
    private Literal parseLiteral( ) throws java.io.IOException, ParserException
    {
        final StringBuffer buffer = new StringBuffer( );
        try
        {
            // Closing tags and TRUE/FALSE are in the stop list so that enclosing sections see
            // their terminators. "<?" is there so processing instructions and the control tag are
            // handed back. A "<" that starts none of these is copied as text, and all tests ignore
            // case.
            do
            {
                // As long as a new start of language statement is not found we have pure literals
                // that follow.
                if ( m_parser.matchesCaseInsensitive( "<" ) )
                {
                    // Could be a new statement start, but then again, could be XML.
                    if ( m_parser.matchesCaseInsensitive( "<SUBSTITUTION" ) ||
                         m_parser.matchesCaseInsensitive( "<DECISION" ) ||
                         m_parser.matchesCaseInsensitive( "<ITERATION" ) ||
                         m_parser.matchesCaseInsensitive( "<SUBSCRIPT" ) ||
                         m_parser.matchesCaseInsensitive( "<TRUE" ) ||
                         m_parser.matchesCaseInsensitive( "<FALSE" ) ||
                         m_parser.matchesCaseInsensitive( "</DECISION" ) ||
                         m_parser.matchesCaseInsensitive( "</ITERATION" ) ||
                         m_parser.matchesCaseInsensitive( "</TRUE" ) ||
                         m_parser.matchesCaseInsensitive( "</FALSE" ) ||
                         m_parser.matchesCaseInsensitive( "<?" ) )
                        break;
                }

                // That's right, XML can be part of a literal.
                buffer.append( (char)m_parser.read( ) );
            }
            while ( true );
        }
        catch ( EOFException endOfDataWeDontCare )
        {
            // Clearly we've hit the end of the input. A Literal can be terminated by an
            // end of file.
        }

        // The literal is the text so far.
        return new Literal( buffer.toString( ) );
    }

    /**
     * Reads <SUBSTITUTION NAME="path" ...>. NAME is optional, but when present it must be the
     * first attribute after plain spaces, because tabs and newlines are not skipped. The value
     * ends at the next double quote, so it cannot contain one, and anything else up to ">" is
     * ignored.
     */
    private Substitution parseSubstitution( ) throws java.io.IOException, ParserException
    {
        final StringBuffer path = new StringBuffer( );
        try
        {
            m_parser.consumeCaseInsensitive( "<SUBSTITUTION" );

            // Skip any spaces.
            while ( m_parser.matchesCaseInsensitive( " " ) )
                m_parser.consumeCaseInsensitive( " " );

            // See if we have the first tag that might possibly help.
            if ( m_parser.matchesCaseInsensitive( "NAME=\"" ) )
            {
                // Its us, we actually match on &quot;
                m_parser.consumeCaseInsensitive( "NAME=\"" );
    
                // As long as we don't see &quot; put stuff in the buffer.
                while ( !m_parser.matchesCaseInsensitive( "\"" ) )
                    path.append( (char)m_parser.read( ) );
    
                // Parsed up till where it matches. We expect it to match.
                m_parser.consumeCaseInsensitive( "\"" );
            }

            // Pick up all the stuff till the end character of this tag.
            while ( !m_parser.matchesCaseInsensitive( ">" ) )
                m_parser.read( );

            // Consumes the > and leaves a new beginning in the stream.
            // Hint: Its a literal that follows.
            m_parser.consumeCaseInsensitive( ">" );
        }
        catch ( EOFException damn )
        {
            // Running out of input anywhere inside the tag becomes a ScriptError instead of
            // quietly ending the script.
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_SUBSTITUTION" ) );
        }

        // There's a name to put around and we got one.
        return new Substitution( path.toString( ) );
    }

    /**
     * Reads <DECISION CONDITION="...">, then optional TRUE and/or FALSE sections in either order,
     * then </DECISION>. CONDITION follows the same first-attribute and quote rules as NAME.
     */
    private Decision parseDecision( ) throws IOException, ParserException
    {
        DecisionCondition condition = null;
        DecisionBranch trueClause = null;
        DecisionBranch falseClause = null;

        try
        {
            final StringBuffer expression = new StringBuffer( );
            m_parser.consumeCaseInsensitive( "<DECISION" );

            // Skip any spaces.
            while ( m_parser.matchesCaseInsensitive( " " ) )
                m_parser.consumeCaseInsensitive( " " );

            // See if we have the first tag that might possibly help.
            if ( m_parser.matchesCaseInsensitive( "CONDITION=\"" ) )
            {
                // Its us, we actually match on &quot;
                m_parser.consumeCaseInsensitive( "CONDITION=\"" );
    
                // As long as we don't see &quot; put stuff in the buffer.
                while ( !m_parser.matchesCaseInsensitive( "\"" ) )
                    expression.append( (char)m_parser.read( ) );
    
                // Parsed up till where it matches. We expect it to match.
                m_parser.consumeCaseInsensitive( "\"" );
            }
    
            // Pick up all the stuff till the end character of this tag.
            while ( !m_parser.matchesCaseInsensitive( ">" ) )
                m_parser.read( );

            // Consumes the > and leaves a new beginning in the stream.
            m_parser.consumeCaseInsensitive( ">" );

            // The condition thus far is what goes into the DecisionCondition constructor.
            condition = new DecisionCondition( expression.toString( ) );

            // if the condition can be true, then this is what happens.
            if ( m_parser.matchesCaseInsensitive( "<TRUE" ) )
            {
                // The sections must follow the opening tag and each other directly. Any text
                // between them leaves the parser away from "</DECISION>" and raises
                // MSG_UNMATCHED_DECISION.
                trueClause = parseDecisionTrue( );
                // As part of the same XML-ic block, perhaps the false clause is defined as well.
                if ( m_parser.matchesCaseInsensitive( "<FALSE" ) )
                    falseClause = parseDecisionFalse( );
                // No false clause it has to be.
                else
                    falseClause = new DecisionBranch( );
            }
            // If no true clause, then perhaps there is a false clause.
            else if ( m_parser.matchesCaseInsensitive( "<FALSE" ) )
            {
                // The FALSE-first order is accepted and builds the same Decision as TRUE then
                // FALSE.
                falseClause = parseDecisionFalse( );

                // It can all be true as well.
                if ( m_parser.matchesCaseInsensitive( "<TRUE" ) )
                    trueClause = parseDecisionTrue( );
                // Nothing happens if we finally are the truth.
                else
                    trueClause = new DecisionBranch( );
            }
            else // The content is empty, no sanity check, good.
            {
                // With neither section the Decision writes nothing whichever way it evaluates.
                // "</DECISION>" must then come right after the opening tag's ">".
                trueClause = new DecisionBranch( );
                falseClause = new DecisionBranch( );
            }

            // Should have finished the decision off.
            if ( !m_parser.matchesCaseInsensitive( "</DECISION>" ) )
                throw new ScriptError( messages.getString( "MSG_UNMATCHED_DECISION" ) );

            // The closing tag is matched as the whole string "</DECISION>", ignoring case, so no
            // space is allowed before ">".
            m_parser.consumeCaseInsensitive( "</DECISION>" );
        }
        catch ( EOFException unterminated )
        {
            // This covers EOF in the opening tag and the closing tag. EOF inside a TRUE or FALSE
            // section is already reported with that section's own message.
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION" ) );
        }

        // Both clauses are non-null here, so Decision.eval always has a branch to run.
        return new Decision( condition, trueClause, falseClause );
    }

    // A truth statement is found, <TRUE></TRUE>
    private DecisionBranch parseDecisionTrue( ) throws IOException, ParserException
    {
        // This expects the bare "<TRUE>" tag, with no attributes or spaces, although the caller
        // only tested for "<TRUE".
        m_parser.consumeCaseInsensitive( "<TRUE>" );

        // Create a branch for the TRUE section with no children at first.
        final DecisionBranch branch = new DecisionBranch( );

        // Kick off with a literal.
        try
        {
            // Same literal/construct alternation as parseScript, but the loop ends at "</TRUE>"
            // and EOF is an error here.
            branch.add( parseLiteral( ) );
        }
        catch ( EOFException unterminated )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_TRUE_BRANCH" ) );
        }

        try
        {
            // The terminator test comes after the construct tests. parseLiteral stops at "</TRUE",
            // so the loop breaks with "</TRUE>" still unread.
            do
            {
                // Depending on what the next character sequence is the correct method
                // for parsing that syntax is called.
                if ( m_parser.matchesCaseInsensitive( "<SUBSTITUTION" ) )
                {
                    // We'll perform a variable substitution.
                    branch.add( parseSubstitution( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<DECISION" ) )
                {
                    // Yikes a decision, time to make a sub-tree.
                    branch.add( parseDecision( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<ITERATION" ) )
                {
                    // An iteration follows, hang in there.
                    branch.add( parseIteration( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<SUBSCRIPT" ) )
                {
                    branch.add( parseSubscript( ) );
                }
                // The end of the section.
                else if ( m_parser.matchesCaseInsensitive( "</TRUE>" ) )
                    break;
                // That's right XML can start anywhere.
                else if ( m_parser.matchesCaseInsensitive( "<?" ) )
                    branch.add( parseProcessingInstruction( ) );
                // Any other tag that stops a literal, such as "</TRUE >", leaves the section unterminated.
                else
                    throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_TRUE_BRANCH" ) );

                // Everything should be terminated by a literal.
                branch.add( parseLiteral( ) );
            }
            while ( true );
        }
        catch ( EOFException unterminated )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_TRUE_BRANCH" ) );
        }

        // Consumed outside the try, after the loop has stopped on it.
        m_parser.consumeCaseInsensitive( "</TRUE>" );

        return branch;
    }

    private DecisionBranch parseDecisionFalse( ) throws IOException, ParserException
    {
        // Mirror of parseDecisionTrue, ending at "</FALSE>" and reporting EOF with the
        // FALSE-branch message.
        m_parser.consumeCaseInsensitive( "<FALSE>" );

        // Create a branch for the FALSE section with no children at first.
        final DecisionBranch branch = new DecisionBranch( );

        // Kick off with a literal.
        try
        {
            branch.add( parseLiteral( ) );
        }
        catch ( EOFException nothingToConsume )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_FALSE_BRANCH" ) );
        }

        try
        {
            do
            {
                // Depending on what the next character sequence is the correct method
                // for parsing that syntax is called.
                if ( m_parser.matchesCaseInsensitive( "<SUBSTITUTION" ) )
                {
                    // We'll perform a variable substitution.
                    branch.add( parseSubstitution( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<DECISION" ) )
                {
                    // Yikes a decision, time to make a sub-tree.
                    branch.add( parseDecision( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<ITERATION" ) )
                {
                    // An iteration follows, hang in there.
                    branch.add( parseIteration( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<SUBSCRIPT" ) )
                {
                    branch.add( parseSubscript( ) );
                }
                // The end of the section.
                else if ( m_parser.matchesCaseInsensitive( "</FALSE>" ) )
                    break;
                // That's right XML can start anywhere.
                else if ( m_parser.matchesCaseInsensitive( "<?" ) )
                    branch.add( parseProcessingInstruction( ) );
                // Any other tag that stops a literal, such as "</FALSE >", leaves the section unterminated.
                else
                    throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_FALSE_BRANCH" ) );

                // Everything should be terminated by a literal.
                branch.add( parseLiteral( ) );
            }
            while ( true );
        }
        catch ( EOFException unterminatedFalseSection )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_DECISION_FALSE_BRANCH" ) );
        }

        m_parser.consumeCaseInsensitive( "</FALSE>" );

        return branch;
    }
    
    /**
     * Reads <ITERATION ROOT="path" ...> ... </ITERATION>. ROOT is required and must be the first
     * attribute after plain spaces, otherwise MSG_ROOT_MANDATORY is raised.
     */
    private Iteration parseIteration( ) throws IOException, ParserException
    {
        m_parser.consumeCaseInsensitive( "<ITERATION" );

        // A clean, untampered StringBuffer for our expectation.
        final StringBuffer buffer = new StringBuffer( );

        try
        {
            // Skip any spaces.
            while ( m_parser.matchesCaseInsensitive( " " ) )
                m_parser.consumeCaseInsensitive( " " );

            // See if we have the first tag that might possibly help.
            if ( m_parser.matchesCaseInsensitive( "ROOT=\"" ) )
            {
                // Consume the tag that we got.
                m_parser.consumeCaseInsensitive( "ROOT=\"" );
    
                // As long as we don't see &quot; put stuff in the buffer.
                while ( !m_parser.matchesCaseInsensitive( "\"" ) )
                    buffer.append( (char)m_parser.read( ) );
    
                // Parsed up till where it matches. We expect it to match.
                m_parser.consumeCaseInsensitive( "\"" );
            }
            else // Setting a ROOT value is mandatory for an iteration.
            {
                throw new ScriptError( messages.getString( "MSG_ROOT_MANDATORY" ) );
            }

            // Pick up all the stuff till the end character of this tag.
            while ( !m_parser.matchesCaseInsensitive( ">" ) )
                m_parser.read( );

            // Consumes the > and leaves a new beginning in the stream.
            // Hint: Its a literal that follows.
            m_parser.consumeCaseInsensitive( ">" );
        }
        catch ( EOFException unterminated )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_ITERATION" ) );
        }

        // The body is parsed like a TRUE section but ends at "</ITERATION>".
        final IterationBranch branch = new IterationBranch( );

        // Kick off with a literal.
        try
        {
            branch.add( parseLiteral( ) );
        }
        catch ( EOFException unterminated )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_ITERATION" ) );
        }

        try
        {
            do
            {
                // Depending on what the next character sequence is the correct method
                // for parsing that syntax is called.
                if ( m_parser.matchesCaseInsensitive( "<SUBSTITUTION" ) )
                {
                    // We'll perform a variable substitution.
                    branch.add( parseSubstitution( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<DECISION" ) )
                {
                    // Yikes a decision, time to make a sub-tree.
                    branch.add( parseDecision( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<ITERATION" ) )
                {
                    // An iteration follows, hang in there.
                    branch.add( parseIteration( ) );
                }
                else if ( m_parser.matchesCaseInsensitive( "<SUBSCRIPT" ) )
                {
                    branch.add( parseSubscript( ) );
                }
                // The end of the section.
                else if ( m_parser.matchesCaseInsensitive( "</ITERATION>" ) )
                    break;
                // That's right XML can start anywhere.
                else if ( m_parser.matchesCaseInsensitive( "<?" ) )
                    branch.add( parseProcessingInstruction( ) );
                // Any other tag that stops a literal, such as "</ITERATION >", leaves the section unterminated.
                else
                    throw new ScriptError( messages.getString( "MSG_UNTERMINATED_ITERATION" ) );

                // Everything should be terminated by a literal.
                branch.add( parseLiteral( ) );
            }
            while ( true );
        }
        catch ( EOFException unterminatedIteration )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_ITERATION" ) );
        }

        m_parser.consumeCaseInsensitive( "</ITERATION>" );
        // The loop counter starts at 1, so the first row sees "1" under "++".
        return new Iteration( buffer.toString( ), 1, branch );
    }

    /**
     * Reads <SUBSCRIPT PATH="..."> with no closing tag and returns the Script that getScript
     * builds for that file as a node of this tree.
     */
    private Script parseSubscript( ) throws IOException, ParserException
    {
        m_parser.consumeCaseInsensitive( "<SUBSCRIPT" );

        // A clean, untampered StringBuffer for our expectation.
        final StringBuffer path = new StringBuffer( );

        try
        {
            // Skip any spaces.
            while ( m_parser.matchesCaseInsensitive( " " ) )
                m_parser.consumeCaseInsensitive( " " );

            // See if we have the first tag that might possibly help.
            if ( m_parser.matchesCaseInsensitive( "PATH=\"" ) )
            {
                // Consume the tag that we got.
                m_parser.consumeCaseInsensitive( "PATH=\"" );
    
                // As long as we don't see &quot; put stuff in the buffer.
                while ( !m_parser.matchesCaseInsensitive( "\"" ) )
                    path.append( (char)m_parser.read( ) );
    
                // Parsed up till where it matches. We expect it to match.
                m_parser.consumeCaseInsensitive( "\"" );
            }
            else // Setting a PATH value is mandatory for a subscript.
            {
                throw new ScriptError( messages.getString( "MSG_PATH_TAG_MANDATORY" ) );
            }

            // Pick up all the stuff till the end character of this tag.
            while ( !m_parser.matchesCaseInsensitive( ">" ) )
                m_parser.read( );

            // Consumes the > and leaves a new beginning in the stream.
            m_parser.consumeCaseInsensitive( ">" );
        }
        catch ( EOFException unterminated )
        {
            throw new ScriptError( messages.getString( "MSG_UNTERMINATED_SUBSCRIPT" ) );
        }

        // PATH is resolved against the current script's directory, so PATH="b/c" in /x/a names
        // /x/b/c.
        final File include = new File( m_file.getParentFile( ), path.toString( ) );
        final InclusionPath inclusionPath;
        // A nested parser reuses its caller's chain object, so the file added below also appears
        // in the caller's chain.
        if ( null == m_includePath )
            inclusionPath = new InclusionPath( );
        else
            inclusionPath = m_includePath;
        // The including file is appended before getScript is called, so the chain runs from the
        // root down to the includer.
        inclusionPath.add( m_file );

        return getScript( include, inclusionPath );
    }
    
    /**
     * Parses the contents of a processing instruction typically found in an XML document.
     * @return  an <code>XMLProcessingInstruction</code>
     * @exception ScriptError
     */
    private XMLProcessingInstruction parseProcessingInstruction( ) throws IOException, ParserException
    {
        // The instruction text between "<?" and "?>" is kept verbatim without the delimiters. EOF
        // before "?>" is a ScriptError.
        final StringBuffer buffer = new StringBuffer( );
        try
        {
            // Skip the beginning of the processing instruction tag.
            m_parser.consumeCaseInsensitive( "<?" );

            // The contents of the processing instruction.
            while ( !m_parser.matchesCaseInsensitive( "?>" ) )
                buffer.append( (char)m_parser.read( ) );

            // Skip the end of the processing instruction tag.
            m_parser.consumeCaseInsensitive( "?>" );
        }
        catch ( EOFException noTerminator )
        {
            throw new ScriptError( messages.getString( "MSG_XML_UNTERMINATED" ) );
        }

        return new XMLProcessingInstruction( buffer.toString( ) );
    }
}
