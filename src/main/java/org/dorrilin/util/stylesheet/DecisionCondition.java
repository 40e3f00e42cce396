package org.dorrilin.util.stylesheet;

import java.util.NoSuchElementException;

import org.dorrilin.util.HierarchicalMap;

/**
 * Parsed form of a CONDITION attribute: a variable path, optionally followed by "==" and a value
 * to compare with.
 */
class DecisionCondition
{
    /// The variable to compare.
    private String m_varPath;
    /// The value of the variable when the condition is <code>true</code>.
    private String m_equalityVal;

    DecisionCondition( final String anExpression ) throws ParserException
    {
        int index;

        // Find the position of the equals sign.
        boolean pass = false;
        index = 0;
        // Searches for the first "=" that is directly followed by another "=". A lone "=" stays
        // part of the path, so "a=b==c" gives path "a=b" and value "c".
        do
        {
            index = anExpression.indexOf( '=', index );

            // We have run out of expression.
            if ( index == -1 )
                break;

            // Test for the case where the last character is an '='.
            if ( index+1 == anExpression.length() )
                break;

            // See if this is a '==' character sequence.
            if ( '=' == anExpression.charAt( index + 1 ) )
            {
                // The character sequence is the right one.
                pass = true;
                break;
            }

            // This was a single character equals.
            ++index;
        } while ( true );

        // Could have been a condition test with only one =.
        if ( !pass )
        {
            // With no "==", the whole expression, including any single "=", is the path, and only
            // the variable's presence is tested.
            m_varPath = anExpression;
            m_equalityVal = null;
        }
        else
        {
            m_varPath = anExpression.substring( 0, index );
            // Everything after the first "==" is the value, so "a===b" yields path "a" and value
            // "=b".
            m_equalityVal = anExpression.substring( index+2 );
        }
    }

    /**
     * Evaluates the condition. The <code>HierarchicalMap</code> is used to get variables against
     * which to compare. If there is no equality expression specified this method returns
     * <code>true</code> if the variable is in scope, and <code>false</code> otherwise.
     * If the equality is specified however, this method compares the variable in scope against the
     * equality and returns the obvious result.
     * @param  map  the <code>HierarchicalMap</code> containing the variables in scope
     */
    public boolean eval( final HierarchicalMap map )
    {
        // First case, evaluate for just the scope
        if ( m_equalityVal == null )
        {
            return map.get( m_varPath ) != null;
        }
        else // Second case, compare the variable against the equality
        {
            try
            {
                // equals is called on the stored value, so a null result from the map compares as
                // false.
                return m_equalityVal.equals( map.get( m_varPath ) );
            }
            catch ( NoSuchElementException weTested )
            {
                return false;
            }
        }
    }

    /**
     * Returns the fully qualified variable path in the condition.
     * @return  a <code>String</code>
     */
    public String getRootPath()
    {
        return m_varPath;
    }
}
