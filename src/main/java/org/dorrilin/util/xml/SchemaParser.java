/*
 * Turns an XML Schema document into a nested result map that records, for each element, attribute
 * and named type, its constraints, validator, messages and formatter. parse reads the document
 * through MapReader, learns which prefixes the document uses for the schema, extension and message
 * namespaces, then walks the body with a root ComponentParser. That parser looks up a handler for
 * each child by its normalized name and hands it the child's value, the current result node and
 * the result root. Handlers write entries under keys such as "_constraints/type" and recurse, so
 * the shared namespace prefixes and the parsingGroup flag are per-call state.
 */
package org.dorrilin.util.xml;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

import org.dorrilin.io.MapReader;
import org.dorrilin.io.XMLMapInputStream;
import org.dorrilin.util.BasicHierarchicalMap;
import org.dorrilin.util.DecimalFormat;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.xml.validator.BooleanValidator;
import org.dorrilin.util.xml.validator.DateTimeValidator;
import org.dorrilin.util.xml.validator.GroupValidator;
import org.dorrilin.util.xml.validator.NumberValidator;
import org.dorrilin.util.xml.validator.ObjectValidator;
import org.dorrilin.util.xml.validator.ReferenceValidator;
import org.dorrilin.util.xml.validator.SimpleObjectValidator;
import org.dorrilin.util.xml.validator.StringValidator;

/**
 * Parses schemas for one locale and time zone. Instances keep state between handler calls, so one
 * instance parses one document at a time, which parse enforces with synchronized.
 */
class SchemaParser
{
    private static final String xmlSchemaNamespaceURI ="http://www.w3.org/2001/XMLSchema";
    /**
     * Fixed internal prefix used as the key prefix in componentParsers, whatever prefix the parsed
     * document binds to the schema namespace.
     */
    private static final String SchemaPrefix ="xs:";
    private static final String dhmpExtensionNamespaceURI ="http://www.dorrilin.org/xsd/SchemaExtension.xsd";
    /**
     * Fixed internal prefix for extension handlers; names in both the extension and the message
     * namespace are mapped onto it.
     */
    private static final String ExtensionPrefix ="ex:";
    private static final String dhmpMessageNamespaceURI ="http://www.dorrilin.org/xsd/SchemaErrorMessage.xsd";
    
    /**
     * Prefix, with trailing colon, that the current document binds to the schema namespace, or
     * null if none was declared; set by parseSchemaHeader at the start of each parse.
     */
    private String schemaNamespace;
    private String messageNamespace;
    private String extensionNamespace;
    
    /**
     * Keys are normalized names: "xs:" schema components, "ex:" extension components, and the bare
     * attribute names minOccurs and maxOccurs, which carry no prefix in the document.
     */
    private HashMap componentParsers; // name to parser
    private HashMap dataTypeConverters; // type to converter
    /**
     * Keys are type names with any known prefix stripped, plus "group" and "reference" for groups
     * and for types without their own validator.
     */
    private HashMap validators; // type to validator

    /**
     * Set by GroupParser and cleared by ElementParser; while set, NumberValueParser stores
     * occurrence and length values under a "g" prefixed key.
     */
    private boolean parsingGroup = false;
    private Locale locale;
    private TimeZone timezone;

    /**
     * The locale is passed to the number and date validators; the time zone goes to the date
     * validators and to the date and time converters.
     */
    SchemaParser(Locale locale, TimeZone timezone)
    {
        this.locale = locale;
        this.timezone = timezone;
        init();
    }
    
