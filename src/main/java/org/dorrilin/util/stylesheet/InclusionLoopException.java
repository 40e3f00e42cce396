package org.dorrilin.util.stylesheet;

/**
 * An exception thrown to indicate that there was a loop in the inclusions of scripts.
 */
class InclusionLoopException extends ParserException
{
    /// Version ID for de-serialization
    static final long serialVersionUID = -7877676183802347853L;
    /**
     * Same object the thrower passed in, not a copy, so later additions to that chain show through
     * here.
     */
    private InclusionPath m_inclusionPath;

    /**
     * Constructs an exception with an explanatory message.
     * @param  message  a detailed error message to associate with the exception
     * @param  inclusionPath  the path of included scripts
     */
    public InclusionLoopException( final String message, final InclusionPath inclusionPath )
    {
        super( message );
        m_inclusionPath = inclusionPath ;
    }

    /**
     * Constructs an exception.
     * @param  inclusionPath  the path of included scripts
     */
    public InclusionLoopException( final InclusionPath inclusionPath )
    {
        // No message is given to the superclass here. The looping chain stays readable through
        // inclusionPath().
        m_inclusionPath = inclusionPath;
    }

    public InclusionPath inclusionPath( )
    {
        return m_inclusionPath;
    }
}
