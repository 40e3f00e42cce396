package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

import org.dorrilin.util.HierarchicalMap;

/**
 * Text of the form key=value. A value starting with "@" is never written by eval but stays
 * readable through getValue.
 */
class NamedLiteral implements StylesheetNode
{
    /**
     * The name of the literal.
     */
    private final String key;
    private final String value;
    private boolean hidden = false;

    /**
     * Constructs a <code>NamedLiteral</code> based on <code>text</code>.
     *
     * @param definition a <code>String</code> that contains literal characters to
     *                   be written out directly
     */
    public NamedLiteral( final String definition )
    {
        // Only the first two "="-separated tokens are used, so "a=b=c" gives value "b". Input with
        // fewer than two tokens throws NoSuchElementException.
        final StringTokenizer tokenizer = new StringTokenizer( definition, "=" );
        key = tokenizer.nextToken( );
        value = tokenizer.nextToken( );

        if ( value.startsWith( "@" ) )
        {
            hidden = true;
        }
    }

    /**
     * Obtain the name of the node.
     *
     * @return the node name
     */
    public String getKey( )
    {
        return key;
    }

    /**
     * Obtain the content of the node.
     *
     * @return the node content
     */
    public String getValue( )
    {
        if ( hidden )
        {
            // Strips the "@" marker, so "k=@v" returns "v".
            return value.substring( 1 );
        }

        return value;
    }

    public void eval( final Writer destination, final HierarchicalMap map )
            throws IOException
    {
        if ( !hidden )
        {
            destination.write( value );
        }
    }
}
