package org.dorrilin.io;

/**
 * The positions that the map streams keep while they read or write nested elements.
 */
public class MapStream {

	/**
	 * The chain of open elements, from a root position with a null key to the last one opened.
	 */
	public static class Path {

		private Position root = new Position(null, 0, null);
		private Position last = root;

		public Position getRoot() {
			return root;
		}

		public Position getLast() {
			return last;
		}

		public void add(String key) {
			add(key, 0);
		}

		/**
		 * Opens a position under the last one.
		 */
		public void add(String key, int index) {
			last.child = new Position(key, index, last);
			last = last.child;
		}

		/**
		 * Closes the last position and returns it; returns null when only the root is left.
		 */
		public Position pop() {
			if (last == root)
				return null;
			Position closed = last;
			last = closed.parent;
			last.child = null;
			return closed;
		}

		/**
		 * The path text of a position from the root, such as "/doc/item".
		 */
		public String getKey(Position position) {
			return getKey(root, position);
		}

		/**
		 * The path text of to below from; "" when to is null.
		 */
		public String getKey(Position from, Position to) {
			StringBuffer sb = new StringBuffer();
			for (Position p = to; p != null && p != from && p.hasPrevious(); p = p.parent)
				sb.insert(0, "/" + p.key);
			return sb.toString();
		}

		/**
		 * The path text of the last position.
		 */
		public String getReference() {
			return getKey(last);
		}

		public static class Position {

			public final String key;
			private int index;
			private Position parent;
			private Position child;

			private Position(String key, int index, Position parent) {
				this.key = key;
				this.index = index;
				this.parent = parent;
			}

			public int getIndex() {
				return index;
			}

			public boolean hasPrevious() {
				return parent != null;
			}

			public Position previous() {
				return parent;
			}

			/**
			 * True while a child of this position is open.
			 */
			public boolean hasNext() {
				return child != null;
			}

			public Position next() {
				return child;
			}
		}
	}

	/**
	 * Marks a position and, optionally, the key of an element to stop at.
	 */
	public static class BookMark {

		private Path.Position position;
		private Object key;

		public BookMark(Path.Position position, Object key) {
			this.position = position;
			this.key = key;
		}

		public boolean match(String elementKey) {
			return key != null && key.equals(elementKey);
		}

		/**
		 * True when the marked position has no open child any more.
		 */
		public boolean match() {
			return !position.hasNext();
		}

		public boolean isValid() {
			return key != null;
		}
	}
}
