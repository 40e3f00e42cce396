/*
 * Keeps every pair in one list, so duplicate keys and insertion order survive. A key containing
 * '/' is split at its first slash: the head names a level map, and the rest is resolved inside
 * that map, recursively. add always appends, while put and get act on the first pair with the key.
 * Each of them goes through level to find or create the intermediate map. entrySet exposes the
 * list itself, so AbstractMap's size, toString and remove work directly on it.
 */
package org.dorrilin.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * HierarchicalMap kept as a list of pairs in insertion order. The levels of a path are the first
 * maps found under each of its keys.
 */
public class BasicHierarchicalMap extends AbstractMap implements HierarchicalMap {

	/**
	 * Holds one SimpleEntry per pair, including repeated keys, in the order they were added.
	 */
	private ArrayList entries = new ArrayList();

	public void add(String key, Object value) {
		// Only the first slash splits, so for "a/b/c" the map under "a" receives "b/c" and splits
		// it again.
		int pos = key.indexOf('/');
		if (pos >= 0)
			level(key.substring(0, pos), true).add(key.substring(pos + 1), value);
		else
			entries.add(new AbstractMap.SimpleEntry(key, value));
	}

	public HierarchicalMap add(String key) {
		HierarchicalMap map = newInstance();
		// Goes through add(String, Object), so a path key places the new map inside the nested
		// level.
		add(key, map);
		return map;
	}

	public Object get(Object key) {
		if (key == null)
			return null;
		String path = key.toString();
		// A missing level yields null instead of being created, so reading never changes the map.
		int pos = path.indexOf('/');
		if (pos >= 0) {
			HierarchicalMap map = level(path.substring(0, pos), false);
			return map == null ? null : map.get(path.substring(pos + 1));
		}
		Map.Entry entry = first(path);
		return entry == null ? null : entry.getValue();
	}

	public Collection getAll(String key) {
		int pos = key.indexOf('/');
		if (pos >= 0) {
			HierarchicalMap map = level(key.substring(0, pos), false);
			return map == null ? null : map.getAll(key.substring(pos + 1));
		}
		ArrayList values = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (key.equals(entry.getKey()))
				values.add(entry.getValue());
		}
		// An empty result becomes null, which is what the interface promises.
		return values.isEmpty() ? null : values;
	}

	public Object put(Object key, Object value) {
		String path = key.toString();
		int pos = path.indexOf('/');
		if (pos >= 0)
			return level(path.substring(0, pos), true).put(path.substring(pos + 1), value);
		// Only the first pair with the key is replaced: put("a/b", "one") returns "1" and leaves
		// b=2 as it was.
		Map.Entry entry = first(path);
		if (entry != null)
			return entry.setValue(value);
		entries.add(new AbstractMap.SimpleEntry(path, value));
		return null;
	}

	public HierarchicalMap newInstance() {
		try {
			// Needs an accessible no-argument constructor on the runtime class; any failure is
			// rethrown as an unchecked exception.
			return (HierarchicalMap) getClass().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public Set entrySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				// Handing out the list's own iterator lets AbstractMap.remove delete the first
				// matching pair in place.
				return entries.iterator();
			}

			public int size() {
				return entries.size();
			}
		};
	}

	private Map.Entry first(String key) {
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (key.equals(entry.getKey()))
				return entry;
		}
		return null;
	}

	/**
	 * The first map under key; when there is none, a new one is appended if create is set.
	 */
	private HierarchicalMap level(String key, boolean create) {
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (key.equals(entry.getKey()) && entry.getValue() instanceof HierarchicalMap)
				return (HierarchicalMap) entry.getValue();
		}
		// Pairs whose value is not a map are skipped. After add("a", "text"), a path starting with
		// "a/" therefore still reaches the earlier map, or appends a new one when none exists.
		return create ? add(key) : null;
	}
}
