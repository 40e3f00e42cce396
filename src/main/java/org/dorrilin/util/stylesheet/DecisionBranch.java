/*
 * Groups the nodes of one decision section and evaluates them in list order against one Writer and
 * map.
 */
package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.dorrilin.util.HierarchicalMap;

class DecisionBranch extends Branch implements StylesheetNode
{
    /**
     * Constructor to create a <code>DecisionBranch</code> with no initial children.
     */
    public DecisionBranch()
    {
        super();
    }

    public void eval( final Writer destination, final HierarchicalMap map ) throws IOException
    {
        // iterator() is Branch's NodeIterator, which also descends into nested Branch children.
        for ( final Iterator i=iterator(); i.hasNext(); )
        {
            ( (StylesheetNode)i.next() ).eval( destination, map );
        }
    }
}
