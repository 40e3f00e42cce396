/*
 * Writes HierarchicalMap trees as start, value, reference and end events that subclasses encode.
 * The first write wraps the target stream and starts the document. path tracks the open elements,
 * so later writes can continue inside them or close back to a chosen position. With checkRecursive
 * on, each written object gets an index in reference and an identity entry in refereedList, so an
 * object met again is written as a reference to that index.
 */
package org.dorrilin.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;

import net.iharder.Base64;

import org.dorrilin.util.HierarchicalMap;

public abstract class AbstractMapOutput implements MapOutput {
	
	public static final boolean AUTOCOMMIT_ON = true;
	public static final boolean AUTOCOMMIT_OFF = false;

	private OutputStream drain;

	OutputStream out;
	
	MapStream.Path path = new MapStream.Path();
	
	boolean checkRecursive = true;
	
	boolean validate = false;
	
	boolean compress = true;
	
	boolean base64 = false;
	
	private boolean initialized = false;
	
	private String pathSeparator = "/";
	
	/**
	 * Indexed by write order: each entry holds the path reference of a written map or value, or
	 * null for an element opened from a path string. refereedList maps each written object, by
	 * identity, to its index here.
	 */
	private ArrayList reference = new ArrayList();
	private IdentityHashMap refereedList = new IdentityHashMap();
	
	public AbstractMapOutput(OutputStream out) {
		drain = out;
	}
	
	public void init(String settings){
		init((HierarchicalMap) new XMLMapInputStream(new ByteArrayInputStream(settings.getBytes())).readMap().get("Param"));
	}
	/**
	 * Missing keys keep the current values; compress and recursive stay on unless the value is
	 * "false" in any case, while validate and base64 need "true".
	 */
	public void init(HierarchicalMap settings) {
		String s = (String)settings.get("validate");
		if (s != null) validate = s.toLowerCase().equals("true");
		
		s = (String)settings.get("compress");
		if (s != null) compress = !s.toLowerCase().equals("false");
		
		s = (String)settings.get("recursive");
		if (s != null) checkRecursive = !s.toLowerCase().equals("false");
		
		s = (String)settings.get("base64");
		if (s != null) base64 = s.toLowerCase().equals("true");
		
		s = (String)settings.get("pathSeparator");
		if (s != null && !s.equals("")) pathSeparator = s;
	}
	
	/**
	 * Deflate wraps base64, so written bytes are compressed first and the compressed bytes are
	 * base64 encoded before reaching drain.
	 */
	void init() {
		initialized = true;
		
		out = drain;
		
		if (base64) out = new Base64.OutputStream(out);
		if (compress) out = new DeflaterOutputStream(out);
		
	}


	public MapOutput writeMap(String elementPath) throws MapIOException {
		writeMap(path.getRoot(), elementPath, null);

		return this;
	}
	
	public MapOutput writeMap(HierarchicalMap map) throws MapIOException {
		writeMap(path.getRoot(), null, map);

		return this;
	}
	
	public MapOutput writeMap(Object rootElement, HierarchicalMap map) throws MapIOException {
		writeMap(path.getRoot(), rootElement, map);
		
		return this;
	}

	/**
	 * Closes back to rootKey while keeping it open, moves to rootElement, then writes the map
	 * there. The map is registered before its entries, so a reference to it from inside gets its
	 * index.
	 */
	protected MapStream.Path.Position writeMap(MapStream.Path.Position rootKey, Object rootElement, HierarchicalMap map) throws MapIOException {
		try {
			if(!initialized)  {
				init();
				startDocument();
			}
			closeExclude(rootKey);
			
			MapStream.Path.Position currentPosition = setPosition(rootKey, rootElement);

			if(map!=null){
				if(checkRecursive) {
					refereedList.put(map, new Integer(reference.size()));
					reference.add(path.getReference());
				}				
							
				// Passing true leaves the last-entry chain open, so a later write at this position
				// carries on inside it.
				auxWriteMap(map,true);
			}
		    
			return currentPosition;
		} catch (Exception e) {
			throw new MapIOException("Error while writing HierarchicalMap to: " + drain.toString() + " - ",e);
		}		
	}
	
	private MapStream.Path.Position setPosition(MapStream.Path.Position startPosition, Object element) throws IOException {
		
		if(element==null) return startPosition;
		
		MapStream.Path.Position position = startPosition;
		String elementString = element.toString();
		String key = null;
		
		// Each token is one level; for example "a/b/c" with separator "/" gives a, b and c. The
		// loop walks the existing path while the tokens match its keys.
		StringTokenizer st = new StringTokenizer(elementString, pathSeparator);
		while (st.hasMoreTokens() && position.hasNext()) {
			key = st.nextToken();
			
			position = position.next();
			if(!key.equals(position.key)) {
				break;
			}
		}
		
		// key is set once at least one token was compared with the path; elements down to that
		// position are closed, and the key is opened again at the position's index.
		if(key != null) {
			closeElements(position);
			openElement(key, position.getIndex());
			
			if(checkRecursive) {
				// A null slot makes reference indexes also count elements opened from a path,
				// which have no object.
				reference.add(null);
			}
		}
		if(position.hasNext()) {
			closeElements(position);
		}
		
		while (st.hasMoreTokens()) {
			openElement(st.nextToken(), 0);
			if(checkRecursive) {
				reference.add(null);
			}
		}
		
		return path.getLast();
	}

