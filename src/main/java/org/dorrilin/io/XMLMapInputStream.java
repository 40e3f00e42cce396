/*
 * Reads an XML document incrementally and turns it into a stream of typed map entries for the
 * AbstractMapInput base class. The Xerces pull configuration calls back into MapHandler, which
 * turns element, attribute, text and comment events into entries queued in pipe. getType parses
 * only until at least one entry is waiting, then dequeues it as currentElement, and getKey,
 * getValue and getReference read from that entry. MapHandler holds back an element until its next
 * event shows whether it is a plain text leaf or has nested content.
 */
package org.dorrilin.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLPullParserConfiguration;
import org.dorrilin.util.CircularQueue;
import org.dorrilin.util.HierarchicalMap;
import org.dorrilin.util.LinkedList;
import org.dorrilin.util.xml.Attribute;
import org.dorrilin.util.xml.Comment;
import org.dorrilin.util.xml.ElementValue;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Implementation of Map&lt;Object, Object&gt; on top of XML documents. 
 * It relies on the Xerces2 XNI interface for parsing the document so 
 * the pull parser interface is present in this implementation.
 * </p> 
 */
public class XMLMapInputStream extends AbstractMapInput {

	/**
	 * Created in init(), so getType can only run after init().
	 */
	private XMLPullParserConfiguration parserConfig;
    private MapHandler handler;
    
    /**
     * FIFO buffer between the parser callbacks and getType; each entry carries a numeric type
     * code, a key and a value.
     */
    private MapElementQueue pipe = new MapElementQueue();
    private MapElementQueue.MapElementQueueEntry currentElement;
    
    /**
     * Key under which an element's own text is queued when the element also has attributes or
     * child elements.
     */
    private String elementValueKey = "_Element_Value";
    private String commentKey = "_Comment";
    private boolean includeComment = false;
    private boolean useNameSpace = false;
    private boolean handlePureXML = false;              // whether to return pure XML objects like attribute, comment, etc.
       
    /**
     * Encoding name handed to the parser; null leaves the choice to the parser's own detection.
     */
    private Charset cs;
    
    public XMLMapInputStream(InputStream in) {
    	this(in, (Charset)null);
    }
    
    public XMLMapInputStream(InputStream in, String charset) {
    	// An unknown charset name makes Charset.forName throw before any parsing starts.
    	this(in, Charset.forName(charset));
    }
    
    public XMLMapInputStream(InputStream in, Charset cs) {
		super(in);
		compress = false;
		checkRecursive = false;
		this.cs = cs;
	}
    
    public void init(String settings) {
    	// The string's bytes are parsed as an XML document. Its "Param" element supplies the settings.
    	init((HierarchicalMap) new XMLMapInputStream(new ByteArrayInputStream(settings.getBytes())).readMap().get("Param"));
	}
    
    /**
     * Only keys present in param change a setting; each flag becomes true only for the text "true"
     * in any letter case, and empty key names are ignored so the defaults stay.
     */
    public void init(HierarchicalMap param) {
    	String value = null;

    	if ((value=(String) param.get("pure")) != null) 
    		handlePureXML  =  value.toLowerCase().equals("true");
    	if ((value=(String) param.get("namespace")) != null) 
    		useNameSpace  =  value.toLowerCase().equals("true");
    	if ((value=(String) param.get("elementValueKey")) != null && !value.equals("")) 
    		elementValueKey  =  value;
  	  	if ((value=(String) param.get("comment")) != null) 
  		  includeComment  =  value.toLowerCase().equals("true");
  	  	if ((value=(String) param.get("commentKey")) != null && !value.equals("")) 
  		  commentKey  =  value;
  	  	if ((value=(String) param.get("charset")) != null) 
  		  cs  =  Charset.forName(value);
    }
    
    /**
     * Builds a fresh handler and parser over the stream on each call, so event state from an
     * earlier run is dropped.
     */
    protected void init() {
		super.init();
		parserConfig = null;
		handler = new MapHandler(this);
        try {
            parserConfig = new XML11Configuration();
            // do not follow include directives, nor resolve external entities or external DTDs
            parserConfig.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserConfig.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserConfig.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parserConfig.setInputSource(new XMLInputSource(null, null, null, in, cs==null? null : cs.name()));
            parserConfig.setDocumentHandler(handler);
        } catch (Exception e) {
            // Any setup failure, including an unrecognised feature name, is rethrown as
            // MapIOException.
            throw new MapIOException("Unable to instantiate XML parser configuration: ", e);
        }		
	}
    
