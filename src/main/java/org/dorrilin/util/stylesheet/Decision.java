package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

import org.dorrilin.util.HierarchicalMap;

/**
 * Chooses between exactly two subtrees at evaluation time. parseDecision always supplies both,
 * using an empty DecisionBranch for a missing TRUE or FALSE section.
 */
class Decision implements StylesheetParentNode
{
    /// The logical test that is done.
    private DecisionCondition m_cond;
    /// The <code>StylesheetNode</code> to evaluate if the condition is <code>true</code>.
    private StylesheetNode m_true;
    /// The <code>StylesheetNode</code> to evaluate if the condition is <code>false</code>.
    private StylesheetNode m_false;

    /**
     * Constructs a new <code>Decision</code> node. The three parameters specify the condition to
     * evaluate and the <code>StylesheetNode</code>s to perform if the condition is true or false.
     * @param  condition  <code>DecisionCondition</code> specifying the condition(s) for the
     *                      <code>Decision</code>
     * @param  whenTrue  if the condition evaluates to <code>true</code> this node is evaluated
     * @param  whenFalse  if the condition evaluates to <code>false</code> this node is evaluated
     */
    public Decision( final DecisionCondition condition, final StylesheetNode whenTrue,
                     final StylesheetNode whenFalse )
    {
        // eval and getRootPath use all three fields without null checks, so each must be non-null.
        m_cond = condition;
        m_true = whenTrue;
        m_false = whenFalse;
    }

    /**
     * Evaluates this <code>Decision</code> by checking the condition against the
     * <code>HierarchicalMap</code>. If it evaulates to <code>true</code> then this method
     * calls <code>eval()</code> on the true <code>StylesheetNode</code> otherwise it calls the
     * <code>eval()</code> method on the false <code>StylesheetNode</code>.
     * @param   destination  the <code>Writer</code> to which the output is sent
     * @param   map  the <code>HierarchicalMap</code> containing the variables in scope
     */
    public void eval( final Writer destination, final HierarchicalMap map ) throws IOException
    {
        // Only one of the two subtrees is evaluated per call, with the same writer and map. The
        // other produces no output.
        if ( m_cond.eval( map ) )
            m_true.eval( destination, map );
        else
            m_false.eval( destination, map );
    }

    /**
     * Returns an <code>Iterator</code> for the children of this <code>Decision</code>.
     * @return an <code>Iterator</code> over the two possible <code>StylesheetNode</code> children
     */
    public Iterator iterator()
    {
        // A fresh list is built on every call, so changing it does not affect this Decision. The
        // true branch always comes first.
        final LinkedList list = new LinkedList();
        list.add( m_true );
        list.add( m_false );

        return list.iterator();
    }
    /**
     * Returns the variable which is being evaluated in this <code>Decision</code> statement.
     * @return  a <code>String</code>
     */
    public String getRootPath()
    {
        // For CONDITION="a.b==x" this is "a.b". Without "==" it is the whole expression.
        return m_cond.getRootPath();
    }
}