    /**
     * Builds the handler, converter and validator tables once per instance. Each handler is a
     * single shared object, so, for example, FormatParser's formatter cache lasts across parse
     * calls.
     */
    private void init()
    {
        ComponentParser parser = new ComponentParser();
        ElementParser elementParser = new ElementParser();
        RestrictionParser restrictionParser = new RestrictionParser();
        TypeParser typeParser = new TypeParser();
        GroupParser groupParser = new GroupParser();
        PatternParser patternParser = new PatternParser();
        ValueParser valueParser = new ValueParser();
        NumberValueParser numberValueParser = new NumberValueParser();
        
        componentParsers = new HashMap();
        componentParsers.put(SchemaPrefix+"element", elementParser);
        componentParsers.put(SchemaPrefix+"attribute", elementParser);
        componentParsers.put(SchemaPrefix+"restriction", restrictionParser);
        componentParsers.put(SchemaPrefix+"choice", groupParser);
        componentParsers.put(SchemaPrefix+"sequence", groupParser);
        componentParsers.put(SchemaPrefix+"simpleType", typeParser);
        componentParsers.put(SchemaPrefix+"complexType", typeParser);
        componentParsers.put(SchemaPrefix+"annotation", parser);
        componentParsers.put(SchemaPrefix+"appinfo", parser);
        // restriction types
        componentParsers.put(SchemaPrefix+"enumeration", valueParser);
        componentParsers.put(SchemaPrefix+"pattern", patternParser);
        componentParsers.put(SchemaPrefix+"length", numberValueParser);
        componentParsers.put(SchemaPrefix+"minLength", numberValueParser);
        componentParsers.put(SchemaPrefix+"maxLength", numberValueParser);
        componentParsers.put(SchemaPrefix+"minInclusive", valueParser);
        componentParsers.put(SchemaPrefix+"maxInclusive", valueParser);
        componentParsers.put(SchemaPrefix+"minExclusive", valueParser);
        componentParsers.put(SchemaPrefix+"maxExclusive", valueParser);
        componentParsers.put(SchemaPrefix+"totalDigits", numberValueParser);
        componentParsers.put(SchemaPrefix+"fractionDigits", numberValueParser);
        // occurrence types
        componentParsers.put("minOccurs", numberValueParser);
        componentParsers.put("maxOccurs", numberValueParser);
        // extensions
        componentParsers.put(ExtensionPrefix+"message", new MessageParser());
        componentParsers.put(ExtensionPrefix+"format", new FormatParser());

        // One DecimalValueConverter serves all six numeric types, so facet values of int or long
        // bases are also parsed with BigDecimal parsing turned on.
        DecimalValueConverter decimalConverter = new DecimalValueConverter();
        DateTimeValueConverter dateTimeConverter = new DateTimeValueConverter();
        DateValueConverter dateConverter = new DateValueConverter();
        TimeValueConverter timeConverter = new TimeValueConverter();
        StringValueConverter stringConverter = new StringValueConverter();
        dataTypeConverters = new HashMap();
        dataTypeConverters.put("decimal",decimalConverter);
        dataTypeConverters.put("double",decimalConverter);
        dataTypeConverters.put("float",decimalConverter);
        dataTypeConverters.put("int",decimalConverter);
        dataTypeConverters.put("integer",decimalConverter);
        dataTypeConverters.put("long",decimalConverter);
        dataTypeConverters.put("date",dateConverter);
        dataTypeConverters.put("time",timeConverter);
        dataTypeConverters.put("dateTime",dateTimeConverter);
        dataTypeConverters.put("string",stringConverter);
        
        validators = new HashMap();
        validators.put("boolean",new BooleanValidator());
        validators.put("date",new DateTimeValidator(locale,timezone,DateTimeValidator.DATE));
        validators.put("dateTime",new DateTimeValidator(locale,timezone,DateTimeValidator.DATE_TIME));
        validators.put("decimal",new NumberValidator(locale,NumberValidator.DECIMAL));
        validators.put("double",new NumberValidator(locale,NumberValidator.DOUBLE));
        validators.put("float",new NumberValidator(locale,NumberValidator.FLOAT));
        validators.put("int",new NumberValidator(locale,NumberValidator.INT));
        validators.put("integer",new NumberValidator(locale,NumberValidator.INTEGER));
        validators.put("long",new NumberValidator(locale,NumberValidator.LONG));
        validators.put("string",new StringValidator());
        validators.put("time",new DateTimeValidator(locale,timezone,DateTimeValidator.TIME));
        validators.put("group",new GroupValidator());
        validators.put("reference",new ReferenceValidator());
        validators.put("QName",new SimpleObjectValidator());
        validators.put("token",new ObjectValidator());
    }
    
