package org.dorrilin.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;

import net.iharder.Base64;

import org.dorrilin.util.BasicHierarchicalMap;
import org.dorrilin.util.HierarchicalMap;

public abstract class AbstractMapInput implements MapInput {
	
	private InputStream source;
	
	InputStream in;
	
	MapStream.Path path = new MapStream.Path();

	
	private boolean initialized = false;
		
	boolean checkRecursive = true;
	
	boolean validate = false;
	
	boolean compress = true;
	
	boolean base64 = false;

	private int lastType = 0;
	
	private String lastKey = null;
	
	MapStream.Path.Position current;
	
	private HierarchicalMap defaultMap = new BasicHierarchicalMap();
	private HierarchicalMap baseMap;

	private ArrayList reference = new ArrayList();

	
	public AbstractMapInput(InputStream in) {
		this.source = in;
	}
	
	public void init(String settings){
		init((HierarchicalMap) new XMLMapInputStream(new ByteArrayInputStream(settings.getBytes())).readMap().get("Param"));
	}
	
	public void init(HierarchicalMap settings) {
		
		String s = (String)settings.get("validate");
		if (s != null) validate = s.toLowerCase().equals("true");
		
		s = (String)settings.get("compress");
		if (s != null) compress = !s.toLowerCase().equals("false");
		
		s = (String)settings.get("base64");
		if (s != null) base64 = s.toLowerCase().equals("true");
	}

	protected void init() {
		initialized = true;
		
		in = source;
		
		if (base64) in = new Base64.InputStream(in);
		if (compress) in = new InflaterInputStream(in);
		
		setBaseMap(defaultMap);
	}
	
	public HierarchicalMap readMap() throws MapIOException {
		return readMap(path.getRoot(), null, null, false);
	}
	
	public HierarchicalMap readMap(Object startElementKey) throws MapIOException {
		return readMap(path.getRoot(), startElementKey, null, false);
	}
	
	public HierarchicalMap readMap(Object startElementKey, Object endElementKey) throws MapIOException {
		return readMap(path.getRoot(), startElementKey, endElementKey, false);
	}
	
	public HierarchicalMap readMapUntil() throws MapIOException {
		return readMap(path.getRoot(), null, null, true);
	}
	
	public HierarchicalMap readMapUntil(Object endElementKey) throws MapIOException {
		return readMap(path.getRoot(), null, endElementKey, false);
	}
	
	protected HierarchicalMap readMap(MapStream.Path.Position rootKey, Object startElementKey, Object endElementKey, boolean readFast) throws MapIOException{
		HierarchicalMap map = null;
		try {
			if (!initialized) {
				init();
				current = path.getRoot();
			}
			
			if(startElementKey == null && !readFast) {
				
				current = rootKey;
			} else {
				//search for the start element or,
				// if readFast=true, for the next dictionary element
				map = getBaseMap().newInstance();
				if(checkRecursive) {
					
					reference.add(map);
				}
				
				if(!auxReadMap(map, rootKey, new MapStream.BookMark(rootKey, startElementKey), readFast)) {
					return map.size() == 0 ? null : map;
				}
				
				if(readFast) {
					if(map.size() == 0) {
						String key = nextKey();
						map.add(key);
						path.add(key);
						
						current = path.getLast();
					}
					
					return map;
				}
				
				path.add(nextKey());
				
				current = path.getLast();
			}
			
			map = getBaseMap().newInstance();
			if(checkRecursive) {
				
				reference.add(map);
			}

			if (!auxReadMap(map, current, new MapStream.BookMark(current, endElementKey), readFast) && map.size() == 0) {
				map = null;
			}
			
			return map;
		} catch (EOFException e) {
			if(map != null && map.size() == 0) {
				map = null;
			}
			
			return map;
		} catch (IOException e) {
			throw new MapIOException("Error while reading HierarchicalMap from: " + source.toString() + " - ",e);
		}
	}
	
	private boolean auxReadMap(HierarchicalMap map, MapStream.Path.Position rootKey, MapStream.BookMark mark, boolean readFast) throws IOException{
		Object value = null;
		boolean readElement = false;

		for (boolean lastElement = false; !lastElement ;) {
			int type = nextType();
			
			// bit 0x80 marks the end of an element, the low bits hold the element type
			lastElement = (type & 0x80) == 128;

			type = type & 0xf;
			if (type != 0) {
				String key = nextKey();
				
				if (type == 2) {

					if( readFast || mark.match(key)){
						//a element tread as dictionary finished the recursive search
						lastType = type;
						lastKey = key;
						readElement = true;
						break;									
					} else {
	
						path.add(key);
						
						
						value = map.newInstance();
						if(checkRecursive) {
	
							reference.add(value);
						}										
						
						
						map.add(key, value);

						readElement = auxReadMap((HierarchicalMap)value, rootKey, mark, readFast);
					}
				} else if (type == 3) {

					//find the reference Value
					if (!checkRecursive) { 
						throw new MapIOException("Reference found while reading without checkRecursive option.");
					}
					value = reference.get(getReference());
					map.add(key, value);
				} else {
					value = replace(getValue());
					
					if(checkRecursive) {
						//add to the checkRecursive dictionary

						reference.add(value);
					}
					map.add(key, value);
				}
			}
			
			if(readElement) {
				//we have finished reading the value and it is a dictionary, this means the current element to be read is a dictionary and is about to end
				//the next value to be read is then the current value to be read on the last recursion level of this dictionary
				break;
			}	
			
			if(lastElement) {
				// we are at the end of the current element se again we must return to the upper elevel
				path.pop();
				if (mark.match()) break;
				if (readFast || (value == null && mark.isValid())) lastElement = false;
			}
			
		}
		
		return readElement;
	}
	
	private int nextType() throws IOException {
		return lastKey!=null? lastType : getType();
	}
	
	private String nextKey() throws IOException {
		String key;
		if(lastKey != null) {
			key = lastKey;
			lastKey = null;
		} else {
			key = getKey();
		}
		
		return key;
	}

	
	protected abstract int getReference() throws IOException;
	
	protected abstract Object getValue() throws IOException;
	protected abstract int getType() throws IOException;
	protected abstract String getKey() throws IOException;
	
	public void close() throws MapIOException {
		if (in == null) in = source;
		try {
			in.close();
		} catch (IOException e) {
			throw new MapIOException("Error while reading HierarchicalMap. Exception thrown while closing: " + in.toString() + " - ",e);
		}
	}
	
	/**
	 * A method to receive the object Read and return another Object instead. This will not be called 
	 * on dictionary elements
	 */
	public Object replace(Object value) {
		return value;
	}
	
	public HierarchicalMap getBaseMap() {
		return baseMap;
	}

	public void setBaseMap(HierarchicalMap elementMap) {
		this.baseMap = elementMap;
	}


}
