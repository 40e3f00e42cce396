package org.dorrilin.util;

import java.util.Collection;
import java.util.Map;

/**
 * An ordered map that may hold several values under one key. A key may be a path such as "a/b",
 * which names key b in the map held under key a.
 */
public interface HierarchicalMap extends Map {

	/**
	 * Appends a pair, so one key may hold several values. Missing levels of the path are created.
	 */
	public void add(String key, Object value);

	/**
	 * Appends a new empty map under the path and returns it.
	 */
	public HierarchicalMap add(String key);

	/**
	 * Returns every value under the last key of the path in order, or null when there is none.
	 */
	public Collection getAll(String key);

	/**
	 * Returns a new empty map of the same class.
	 */
	public HierarchicalMap newInstance();
}
