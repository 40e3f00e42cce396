package org.dorrilin.util.xml;

/**
 * The text of an XML comment, read when a map is read with pure="true" and comment="true".
 * XMLMapOutputStream writes it back as a comment.
 */
public class Comment {

	private String text;

	public Comment(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
