// Stand-in for the PecosCore library's GeometryConflict (a station key that was put into a SpatialGrid more than once), written from its callers in this program.
package com.PecosCore.Geometry;

import java.util.ArrayList;

public class GeometryConflict
{
	/** A value of the station that differed between its entries. */
	public static class Entry
	{
		public String name;
		public double firstValue;
	}

	public int id, line, point, index;
	public ArrayList<Entry> entries = new ArrayList<>();
}
