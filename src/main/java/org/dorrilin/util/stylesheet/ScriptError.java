/*
 * ParserException subtype the parser factory throws when it cannot find or build a parser.
 */
package org.dorrilin.util.stylesheet;

class ScriptError extends ParserException {
	static final long	serialVersionUID	= -1706026165990655701L;
	public ScriptError(String s) {
		super(s);
	}
	public ScriptError() {
		super();		
	}
}