    /**
     * The first readMapUntil call moves the reader up to the schema element; the map from the
     * second is taken as its header, whose entries map namespace declarations to URIs. The rest is
     * read as the body and parsed into a fresh map that serves as both the starting parent and the
     * root, so top-level declarations land directly under the result.
     */
    public synchronized HierarchicalMap parse(InputStream input)
    {
        MapReader reader = new MapReader(new XMLMapInputStream(input));
        // read to schema element
        reader.init("<Param namespace='true' />");
        reader.readMapUntil();
        // get namespaces
        parseSchemaHeader(reader.readMapUntil());
        // parse schema
        HierarchicalMap map = reader.readMap();
        HierarchicalMap result = new BasicHierarchicalMap();
        // The root parser gets a null name and only dispatches children, since the body itself is
        // a map.
        new ComponentParser().parse(this,null,map,result,result);
        return result;
    }
    
    /**
     * All three prefixes are recomputed each time, so prefixes from an earlier document never
     * carry over; a namespace the document does not declare leaves its prefix null.
     */
    private void parseSchemaHeader(HierarchicalMap header)
    {
        schemaNamespace = getNamespacePrefix(header,xmlSchemaNamespaceURI);
        extensionNamespace = getNamespacePrefix(header,dhmpExtensionNamespaceURI);
        messageNamespace = getNamespacePrefix(header,dhmpMessageNamespaceURI);
    }
    
    /**
     * Returns the prefix of the first header entry whose value equals the URI. For example, an
     * entry "xmlns:xsd" mapped to the schema URI yields "xsd:". A matching key without a colon,
     * such as a default namespace declaration, stops the search and gives null.
     */
    private String getNamespacePrefix(HierarchicalMap header,String namespaceURI)
    {
        String result = null;
        Map.Entry entry;
        for(Iterator itr = header.entrySet().iterator();itr.hasNext();)
        {
            entry = (Map.Entry)itr.next();
            if(namespaceURI.equals(entry.getValue()))
            {
                // the prefix is the part of the key after the colon
                String key = (String)entry.getKey();
                int index = key.indexOf(':');
                if(index != -1)
                {
                    result = key.substring(index+1) + ":";
                }
                break;
            }
        }
        return result;
    }
    
    /**
     * Removes the document's own prefix, trying the schema, extension and message prefixes in that
     * order, so "xsd:minLength" becomes "minLength". Type and base names go through this too, so a
     * name in an undeclared prefix keeps its prefix.
     */
    private String stripSchemaNamespace(String name)
    {
        if(schemaNamespace != null && name.startsWith(schemaNamespace))
        {
            return name.substring(schemaNamespace.length());
        }
        else if(extensionNamespace != null && name.startsWith(extensionNamespace))
        {
            return name.substring(extensionNamespace.length());
        }
        else if(messageNamespace != null && name.startsWith(messageNamespace))
        {
            return name.substring(messageNamespace.length());
        }
        // return the original name if no namespace has matched
        return name;
    }

    // converts namespace prefixed names to common prefix
    private String getComponentName(String name)
    {
        if(schemaNamespace != null && name.startsWith(schemaNamespace))
            return SchemaPrefix + name.substring(schemaNamespace.length());
        else if(extensionNamespace != null && name.startsWith(extensionNamespace))
            return ExtensionPrefix + name.substring(extensionNamespace.length());
        else if(messageNamespace != null && name.startsWith(messageNamespace))
            return ExtensionPrefix + name.substring(messageNamespace.length());
        // return the original name if no namespace has matched
        return name;
    }
    
    /**
     * Converts a raw value to the Java form used for a schema type; types without a converter,
     * such as "boolean" or referenced types, give null rather than the value.
     */
    public Object parseData(String typeName,Object value)
    {
        DataConverter converter = (DataConverter)dataTypeConverters.get(typeName);
        return (converter == null) ? null : converter.convert(value);
    }
    
