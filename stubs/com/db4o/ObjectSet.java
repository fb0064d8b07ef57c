// Stand-in for db4o's ObjectSet (com.db4o): a query's results, read as a List or with hasNext/next.
package com.db4o;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectSet<Item> extends ArrayList<Item> {
	private int cursor;

	ObjectSet(Collection<Item> items) {
		super(items);
	}

	public boolean hasNext() {
		return cursor < size();
	}

	public Item next() {
		return get(cursor++);
	}
}
