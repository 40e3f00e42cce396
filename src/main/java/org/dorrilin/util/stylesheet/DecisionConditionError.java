package org.dorrilin.util.stylesheet;

/**
 * A ParserException subtype, so it passes through every throws ParserException clause of the
 * parser.
 */
class DecisionConditionError extends ParserException
{
    /// Version ID for de-serialization
    static final long serialVersionUID = 7671890014067581704L;

    /**
     * Constructs an exception with an explanatory message.
     * @param  message  a detailed error message to associate with the exception
     */
    public DecisionConditionError( final String message )
    {
        super( message );
    }

    /**
     * Constructs an exception.
     */
    public DecisionConditionError()
    {
        super();
    }

}
