// Stand-in for the PecosCore library's CmpGrid (builds sparse CMP gathers: traces whose midpoints fall near regularly spaced gather locations), written from its callers in this program.
package com.PecosCore.Data.cmp;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.gathers.SparseGatherSet;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;

public class CmpGrid extends SparseGatherSet
{
	/** Only traces with offsets in this range are gathered. */
	public double minOffset = 0, maxOffset = Double.MAX_VALUE;
	protected double spacing = 1000, width = 100;
	protected SpatialGrid<Integer> byNode = new SpatialGrid<>();

	/** Gathers sit every spacing in X and Y and take midpoints within width / 2 of them. */
	public void setGatherLayout(double spacing, double width)
	{
		this.spacing = spacing;
		this.width = width;
	}

	/** Copies each trace of the set into the gather its midpoint (from Shot and Receiver Easting, Northing) belongs to. */
	public void addTraces(DataSet set)
	{
		TraceHeader h = set.getHeaders();
		int sx = h.getColumnIndex("Shot", "Easting"), sy = h.getColumnIndex("Shot", "Northing");
		int rx = h.getColumnIndex("Receiver", "Easting"), ry = h.getColumnIndex("Receiver", "Northing");
		for (int t = 0; t < set.getTraceCount(); t++)
		{
			DataRow r = set.getTrace(t).getHeader();
			double dx = r.getDouble(rx) - r.getDouble(sx), dy = r.getDouble(ry) - r.getDouble(sy);
			double offset = Math.sqrt(dx * dx + dy * dy);
			if (offset < minOffset || offset > maxOffset) continue;
			double mx = (r.getDouble(sx) + r.getDouble(rx)) / 2, my = (r.getDouble(sy) + r.getDouble(ry)) / 2;
			long i = Math.round(mx / spacing), j = Math.round(my / spacing);
			if (Math.abs(mx - i * spacing) > width / 2 || Math.abs(my - j * spacing) > width / 2) continue;
			Integer g = byNode.get(i, j);
			if (g == null)
			{
				g = gathers.size();
				byNode.put(g, i, j);
				gathers.add(new DataSet());
				locations.add(new double[] { i * spacing, j * spacing });
			}
			copyTrace(set, set.getTrace(t), gathers.get(g));
		}
	}

	/** Orders the gathers by location (north, then east) so loadNext and loadPrevious walk the lines. */
	public void finish()
	{
		Integer[] order = new Integer[gathers.size()];
		for (int k = 0; k < order.length; k++) order[k] = k;
		java.util.Arrays.sort(order, (a, b) -> locations.get(a)[1] != locations.get(b)[1] ? Double.compare(locations.get(a)[1], locations.get(b)[1]) : Double.compare(locations.get(a)[0], locations.get(b)[0]));
		java.util.ArrayList<double[]> l = new java.util.ArrayList<>();
		java.util.ArrayList<DataSet> g = new java.util.ArrayList<>();
		for (int k : order) { l.add(locations.get(k)); g.add(gathers.get(k)); }
		locations = l;
		gathers = g;
		byNode.clear();
		current = -1;
	}
}
