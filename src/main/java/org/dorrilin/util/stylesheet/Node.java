package org.dorrilin.util.stylesheet;

/**
 * These are nodes that can be added to a <code>Branch</code>.
 */
interface Node
{
}
