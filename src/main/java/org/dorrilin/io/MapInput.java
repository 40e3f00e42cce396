/*
 * Reading side of the map streams: after optional init with settings, each readMap call reads the
 * next map from the stream, optionally bounded by a start or end element, and close releases the
 * stream.
 */
package org.dorrilin.io;

import org.dorrilin.util.HierarchicalMap;

public interface MapInput {
	
	public void init(String settings);
	
	public void init(HierarchicalMap settings);
	
	public HierarchicalMap readMap() throws MapIOException;

	public HierarchicalMap readMap(Object rootElement) throws MapIOException;
	
	public HierarchicalMap readMap(Object rootElement, Object endElement) throws MapIOException;
	
	public HierarchicalMap readMapUntil() throws MapIOException;

	public HierarchicalMap readMapUntil(Object endElement) throws MapIOException;

	public void close() throws MapIOException;

	public HierarchicalMap getBaseMap();

	public void setBaseMap(HierarchicalMap elementMap);

}
