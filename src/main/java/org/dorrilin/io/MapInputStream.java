/*
 * Reads the byte layout written by MapOutputStream through an ObjectInputStream created on the
 * first read, over the base64 and inflate wrappers. It hands each type byte, key, value and
 * reference index to AbstractMapInput.
 */
package org.dorrilin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class MapInputStream extends AbstractMapInput {
	
	private ObjectInputStream instream;
	
	public MapInputStream(InputStream in) {
		super(in);
	}
	
	protected void init() {
		super.init();
		try {
			instream = new ObjectInputStream(in);
			
			in = instream;
			
		} catch (IOException e) {
			throw new MapIOException("Could not instantiate ObjectInputStream from: " + in.toString() + " - ", e);
		}
	}
	
	/**
	 * readByte is signed, so a written 129 comes back as -127; the caller's masks still give end
	 * bit 0x80 and type 1.
	 */
	protected int getType() throws IOException {
		return instream.readByte();
	}
	
	protected String getKey() throws IOException {
		try {
			return (String)instream.readObject();
		} catch (ClassNotFoundException e) {
			throw new MapIOException("Key class not Found. " + e);
		}
	}
	
	protected int getReference() throws IOException {
		try {
			// skip the path of the referenced element
			instream.readObject();
			
			return instream.readInt();
		} catch (ClassNotFoundException e) {
			throw new MapIOException("Reference error. " + e);
		}
	}
	
	protected Object getValue() throws IOException {
		try {
			return instream.readObject();
		} catch (ClassNotFoundException e) {
			throw new MapIOException("Value class not Found. " + e);
		}
	}

}
