// Stand-in for the PecosCore library's PreStackImporter: builds an analysis project from imported ensembles (shot and receiver
// tables with their position conflicts, the trace table and 16-bit compressed samples), filtering traces on the way;
// written from its callers in this program.
package com.PecosCore.importer;

import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.filter.SpikeFilter;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.util.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public class PreStackImporter
{
	// The Shot or Receiver table, built from the trace headers as the uncompressed imports build it, and how shots are numbered.
	public static class Conflicts extends GeometryConflicts
	{
		// Marine: every new shot number gets the next of a running count.
		public boolean renumber = false;
		public int nextNumber = 1;
		// Every trace of the next ensembles is given this shot number.
		public boolean captureShots = false;
		public int captureShotNumber = 0;
		public boolean useFixedShot = false;
		public int fixedShotNumber = 0;

		public Conflicts(DataTable table) { super(table); }

		public int count() { return getConflictCount(); }
	}

	protected Logger logger;
	protected File folder;
	protected String fileType;
	protected boolean compressed;
	protected int sampleCount;
	protected double sampleInterval;
	protected boolean meters, is3D;
	protected MemoryDataTable shots = station("Shot"), receivers = station("Receiver");
	protected Conflicts shotConflicts = new Conflicts(shots), receiverConflicts = new Conflicts(receivers);
	protected HashMap<Integer, Integer> renumbered = new HashMap<>();
	protected TraceTable traces;
	protected DataOutputStream samples;
	protected double lowCut = 0, highCut = 0, minOffset = -Double.MAX_VALUE, maxOffset = Double.MAX_VALUE, taperStart = 0, taperEnd = 0;
	protected double receiverSpacing = 0, receiverOffset = 0, marineDepth = 0;
	protected int marineReceiverIndex = 0;
	protected boolean marine = false;

	// Traces are kept at sampleCount samples of sampleInterval ms (nominal), in the project folder directory/projectName.xtref.
	public PreStackImporter(Logger logger, String directory, String projectName, String fileType, boolean compressed, double sampleRate, int sampleCount, double sampleInterval,
			TraceHeader headers, boolean meters, boolean is3D, boolean checkGeometry, double nominalSpacing) throws IOException
	{
		this.logger = logger;
		this.folder = new File(directory, projectName + ".xtref");
		this.fileType = fileType;
		this.compressed = compressed;
		this.sampleCount = sampleCount;
		this.sampleInterval = nominalSpacing > 0 ? nominalSpacing : sampleInterval;
		this.meters = meters;
		this.is3D = is3D;
		folder.mkdirs();
		traces = new TraceTable(new File(folder, "TraceTable").getPath(), "Trace", new MemoryDataTable(), 1);
		samples = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(folder, "Traces.bin"))));
	}

	protected static MemoryDataTable station(String name)
	{
		MemoryDataTable t = new MemoryDataTable();
		t.setName(name);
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

	// Adds the ensemble's traces inside the offset window: their stations (shots numbered as set, marine receivers at depth),
	// trace headers (with ShotID and ReceiverID) and samples.
	public void process(DataSet set) throws IOException
	{
		TraceHeader h = set.getHeader();
		int offset = h.addColumn("Trace", "Offset", DataType.Double), channel = h.getColumnIndex("Trace", "Channel");
		int shot = h.addColumn("Shot", "PointNumber", DataType.Int), elevation = h.addColumn("Receiver", "Elevation", DataType.Double);
		DataSet kept = set.subset();
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			DataRow t = set.getTrace(i).getHeader();
			if (marine && channel >= 0) t.setDouble(offset, receiverOffset + (t.getInt(channel) - 1 - marineReceiverIndex) * receiverSpacing);
			double o = Math.abs(t.getDouble(offset));
			if (o < minOffset || o > maxOffset) continue;
			t.setValue(shot, number(t.getInt(shot)));
			t.setDouble(elevation, t.getDouble(elevation) - marineDepth);
			kept.getTraces().add(set.getTrace(i));
		}
		shotConflicts.addEnsemble(kept);
		receiverConflicts.addEnsemble(kept);
		for (int c = 0; c < h.getColumnCount(); c++)
			if (h.getColumn(c).group.equalsIgnoreCase("Trace")) traces.addColumn(h.getColumn(c).name, h.getColumn(c).type);
		traces.write(kept);
		for (Trace t : kept.getTraces()) writeSamples(t);
	}

	public void addEnsemble(DataSet set) throws IOException { process(set); }

	// The shot number a trace is stored under: fixed, captured or renumbered (marine) when so set.
	protected int number(int id)
	{
		if (shotConflicts.useFixedShot) return shotConflicts.fixedShotNumber;
		if (shotConflicts.captureShots) return shotConflicts.captureShotNumber;
		if (!shotConflicts.renumber) return id;
		Integer n = renumbered.get(id);
		if (n == null) renumbered.put(id, n = shotConflicts.nextNumber++);
		return n;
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

	// Closes the sample file and writes the trace table, the Shot and Receiver tables of the Default version (with copies of
	// the imported coordinates) and the project description, as the uncompressed imports leave a project.
	public void finish() throws Exception
	{
		samples.close();
		traces.save();
		Database database = DatabaseHelper.open("SQLITE", false, new File(folder, "Versions/Default/geometry.db").getPath());
		for (MemoryDataTable t : new MemoryDataTable[] { shots, receivers })
		{
			database.createDatabaseTable(t);
			database.appendTable(t, 0);
			database.addColumnIfMissing(t.getName(), "Killed", DataType.Bool);
			database.executeUpdate(String.format("UPDATE %s Set Killed = FALSE", t.getName()));
			for (String c : new String[] { "Elevation", "Easting", "Northing" })
			{
				database.addColumnIfMissing(t.getName(), "Initial" + c, DataType.Double);
				database.executeUpdate(String.format("UPDATE %s Set Initial%s = %s", t.getName(), c, c));
			}
		}
		database.close();
		ParamFile description = new ParamFile();
		String now = new Date().toString();
		description.setString("DriverName", "SQLITE");
		description.setString("Units", meters ? "Meters" : "Feet");
		description.setString("Dimension", is3D ? "3D" : "2D");
		description.setBoolean("HasSeismic", true);
		description.setBoolean("HasCompressed", compressed);
		description.setBoolean("HasShots", true);
		description.setBoolean("HasReceivers", true);
		description.setInt("ShotCount", shots.getRowCount());
		description.setInt("ReceiverCount", receivers.getRowCount());
		description.setLong("TraceCount", traces.getRowCount());
		description.setString("Origin", fileType);
		description.setString("DateCreated", now);
		description.setString("DateLastOpened", now);
		description.setString("VersionCreated", VersionInfo.getCurrent().getVersion());
		description.save(new File(folder, "ProjectDescription.xml").getPath());
	}
}
