// Stand-in for the PecosCore library's TraceGenerator (a synthetic orthogonal 3D survey over flat layers: shot and receiver
// tables, first-break times and shot gathers), written from its callers in this program.
package com.PecosCore.Data.Synthetic;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TraceGenerator
{
	protected ParamFile parameters = new ParamFile();
	protected DataTable shots = new MemoryDataTable();
	protected DataTable receivers = new MemoryDataTable();
	// Layer thicknesses (three) and velocities (four, the last the half-space).
	protected double[] h = new double[3];
	protected double[] v = new double[4];
	protected int fold = 500;
	// Shot n of the tables has ShotID firstShot + n.
	public static final int firstShot = 1000;

	public void configure(ParamFile p) { parameters = p; }
	public void setParams(ParamFile p) { configure(p); }

	// Lays out the survey: receiver lines east-west, shot lines north-south, both centred on the midpoint.
	public void prepare(ParamFile p)
	{
		parameters = p;
		for (int i = 0; i < 3; i++) h[i] = p.getDouble("H" + i, 300);
		for (int i = 0; i < 4; i++) v[i] = p.getDouble("V" + i, 3000 + 2000 * i);
		fold = p.getInt("ShotFold", 500);
		double x0 = p.getDouble("MidpointX", 100000), y0 = p.getDouble("MidpointY", 100000);
		receivers = layout("Receiver", p.getInt("ReceiverCount", 2000), p.getDouble("ReceiverSpacing", 100), p.getDouble("ReceiverLineSpacing", 800), x0, y0, false, 1);
		shots = layout("Shot", p.getInt("ShotCount", 1000), p.getDouble("ShotSpacing", 100), p.getDouble("ShotLineSpacing", 800), x0, y0, true, firstShot);
	}

	public void generate(ParamFile p) { prepare(p); }

	protected static DataTable layout(String name, int count, double spacing, double lineSpacing, double x0, double y0, boolean northSouth, int firstId)
	{
		MemoryDataTable t = new MemoryDataTable();
		t.setName(name);
		int id = t.addColumn(name + "ID", DataType.Int), killed = t.addColumn("Killed", DataType.Int);
		int line = t.addColumn("LineNumber", DataType.Int), point = t.addColumn("PointNumber", DataType.Int), index = t.addColumn("PointIndex", DataType.Int);
		int x = t.addColumn("Easting", DataType.Double), y = t.addColumn("Northing", DataType.Double), z = t.addColumn("Elevation", DataType.Double);
		int perLine = Math.max(1, (int) Math.ceil(Math.sqrt(count * lineSpacing / spacing)));
		int lines = (count + perLine - 1) / perLine;
		for (int i = 0; i < count; i++)
		{
			int r = t.addRow(), l = i / perLine, k = i % perLine;
			double along = (k - (perLine - 1) / 2.0) * spacing, across = (l - (lines - 1) / 2.0) * lineSpacing;
			t.setInt(r, id, firstId + i);
			t.setInt(r, killed, 0);
			t.setInt(r, line, l + 1);
			t.setInt(r, point, k + 1);
			t.setInt(r, index, i);
			t.setDouble(r, x, x0 + (northSouth ? across : along));
			t.setDouble(r, y, y0 + (northSouth ? along : across));
			t.setDouble(r, z, 0);
		}
		return t;
	}

	public int getShotCount() { return shots.getRowCount(); }
	public DataTable getShots() { return shots; }
	public DataTable getReceivers() { return receivers; }

	// First-break time (ms): the fastest of the direct wave and the head waves along each layer base.
	public double firstBreak(double offset)
	{
		double best = 1000 * offset / v[0];
		for (int k = 1; k < 4; k++)
		{
			double t = offset / v[k];
			for (int i = 0; i < k; i++) t += 2 * h[i] * Math.sqrt(1 / (v[i] * v[i]) - 1 / (v[k] * v[k]));
			best = Math.min(best, 1000 * t);
		}
		return best;
	}

	// The fold receivers nearest the shot, by receiver row.
	protected int[] template(int shot)
	{
		double sx = shots.getDouble(shot, 5), sy = shots.getDouble(shot, 6);
		Integer[] order = new Integer[receivers.getRowCount()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(Math.hypot(receivers.getDouble(a, 5) - sx, receivers.getDouble(a, 6) - sy),
				Math.hypot(receivers.getDouble(b, 5) - sx, receivers.getDouble(b, 6) - sy)));
		int[] live = new int[Math.min(fold, order.length)];
		for (int i = 0; i < live.length; i++) live[i] = order[i];
		java.util.Arrays.sort(live);
		return live;
	}

	// Fills the set with the gather of shot shotId: geometry headers, offset, FBP_User, and with data a 25 Hz Ricker wavelet at the first break.
	public void createShot(DataSet set, int shotId, boolean createData)
	{
		int shot = shotId - firstShot;
		if (shot < 0 || shot >= shots.getRowCount()) return;
		String[] names = { "LineNumber", "PointNumber", "PointIndex", "Easting", "Northing", "Elevation" };
		int[] sc = new int[6], rc = new int[6];
		for (int i = 0; i < 6; i++)
		{
			sc[i] = set.getHeader().addColumn("Shot", names[i], i < 3 ? DataType.Int : DataType.Double);
			rc[i] = set.getHeader().addColumn("Receiver", names[i], i < 3 ? DataType.Int : DataType.Double);
		}
		int sid = set.getHeader().addColumn("Trace", "ShotID", DataType.Int), rid = set.getHeader().addColumn("Trace", "ReceiverID", DataType.Int);
		int off = set.getHeader().addColumn("Trace", "Offset", DataType.Double), fbp = set.getHeader().addColumn("Trace", "FBP_User", DataType.Float);
		double length = parameters.getDouble("Time", 1000), dt = 2.0;
		int n = (int) (length / dt);
		for (int r : template(shot))
		{
			Trace t = set.addTrace();
			for (int i = 0; i < 6; i++)
			{
				t.getHeader().setDouble(sc[i], shots.getDouble(shot, 2 + i));
				t.getHeader().setDouble(rc[i], receivers.getDouble(r, 2 + i));
			}
			t.getHeader().setValue(sid, shotId);
			t.getHeader().setValue(rid, receivers.getInt(r, 0));
			double offset = Math.hypot(receivers.getDouble(r, 5) - shots.getDouble(shot, 5), receivers.getDouble(r, 6) - shots.getDouble(shot, 6));
			double time = firstBreak(offset);
			t.getHeader().setDouble(off, offset);
			t.getHeader().setDouble(fbp, time);
			float[] s = new float[createData ? n : 0];
			for (int k = 0; k < s.length; k++)
			{
				double a = Math.PI * 25 * (k * dt - time) / 1000;
				s[k] = (float) ((1 - 2 * a * a) * Math.exp(-a * a));
			}
			t.setSamples(s, s.length);
			t.setSampleInterval((float) dt);
		}
	}

	// Writes shot ID, receiver ID and first-break time (ms) of every live trace, one buffer a trace.
	public void writePickData(ByteBuffer buffer, FileChannel channel) throws IOException
	{
		for (int shot = 0; shot < shots.getRowCount(); shot++)
			for (int r : template(shot))
			{
				double offset = Math.hypot(receivers.getDouble(r, 5) - shots.getDouble(shot, 5), receivers.getDouble(r, 6) - shots.getDouble(shot, 6));
				buffer.clear();
				buffer.putInt(shots.getInt(shot, 0)).putInt(receivers.getInt(r, 0)).putFloat((float) firstBreak(offset));
				buffer.flip();
				channel.write(buffer);
			}
	}
}