    @Override
    protected int getType() throws IOException {
    	boolean parseMore=true;
    	try {
    		// parse(false) advances the document one step per call and returns false once it is
    		// exhausted; the loop stops as soon as a callback has queued an entry, so entries are
    		// produced lazily.
    		for(; parseMore && pipe.isEmpty() ; parseMore = parserConfig.parse(false));
        } catch (Exception e) {
        	throw new RuntimeException("Unable to parse the document:" + e);
        }
    	// An empty queue here means the document ended with nothing left to read, which is
    	// reported as EOFException.
    	if (pipe.isEmpty())
    		throw new EOFException();
    	// The queue hands back the entry itself rather than its value, so the type and key stay
    	// available to getKey.
    	currentElement = (MapElementQueue.MapElementQueueEntry) pipe.get();
    	return currentElement.type;
    }
    
    @Override
    protected String getKey() throws IOException {
		return currentElement.key;
	}

	@Override
    protected int getReference() throws IOException {
    	// Reference entries carry their index as decimal text; any other text throws
    	// NumberFormatException.
    	return Integer.parseInt((String) currentElement.data);
    }

	@Override
    protected Object getValue() throws IOException {
        return currentElement.data;
    }
    
    private static class MapHandler extends DefaultHandler implements XMLDocumentHandler {

        private final int OP_INIT = 0;
        private final int OP_START = 1;
        private final int OP_CHAR = 2;
        private final int OP_END = 3;
        private final int OP_ATTRIB = 4;        
        private final int OP_COMMENT = 5;        
        /**
         * Records the last event that changed the output state; whitespace-only text outside CDATA
         * leaves it unchanged.
         */
        private int lastOp = OP_INIT;
        private String lastKey;
        /**
         * True while an element without attributes has been started but not yet queued, because
         * its name may become a leaf key or the key that opens nested content.
         */
        private boolean hasPendingElement = false;
        private StringBuffer characters;
        private boolean isCDATA = false;
        private boolean spaceBefore = false;
        private XMLDocumentSource documentSource;
        
        private final XMLMapInputStream outer;
        
        private MapHandler(XMLMapInputStream outer) {
        	this.outer = outer;
		}

		public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext, Augmentations augs) throws XNIException {
        }

