/*
 * A LinkedHashMap that evicts its eldest entry after a put once the size reaches maxSize, and that
 * can trim entries after maxSize shrinks. Only the int constructor sets a bound; the other
 * constructors leave maxSize at Integer.MAX_VALUE. Eviction follows insertion order unless the
 * accessOrder constructor was given true.
 */
package com.cydeto.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = -7689416810744614414L;

	// Constructors that take no maxSize leave the map unbounded.
	private int maxSize = Integer.MAX_VALUE;

	public LruLinkedHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	public LruLinkedHashMap() {
		super();
	}

	public LruLinkedHashMap(int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);

	}

	public LruLinkedHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);

	}

	public LruLinkedHashMap(Map<? extends K, ? extends V> map) {
		super(map);

	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Runs after each insertion and uses >=, so with maxSize 3 the third put leaves 2 entries.
		// A put keeps at most maxSize - 1 entries.
		return size() >= maxSize;
	}

	/**
	 * this is not thread safe! if you do anything can result into: --
	 * ConcurrentModificationException
	 */
    public void trimQueue() {
		// Removes from the end of iteration order and keeps the first maxSize entries. With 5
		// entries and maxSize 3, indices 4 and 3 are removed.
		if (size() > maxSize) {
			int toBeRemoved = size();
			Map.Entry[] entries = entrySet().toArray(
					new Map.Entry[toBeRemoved]);
			for (int i = toBeRemoved - 1; i > maxSize - 1; i--) {
				remove(entries[i].getKey());
			}
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int size) {
		this.maxSize = size;
	}

}
