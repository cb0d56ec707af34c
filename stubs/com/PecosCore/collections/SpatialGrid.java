// Stand-in for the PecosCore library's SpatialGrid (a sparse map from one to three integer cell keys to values), written from its callers in this program.
package com.PecosCore.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import com.PecosCore.Geometry.GeometryConflict;

public class SpatialGrid<T>
{
	protected LinkedHashMap<String, T> cells = new LinkedHashMap<>();
	protected ArrayList<GeometryConflict> conflicts = new ArrayList<>();

	protected static String key(long... keys) { return Arrays.toString(keys); }

	/** Stores the value under the keys; a key that already holds a value is replaced and noted as a conflict (keys read as line, point, index). */
	public void put(T value, long... keys)
	{
		T old = cells.put(key(keys), value);
		if (old == null) return;
		GeometryConflict c = new GeometryConflict();
		if (old instanceof Number) c.id = ((Number) old).intValue();
		c.line = keys.length > 0 ? (int) keys[0] : 0;
		c.point = keys.length > 1 ? (int) keys[1] : 0;
		c.index = keys.length > 2 ? (int) keys[2] : 0;
		conflicts.add(c);
	}

	public T get(long... keys) { return cells.get(key(keys)); }

	public boolean contains(long... keys) { return cells.containsKey(key(keys)); }

	/** The values in the order they were first put. */
	public ArrayList<T> values() { return new ArrayList<>(cells.values()); }

	public int size() { return cells.size(); }

	public void clear()
	{
		cells.clear();
		conflicts.clear();
	}

	public int getConflictCount() { return conflicts.size(); }

	public ArrayList<GeometryConflict> getConflicts() { return conflicts; }
}
