package org.dorrilin.util.stylesheet;

import java.io.IOException;
import java.io.Writer;

import org.dorrilin.util.HierarchicalMap;

/**
 * Text between tags, written exactly as parsed. It is empty when two tags are adjacent.
 */
class Literal implements StylesheetNode
{
  /**
   * The <code>String</code> of literal text.
   */
  private final String m_literalText;
  
	/**
	 * Constructs a <code>Literal</code> based on <code>text</code>.
	 * @param   text   a <code>String</code> that contains literal characters to
   *                   be written out directly
	 */
	public Literal( final String text )
	{
    m_literalText = text;
	}

	public void eval( final Writer destination, final HierarchicalMap map )
		throws IOException
	{
		// The map is ignored, so a literal's output never depends on the variables in scope.
		destination.write( m_literalText );
	}	
}
