/*
 * Checked error raised when expected input is missing; the message text is optional.
 */
package org.dorrilin.util.stylesheet;

public class ParserException extends Exception {
	static final long	serialVersionUID	= -7902118472002132760L;
	public ParserException(String s) {
		super(s);
	}
	public ParserException() {
	}
}
