package org.dorrilin.util.stylesheet;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds information about the chain of stylesheets that are included by a root
 * stylesheet. This information is used in detecting loops. A loop is detected
 * if the same stylesheet is included more than once.
 */
class InclusionPath
{
    /**
     * Keeps order and duplicates, while m_unique holds each File once by File.equals. That
     * compares pathnames, so two spellings of one file count as different.
     */
    private List m_path;
    private Set m_unique;

    /**
     * Constructor to create a new inclusion path.
     */
    public InclusionPath( )
    {
        m_path = new LinkedList( );
        m_unique = new HashSet( );
    }

    /**
     * Appends the argument to the path.
     */
    public void add( final File aStylesheet )
    {
        m_path.add( aStylesheet );
        m_unique.add( aStylesheet );
    }

    /**
     * Indicates if the path of stylesheets has a loop in it.
     */
    public boolean hasLoop( )
    {
        // Example: [A, B, A] gives sizes 3 and 2, so a loop is reported.
        return m_path.size( ) != m_unique.size( );
    }

    /**
     * Returns an iterator of {@link File File} objects that represent the path
     * of stylesheets that are included. The first is the first in the path and
     * so on.
     */
    public Iterator path( )
    {
        return m_path.iterator( );
    }
    
    /**
     * Returns the first entry of the inclusion path that repeats an earlier one.
     */
    public File loopPoint( )
    {
        // Valid only when hasLoop() is true and nothing was added after the first repeat. [A, B,
        // A] gives index 2, which is A. Without a loop the index equals the size and get throws
        // IndexOutOfBoundsException.
        return (File)m_path.get( m_unique.size( ) );
    }

}
