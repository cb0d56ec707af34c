// Stand-in for the PecosCore library's SpatialGrid (a sparse map from one to three integer cell keys to values), written from its callers in this program.
package com.PecosCore.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class SpatialGrid<T>
{
	protected LinkedHashMap<String, T> cells = new LinkedHashMap<>();

	protected static String key(long... keys) { return Arrays.toString(keys); }

	public void put(T value, long... keys) { cells.put(key(keys), value); }

	public T get(long... keys) { return cells.get(key(keys)); }

	public boolean contains(long... keys) { return cells.containsKey(key(keys)); }

	/** The values in the order they were first put. */
	public ArrayList<T> values() { return new ArrayList<>(cells.values()); }

	public int size() { return cells.size(); }

	public void clear() { cells.clear(); }
}
