package org.dorrilin.util.stylesheet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ordered container of child Nodes. Children may themselves be Branches, so a Branch is the
 * root of a tree.
 */
class Branch implements Node
{
    /// The list of <code>Node</code>s which are the children of this <code>Branch</code>.
    private List m_children;
  
    /**
     * Constructor to create a <code>Branch</code> with an initial list of children.
     * A copy of the initial children is created so that it is possible to treat the
     * initial children as elements which are to be shared here and elsewhere. In other
     * words, adding or removing elements from this <code>Branch</code>'s list of children
     * will not disturb the initial list of children.
     * @param  initialChildren  the initial children
     */
    public Branch( final List initialChildren )
    {
        // LinkedList keeps insertion order, and that is the order in which the subclasses evaluate
        // their children.
        m_children = new LinkedList( initialChildren );
    }

    /**
     * Constructor to create a <code>Branch</code> with no initial children.
     */
    public Branch()
    {
        m_children = new LinkedList();
    }

    /**
     * Adds a <code>Node</code> to this <code>Branch</code>'s list of children.
     * @param  aChild  a <code>Node</code> to add to the list of child nodes.
     */
    public void add( final Node aChild )
    {
        m_children.add( aChild );
    }

    /**
     * Returns an <code>Iterator</code> for the list of children of this
     * <code>Branch</code>.
     * @return  an <code>Iterator</code>
     */
    public Iterator iterator()
    {
        // Unlike childrenIterator, this descends into nested Branches through NodeIterator instead
        // of stopping at the immediate children.
        return new NodeIterator( this );
    }

    /**
     * Returns an <code>Iterator</code> for the immediate children of this <code>Branch</code>.
     * The children returned by this <code>Iterator</code> could be of type <code>Branch</code>, so
     * handle them appropriately.
     * @see  #iterator()
     */
    Iterator childrenIterator()
    {
        return m_children.iterator();
    }

}
