package org.dorrilin.io;

/**
 * A runtime exception caused by possible wrong xml file format or by an underling IOException.
 * @see java.io.IOException
 *
 */

public class MapIOException extends RuntimeException {

	static final long serialVersionUID = 4064848874180428952L;
	
	public MapIOException(String message) {
        super(message);
    }
	
	public MapIOException(Throwable cause) {
		this("", cause);
	}
	
	public MapIOException(String message, Throwable cause) {
        super(message+cause.getMessage() + " thrown by "+cause.getClass().getName(), cause);
    }

}
