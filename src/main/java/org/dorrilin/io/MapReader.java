/*
 * Gives several readers over one AbstractMapInput, each anchored at a path position that its reads
 * use as root. All readers share the same stream and path, so a read through any of them moves the
 * stream for all. After each read the reader records in current where the input stopped, and child
 * readers can be anchored from there.
 */
package org.dorrilin.io;

import org.dorrilin.util.HierarchicalMap;

public class MapReader implements MapInput{
	
	private AbstractMapInput min;
	private MapStream.Path.Position reference;
	private MapStream.Path.Position current;

	
	public MapReader(MapReader parent) {
		// A child reader keeps the parent's anchor, not its current position.
		this(parent.min, parent.reference);
	}
	
	public MapReader(AbstractMapInput min) {
		this(min, min.path.getRoot());
	}
	
	private MapReader(AbstractMapInput min, MapStream.Path.Position reference) {
		this.min = min;
		this.reference = reference;
		this.current = reference;
	}
	
	public void init(String settings){
		min.init(settings);
	}
	
	public void init(HierarchicalMap settings) {
		min.init(settings);
	}
	
	public HierarchicalMap readMap() throws MapIOException {
		return readMap(reference, null, null, false);
	}

	public HierarchicalMap readAllMap() throws MapIOException {
		return readMap(reference, null, null, false);
	}

	public HierarchicalMap readMap(Object rootElement) throws MapIOException {
		return readMap(reference, rootElement, null, false);
	}
	
	public HierarchicalMap readMap(Object rootElement, Object endElement) throws MapIOException {
		return readMap(reference, rootElement, endElement, false);
	}

	public HierarchicalMap readMapUntil() throws MapIOException {
		return readMap(reference, null, null, true);
	}

	public HierarchicalMap readMapUntil(Object endElement) throws MapIOException {
		return readMap(reference, null, endElement, false);
	}
	
	public void close() throws MapIOException {
		min.close();
	}

	public String getReferencePath() {
		return min.path.getKey(reference);
	}

	public String getCurrentPath() {
		return min.path.getKey(reference, current);
	}
	
	public boolean hasSamePath() {
		return reference==null?false:reference.equals(current);
	}
	
	public MapReader newReader() {
		return new MapReader(this);
	}
	
	public MapReader newCurrentReader() {
		return newCurrentReader(null);
	}
	
	/**
	 * Both maps read here are thrown away. The first call consumes entries up to key; the second,
	 * in fast mode, stops at the next dictionary element before the new reader is anchored at
	 * current.
	 */
	public MapReader newCurrentReader(Object key) {
		
		if(key!=null) {
			readMapUntil(key);
			readMapUntil();
		}
		
		
		return new MapReader(min, current);
	}

	
	/**
	 * Anchors at the deepest open position of the shared path rather than at this reader's
	 * current.
	 */
	public MapReader newLatestReader() {
		return new MapReader(min, min.path.getLast());
	}

	
	private HierarchicalMap readMap(MapStream.Path.Position rootKey, Object startElementKey, Object endElementKey, boolean readFast) {
		
		HierarchicalMap map = min.readMap(rootKey, startElementKey, endElementKey, readFast);

		// remember where the underlying input stopped reading
		current = min.current;
		
		return map;
	}

	@Override
	public HierarchicalMap getBaseMap() {
		return min.getBaseMap();
	}

	@Override
	public void setBaseMap(HierarchicalMap elementMap) {
		min.setBaseMap(elementMap);
	}


}
