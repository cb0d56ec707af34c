// Stand-in for the PecosCore library's DataSet (an ensemble of traces sharing one set of header columns), written from its callers in this program.
package com.PecosCore.ensemble;

import com.PecosCore.dataset.TraceHeader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataSet
{
	protected TraceHeader header = new TraceHeader();
	protected ArrayList<Trace> traces = new ArrayList<>();
	protected boolean active = true;
	protected boolean editable = false;
	protected boolean processed = false;
	protected boolean loaded = false;
	protected boolean includeAll = false;
	// How the set is drawn: pick markers, a background shaded by a header, bands by a header.
	protected com.PecosCore.data.MarkerSet markers = new com.PecosCore.data.MarkerSet();
	public boolean showBackground = false;
	public java.awt.Color backgroundColor = java.awt.Color.white;
	public String backgroundHeader = "Shot";
	public boolean showBands = false;
	public java.awt.Color bandColor = java.awt.Color.lightGray;
	public String bandHeaderName = "Trace";
	public String bandHeaderSubName = "";

	// The gather's position as estimated from its picks (EnsembleWorker_PositionPredictor): azimuth (radians) and distance from the station, and the point.
	public boolean m_hasPosition = false;
	public double m_azimuth = 0, m_distance = 0, m_easting = 0, m_northing = 0;

	// The station of the gather (shot or receiver) as the geometry correction places it: its position and the error found.
	public static class Location
	{
		public boolean solved = false;
		public int locationId = -1;
		public double originalX = 0, originalY = 0, errorX = 0, errorY = 0;
	}

	protected Location location = new Location();

	public Location getLocation() { return location; }

	// False for a subset, whose traces keep their rows in the set it came from.
	protected boolean ownsRows = true;

	public DataSet() { }

	// Sets shared by name across the program's windows.
	protected static final java.util.HashMap<String, DataSet> named = new java.util.HashMap<>();

	// The set shared under the name, made on first use.
	public static synchronized DataSet lookup(String name) { return named.computeIfAbsent(name, k -> new DataSet()); }

	// Values of the whole set by name (such as the shot a picker loaded), as text.
	public static class HeaderValues extends java.util.HashMap<String, String>
	{
		public void setValue(String name, String value) { put(name, value); }
	}

	protected HeaderValues headerValues = new HeaderValues();

	public HeaderValues getHeaderValues() { return headerValues; }

	// An empty set with the columns the dictionary defines.
	public DataSet(com.PecosCore.io.segy.PreStackDictionary dictionary)
	{
		dictionary.defineColumns(header);
	}

	// An empty set over the same header columns and rows, to hold some of this set's traces.
	public DataSet subset()
	{
		DataSet d = new DataSet();
		d.header = header;
		d.ownsRows = false;
		return d;
	}

	public int getTraceCount() { return traces.size(); }

	public int traceCount() { return traces.size(); }

	public int size() { return traces.size(); }

	public int count() { return traces.size(); }

	public int getRecordCount() { return traces.size(); }

	public int getEnsembleCount() { return traces.size(); }

	// The trace at the index; null outside the set (no trace under the cursor).
	public Trace getTrace(int index) { return index >= 0 && index < traces.size() ? traces.get(index) : null; }

	public Trace trace(int index) { return traces.get(index); }

	public Trace get(int index) { return traces.get(index); }

	public Trace getRecord(int index) { return traces.get(index); }

	public Trace getChannel(int index) { return traces.get(index); }

	public int getChannelCount() { return traces.size(); }

	public List<Trace> getTraces() { return traces; }

	// The header columns; all the names below are the same columns.
	public TraceHeader getHeader() { return header; }

	public TraceHeader getHeaders() { return header; }

	public TraceHeader headers() { return header; }

	public TraceHeader getHeaderTable() { return header; }

	public TraceHeader getSchema() { return header; }

	public TraceHeader schema() { return header; }

	public TraceHeader getHeaderSchema() { return header; }

	public TraceHeader headerSchema() { return header; }

	public TraceHeader getHeaderMap() { return header; }

	public TraceHeader getHeaderLayout() { return header; }

	public TraceHeader getColumns() { return header; }

	public TraceHeader getHeaderDefinition() { return header; }

	public TraceHeader getHeaderDefinitions() { return header; }

	public TraceHeader definition() { return header; }

	public TraceHeader definitions() { return header; }

	public TraceHeader getHeaderDictionary() { return header; }

	public TraceHeader getDictionary() { return header; }

	public TraceHeader getHeaderInfo() { return header; }

	public TraceHeader getHeaderSet() { return header; }

	public TraceHeader getHeaderRegistry() { return header; }

	public com.PecosCore.data.MarkerSet getMarkers() { return markers; }

	public com.PecosCore.data.MarkerSet getMarkerSet() { return markers; }

	public com.PecosCore.data.MarkerSet markers() { return markers; }

	// Copies one header column into another (added with its type when missing), for the traces from first on.
	public void copyColumn(int first, String fromGroup, String fromName, String toGroup, String toName)
	{
		int from = header.getColumnIndex(fromGroup, fromName);
		if (from < 0) return;
		int to = header.addColumn(toGroup, toName, header.getColumn(from).type);
		for (int i = first; i < traces.size(); i++) traces.get(i).getHeader().setDouble(to, traces.get(i).getHeader().getDouble(from));
	}

	public TraceHeader rowInfo() { return header; }

	// Column names as Group.Name, in column order.
	public ArrayList<String> getColumnNames()
	{
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < header.getColumnCount(); i++)
			names.add(header.getColumn(i).group + "." + header.getColumn(i).name);
		return names;
	}

	// Appends a trace with a new row of header values (all zero).
	public Trace addTrace()
	{
		Trace t = new Trace(header, header.getTable().addRow());
		traces.add(t);
		return t;
	}

	public Trace createTrace() { return addTrace(); }

	public Trace newTrace() { return addTrace(); }

	public Trace addEntry() { return addTrace(); }

	public Trace getEntry(int index) { return traces.get(index); }

	public int getEntryCount() { return traces.size(); }

	// Clears the traces' work objects (statics points, branch residuals, residuals) before a solver fills them.
	public void prepareTraces()
	{
		for (Trace t : traces)
		{
			t.point = new Trace.TracePoint();
			t.branchResidual = new Trace.BranchResidual();
			t.residual = new Trace.Residual();
		}
	}

	// Time-power gain: each sample times its time (seconds) to the given power.
	public void applyGain(int power)
	{
		for (Trace t : traces)
		{
			float[] s = t.getData().getSamples();
			for (int k = 0; k < t.getSampleCount(); k++) s[k] *= (float) Math.pow((t.getStartTime() + k * t.getSampleInterval()) / 1000.0, power);
		}
	}

	// Keeps every factor-th sample of each trace (the interval grows by factor).
	public void resample(int factor)
	{
		if (factor <= 1) return;
		for (Trace t : traces)
		{
			int n = (t.getSampleCount() + factor - 1) / factor;
			float[] s = new float[n], in = t.getData().getSamples();
			for (int k = 0; k < n; k++) s[k] = in[k * factor];
			t.setSamples(s, n);
			t.setSampleInterval(t.getSampleInterval() * factor);
		}
	}

	public void removeTrace(int index)
	{
		Trace t = traces.remove(index);
		if (!ownsRows) return;
		header.getTable().removeRow(t.row);
		for (Trace o : traces) if (o.row > t.row) o.row--;
	}

	public void remove(int index) { removeTrace(index); }

	// Drops the traces; with dropHeaders the header columns too.
	public void clear(boolean dropHeaders)
	{
		traces.clear();
		if (dropHeaders || !ownsRows) header = new TraceHeader();
		else header.getTable().clear(false);
		ownsRows = true;
	}

	public void clear() { clear(true); }

	public void reset(boolean dropHeaders) { clear(dropHeaders); }

	// The gather's centre, the mean source-receiver midpoint of its traces; found by reset.
	public double centerX = 0, centerY = 0;

	// Sets the traces back to their state as loaded, traces and header values kept: no selection, flags or display state.
	public void reset()
	{
		int sx = header.getColumnIndex("Shot", "Easting"), sy = header.getColumnIndex("Shot", "Northing");
		int rx = header.getColumnIndex("Receiver", "Easting"), ry = header.getColumnIndex("Receiver", "Northing");
		centerX = centerY = 0;
		for (Trace t : traces)
		{
			t.selected = t.flagged = false;
			t.display = new Trace.Display();
			t.state = new Trace.State();
			if (sx < 0 || sy < 0 || rx < 0 || ry < 0) continue;
			centerX += (value(t, sx) + value(t, rx)) / 2 / traces.size();
			centerY += (value(t, sy) + value(t, ry)) / 2 / traces.size();
		}
	}

	public void clearTraces(boolean dropHeaders) { clear(dropHeaders); }

	// Makes target a copy of this set: the same columns, header values and samples.
	public void copyTo(DataSet target)
	{
		if (target == this) return;
		target.clear(true);
		target.header = header.copy();
		for (Trace t : traces) copyTrace(t, target.addTrace());
		target.active = active;
	}

	public void copyFrom(DataSet source) { source.copyTo(this); }

	public DataSet copy()
	{
		DataSet d = new DataSet();
		copyTo(d);
		return d;
	}

	public DataSet duplicate() { return copy(); }

	// Copies values by column, so the two traces may belong to sets of different layouts; the copy keeps the shifts of the trace's time and its static.
	protected void copyTrace(Trace from, Trace to)
	{
		for (int c = 0; c < from.header.getColumnCount(); c++)
		{
			TraceHeader.Column col = from.header.getColumn(c);
			int k = to.header.addColumn(col.group, col.name, col.type);
			to.header.getTable().setDouble(to.row, k, from.header.getTable().getDouble(from.row, c));
		}
		to.setSamples(from.getData().getSamples(), from.getSampleCount());
		to.setSampleInterval(from.getSampleInterval());
		to.getData().setStartTime(from.getData().getTimeOrigin());
		to.getData().shift(from.getData().getTimeShift());
		to.statics.shift = from.statics.shift;
		to.killed = from.killed;
		to.selected = from.selected;
		to.id = from.id;
	}

	// The keys of the last sort.
	protected int sortDirection = 0;
	protected String[] sortKeys = null;

	// Sorts the traces by one header, then a second (ascending when direction >= 0).
	public void sort(int direction, String group1, String name1, String group2, String name2)
	{
		sortDirection = direction;
		sortKeys = new String[] { group1, name1, group2, name2 };
		final int c1 = header.getColumnIndex(group1, name1);
		final int c2 = group2 == null ? -1 : header.getColumnIndex(group2, name2);
		Comparator<Trace> cmp = (a, b) -> {
			int r = c1 < 0 ? 0 : Double.compare(value(a, c1), value(b, c1));
			if (r == 0 && c2 >= 0) r = Double.compare(value(a, c2), value(b, c2));
			return direction < 0 ? -r : r;
		};
		traces.sort(cmp);
	}

	public void sort(int direction, String group, String name) { sort(direction, group, name, null, null); }

	public void sortBy(int direction, String group1, String name1, String group2, String name2) { sort(direction, group1, name1, group2, name2); }

	public void sortByHeader(int direction, String group, String name) { sort(direction, group, name, null, null); }

	public void sortByTwoHeaders(int direction, String group1, String name1, String group2, String name2) { sort(direction, group1, name1, group2, name2); }

	public void orderBy(int direction, String group, String name) { sort(direction, group, name, null, null); }

	// The trace at receiver position (x, y), within one unit; -1 when none is.
	public int findTrace(double x, double y)
	{
		int cx = header.getColumnIndex("Receiver", "Easting"), cy = header.getColumnIndex("Receiver", "Northing");
		int best = -1;
		double bestDistance = 1.0;
		for (int i = 0; cx >= 0 && cy >= 0 && i < traces.size(); i++)
		{
			double d = Math.hypot(value(traces.get(i), cx) - x, value(traces.get(i), cy) - y);
			if (d <= bestDistance) { best = i; bestDistance = d; }
		}
		return best;
	}

	// The trace drawn nearest the world x, its place on the plot's axis (null without traces).
	public Trace findTrace(double x)
	{
		Trace best = null;
		for (Trace t : traces)
			if (best == null || Math.abs(t.display.position - x) < Math.abs(best.display.position - x)) best = t;
		return best;
	}

	// Removes the traces whose column lies outside [min, max].
	public void filterByHeader(String group, String name, double min, double max) { EnsembleUtil.keepRange(this, min, max, group, name); }

	protected double value(Trace t, int column) { return header.getTable().getDouble(t.row, column); }

	// The per-branch columns the delay-time solvers read, indexed by branch (1 on; -1 where the header has no such branch),
	// and the shot and receiver position columns; set by updateHeaders.
	public int[] shotDelayColumns = new int[10], receiverDelayColumns = new int[10];
	public int[] shotVelocityColumns = new int[10], receiverVelocityColumns = new int[10];
	public int[] refractorTimeCols = new int[10];
	public int[] shotAnisotropyAzimuthCols = new int[10], shotAnisotropyMagnitudeCols = new int[10];
	public int[] receiverAnisotropyAzimuthCols = new int[10], receiverAnisotropyMagnitudeCols = new int[10];
	public int shotXCol = -1, shotYCol = -1, receiverXCol = -1, receiverYCol = -1;

	// Finds the per-branch columns of every branch up to the highest the Shot or Receiver DelayTime_n / Velocity_n columns
	// name (at least 1): Shot and Receiver DelayTime_n, Velocity_n, AnisotropyAngle_n, AnisotropyAmplitude_n, and
	// Trace.TravelTime<n>; a missing one is added (zero, so no delay or anisotropy term).
	public void updateHeaders()
	{
		int branches = 1;
		for (int c = 0; c < header.getColumnCount(); c++)
		{
			TraceHeader.Column col = header.getColumn(c);
			if (!col.group.equals("Shot") && !col.group.equals("Receiver")) continue;
			for (String prefix : new String[] { "DelayTime_", "Velocity_" })
				if (col.name.startsWith(prefix))
					try { branches = Math.max(branches, Math.min(9, Integer.parseInt(col.name.substring(prefix.length())))); } catch (NumberFormatException e) { }
		}
		for (int b = 0; b < 10; b++)
		{
			boolean used = b >= 1 && b <= branches;
			shotDelayColumns[b] = used ? header.addColumn("Shot", com.PecosCore.util.ColumnNames.delayTimeColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			receiverDelayColumns[b] = used ? header.addColumn("Receiver", com.PecosCore.util.ColumnNames.delayTimeColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			shotVelocityColumns[b] = used ? header.addColumn("Shot", com.PecosCore.util.ColumnNames.velocityColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			receiverVelocityColumns[b] = used ? header.addColumn("Receiver", com.PecosCore.util.ColumnNames.velocityColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			shotAnisotropyAzimuthCols[b] = used ? header.addColumn("Shot", com.PecosCore.util.ColumnNames.anisotropyAngleColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			shotAnisotropyMagnitudeCols[b] = used ? header.addColumn("Shot", com.PecosCore.util.ColumnNames.anisotropyAmplitudeColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			receiverAnisotropyAzimuthCols[b] = used ? header.addColumn("Receiver", com.PecosCore.util.ColumnNames.anisotropyAngleColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			receiverAnisotropyMagnitudeCols[b] = used ? header.addColumn("Receiver", com.PecosCore.util.ColumnNames.anisotropyAmplitudeColumn(b), com.PecosCore.Data.DataType.Double) : -1;
			refractorTimeCols[b] = used ? header.addColumn("Trace", "TravelTime" + b, com.PecosCore.Data.DataType.Double) : -1;
		}
		shotXCol = header.getColumnIndex("Shot", "Easting");
		shotYCol = header.getColumnIndex("Shot", "Northing");
		receiverXCol = header.getColumnIndex("Receiver", "Easting");
		receiverYCol = header.getColumnIndex("Receiver", "Northing");
	}

	// Widens the extent to the time span of the traces (ms): the vertical axis of a trace plot.
	public void updateExtent(com.PecosCore.util.Extent extent)
	{
		for (Trace t : traces)
		{
			extent.include(t.getStartTime());
			extent.include(t.getStartTime() + Math.max(0, t.getSampleCount() - 1) * t.getSampleInterval());
		}
	}

	// Removes the traces whose Trace.Azimuth the filter does not accept (all stay without the column).
	public void applyFilter(com.PecosCore.Filters.AzimuthFilter filter)
	{
		int c = header.getColumnIndex("Trace", "Azimuth");
		for (int i = traces.size() - 1; c >= 0 && i >= 0; i--)
			if (!filter.accepts(value(traces.get(i), c))) removeTrace(i);
	}

	// The traces chosen in a picker (their selected flags).
	public class Selection
	{
		public void reset() { for (Trace t : traces) t.selected = false; }
	}

	public Selection getSelection() { return new Selection(); }

	public boolean isActive() { return active; }

	public void setActive(boolean value) { active = value; }

	public void setEditable(boolean value) { editable = value; }

	public void setProcessed(boolean value) { processed = value; }

	public void setLoaded(boolean value) { loaded = value; }

	public void setIncludeAll(boolean value) { includeAll = value; }
}
