package org.dorrilin.util.xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * <p>
 * The schema collection object contains the schemas. The schemas are retrieved
 * using the get(URL) method. However, every schema collection object must have
 * a default locale. "removeAll()" must be called in constructor to initialise
 * the schemas and their default value.
 * <p/>
 * To add a schema, the get() method must be called. To remove a schema, call
 * remove(String). To remove all schemas, call removeAll().
 * <p/>
 */
public class SchemaCollection {
    /**
     * Cache for the schemas.
     */
    private HashMap schemas;

    /**
     * The timezone for the schema.
     */
    TimeZone timezone;

    /**
     * The locale for the schema.
     */
    Locale locale;

    /**
     * The schema parser for the schema.
     */
    SchemaParser schemaParser;

    /**
     * The message bundle for the schema.
     */
    ResourceBundle messages;

    /**
     * The constructor for the SchemaCollection object. Sets the locale to the
     * same as the application.
     * 
     * @see #SchemaCollection(Locale)
     */
    public SchemaCollection() {
        // Both locale and timezone come from the platform defaults when this collection is built.
        this(Locale.getDefault());
    }

    /**
     * The constructor for the SchemaCollection object.
     * 
     * @param locale
     *            The locale the schema
     */
    public SchemaCollection(Locale locale) {
        this(TimeZone.getDefault(), locale);
    }

    /**
     * The constructor for the SchemaCollection object.
     * 
     * @param timezone
     *            The timezone the schema
     */
    public SchemaCollection(TimeZone timezone) {
        this(timezone, Locale.getDefault());
    }

    /**
     * The constructor for the SchemaCollection object.
     * 
     * @param timezone
     *            The timezone the schema
     * @param locale
     *            The locale the schema
     */
    public SchemaCollection(TimeZone timezone, Locale locale) {
        this.timezone = timezone;
        this.locale = locale;
        // Must follow the field assignments, because the parser and the default bundle are built
        // from locale and timezone.
        removeAll();
    }

    /**
     * Gets a new schema object using default resource values. This constraint
     * is fixed.
     * 
     * @param schemalocation
     *            Location of the schema file
     * @return The schema object
     */
    public Schema get(String schemalocation) throws SchemaException {
        try {
            // A malformed location becomes an unchecked SchemaException.
            return get(new URL(schemalocation));
        } catch (MalformedURLException ex) {
            /* Cannot recover from this. */
            throw new SchemaException(ex);
        }
    }

    /**
     * Gets a new schema object using default resource values. This constraint
     * may be overridden.
     * 
     * @param schemalocation
     *            Location of the schema file
     * @return The schema object
     */
    public Schema getUnsafe(String schemalocation) throws SchemaException {
        try {
            return getUnsafe(new URL(schemalocation));
        } catch (MalformedURLException ex) {
            /* Cannot recover from this. */
            throw new SchemaException(ex);
        }
    }

