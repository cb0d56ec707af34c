// Stand-in for the PecosCore library's PreStackImporter: builds an analysis project from imported ensembles (shot and receiver
// tables with their position conflicts, the trace table and 16-bit compressed samples), filtering traces on the way;
// written from its callers in this program.
package com.PecosCore.importer;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.filter.SpikeFilter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

public class PreStackImporter
{
	// Stations whose ID came again at another place (more than a metre, or foot, away), and how shots are numbered.
	public static class Conflicts
	{
		protected int count = 0;
		// Marine: every new shot number gets the next of a running count.
		public boolean renumber = false;
		public int nextNumber = 1;
		// Every trace of the next ensembles is given this shot number.
		public boolean captureShots = false;
		public int captureShotNumber = 0;
		public boolean useFixedShot = false;
		public int fixedShotNumber = 0;

		public int count() { return count; }
		public int getConflictCount() { return count; }
	}

	protected Logger logger;
	protected File folder;
	protected boolean compressed;
	protected int sampleCount;
	protected double sampleInterval;
	protected boolean meters, is3D, checkGeometry;
	protected MemoryDataTable shots = station("Shot"), receivers = station("Receiver");
	protected HashMap<Integer, Integer> shotRows = new HashMap<>(), receiverRows = new HashMap<>();
	protected Conflicts shotConflicts = new Conflicts(), receiverConflicts = new Conflicts();
	protected HashMap<Integer, Integer> renumbered = new HashMap<>();
	protected TraceTable traces;
	protected DataOutputStream samples;
	protected double lowCut = 0, highCut = 0, minOffset = -Double.MAX_VALUE, maxOffset = Double.MAX_VALUE, taperStart = 0, taperEnd = 0;
	protected double receiverSpacing = 0, receiverOffset = 0, marineDepth = 0;
	protected int marineReceiverIndex = 0;
	protected boolean marine = false;

