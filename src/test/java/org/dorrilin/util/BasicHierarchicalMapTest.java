/*
 * Checks path handling in BasicHierarchicalMap: a path reaches only the first map under its head
 * key, and put and remove act on the first matching pair.
 */
package org.dorrilin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BasicHierarchicalMapTest {

	@Test
	public void pathsReachTheFirstMapUnderEachKey() {
		HierarchicalMap map = new BasicHierarchicalMap();
		map.add("a/b", "1");
		map.add("a", "text");
		map.add("a/b", "2");
		map.add("a").add("b", "3");
		// The plain "text" pair does not hide the first map, so the second a/b joins b=1 there.
		assertEquals("{a={b=1, b=2}, a=text, a={b=3}}", map.toString());
		assertEquals("1", map.get("a/b"));
		assertEquals("[1, 2]", map.getAll("a/b").toString());
		assertNull(map.get("a/b/c"));
		assertNull(map.getAll("x"));
		assertNull(map.get(null));

		assertEquals("1", map.put("a/b", "one"));
		assertNull(map.put("c", "new"));
		map.remove("a");
		assertEquals("{a=text, a={b=3}, c=new}", map.toString());
		assertEquals(3, map.size());
	}
}
