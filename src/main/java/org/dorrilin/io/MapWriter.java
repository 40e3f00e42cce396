package org.dorrilin.io;

import org.dorrilin.util.HierarchicalMap;

/**
 * This class encapsulates an {@link AbstractMapOutput} and a specific position in its
 * {@link org.dorrilin.io.MapStream.Path Path}.<br><br>
 * 
 * It can be used in a recursive way <code>MapWriter writer = new MapWriter(...); writer.writeMap(...).writeMap(...)</code><br>
 * Method {@link MapWriter#writeMap(String) writeMap(String key)} writes a key at the reference position and 
 * {@link MapWriter#writeMap(HierarchicalMap) writeMap(HierarchicalMap map)} writes a map at the reference position. 
 * {@link MapWriter#writeMap(Object, HierarchicalMap) } is a combination of the previous two. 
 * When the write moves to a different position, a new MapWriter for that position is returned.
 */

public class MapWriter implements MapOutput {

	private AbstractMapOutput mout;	
	private MapStream.Path.Position reference;
	private MapStream.Path.Position current;
		
	public MapWriter(MapWriter w) {
		this(w.mout, w.reference);
	}
	
	public MapWriter(AbstractMapOutput mout) {
		this(mout, mout.path.getRoot());
	}
	
	private MapWriter(AbstractMapOutput mout, MapStream.Path.Position reference) {
		this.mout = mout;
		this.reference = reference;
		this.current = reference;
	}
	
	public void init(String settings) {
		mout.init(settings);
	}
	
	public void init(HierarchicalMap param) {
		mout.init(param);
	}
	
	public MapOutput writeMap(String key) throws MapIOException {
		return writeMap(reference, key, null);
	}
	
	public MapOutput writeMap(HierarchicalMap map) throws MapIOException {
		return writeMap(reference, null, map);
	}
	
	public MapOutput writeMap(Object key, HierarchicalMap map) throws MapIOException {
		return writeMap(reference, key, map);
	}
	
	/**
	 * Stores the position the output ended at. Returns a new writer anchored there when it differs
	 * from this writer's reference, otherwise returns this writer, so chained calls keep
	 * descending.
	 */
	private MapWriter writeMap(MapStream.Path.Position reference, Object key, HierarchicalMap map) throws MapIOException {
		this.current = mout.writeMap(reference, key, map);
		if (!reference.equals(this.current))	return new MapWriter(mout, current);
		else	return this;
	}
	
	public void flush() throws MapIOException {
		// When the reference has a following position, only output from that position on is
		// flushed; otherwise everything is flushed.
		if(reference != null && reference.hasNext())
			mout.flush(reference.next());
		else
			mout.flush();
	}
	
	public void close() throws MapIOException {
		mout.close();
	}
	
	public String getReferencePath() {
		return mout.path.getKey(reference);
	}
	
	public String getCurrentPath() {
		return mout.path.getKey(reference, current);
	}
	
	public boolean hasSamePath() {
		// Returns false, not an exception, when there is no reference.
		return reference==null? false : reference.equals(current);
	}
	
	public MapWriter newWriter() {
		return new MapWriter(this);
	}
	
	public MapWriter newCurrentWriter() {
		return newCurrentWriter(null);
	}
	
	public MapWriter newCurrentWriter(Object key) {
		// Writing the key first moves current to that key's position. Without a key, current is
		// whatever the last write left, and the reference if nothing was written yet.
		if (key!=null)	writeMap(key.toString());
		return new MapWriter(mout, current);
	}
	
	public MapWriter newLatestWriter() {
		// Anchors at the path's last position, which may differ from this writer's current.
		return new MapWriter(mout, mout.path.getLast());
	}
	
	public void flushAll() {
		mout.flushAll();
	}
}
