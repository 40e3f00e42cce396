package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.dorrilin.util.HierarchicalMap;

/**
 * A class that implements the iteration loop constructs.
 */
class Iteration implements StylesheetParentNode
{
    /// The root path that specifies the nodes over which to iterate.
    private String m_rootPath;
    /// The child node that needs to be evaluated for each node in the root node set.
    private StylesheetNode m_rowTemplate;
    /// The value of the loop counter for the first element.
    private int m_initialCtrVal;

    /**
     * Constructor that creates a new <code>Iteration</code> with the given root path that
     * specifies what is to be iterated over. The <code>rowTemplate</code>
     * specifies what is to be evaluated in for each node in the root path.
     * @param  rootPath  a <code>String</code> that specifies what is to be iterated over
     * @param  iCtrInitialValue  the loop counter value for the first element
     * @param  rowTemplate  a <code>StylesheetNode</code> that specifies tree to be
     *                        evaluated in the loop
     */
    public Iteration( final String rootPath, final int iCtrInitialValue,
                      final StylesheetNode rowTemplate )
    {
        // intern() is called unconditionally, so rootPath must not be null.
        m_rootPath = rootPath.intern( );
        m_rowTemplate = rowTemplate;
        m_initialCtrVal = iCtrInitialValue;
    }

    /**
     * Evaluates the tree rooted at this <code>Iteration</code>. The <code>HierarchicalMap</code>
     * is used to obtain the set of elements for the specified root path.
     * The row template is evaluated once for each element of that set which is itself a
     * <code>HierarchicalMap</code>, using that element as the map in scope. Before each
     * evaluation the element gets the loop counter under the key <code>++</code>, starting
     * at the initial counter value.
     * @param   destination  the <code>Writer</code> to which the output is sent
     * @param   map  the <code>HierarchicalMap</code> containing the variables in scope
     */
    public void eval( final Writer destination, final HierarchicalMap map ) throws IOException
    {
        // Extract the nodes for the root path.
        final Collection set = map.getAll( m_rootPath );

        // There might not be any variables in scope.
        if ( null != set )
        {
            // The loops counter.
            int ctr = m_initialCtrVal;

            // Get an iterator to iterate over the actual items in the set.
            final Iterator i = set.iterator( );
            // A null set from getAll produces no output. Elements that are not maps do not advance
            // the counter, so starting at 1 over [map, "x", map] gives the rows "1" and "2".
            while ( i.hasNext( ) )
            {
                // Only maps are iterated over; primitive values are skipped.
                final Object object = i.next( );
                if ( object instanceof HierarchicalMap )
                {
                    final HierarchicalMap loopMap = (HierarchicalMap)object;

                    // Make the loop counter available to the row template.
                    loopMap.put( "++", String.valueOf( ctr ) );
    
                    // The counter was written into the element's own map, so the row template
                    // reads "++" from the map it is evaluated with; the row loses it afterwards.
                    m_rowTemplate.eval( destination, loopMap );
                    loopMap.remove( "++" );

                    // Advances only after a map row has been evaluated: three map elements
                    // starting at 1 get "1", "2", "3".
                    ctr++;
                }
            }
        }
    }

    /**
     * Returns an <code>Iterator</code> for the children of this <code>Iteration</code>. There is
     * only one child that is specified in the construction of this <code>Iteration</code>.
     * @return an <code>Iterator</code> over the only child <code>StylesheetNode</code>
     */
    public Iterator iterator()
    {
        // Holds only the row template, not the elements that are iterated over at run time.
        final LinkedList list = new LinkedList();
        list.add( m_rowTemplate );

        return list.iterator();
    }

    /**
     * Returns the child <code>StylesheetNode</code> that will be evaluated in the iteration.
     * @return a <code>StylesheetNode</code>
     */
    public StylesheetNode getSubTree()
    {
        return m_rowTemplate;
    }
    /**
     * Returns the fully qualified variable path over which the iteration is performed.
     * @return a <code>String</code>
     */
    public String getRootPath()
    {
        return m_rootPath;
    }
}
