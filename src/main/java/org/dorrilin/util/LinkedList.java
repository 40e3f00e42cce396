package org.dorrilin.util;

import java.io.Serializable;

/**
 * A singly linked list whose entries are made by newEntry, so subclasses can carry more data in
 * each entry.
 */
public class LinkedList implements Serializable {

	static final long serialVersionUID = 2581326314790441635L;

	protected Entry head;
	protected Entry tail;

	public boolean add(Object data) {
		Entry entry = newEntry(data);
		if (tail == null)
			head = entry;
		else
			tail.next = entry;
		tail = entry;
		return true;
	}

	public Entry newEntry(Object data) {
		return new Entry(data);
	}

	public boolean isEmpty() {
		return head == null;
	}

	public static class Entry implements Serializable {

		static final long serialVersionUID = -3415871420431563201L;

		public Object data;
		Entry next;

		public Entry(Object data) {
			this.data = data;
		}
	}
}
