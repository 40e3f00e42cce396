package org.dorrilin.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.text.DefaultFormatter;

import org.dorrilin.io.XMLMapInputStream;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.validator.GroupValidator;
import org.dorrilin.util.xml.validator.Validator;

/**
 * <p>
 * Schema object encapsulates the Schema and their associates messages. It is
 * the only object where the clients using the Schema object has to access.
 * Clients need to call the "validate" method to complete the validation process
 * using the specified schema.
 * <p/>
 * If a null is sent as the key, the value is applied on the whole document.
 * <p/>
 */
public class Schema {
    /**
     * The location of the constraint file.
     */
    private String schemaLocation;

    /**
     * The locale of the schema object.
     */
    private Locale locale;

    /**
     * The schema constraints loaded into memory.
     */
    private HierarchicalMap constraints;

    /**
     * The boolean value indicating whether the validation constraints can be
     * overridden by an external object.
     */
    private boolean fixedConstraints;

    /**
     * Resource bundle loader.
     */
    private ResourceBundle messages;

    /**
     * Default resource bundle loader.
     */
    private ResourceBundle defaultmessages;

    /**
     * Location of resource bundle.
     */
    private String resourceLocation;

    /**
     * Indicates whether to use default message text. Default is false.
     */
    private boolean useDefaultMessage = false;

    /**
     * Indicates whether formatting is required.
     */
    private boolean replaceUsingFormat = false;

    /**
     * Do not replace the value with the validated value
     */
    public static final int DO_NOT_REPLACE_VALUE = 0;

    /**
     * Replace the value with the validated value
     */
    public static final int REPLACE_VALUE = 1;

    /**
     * Formats the value with the formatter object
     */
    public static final int FORMAT_VALUE = 2;

    /**
     * Replace a value only with a formatter
     */
    public static final int REPLACEUSINGFORMAT_VALUE = 3;

    /**
     * Same as calling setFixedConstraint(true)
     * 
     * @param schemalocation
     *            The schema location.
     * @param messagelocation
     *            The message key values file location.
     * @param collection
     *            The schema collection.
     */
    Schema(URL schemalocation, URL messagelocation, SchemaCollection collection) {
        // Delegates with strict set to true, so getConstraint and getConstraints throw until
        // setFixedConstraints(false) is called.
        this(schemalocation, messagelocation, collection, true);
    }

    /**
     * Constructor for the Schema object.
     * 
     * @param schemalocation
     *            The schema location.
     * @param messagelocation
     *            The message key values file location.
     * @param collection
     *            The schema collection.
     * @param strict
     *            Indicates whether to expose the constraints.
     */
    Schema(URL schemalocation, URL messagelocation, SchemaCollection collection, boolean strict) {
        fixedConstraints = strict;
        schemaLocation = schemalocation.toString();
        locale = collection.getLocale();
        // Without a message location, the bundle name is the schema location with every '.' of the
        // file name turned into '_'. For example, "file:/data/a.b/orders.xsd" becomes "file:/data/a.b/orders_xsd".
        int nameStart = schemaLocation.lastIndexOf('/') + 1;
        resourceLocation = messagelocation == null ? schemaLocation.substring(0, nameStart) + schemaLocation.substring(nameStart).replace('.', '_') : messagelocation.toString();
        // Must follow the locale assignment, because loadResource looks the bundle up in that
        // locale. A bundle that cannot be loaded leaves messages null instead of throwing.
        messages = loadResource(resourceLocation);
        // The default bundle is the collection's bundle as it is now. A later removeAll or
        // setLocale on the collection does not change it here.
        defaultmessages = collection.getMessage();
        try {
            // The schema is parsed last. A failure to open the stream becomes an unchecked
            // SchemaException carrying the location.
            constraints = collection.schemaParser.parse(schemalocation.openStream());
        } catch (IOException e) {
            throw new SchemaException("Could not open stream for " + schemaLocation, e);
        }
    }

