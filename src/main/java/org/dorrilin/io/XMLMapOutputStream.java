/*
 * Writes the entry stream of AbstractMapOutput as XML text through a buffered writer in the chosen
 * charset, UTF-8 by default. A start tag is left open after its name so attributes can still be
 * appended; elementNotClosed records this, and the next non-attribute write closes the tag with
 * ">". Leaf values become child elements with escaped text, empty ones self-closing, while
 * HierarchicalMap values passed to elementReference are written as their path in brackets.
 */
package org.dorrilin.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.Attribute;
import org.dorrilin.util.xml.Comment;
import org.dorrilin.util.xml.ElementValue;

/**
 * <p>
 * Writes hierarchical maps as XML documents. 
 * </p>
 */
public class XMLMapOutputStream extends AbstractMapOutput {

	private Writer owriter;
	private boolean elementNotClosed = false;
    /**
     * When true, startDocument writes an XML declaration naming cs.
     */
    private boolean declare = false;
    
    private Charset cs;

	
	public XMLMapOutputStream(OutputStream out) throws MapIOException {
		this(out, Charset.forName("UTF-8"));
	}

	public XMLMapOutputStream(OutputStream out, String charset) throws MapIOException {
    	this(out, Charset.forName(charset));
	}
    
    public XMLMapOutputStream(OutputStream out, Charset cs) throws MapIOException {
	    super(out);		
		checkRecursive = false;
		compress = false;
		this.cs = cs;
	}
    
    protected void init() {
    	super.init();
    	// Buffered, so output reaches the stream only on flush, an end tag or close.
    	owriter = new BufferedWriter(new OutputStreamWriter(out, cs));
	}

	public void init(HierarchicalMap param) {
    	super.init(param);
    	String value = null;
    	if ((value=(String) param.get("recursive")) != null)
    		  checkRecursive = value.toLowerCase().equals("true");
    	if ((value=(String) param.get("charset")) != null) 
    		 cs  =  Charset.forName(value);
    	if ((value=(String) param.get("declare")) != null) 
    		declare = value.toLowerCase().equals("true");
    }
	 
	/**
	 * The base class flushes first, then the writer's buffer is pushed to the stream.
	 */
	public void flush() {
		try {
			super.flush();
			owriter.flush();
		} catch (IOException e) {
			throw new MapIOException("Error flushing: " + owriter.toString() + " - ", e);
		}
	}
	
	public void flushAll() {
		super.flushAll();
		flush();
	}

	/**
	 * Closing the OutputStreamWriter chain also closes the underlying stream.
	 */
	public void close() {
		flushAll();
		try {
			owriter.close();	
		} catch (IOException e) {
			throw new MapIOException("Error while writing HierarchicalMap. Exception thrown while closing: " + owriter.toString() + " - ", e);
		}
	}
	
	/**
	 * Closes a still-open parent tag first, then leaves this one open for attributes.
	 */
	protected void startElement(String name) throws IOException {
		StringBuffer sb = new StringBuffer();
		if(elementNotClosed) {
			elementNotClosed = false;
			sb.append(">");
		}
		sb.append("<");
		sb.append(name);
		elementNotClosed = true;
		owriter.write(sb.toString());
	}
	
	protected void endElement(String name, boolean empty) throws IOException {
		StringBuffer sb = new StringBuffer();
		if(elementNotClosed) {
			elementNotClosed = false;
			sb.append(">");
		}
		sb.append("</");
		sb.append(name);
		sb.append(">");
		owriter.write(sb.toString());
		owriter.flush();
	}
	
	protected void elementValue(Object name, Object value, boolean empty) throws IOException {
		StringBuffer sb = new StringBuffer();
		if (value instanceof Attribute) {					// only element can have attribute
			sb.append(" ");
			sb.append(name);
			sb.append("=\"");
			sb.append(escape(value));
			sb.append("\"");
		}
		else {
			if(elementNotClosed) {
				elementNotClosed = false;
				sb.append(">");
			}
			// Element text and comments go inside the current element without a tag of their own;
			// comment text is written unescaped.
			if (value instanceof ElementValue)
				sb.append(escape(value));
			else if (value instanceof Comment) {
				sb.append("<!-- ");
				sb.append(value);
				sb.append(" -->");
			}
			else {
				sb.append("<");
				sb.append(name);
				// Null or empty values give a self-closing tag, so key a with "" writes <a/>.
				if (value==null || "".equals(value))	sb.append("/>");
				else {
					sb.append(">");
					sb.append(escape(value));
					sb.append("</");
					sb.append(name);
					sb.append(">");
				}
			}
		}
		owriter.write(sb.toString());
	}

	/**
	 * Writes markup characters of a text or attribute value as entity references.
	 */
	private static String escape(Object value) {
		// & is replaced first so the ampersands of the inserted entities are not escaped again,
		// e.g. a<b becomes a&lt;b.
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected void elementReference(String name, Object value, String path, int refIdx, boolean empty) throws IOException {
		// A HierarchicalMap value is written as a leaf whose text is its path in brackets, e.g.
		// "[" + path + "]".
		elementValue(name, value instanceof HierarchicalMap? "["+path+"]" : value, empty);
	}

	protected void startDocument() throws IOException {
		if (declare) {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
			sb.append(cs.name());
			sb.append("\"?>\n");
			owriter.write(sb.toString());
		}
	}

	protected void endDocument() throws IOException {
	}
}
