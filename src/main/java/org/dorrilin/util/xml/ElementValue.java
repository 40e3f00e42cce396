package org.dorrilin.util.xml;

/**
 * The text of an element that also holds child elements, read when a map is read with
 * pure="true". XMLMapOutputStream writes it as plain text.
 */
public class ElementValue {

	private String text;

	public ElementValue(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
