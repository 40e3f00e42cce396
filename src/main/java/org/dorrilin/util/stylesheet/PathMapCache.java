/*
 * Builds, for each script, a map from every substitution name to the iteration path it appears
 * under, and caches it in the caller's Hashtable keyed by script. Top-level substitutions get the
 * empty path. Nested ones get the slash-joined root paths of their enclosing iterations. Each new
 * map is created through baseMap.newInstance.
 */
package org.dorrilin.util.stylesheet;

import java.util.Hashtable;
import java.util.Iterator;

import org.dorrilin.util.BasicHierarchicalMap;
import org.dorrilin.util.HierarchicalMap;

class PathMapCache {
	private Hashtable cache;
	private HierarchicalMap baseMap;
	public PathMapCache(Hashtable cache) {
		this.cache = cache;
		this.baseMap = new BasicHierarchicalMap();
	}

	/**
	 * Creates a <code>HierarchicalMap</code> that represents the
	 * cross reference of the substitutions used on a script and the
	 * iteration paths they are used in. Results are cached per script.
	 * 
	 * @return cross-reference <code>HierarchicalMap</code>
	 */	
	public HierarchicalMap getSubstitutionCrossReferenceMap(Script script) {
		HierarchicalMap map = (HierarchicalMap) cache.get(script);
		if (map != null)
			return map;
		else {
			synchronized (cache) {
				map = baseMap.newInstance();
				if (script != null) {
					Branch scriptBranch = script.getBranch();
					for (Iterator iter = scriptBranch.iterator(); iter.hasNext();) {
						Object obj = iter.next();
						// The name test matches only that exact class, not its subclasses.
						if (obj.getClass().getName().equals("org.dorrilin.util.stylesheet.Substitution"))
							map.add(obj.toString(), "");
						if (StylesheetParentNode.class.isInstance(obj))
							processParent(map, "", obj);
					}
				}
				cache.put(script, map);
			}
		}
		return map;
	}

	private void processParent(HierarchicalMap map, String path, Object obj) {
		StylesheetParentNode parent = (StylesheetParentNode) obj;
		Iterator iter = parent.iterator();
		// Only Iteration parents extend the path; with nested iterations whose root paths are a
		// and b, a substitution inside them gets /a/b.
		if (Iteration.class.isInstance(parent))
			path = path + "/" + parent.getRootPath();
		while (iter.hasNext()) {
			obj = iter.next();
			if (StylesheetParentNode.class.isInstance(obj))
				processParent(map, path, obj);
			else {
				// Children that are not parent nodes are assumed to be Branches.
				Branch branch = (Branch) obj;
				for (Iterator branchIter = branch.iterator(); branchIter.hasNext();) {
					obj = branchIter.next();
					if (StylesheetParentNode.class.isInstance(obj))
						processParent(map, path, obj);
					else if (obj.getClass().getName().equals("org.dorrilin.util.stylesheet.Substitution")) {
						if (!obj.toString().startsWith("/^"))
							map.add(obj.toString(), path);
						else {
							// A leading /^ is stripped before recording, so /^title is added as
							// title.
							StringBuffer sb = new StringBuffer(obj.toString());
							sb.delete(0, 2);
							map.add(sb.toString(), path);
						}

					}
				}
			}
		}
	}
}
