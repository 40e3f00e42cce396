package org.dorrilin.util.stylesheet;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This iterator iterates over the nodes in a <code>Branch</code>.
 */
class NodeIterator implements Iterator
{
    /**
     * The root of the current level in which the iteration is taking place.
     */
    private Branch m_currentRoot;
    
    /**
     * An iterator on the current level.
     */
    private Iterator m_currentIterator;
    
    /**
     * A recursive iterator under the current level.
     */
    private NodeIterator m_nextLevel;
    
    /**
     * Constructor to create a <code>NodeIterator</code> which iteration is rooted at
     * <code>startHere</code>.
     * <p>
     * An iterator rooted at <code>startHere</code> will iterator over the nodes in
     * that <code>Branch</code>. If a child <code>Branch</code> is encountered, the
     * iterator also recurses into that one and returns all the nodes that are in
     * <code>startHere</code>.
     * @param   startHere   the <code>Branch</code> which is to be traversed
     */
    NodeIterator( final Branch startHere )
    {
        m_currentRoot = startHere;
        m_currentIterator = m_currentRoot.childrenIterator();
        // The level of a child Branch is made by next(), once the node itself has been returned.
        m_nextLevel = null;
    }

    public Object next()
    {
        Object returnValue = null;
        
        if ( m_nextLevel != null )
        {
            // The next level may be exhausted, in which case the exception tells us to
            // move up a level.
            try
            {
                // An exhausted lower level signals this by throwing NoSuchElementException, and
                // control then returns to this level's own iterator.
                returnValue = m_nextLevel.next();
            }
            catch ( NoSuchElementException boo )
            {
                // Time to jump back out.
                m_nextLevel = null;
                returnValue = m_currentIterator.next();
            }
        }
        else
        {
            // At the end of this level the NoSuchElementException reaches the caller, as the
            // Iterator contract requires.
            returnValue = m_currentIterator.next();
        }

        // Everytime next() is called make a new next level if we can find one.
        if ( m_nextLevel == null && returnValue instanceof Branch )
        {
            // The Branch itself is returned by this call. Its contents come from the new lower
            // level on later calls.
            try
            {
                final Branch tryIt = (Branch)returnValue;
                m_nextLevel = new NodeIterator( tryIt );
            }
            catch ( ClassCastException leaf )
            {
            }
        }
            
        return returnValue;
    }
    
    public boolean hasNext()
    {
        // An exhausted lower level still leaves the rest of this level.
        if ( m_nextLevel != null )
            return m_nextLevel.hasNext() || m_currentIterator.hasNext();
        else
            return m_currentIterator.hasNext();
    }

    public void remove()
    {
        // This iterator does not support removal.
        throw new UnsupportedOperationException();
    }
}
