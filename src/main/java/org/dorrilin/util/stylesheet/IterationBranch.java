package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.dorrilin.util.HierarchicalMap;

/**
 * Body of an ITERATION, evaluated once per map row with that row as the map in scope.
 */
class IterationBranch extends Branch implements StylesheetNode
{
    /**
     * Constructor to create a <code>IterationBranch</code> with no initial children.
     */
    public IterationBranch()
    {
        super();
    }
    /**
     * Evaluates the tree rooted at this <code>IterationBranch</code>. This just iterates over its children.
     * @param   destination  the <code>Writer</code> to which the output is sent
     * @param   map  the <code>HierarchicalMap</code> containing the variables in scope
     */
    public void eval( final Writer destination, final HierarchicalMap map ) throws IOException
    {
        // Walks the flattening NodeIterator, so each element it yields must be a StylesheetNode or
        // the cast throws ClassCastException.
        for ( final Iterator i=iterator(); i.hasNext(); )
        {
            ( (StylesheetNode)i.next() ).eval( destination, map );
        }
    }

}
