/*
 * Encodes AbstractMapOutput's events with an ObjectOutputStream placed over the base64 and deflate
 * wrappers. Each event is a type byte followed by the key and value objects, or, for a reference,
 * by the path string and the int index.
 */
package org.dorrilin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class MapOutputStream extends AbstractMapOutput {
	private ObjectOutputStream ostream;
	
	public MapOutputStream(OutputStream out) throws MapIOException {
		super(out);
	}

	protected void init() throws MapIOException {
		super.init();
		try {
			ostream = new ObjectOutputStream(out);
			// Flushing right away sends the stream header, which the reading ObjectInputStream
			// needs before its constructor returns.
			ostream.flush();
			
			out = ostream;
		} catch (IOException e) {
			throw new MapIOException("Error while creating ObjectOutputStream from: " + out.toString() + " - ",e);
		}
	}
	
	// type bytes: 1 value, 2 dictionary, 3 reference; 128 marks the end of an element
	protected void startElement(String key) throws IOException {
		ostream.writeByte(2);
		
		ostream.writeObject(key);

	}

	protected void endElement(String key, boolean finished) throws IOException {
		// Only a finished end writes a byte, a bare 128, which the reader sees as type 0 with the
		// end bit set.
		if(finished) ostream.writeByte(128);
		
	}

	protected void elementValue(Object key, Object value, boolean finished) throws IOException{
		ostream.writeByte(1 | (finished?128:0));
		ostream.writeObject(key);
		ostream.writeObject(value);
		
	}

	protected void elementReference(String key, Object value, String refElement, int refIndex, boolean finished) throws IOException {
		ostream.writeByte(3 | (finished?128:0));
		ostream.writeObject(key);
		ostream.writeObject(refElement);
		ostream.writeInt(refIndex);
	}

	protected void startDocument() throws IOException {
	}

	protected void endDocument() throws IOException {
		ostream.writeByte(128);		
	}
}
