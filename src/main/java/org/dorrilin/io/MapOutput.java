/*
 * Writing side of the map streams; each writeMap returns the output so calls can chain, and
 * flushAll or close end the written document.
 */
package org.dorrilin.io;

import org.dorrilin.util.HierarchicalMap;

public interface MapOutput {
	
	public void init(String settings);
	
	public void init(HierarchicalMap settings);
	
	public MapOutput writeMap(HierarchicalMap map) throws MapIOException;
	
	public MapOutput writeMap(Object rootElement, HierarchicalMap map) throws MapIOException;

	public MapOutput writeMap(String elementPath) throws MapIOException;
	
	public void flush();
	
	public void flushAll();

	public void close();

}