	// Traces are kept at sampleCount samples of sampleInterval ms (nominal), in folder/projectName.
	public PreStackImporter(Logger logger, String directory, String projectName, String fileType, boolean compressed, double sampleRate, int sampleCount, double sampleInterval,
			TraceHeader headers, boolean meters, boolean is3D, boolean checkGeometry, double nominalSpacing) throws IOException
	{
		this.logger = logger;
		this.folder = new File(directory, projectName);
		this.compressed = compressed;
		this.sampleCount = sampleCount;
		this.sampleInterval = nominalSpacing > 0 ? nominalSpacing : sampleInterval;
		this.meters = meters;
		this.is3D = is3D;
		this.checkGeometry = checkGeometry;
		folder.mkdirs();
		DataTable layout = new MemoryDataTable();
		for (int c = 0; c < headers.getColumnCount(); c++)
			if (headers.getColumn(c).group.equalsIgnoreCase("Trace")) layout.addColumn(headers.getColumn(c).name, headers.getColumn(c).type);
		traces = new TraceTable(new File(folder, "TraceTable").getPath(), "Trace", layout, 1);
		samples = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(folder, "Traces.bin"))));
	}

	protected static MemoryDataTable station(String name)
	{
		MemoryDataTable t = new MemoryDataTable();
		t.setName(name);
		t.addColumn(name + "ID", DataType.Int);
		for (String c : new String[] { "LineNumber", "PointNumber" }) t.addColumn(c, DataType.Int);
		for (String c : new String[] { "Easting", "Northing", "Elevation" }) t.addColumn(c, DataType.Double);
		t.addColumn("Killed", DataType.Int);
		return t;
	}

	public void setBandpass(double a, double b) { lowCut = Math.min(a, b); highCut = Math.max(a, b); }

	public void setOffsetWindow(double min, double max) { minOffset = min; maxOffset = max; }

	// Cosine tapers over the first and the last ms of each trace.
	public void setTaper(double start, double end) { taperStart = start; taperEnd = end; }

	// Marine: channel n lies offset + (n - 1) * spacing behind the shot.
	public void setMarineGeometry(double spacing, double offset) { marine = true; receiverSpacing = spacing; receiverOffset = offset; }
	public void setShotGeometry(double spacing, double offset) { setMarineGeometry(spacing, offset); }

	// Marine: the receivers lie at depth below the surface; receiverIndex numbers the first channel.
	public void setMarineParameters(double depth, int receiverIndex) { marineDepth = depth; marineReceiverIndex = receiverIndex; }

	public DataTable shots() { return shots; }
	public DataTable getShotTable() { return shots; }
	public DataTable receivers() { return receivers; }
	public DataTable getReceiverTable() { return receivers; }
	public Conflicts shotConflicts() { return shotConflicts; }
	public Conflicts getShotConflicts() { return shotConflicts; }
	public Conflicts receiverConflicts() { return receiverConflicts; }
	public Conflicts getReceiverConflicts() { return receiverConflicts; }

	// Adds the ensemble's traces: stations, trace headers and samples.
	public void process(DataSet set) throws IOException
	{
		TraceHeader h = set.getHeader();
		int shotId = h.addColumn("Trace", "ShotID", DataType.Int), receiverId = h.addColumn("Trace", "ReceiverID", DataType.Int);
		int offset = h.addColumn("Trace", "Offset", DataType.Double), channel = h.getColumnIndex("Trace", "Channel");
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			if (marine && channel >= 0) t.getHeader().setDouble(offset, receiverOffset + (t.getHeader().getInt(channel) - 1 - marineReceiverIndex) * receiverSpacing);
			double o = Math.abs(t.getHeader().getDouble(offset));
			if (o < minOffset || o > maxOffset) continue;
			t.getHeader().setValue(shotId, addStation(shots, shotRows, shotConflicts, number(t, shotId), h, t, "Shot", 0));
			t.getHeader().setValue(receiverId, addStation(receivers, receiverRows, receiverConflicts, t.getHeader().getInt(receiverId), h, t, "Receiver", marineDepth));
			DataSet one = set.subset();
			one.getTraces().add(t);
			traces.write(one);
			writeSamples(t);
		}
	}

	public void addEnsemble(DataSet set) throws IOException { process(set); }

	// The shot number a trace is stored under: fixed, captured or renumbered (marine) when so set.
	protected int number(Trace t, int shotId)
	{
		int id = t.getHeader().getInt(shotId);
		if (shotConflicts.useFixedShot) return shotConflicts.fixedShotNumber;
		if (shotConflicts.captureShots) return shotConflicts.captureShotNumber;
		if (!shotConflicts.renumber) return id;
		Integer n = renumbered.get(id);
		if (n == null) renumbered.put(id, n = shotConflicts.nextNumber++);
		return n;
	}

	// The station's ID; a new ID adds a row, a known one at another place counts a conflict (when the geometry is checked).
	protected int addStation(MemoryDataTable table, HashMap<Integer, Integer> rows, Conflicts conflicts, int id, TraceHeader h, Trace t, String group, double depth)
	{
		double x = value(h, t, group, "Easting"), y = value(h, t, group, "Northing"), z = value(h, t, group, "Elevation") - depth;
		Integer row = rows.get(id);
		if (row == null)
		{
			row = table.addRow();
			rows.put(id, row);
			table.setInt(row, 0, id);
			table.setInt(row, 1, (int) value(h, t, group, "LineNumber"));
			table.setInt(row, 2, (int) value(h, t, group, "PointNumber"));
			table.setDouble(row, 3, x);
			table.setDouble(row, 4, y);
			table.setDouble(row, 5, z);
		}
		else if (checkGeometry && Math.hypot(table.getDouble(row, 3) - x, table.getDouble(row, 4) - y) > 1.0) conflicts.count++;
		return id;
	}

	protected static double value(TraceHeader h, Trace t, String group, String name)
	{
		int c = h.getColumnIndex(group, name);
		return c < 0 ? 0 : t.getHeader().getDouble(c);
	}

	// Tapers, band-limits and writes the samples at the nominal count: a scale factor, then 16-bit values (or floats uncompressed).
	protected void writeSamples(Trace t) throws IOException
	{
		float[] s = new float[sampleCount];
		System.arraycopy(t.getData().getSamples(), 0, s, 0, Math.min(sampleCount, t.getSampleCount()));
		int a = (int) (taperStart / sampleInterval), b = (int) (taperEnd / sampleInterval);
		for (int k = 0; k < a && k < s.length; k++) s[k] *= 0.5f - 0.5f * (float) Math.cos(Math.PI * k / a);
		for (int k = 0; k < b && k < s.length; k++) s[s.length - 1 - k] *= 0.5f - 0.5f * (float) Math.cos(Math.PI * k / b);
		if (highCut > 0) bandpass(s);
		if (!compressed)
		{
			for (float v : s) samples.writeFloat(v);
			return;
		}
		com.PecosCore.Data.TraceData d = new com.PecosCore.Data.TraceData();
		d.setSamples(s, s.length);
		short[] packed = new short[s.length];
		samples.writeFloat(d.compress(packed));
		for (short v : packed) samples.writeShort(v);
	}

	// Zeroes the frequencies outside [lowCut, highCut] Hz.
	protected void bandpass(float[] s)
	{
		SpikeFilter f = new SpikeFilter(s.length);
		f.forward(s);
		int n = f.getLength();
		for (int k = 0; k < n; k++)
		{
			double hz = Math.min(k, n - k) * 1000.0 / (sampleInterval * n);
			if (hz < lowCut || hz > highCut) { f.getReal()[k] = 0; f.getImaginary()[k] = 0; }
		}
		f.inverse(s);
	}

	// Writes the station tables and the trace table and closes the sample file.
	public void finish() throws Exception
	{
		samples.close();
		traces.save();
		shots.save(folder.getPath());
		receivers.save(folder.getPath());
	}
}