	private void auxWriteMap(HierarchicalMap map, boolean aux) throws IOException {
		Iterator it = map.entrySet().iterator();
		int i = 0;
		
		while (it.hasNext()) {
			
			Map.Entry me = (Map.Entry)it.next();
			String key = (String)me.getKey();
			Object value = me.getValue();
			
			// The last entry's flag becomes the end bit of its element: for a nested {x=1, y=2}, x
			// is written unfinished and y finished.
			boolean endOfElement = !it.hasNext();

			Object r = checkRecursive? refereedList.get(value) : null;
			if(r==null) {
				// the map or list is not refereeded			
				if(value instanceof HierarchicalMap) {
					//the element is a dictionary
	
					openElement(key, i);
					
					if(checkRecursive) {
						refereedList.put(value, new Integer(reference.size()));
						reference.add(path.getReference());
					}

					// The flag passed down stays true only along the last-entry chain of the top
					// map; those elements are left open, and their values carry no end mark.
					auxWriteMap((HierarchicalMap)value, aux && endOfElement);
	
					if(!(aux && endOfElement)) {
						closeElement(!aux && endOfElement);
					}
				}else{
					
					// refereedList keys on the original value, not the replaced one, so a repeated
					// value is still detected when replace returns a new object.
					elementValue(key, replace(value), aux?false:endOfElement);
					
					if(checkRecursive) {
						refereedList.put(value, new Integer(reference.size()));
						reference.add(path.getReference());
					}
				}
			} else {
				
				//the element is a reference to an index already stored. 						
				int refIndex = ((Integer)r).intValue();
				
				elementReference(key, value, reference.get(refIndex).toString(), refIndex, !aux && endOfElement);
			}

			i++;
		}
	}

	private void openElement(String name, int index) throws IOException {
		startElement(name);
		path.add(name, index);
	}
	
	private MapStream.Path.Position closeElement(boolean finished) throws IOException {
		MapStream.Path.Position currentPosition = path.pop();
		if(currentPosition!=null) endElement(currentPosition.key, finished);
		
		return currentPosition;
	}
	
	/**
	 * The stopper itself is closed too, because the check comes after each pop; a null stopper
	 * closes every element and then ends the document.
	 */
	protected void closeElements(MapStream.Path.Position stopper) throws IOException{
		MapStream.Path.Position currentPosition;	

		do {
			currentPosition = closeElement(true);
		} while(currentPosition != null && !(currentPosition.equals(stopper)));
		
		if( stopper == null ) endDocument();
	}

	/**
	 * Unlike closeElements, this stops before closing stopper and leaves it open as the place for
	 * the next write.
	 */
	protected void closeExclude(MapStream.Path.Position stopper) throws IOException{
		MapStream.Path.Position currentPosition;	
		
		currentPosition = path.getLast();

		while( currentPosition.hasPrevious() && !(currentPosition.equals(stopper))) {
			currentPosition = currentPosition.previous();
			closeElement(true);
		} 

	}
	
	public void close() {
		flushAll();
		try {
			out.close();
		} catch (IOException e) {
			throw new MapIOException("Error while writing HierarchicalMap. Exception thrown while closing: " + out.toString() + " - " ,e);
		}
	}
	
	/**
	 * Writes out what is buffered; open elements stay open and the document goes on.
	 */
	public void flush() {
		try {
			if (!initialized) writeMap(path.getRoot(), null, null);
			out.flush();
		} catch (IOException e) {
			throw new MapIOException("Error flushing: " + out.toString() + " - ",e);
		}
	}
	
	public void flushAll() {
		flush(null);
	}
	
	protected void flush(MapStream.Path.Position stopper) {
		//closes the open elements so the tags are coherent when flushing
		try {
			if (!initialized) writeMap(path.getRoot(), null, null);
			
			closeElements(stopper);
			
			out.flush();
		} catch (IOException e) {
			throw new MapIOException("Error flushing: " + out.toString() + " - ",e);
		}		
	}
	
	public Object replace(Object value) {
		return value;
	}	

	
	protected abstract void startElement(String key) throws IOException;

	protected abstract void endElement(String key, boolean finished) throws IOException;

	protected abstract void elementValue(Object key, Object value, boolean finished) throws IOException;

	protected abstract void elementReference(String key, Object value, String refElement, int refIndex, boolean finished) throws IOException ;
	
	protected abstract void startDocument() throws IOException;

	protected abstract void endDocument() throws IOException;


}