    /**
     * Constructor for the Schema object.
     * 
     * @param schemainputstream
     *            The schema inputstream to be loaded.
     * @param messageinputstream
     *            The message key values file inputstream.
     * @param collection
     *            The schema collection.
     * @param strict
     *            Indicates whether to expose the constraints.
     */
    Schema(InputStream schemainputstream, InputStream messageinputstream, SchemaCollection collection, boolean strict) {
        fixedConstraints = strict;
        // The stream's toString() value is used as the location in status messages and as the
        // cache key in SchemaCollection.
        schemaLocation = schemainputstream.toString();
        locale = collection.getLocale();
        // An empty string when no message stream is given, so getResourceLocation never returns
        // null from this constructor.
        resourceLocation = messageinputstream == null ? "" : messageinputstream.toString();
        try {
            // Any exception here, including one from a null stream, leaves messages null, and
            // hasMessage() then returns false.
            messages = new PropertyResourceBundle(messageinputstream);
        } catch (Exception e) {
            messages = null;
        }
        defaultmessages = collection.getMessage();
        constraints = collection.schemaParser.parse(schemainputstream);
    }

    /**
     * Initalise schema object, especially on whether to use the defaultMessage.
     * 
     * @param str
     *            Formatted message.
     * @see #init(HierarchicalMap)
     */
    public void init(String str) {
        // The string is encoded with the platform default charset and read as a map. Only its
        // "Param" entry is passed on.
        init(((HierarchicalMap) new XMLMapInputStream(new ByteArrayInputStream(str.getBytes())).readMap().get(
                "Param")));
    }

    /**
     * Initalise schema object, especially on whether to use the defaultMessage.
     * 
     * @param params
     *            Parameter values formatted in a Hierarchical Map.
     */
    public void init(HierarchicalMap params) {
        // Each flag changes only when its key is present, and absent keys keep the current value.
        // The text is compared without case, so "TRUE" enables the flag and any other text
        // disables it.
        String msg = (String) params.get("defaultMessage");
        if (msg != null) {
            useDefaultMessage = msg.toLowerCase().equals("true");
        }
        // This flag makes replace() pass REPLACEUSINGFORMAT_VALUE instead of REPLACE_VALUE.
        msg = (String) params.get("replaceUsingFormat");
        if (msg != null) {
            replaceUsingFormat = msg.toLowerCase().equals("true");
        }
    }

    /**
     * Validate a Hierarchical Map.
     * 
     * @param value
     *            The Hierarchical Map to be validate.
     * @return true if it is valid.
     */
    public boolean validate(HierarchicalMap value) {
        return validate(null, value, null);
    }

    /**
     * Validates Hierarchical Map, storing status information.
     * 
     * @param value
     *            The Hierarchical Map to be validate.
     * @param status
     *            Status information.
     * @return true if it is valid.
     */
    public boolean validate(HierarchicalMap value, StringBuffer status) {
        return validate(null, value, status);
    }

    /**
     * Validate a Hierarchical Map.
     * 
     * @param key
     *            The map element key value.
     * @param value
     *            The Hierarchical Map to be validate.
     * @return true if it is valid.
     */
    public boolean validate(Object key, Object value) {
        return validate(key, value, null);
    }

