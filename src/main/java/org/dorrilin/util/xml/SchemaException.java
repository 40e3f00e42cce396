/*
 * Unchecked exception for schema failures; the wrapping constructors append the cause's message
 * and class name to the text.
 */
package org.dorrilin.util.xml;

public class SchemaException extends RuntimeException {

    static final long serialVersionUID = 7581706554898762283L;

    public SchemaException(String str) {
        super(str);
    }

    public SchemaException(Throwable ex) {
        this("", ex);
    }

    public SchemaException(String str, Throwable ex) {
        // For example, prefix "Open: " with an IOException saying "gone" gives "Open: gone thrown
        // by java.io.IOException".
        super(str + ex.getMessage() + " thrown by " + ex.getClass().getName(), ex);
    }
}
