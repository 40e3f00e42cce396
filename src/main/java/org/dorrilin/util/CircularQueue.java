package org.dorrilin.util;

/**
 * A first in, first out queue: entries are added at the tail and taken from the head.
 */
public class CircularQueue extends LinkedList {

	static final long serialVersionUID = 6716253148632507154L;

	/**
	 * Removes and returns the first entry.
	 */
	public Entry getEntry() {
		Entry entry = head;
		head = entry.next;
		if (head == null)
			tail = null;
		return entry;
	}

	public static class CircularQueueEntry extends Entry {

		static final long serialVersionUID = 1872635478120358221L;

		public CircularQueueEntry(Object data) {
			super(data);
		}
	}
}