    /**
     * Validates Hierarchical Map, storing status information.
     * 
     * @param value
     *            The Hierarchical Map to be validate.
     * @param key
     *            The map element key value.
     * @param status
     *            Status information.
     * @return true if it is valid.
     */
    public boolean validate(Object key, Object value, StringBuffer status) {
        // Looked up before the branch, so a null key queries constraints.get(null).
        HierarchicalMap params = (HierarchicalMap) constraints.get(key);
        if (value instanceof HierarchicalMap) {
            // With a null key a map value is checked against the whole constraint tree, otherwise
            // against the key's entry. Validation never writes values back.
            return checkValidity((HierarchicalMap) value, key == null ? constraints : params, status,
                    DO_NOT_REPLACE_VALUE);
        } else {
            // A plain value with no constraint for its key is invalid. A message is added only
            // when a status buffer is given and useDefaultMessage is set.
            if (params == null) {
                if (status != null && useDefaultMessage) {
                    String str = defaultmessages.getString("MSG_NO_CONSTRAINT");
                    if (str != null) {
                        // MSG_NO_CONSTRAINT receives {0} as the key and {1} as the schema
                        // location.
                        Object parameters[] = { key, schemaLocation };
                        status.append(MessageFormat.format(str, parameters));
                        status.append("\n");
                    }
                }
                return false;
            } else {
                // As in checkValidity, a constraint without a validator gets a GroupValidator.
                Validator validator = (Validator) params.get("_constraints/validator");
                if (validator == null) {
                    validator = new GroupValidator();
                    params.add("_constraints/subType", "choice");
                    params.add("_constraints/validator", validator);
                }
                if (Validator.hasFailed(validator.validate(key.toString(), value, params, this, status,
                        DO_NOT_REPLACE_VALUE))) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Replace a value of the Hierarchical Map with a validated value.
     * 
     * @param value
     *            The Hierarchical Map to be validated.
     * @return true if it is valid.
     */
    public boolean replace(HierarchicalMap value) {
        return replace(null, value, null);
    }

    /**
     * Replace a value of the Hierarchical Map with a validated value.
     * 
     * @param value
     *            The Hierarchical Map to be validated.
     * @param status
     *            Status information.
     * @return true if it is valid.
     */
    public boolean replace(HierarchicalMap value, StringBuffer status) {
        return replace(null, value, status);
    }

    /**
     * Replace a value of the Hierarchical Map with a validated value.
     * 
     * @param key
     *            The key value.
     * @param value
     *            The Hierarchical Map to be validated.
     * @return true if it is valid.
     */
    public boolean replace(Object key, HierarchicalMap value) {
        return replace(key, value, null);
    }

    /**
     * Replace a value of the Hierarchical Map with a validated value.
     * 
     * @param key
     *            The key value.
     * @param value
     *            The Hierarchical Map to be validated.
     * @param status
     *            Status information.
     * @return true if it is valid.
     */
    public boolean replace(Object key, HierarchicalMap value, StringBuffer status) {
        // When replaceUsingFormat is set, the action is REPLACEUSINGFORMAT_VALUE, so the values are
        // read with their format masks before they are replaced.
        return checkValidity(value, key == null ? constraints : (HierarchicalMap) constraints.get(key), status,
                replaceUsingFormat ? REPLACEUSINGFORMAT_VALUE : REPLACE_VALUE);
    }

    /**
     * Method to check the validity of the Hierarchical Map value and optionally
     * replace the value with the validated value.
     * 
     * @param value
     *            The Hierarchical Map to be validated.
     * @param constraints
     *            The constraint definition.
     * @param status
     *            Status information.
     * @param action
     *            Replacement action.
     * 
     * @return true if it is valid.
     */
    private boolean checkValidity(HierarchicalMap value, HierarchicalMap constraints, StringBuffer status, int action) {
        // Starts true and only ever turns false. Every entry is checked even after a failure, so
        // status collects all messages.
        boolean ret = true;
        // A null map is invalid and adds no status message. An empty map is valid.
        if (value == null) {
            return false;
        } else {
            for (Iterator iter = value.entrySet().iterator(); iter.hasNext();) {
                Object result;
                HierarchicalMap constraint;
                Map.Entry entry = (Map.Entry) iter.next();
                // A null constraint tree, for example an unknown key passed to replace, makes
                // every entry unconstrained and so invalid.
                constraint = (HierarchicalMap) (constraints == null ? null : constraints.get(entry.getKey()));
                if (constraint == null) {
                    /* Schema not defined. */
                    ret = false;
                    if (status != null && useDefaultMessage) {
                        String str = defaultmessages.getString("MSG_NO_CONSTRAINT");
                        if (str != null) {
                            Object parameters[] = { entry.getKey(), schemaLocation };
                            status.append(MessageFormat.format(str, parameters));
                            status.append("\n");
                        }
                    }
                } else {
                    Validator validator = (Validator) constraint.get("_constraints/validator");
                    // A constraint without a validator gets a GroupValidator with subType
                    // "choice". These are stored back into the constraint tree, so later calls on
                    // this Schema, which the collection shares, reuse them.
                    if (validator == null) {
                        validator = new GroupValidator();
                        constraint.add("_constraints/subType", "choice");
                        constraint.add("_constraints/validator", validator);
                    }
                    // Entry keys must be non-null, because their toString() value is passed as the
                    // element name.
                    result = validator.validate(entry.getKey().toString(), entry.getValue(), constraint, this,
                            status, action);
                    if (Validator.hasFailed(result)) {
                        ret = false;
                    } else {
                        try {
                            switch (action) {
                            case REPLACE_VALUE:
                            case REPLACEUSINGFORMAT_VALUE:
                                // Writes the validator's result into value through the entry,
                                // replacing the caller's original.
                                entry.setValue(result);
                                break;
                            case FORMAT_VALUE:
                                // The formatter is optional. Without one, the entry keeps its
                                // value.
                                DefaultFormatter formatter = (DefaultFormatter) constraint.get("_constraints/formatter");
                                if (formatter != null) {
                                    entry.setValue(formatter.valueToString(result));
                                }
                                break;
                            // Reached for DO_NOT_REPLACE_VALUE. The action has still been passed to
                            // validator.validate above.
                            default:
                                /* Leave the value unchanged. */
                                break;
                            }
                        } catch (ParseException ex) {
                            /* Use value. */
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        // True only when value is non-null and every entry had a constraint and passed its
        // validator.
        return ret;
    }

    /**
     * Method to load a new resource bundle.
     * 
     * @param str
     *            The location of the resource bundle.
     * @return The application resource bundle, or null if it cannot be loaded.
     */
    private ResourceBundle loadResource(String str) {
        try {
            /* Use URL class loader so that we can link to a web server. */
            int pos = str.lastIndexOf('/');
            String path = str.substring(0, pos + 1);
            String file = str.substring(pos + 1);
            URL urlList[] = { new URL(path) };
            URLClassLoader loader = new URLClassLoader(urlList);
            // Any failure, including a missing bundle, is turned into a null return. The bundle is
            // read by then, so the loader is closed.
            try {
                return ResourceBundle.getBundle(file, locale, loader);
            } finally {
                loader.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the message resource locaation.
     * 
     * @return The location of the resource bundle.
     */
    public String getResourceLocation() {
        return resourceLocation;
    }

    /**
     * Returns the location of the schema location.
     * 
     * @return The schema location.
     */
    public String getSchemaLocation() {
        return schemaLocation;
    }

    /**
     * Returns the constraints defined in the schema for the root Map object.
     * 
     * @return The constraints defined in the schema for the root Map object.
     */
    public HierarchicalMap getConstraints() {
        return getConstraint(null);
    }

    /**
     * Returns the constraints defined in the schema.
     * 
     * @return The constraints defined in the schema.
     */
    public HierarchicalMap getConstraint(Object key) {
        // With fixed constraints the tree is never handed out. The refusal text comes from the
        // default bundle.
        if (fixedConstraints) {
            throw new UnsupportedOperationException(defaultmessages.getString("MSG_SCHEMA_CONSTRAINT_NOT_EXPOSED"));
        } else {
            // A non-null key reads key + "/_constraints", so "name" reads "name/_constraints". A
            // null key returns the whole tree.
            return constraints == null ? null : (HierarchicalMap) (key == null ? constraints : constraints
                    .get(key + "/_constraints"));
        }
    }

    /**
     * Sets the use default message property.
     * 
     * @param value
     *            The use default message property.
     */
    public void setUseDefaultMessage(boolean value) {
        useDefaultMessage = value;
    }

    /**
     * Returns the use default message property value.
     * 
     * @return The use default message property value.
     */
    public boolean isUseDefaultMessage() {
        return useDefaultMessage;
    }

    /**
     * Sets the fixed constraints property.
     * 
     * @param value
     *            The fixed constraint property value.
     */
    public void setFixedConstraints(boolean value) {
        // The instance is cached and shared by the collection, so this affects every holder of the
        // same Schema.
        fixedConstraints = value;
    }

    /**
     * Returns the fixed constraints property value.
     * 
     * @return The fixed constraints property value.
     */
    public boolean hasFixedConstraints() {
        return fixedConstraints;
    }

    /**
     * Returns the locale property.
     * 
     * @return The locale property.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the locale of the message resource.
     * 
     * @return The locale of the message resource.
     */
    public Locale getMessageLocale() {
        // Null when no message bundle was loaded.
        return messages == null ? null : messages.getLocale();
    }

    /**
     * Returns the message.
     * 
     * @param key
     *            The resource key value.
     * @return The message
     */
    public String getMessage(String key) {
        // messages is null when no bundle was loaded, so callers check hasMessage() first.
        return messages.getString(key);
    }

    /**
     * Returns the default message from the default resource bundle.
     * 
     * @param key
     *            The resource key value.
     * @return The default message.
     */
    public String getDefaultMessage(String key) {
        return defaultmessages.getString(key);
    }

    /**
     * Returns true if the message resource bundle is set.
     * 
     * @return true if the message resource bundle is set.
     */
    public boolean hasMessage() {
        return messages != null;
    }
}
