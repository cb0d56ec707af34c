// Stand-in for the PecosCore library's MarkerSet (the pick markers a trace display draws: header column, color, size, shape), written from its callers in this program.
package com.PecosCore.data;

import java.awt.Color;
import java.util.ArrayList;

import com.PecosCore.Windows.Markers.MarkerShape;

public class MarkerSet
{
	public static class Marker
	{
		/** The Trace header column whose times are marked. */
		public String column;
		public Color color;
		public int size;
		public MarkerShape shape;
	}

	protected ArrayList<Marker> markers = new ArrayList<>();

	public void addMarker(String column, Color color, int size, MarkerShape shape)
	{
		Marker m = new Marker();
		m.column = column;
		m.color = color;
		m.size = size;
		m.shape = shape;
		markers.add(m);
	}

	public Marker get(int index) { return markers.get(index); }

	public int size() { return markers.size(); }

	public void clear() { markers.clear(); }

	/** Drops the markers of the column. */
	public void remove(String column) { markers.removeIf(m -> m.column.equalsIgnoreCase(column)); }

	/** True when a marker is drawn for the column. */
	public boolean isVisible(String column)
	{
		for (Marker m : markers)
			if (m.column.equalsIgnoreCase(column)) return true;
		return false;
	}
}