        public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) throws XNIException {
        }

        public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) throws XNIException {
        }

        public void comment(XMLString text, Augmentations augs) throws XNIException {
        	// Comments are dropped unless enabled; when kept, any held element and gathered text
        	// are queued first so the comment keeps its place in the document order.
        	if (outer.includeComment) {
	            checkPendingElement();	
	            outer.pipe.add(1, outer.commentKey, outer.handlePureXML? new Comment(text.toString()) : text.toString());
	            lastOp = OP_COMMENT;
        	}
        }

        public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
        }

        public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
            checkPendingElement();
            
            // With namespaces on, the prefixed raw name is the key; otherwise only the local part
            // is used.
            lastKey = outer.useNameSpace ? element.rawname : element.localpart;
            
            // Attributes force the nested form at once: a type 2 entry with the element name, then
            // one type 1 entry per attribute.
            if (attributes.getLength()>0) {
            	outer.pipe.add(2, lastKey, null);
            	for (int i=0; i<attributes.getLength(); ++i) 
            		outer.pipe.add(1, outer.useNameSpace ? attributes.getQName(i) : attributes.getLocalName(i), outer.handlePureXML? new Attribute(attributes.getValue(i)) : attributes.getValue(i));
            	lastOp = OP_ATTRIB;
                hasPendingElement = false;
            }
            else {
	            // Without attributes the element is held back until the next event decides its
	            // form.
	            lastOp = OP_START;
	            hasPendingElement = true;
            }
        }

        /**
         * For example, <a/> becomes a single type 1 entry a with empty text, while <a k="v"/>
         * becomes type 2 a, type 1 k, then type 128.
         */
        public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
            startElement(element, attributes, augs);
            if (hasPendingElement) 	outer.pipe.add(1, outer.useNameSpace ? element.rawname : element.localpart, "");
            else 					outer.pipe.add(128, null, null);
            lastOp = OP_END;
            hasPendingElement = false;
        }

        public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augs) throws XNIException {
        }

        public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
        }

        public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
        }

        public void characters(XMLString text, Augmentations augs) throws XNIException {
            // A fresh buffer starts only when text follows a non-text event, so adjacent chunks
            // accumulate in one buffer.
            if (lastOp != OP_CHAR) 
                characters = new StringBuffer();
            // CDATA is kept verbatim. Other text is trimmed, whitespace-only chunks are dropped,
            // and chunks are joined by one space where whitespace stood between them, e.g.
            // "  a \n" then " b" gives "a b", while "AT", "&" and "T" give "AT&T".
            if (isCDATA) {
                characters.append(text.toString());
                lastOp = OP_CHAR;
            }
            else {
                String raw = text.toString();
                String txt = raw.trim();
                if (!txt.equals("")) {
                	// A separator goes in only between two kept chunks, when whitespace ended the
                	// previous chunk or starts this one.
                	if (lastOp == OP_CHAR && (spaceBefore || !raw.startsWith(txt))) 
                		characters.append(" ");
                    characters.append(txt);
                    lastOp = OP_CHAR;
                }
                // A whitespace-only chunk sets spaceBefore if it has any characters; a chunk with
                // content sets it from its own trailing whitespace.
                spaceBefore = txt.equals("") ? spaceBefore || raw.length() > 0 : !raw.endsWith(txt);
            }
        }

        public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
        }

        public void endElement(QName element, Augmentations augs) throws XNIException {
            // Traces: <a>x</a> gives type 1 a="x"; <a></a> gives type 2 a then 128; <a k="v">t</a>
            // ends with type 129 holding t under elementValueKey; an element whose children were
            // already queued ends with 128.
            if (hasPendingElement) {
            	if (lastOp == OP_START) {
            		outer.pipe.add(2, lastKey, null);
            		outer.pipe.add(128, null, null);
            	}
            	else
            		outer.pipe.add(1, lastKey, characters.toString());
            }
            else {
            	if (lastOp == OP_CHAR) 
            		outer.pipe.add(129, outer.elementValueKey, outer.handlePureXML? new ElementValue(characters.toString()) : characters.toString());
            	else
                	outer.pipe.add(128, null, null);
            }
            lastOp = OP_END;
            hasPendingElement = false;
        }

        public void startCDATA(Augmentations augs) throws XNIException {
            isCDATA = true;
        }

        public void endCDATA(Augmentations augs) throws XNIException {
            isCDATA = false;
        }

        public void endDocument(Augmentations augs) throws XNIException {
        }
        
        public void setDocumentSource(XMLDocumentSource source) {
        	documentSource = source;
        }

        public XMLDocumentSource getDocumentSource() {
            return documentSource;
        }
        
        /**
         * Runs before any new child or kept comment: a held element is queued as type 2 with its
         * name, and text gathered so far becomes a type 1 entry under elementValueKey, so <a>t<b/>
         * yields type 2 a, then type 1 elementValueKey="t", before b.
         */
        public void checkPendingElement() {
            if (lastOp == OP_START) 
                outer.pipe.add(2, lastKey, null);
            else if (lastOp == OP_CHAR) { 
                if(hasPendingElement) 
                	outer.pipe.add(2, lastKey, null);
                outer.pipe.add(1, outer.elementValueKey, outer.handlePureXML? new ElementValue(characters.toString()) : characters.toString());
            }
            hasPendingElement = false;
        }
    }

    /**
     * Entries are MapElementQueueEntry because newEntry is overridden, which add relies on when it
     * casts tail.
     */
    private class MapElementQueue extends CircularQueue {

        static final long serialVersionUID = -5227520469374622408L;

        /**
         * Stores the value first so the base class creates the tail entry, then stamps type and
         * key on that entry.
         */
        public boolean add(int type, String key, Object o) {
            super.add(o);
            ((MapElementQueueEntry)this.tail).type = type;
            ((MapElementQueueEntry)this.tail).key = key;
            return true;
        }
        
        public Object get() {
            return super.getEntry();
        }
        
        public class MapElementQueueEntry extends CircularQueue.CircularQueueEntry {
            public int type;
            public String key;
            
            public MapElementQueueEntry(Object value) {
                super(value);
            }
        }
        
        public LinkedList.Entry newEntry(Object value) {
            return new MapElementQueueEntry(value);
        }
    }
}