    /**
     * Base handler: it walks a component's children and passes each one to the handler registered
     * for its normalized name. Subclasses do their own work and then call this to descend.
     */
    class ComponentParser
    {
        /**
         * Anything that is not a map, such as an attribute string, has no children and is ignored
         * here. The later handlers read entries that earlier ones wrote into the same result node.
         * An example is the base type, which facets need, so type and base are written before this
         * walk runs.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // default is to go through all the child nodes only
            if(!(value instanceof HierarchicalMap))
                return;
            HierarchicalMap map = (HierarchicalMap)value;
            Map.Entry entry;
            ComponentParser parser;
            // check for child parsers
            for(Iterator itr = map.entrySet().iterator();itr.hasNext();)
            {
                entry = (Map.Entry)itr.next();
                parser = (ComponentParser)componentParsers.get(getComponentName((String)entry.getKey()));
                // Children with no registered handler are skipped, such as name, type or default
                // attributes, which the handlers read directly from the map, and unknown elements.
                if(parser == null)
                    continue;
                parser.parse(schemaParser,stripSchemaNamespace((String)entry.getKey()),entry.getValue(),resultParentNode,resultRootNode);
            }
        }
        
    }

    public class StringValueParser extends ComponentParser
    {
        /**
         * Stores the string form of the value under the component's name in the parent's
         * constraints.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // convert the value to string
            resultParentNode.add("_constraints/" + name,value.toString());
        }
    }
    
    public class NumberValueParser extends ComponentParser
    {
        /**
         * Converts with BigDecimal parsing turned off, giving plain numbers for counts and
         * lengths.
         */
        private DataConverter numberConverter;
        