    /**
     * Caches a schema object. If not found, creates a new one.This constraint
     * is fixed.
     * 
     * @param schemalocation
     *            The location of the schema.
     * @return The schema object.
     */
    public Schema get(URL schemalocation) throws SchemaException {
        return get(schemalocation, null, true);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * may be overridden.
     * 
     * @param schemalocation
     *            The location of the schema.
     * @return The schema object.
     */
    public Schema getUnsafe(URL schemalocation) throws SchemaException {
        return get(schemalocation, null, false);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * is fixed.
     * 
     * @param schemalocation
     *            The schema location
     * @param messagelocation
     *            The message resource location.
     * @return The schema object.
     */
    public Schema get(URL schemalocation, URL messagelocation) throws SchemaException {
        return get(schemalocation, messagelocation, true);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * may be overridden.
     * 
     * @param schemalocation
     *            The location of the schema.
     * @param messagelocation
     *            The message resource location.
     * @return The schema object.
     */
    public Schema getUnsafe(URL schemalocation, URL messagelocation) throws SchemaException {
        return get(schemalocation, messagelocation, false);
    }

    /**
     * Caches a schema object. If not found, create a new one.
     * 
     * @param schemalocation
     *            The location of the schema.
     * @param messagelocation
     *            The message resource location.
     * @return The schema object.
     */
    private Schema get(URL schemalocation, URL messagelocation, boolean strict) throws SchemaException {
        // The cache key is the URL's string form. The first request fixes the message location and
        // strict flag, and later calls through get or getUnsafe receive that same instance
        // unchanged.
        Schema schema = (Schema) schemas.get(schemalocation.toString());
        if (schema == null) {
            // The constructor parses the schema. If it throws, nothing is cached.
            schema = new Schema(schemalocation, messagelocation, this, strict);
            schemas.put(schemalocation.toString(), schema);
        }
        return schema;
    }

    /**
     * Caches a schema object. If not found, creates a new one.This constraint
     * is fixed.
     * 
     * @param schemainputstream
     *            The location of the schema.
     * @return The schema object.
     */
    public Schema get(InputStream schemainputstream) throws SchemaException {
        return get(schemainputstream, null, true);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * may be overridden.
     * 
     * @param schemainputstream
     *            The location of the schema.
     * @return The schema object.
     */
    public Schema Unsafe(InputStream schemainputstream) throws SchemaException {
        return get(schemainputstream, null, false);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * is fixed.
     * 
     * @param schemainputstream
     *            The schema inputstream.
     * @param messageinputstream
     *            The message resource inputstream.
     * @return The schema object.
     */
    public Schema get(InputStream schemainputstream, InputStream messageinputstream) throws SchemaException {
        return get(schemainputstream, messageinputstream, true);
    }

    /**
     * Caches a schema object. If not found, create a new one. This constraint
     * may be overridden.
     * 
     * @param schemainputstream
     *            The schema inputstream.
     * @param messageinputstream
     *            The message resource inputstream.
     * @return The schema object.
     */
    public Schema getUnsafe(InputStream schemainputstream, InputStream messageinputstream) throws SchemaException {
        return get(schemainputstream, messageinputstream, false);
    }

    /**
     * Caches a schema object. If not found, create a new one.
     * 
     * @param schemainputstream
     *            The schema inputstream.
     * @param messageinputstream
     *            The message resource inputstream.
     * @return The schema object.
     */
    private Schema get(InputStream schemainputstream, InputStream messageinputstream, boolean strict)
            throws SchemaException {
        // The cache key is the stream itself, so only the same stream finds its schema again, and
        // then the new message stream is not read.
        Schema schema = (Schema) schemas.get(schemainputstream);
        if (schema == null) {
            schema = new Schema(schemainputstream, messageinputstream, this, strict);
            schemas.put(schemainputstream, schema);
        }
        return schema;
    }

    /**
     * Removes a cached schema based on the key.
     * 
     * @param key
     *            The key value to be removed.
     */
    public void remove(String key) {
        // The key must be the URL's toString() used when caching. A schema read from a stream is
        // cached under the stream and goes with removeAll().
        schemas.remove(key);
    }

    /**
     * Removes all cached schema.
     */
    public void removeAll() {
        // Dropping the map discards cached schemas. Schemas already handed out keep the locale and
        // default bundle they copied.
        schemas = new HashMap();
        // The new parser picks up the current locale and timezone.
        schemaParser = new SchemaParser(locale, timezone);
        // ResourceBundle.getBundle throws MissingResourceException if this bundle cannot be found
        // for any locale fallback.
        messages = ResourceBundle.getBundle("org.dorrilin.util.xml.validator.Messages", locale);
    }

    /**
     * Parses a data value.
     */
    public Object parseData(String data, Object defaultvalue) {
        return schemaParser.parseData(data, defaultvalue);
    }

    /**
     * Gets the internationalisation locale.
     * 
     * @return The locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the internationalisation locale. Changing locale will reset the
     * collection.
     * 
     * @param locale
     *            The locale to be set.
     * @see #removeAll()
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        // Changing the locale empties the cache, so later get calls build new schemas in the new
        // locale.
        removeAll();
    }

    /**
     * The default message resource bundle for the collection.
     * 
     * @return The resource bundle
     */
    public ResourceBundle getMessage() {
        return messages;
    }

    /**
     * The locale of the resource bundle.
     * 
     * @return The locale of the resource bundle.
     */
    public Locale getMessageLocale() {
        return messages.getLocale();
    }
}
