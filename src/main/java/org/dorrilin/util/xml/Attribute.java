package org.dorrilin.util.xml;

/**
 * The value of an XML attribute, read when a map is read with pure="true". XMLMapOutputStream
 * writes it inside the start tag.
 */
public class Attribute {

	private String value;

	public Attribute(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