        public NumberValueParser()
        {
            numberConverter = new NumberValueConverter();
        }
        
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // Facet elements such as length arrive as maps whose number is in their value
            // attribute, while occurrence attributes arrive as bare strings.
            if(value instanceof HierarchicalMap)
                value = ((HierarchicalMap)value).get("value");
            if(value != null)
                try{
                    // Maps "unbounded" to -1, so maxOccurs="unbounded" is stored as the number -1.
                    if("unbounded".equals(value))
                        value = "-1";
                    // Inside a group the key gains a "g", so a sequence's maxOccurs="3" is stored
                    // as "_constraints/gmaxOccurs" and not confused with an element's own
                    // "_constraints/maxOccurs".
                    resultParentNode.add((parsingGroup) ? "_constraints/g" + name : "_constraints/" + name,numberConverter.convert(value));
                }catch(Exception e)
                {
                    // Conversion failures, including text that is not a number, are rethrown with
                    // the field name and the raw value.
                    throw new SchemaException("Could not convert field ["+name+"] value from ["+value+"] to Number.",e);
                }
        }
        
    }
    
    public class ValueParser extends ComponentParser
    {
        /**
         * Converts a facet or enumeration value using the converter for the type already recorded
         * on the same node. For example, with base "decimal", maxInclusive "10.5" is parsed by the
         * decimal converter; with a boolean or referenced base, no converter exists and the string
         * is stored.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // normalize value
            if(value instanceof HierarchicalMap)
                value = ((HierarchicalMap)value).get("value");
            // The type is read before the value is checked, and a node without a type simply gets
            // the value stored as a string.
            String type = (String)resultParentNode.get("_constraints/type");
            if(value != null)
            {
                DataConverter converter = (DataConverter)schemaParser.dataTypeConverters.get(type);
                resultParentNode.add("_constraints/" + name,(converter == null) ? value.toString() : converter.convert(value));
            }
        }
    }
    
    public class PatternParser extends ComponentParser
    {
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            if(value instanceof HierarchicalMap)
                value = ((HierarchicalMap)value).get("value");
            // The expression is compiled once while the schema is read; an invalid one fails here
            // with Pattern's own PatternSyntaxException, not a SchemaException.
            resultParentNode.add("_constraints/" + name,Pattern.compile(value.toString()));
        }
    }
    
    public class GroupParser extends ComponentParser
    {
        /**
         * Handles choice and sequence. No new node is created: the group validator, the type
         * "group" and the subType ("choice" or "sequence") are written onto the enclosing node,
         * and the group's children are parsed into that same node.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // Stays set until the next ElementParser clears it, so occurrence attributes read
            // before any child element are stored as group constraints.
            parsingGroup = true;
            HierarchicalMap map = (HierarchicalMap)value;
            // add a group entry
            HierarchicalMap groupRoot = resultParentNode;
            groupRoot.add("_constraints/validator",validators.get("group"));
            groupRoot.add("_constraints/type","group");
            groupRoot.add("_constraints/subType",name);
            super.parse(schemaParser,name,map,groupRoot,resultRootNode);
        }
    }

    public class TypeParser extends ComponentParser
    {
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            // A named type, such as a top-level complexType with name "Address", gets its own node
            // under the parent, and that node is what references later point at. An anonymous type
            // nested in an element is merged into that element's node.
            HierarchicalMap map = (HierarchicalMap)value;
            String typeName = (String)map.get("name");
            HierarchicalMap parent = (typeName == null) ? resultParentNode : resultParentNode.add(typeName);
            super.parse(schemaParser,name,map,parent,resultRootNode);
        }
    }
    
    public class RestrictionParser extends ComponentParser
    {
        /**
         * Writes the base type, its validator and later the facets onto the parent node itself,
         * since a restriction only refines the type it sits in.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            HierarchicalMap map = (HierarchicalMap)value;
            HierarchicalMap restrictionRoot = resultParentNode;
            String type = (String)map.get("base");
            if(type != null)
            {
                // add the type as a validator node
                // check if it can have element constraints also
                type = stripSchemaNamespace(type);
                restrictionRoot.add("_constraints/type",type);
                Object restrictionValidator = validators.get(type);
                // A base that has no validator is treated as a user type: the reference validator
                // is used and the base name is recorded as the reference target.
                if(restrictionValidator == null)
                {
                    // add reference constraints
                    restrictionValidator = validators.get(stripSchemaNamespace("reference"));
                    restrictionRoot.add("_constraints/reference",type);
                }
                restrictionRoot.add("_constraints/validator",restrictionValidator);
            }
            // Facets are parsed only after the type is stored, since ValueParser reads that type
            // to pick its converter.
            super.parse(schemaParser,name,map,restrictionRoot,resultRootNode);
        }
    }
    
    public class ElementParser extends ComponentParser
    {
        /**
         * Handles elements and attributes alike. An existing node with the same name is reused, so
         * repeated declarations merge into one node rather than replacing it.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            parsingGroup = false;
            HierarchicalMap map = (HierarchicalMap)value;
            String ref = (String)map.get("ref");
            // For a reference, the ref value is used as given as the node key, prefix included.
            String elementName = (ref == null) ? (String)map.get("name") : ref;
            // create a new hashmap with the elementName as key and nest all the children inside
            HierarchicalMap element = (HierarchicalMap)resultParentNode.get(elementName);
            if(element == null)
                element = resultParentNode.add(elementName);
            // A reference shares the "_constraints" node stored under the same name at the root.
            // That node is created here if the referenced declaration has not been parsed yet, so
            // the declaration can appear before or after its references and both end up writing to
            // the same map.
            if(ref != null)
            {
                // handle group references in the root, if doesn't exists create a new one
                HierarchicalMap groupRoot = (HierarchicalMap)resultRootNode.get(elementName + "/_constraints");
                if(groupRoot == null)
                    groupRoot = resultRootNode.add(elementName + "/_constraints");
                element.add("_constraints",groupRoot);
                // A reference takes its other constraints from the referenced declaration, which
                // other references share. Its own minOccurs and maxOccurs stay with it, under
                // "_occurs/_constraints".
                super.parse(schemaParser,name,map,element.add("_occurs"),resultRootNode);
                return;
            }
            // set validator if type exists
            String type = (String)map.get("type");
            if(type != null)
            {
                type = stripSchemaNamespace(type);
                element.add("_constraints/type",type);
                Object typeValidator = validators.get(type);
                if(typeValidator == null)
                {
                    // add reference constraints
                    typeValidator = validators.get(stripSchemaNamespace("reference"));
                    element.add("_constraints/reference",type);
                }
                element.add("_constraints/validator",typeValidator);
            }
            // add default
            String defaultValue = (String)map.get("default");
            if(defaultValue != null)
                element.add("_constraints/default",defaultValue);
            // add required
            String required = (String)map.get("required");
            if(required != null)
                element.add("_constraints/required",required);
            // add nillable
            String nillable = (String)map.get("nillable");
            if(nillable != null)
                element.add("_constraints/nillable",new Boolean(nillable));
            // add constraints
            super.parse(schemaParser,name,map,element,resultRootNode);
        }
    }
    
    public class MessageParser extends ComponentParser
    {
        /**
         * Attaches an error message to the current node. Text takes priority over reference, and a
         * message with neither is skipped.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            HierarchicalMap map = (HierarchicalMap)value;
            // retrieve text / reference
            Object message = map.get("text");
            Object reference = map.get("reference");
            if(message == null && reference == null)
                return;
            Object facet;
            String defaultFacets[] = new String[]{"default"};
            // add the text as the specified facet or the default facet ("default")
            // split facets into an array
            String[] facets = defaultFacets;
            // A facet list such as "minLength,maxLength" yields entries
            // "_constraints/message/minLength/text" and ".../maxLength/text", each also holding
            // the full facet array. Without a facet the message goes under
            // "_constraints/message/default".
            if((facet = map.get("facet")) != null)
                facets = facet.toString().split(",");
            String text = (message == null) ? reference.toString() : message.toString();
            for(int i = 0;i < facets.length;i++)
            {
                String messageName = "_constraints/message/"+facets[i];
                resultParentNode.add(messageName+((message == null) ? "/reference" : "/text"),text);
                if(facet != null)
                    resultParentNode.add(messageName+"/facet",facets);
            }
        }
        
    }
    
    public class FormatParser extends ComponentParser
    {
        /**
         * Holds the base formatter for each type and the cache of configured clones, keyed by type
         * followed by mask.
         */
        private HashMap formatters;
        
        public FormatParser()
        {
            MaskFormatter maskFormatter = new MaskFormatter();
            NumberFormatter numberFormatter = new NumberFormatter();
            DateFormatter dateFormatter = new DateFormatter();
            
            formatters = new HashMap();
            formatters.put("decimal",numberFormatter);
            formatters.put("double",numberFormatter);
            formatters.put("float",numberFormatter);
            formatters.put("int",numberFormatter);
            formatters.put("integer",numberFormatter);
            formatters.put("long",numberFormatter);
            formatters.put("date",dateFormatter);
            formatters.put("time",dateFormatter);
            formatters.put("dateTime",dateFormatter);
            formatters.put("string",maskFormatter);
        }
        
        /**
         * Needs the node's type already set; an element's type is stored before its children are
         * parsed, so a format found among them sees the type.
         */
        public void parse(SchemaParser schemaParser,String name,Object value,HierarchicalMap resultParentNode,HierarchicalMap resultRootNode)
        {
            HierarchicalMap map = (HierarchicalMap)value;
            // retrieve mask
            Object mask = map.get("mask");
            if(mask == null)
                return;
            resultParentNode.add("_constraints/format/mask",mask);
            update(name,(String)resultParentNode.get("_constraints/type"),(HierarchicalMap)resultParentNode.get("_constraints"));
        }
        
        /**
         * Finds or builds the formatter for this type and mask. For type "decimal" and mask
         * "#,##0.00", the cache key is "decimal#,##0.00". On a miss the base number formatter is
         * cloned and given a decimal format for that mask that parses to BigDecimal. Fields with
         * the same type and mask then share the cached instance.
         */
        public void update(String name,String type,HierarchicalMap keyMap)
        {
            String mask = (String)keyMap.get("format/mask");
            DefaultFormatter formatter = (DefaultFormatter)formatters.get(type + mask);
            if(formatter == null)
            {
                try{
                    // clone a base formatter
                    formatter = (DefaultFormatter)formatters.get(type);
                    // Types without a base formatter, such as boolean or referenced types, get no
                    // formatter, and only the mask is kept.
                    if(formatter == null)
                        return;
                    formatter = (DefaultFormatter)formatter.clone();
                    if(formatter instanceof MaskFormatter)
                    {
                        ((MaskFormatter)formatter).setMask(mask);
                    }else if(formatter instanceof NumberFormatter)
                    {
                        // create a Decimal format
                        DecimalFormat numberFormat = new DecimalFormat(mask);
                        numberFormat.setParseBigDecimal(true);
                        ((NumberFormatter)formatter).setFormat(numberFormat);
                    }else if(formatter instanceof DateFormatter)
                    {
                        // SimpleDateFormat reports a bad pattern with IllegalArgumentException,
                        // which is not caught here and reaches the caller unwrapped.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(mask);
                        ((DateFormatter)formatter).setFormat(dateFormat);
                    }
                }catch(ParseException pe)
                {
                    // MaskFormatter.setMask reports an invalid mask as ParseException; it is
                    // rethrown with the mask and the field name.
                    throw new SchemaException("Could not parse mask ["+mask+"] for field ["+name+"].",pe);
                }catch(CloneNotSupportedException cne)
                {
                    throw new SchemaException("Could not clone base Formatter ["+formatter+"].",cne);
                }
                formatters.put(type + mask,formatter);
            }
            // add the formatter to the key map
            keyMap.put("format/formatter",formatter);
        }
        
    }
    
    /**
     * Turns a raw schema value into its typed form; each implementation shown returns null for
     * null input.
     */
    public interface DataConverter
    {
        public Object convert(Object value);
    }
    
    public class StringValueConverter implements DataConverter
    {
        public StringValueConverter()
        {
        }
        
        public Object convert(Object value)
        {
            return (value == null) ? null :  value.toString();
        }
    }
    
    public class DecimalValueConverter extends NumberConverter
    {       
        public DecimalValueConverter()
        {
        }
        
        /**
         * Turns BigDecimal parsing on before each call because NumberConverter keeps the setting
         * on its format between calls.
         */
        public Object convert(Object value)
        {
            decimalFormat.setParseBigDecimal(true);
            return super.convert(value);
        }
    }
    
    public class NumberValueConverter extends NumberConverter
    {       
        public NumberValueConverter()
        {
        }
        
        public Object convert(Object value)
        {
            decimalFormat.setParseBigDecimal(false);
            return super.convert(value);
        }
    }
    
    /**
     * Parses with a format fixed to Locale.US, so schema values use "." as decimal separator
     * whatever locale the parser was built with. Each converter owns its format object, and the
     * subclasses set the parse mode on it before delegating here.
     */
    public class NumberConverter implements DataConverter
    {
        protected DecimalFormat decimalFormat;
        
        public NumberConverter()
        {
            decimalFormat = DecimalFormat.getInstance(Locale.US);
        }
        
        public Object convert(Object value)
        {
            try{
                return (value == null) ? null : decimalFormat.parse(value.toString());
            }catch(java.text.ParseException pe){
                throw new SchemaException("Could not convert to Number.",pe);
            }
        }
    }
    
    public class DateValueConverter implements DataConverter
    {
        public DateValueConverter()
        {
        }
        
        /**
         * Parses with the parser's time zone; any failure is wrapped in a SchemaException whose
         * message names the expected layout.
         */
        public Object convert(Object value)
        {
            try{
                return (value == null) ? null : DateTimeValidator.parse(value.toString(),timezone,DateTimeValidator.DATE);
            }catch(Exception e)
            {
                throw new SchemaException("Could not convert to Date [YYYY-MM-DD].",e);
            }
        }
    }
    
    public class TimeValueConverter implements DataConverter
    {
        public TimeValueConverter()
        {
        }
        
        /**
         * Same as the date converter but in time mode, so only a time of day with optional zone
         * designator is accepted.
         */
        public Object convert(Object value)
        {
            try{
                return (value == null) ? null : DateTimeValidator.parse(value.toString(),timezone,DateTimeValidator.TIME);
            }catch(Exception e)
            {
                throw new SchemaException("Could not convert to Time [hh:mm:ssTZD].",e);
            }
        }
    }
    
    public class DateTimeValueConverter implements DataConverter
    {
        public DateTimeValueConverter()
        {
        }
        
        /**
         * Same again in combined date and time mode, using the parser's time zone for values that
         * carry no zone.
         */
        public Object convert(Object value)
        {
            try{
                return (value == null) ? null : DateTimeValidator.parse(value.toString(),timezone,DateTimeValidator.DATE_TIME);
            }catch(Exception e)
            {
                throw new SchemaException("Could not convert to DateTime [YYYY-MM-DDThh:mm:ssTZD].",e);
            }
        }
    }
}
