// Stand-in for the PecosCore library's SparseGatherSet (precomputed gathers at scattered map locations, loaded by nearest location or in turn), written from its callers in this program.
package com.PecosCore.Data.gathers;

import java.util.ArrayList;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.Points.PointSet;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

public class SparseGatherSet implements PointSet
{
	protected ArrayList<double[]> locations = new ArrayList<>();
	protected ArrayList<DataSet> gathers = new ArrayList<>();
	protected int current = -1;

	/** Location of the gather loaded last. */
	public double selectedX, selectedY;

	public boolean isAvailable() { return !gathers.isEmpty(); }

	public int size() { return gathers.size(); }

	public double getX(int index) { return locations.get(index)[0]; }

	public double getY(int index) { return locations.get(index)[1]; }

	/** Loads the gather nearest to (x, y) into target. */
	public void loadNearest(double x, double y, DataSet target)
	{
		int nearest = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < size(); i++)
		{
			double dx = getX(i) - x, dy = getY(i) - y;
			if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; nearest = i; }
		}
		if (nearest >= 0) load(nearest, target);
	}

	public void loadNext(DataSet target)
	{
		if (current + 1 < size()) load(current + 1, target);
	}

	public void loadPrevious(DataSet target)
	{
		if (current > 0) load(current - 1, target);
	}

	protected void load(int index, DataSet target)
	{
		target.clear(true);
		for (Trace t : gathers.get(index).getTraces()) copyTrace(gathers.get(index), t, target);
		current = index;
		selectedX = getX(index);
		selectedY = getY(index);
	}

	/** Appends a copy of the trace (headers by group and name, samples) to target. */
	protected static void copyTrace(DataSet source, Trace from, DataSet target)
	{
		TraceHeader in = source.getHeaders(), out = target.getHeaders();
		int[] to = new int[in.getColumnCount()];
		for (int c = 0; c < to.length; c++) to[c] = out.addColumn(in.getColumn(c).group, in.getColumn(c).name, in.getColumn(c).type);
		Trace copy = target.addTrace();
		DataRow a = from.getHeader(), b = copy.getHeader();
		for (int c = 0; c < to.length; c++) b.setDouble(to[c], a.getDouble(c));
		copy.setSamples(from.getData().getSamples(), from.getSampleCount());
		copy.setSampleInterval(from.getSampleInterval());
		copy.getData().setStartTime(from.getStartTime());
	}
}
