// Stand-in for the PecosCore library's EnsembleUtil (header fills, amplitudes, geometry and moveout over the traces of a DataSet), written from its callers in this program.
package com.PecosCore.ensemble;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.dataset.TraceHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

public class EnsembleUtil
{
	// Sets the column of the traces from first on to start, start + step, ... A missing column is added as Double,
	// since the int fills also preset pick columns (-9999) that later take fractional times.
	public static void fillHeader(DataSet set, String group, String name, int first, int start, int step)
	{
		int c = set.getHeader().addColumn(group, name, DataType.Double);
		for (int i = first; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setValue(c, start + (i - first) * step);
	}

	public static void fillHeader(DataSet set, String group, String name, int first, long start, long step)
	{
		int c = set.getHeader().addColumn(group, name, DataType.Long);
		for (int i = first; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setValue(c, start + (i - first) * step);
	}

	public static void fillColumn(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void fillColumn(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void fillInt(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void fillHeaderInt(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void setColumnValue(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void setColumnValue(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void setIntHeader(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void setFieldValue(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void setFieldValue(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void setValue(DataSet set, String group, String name, int first, int start, int step) { fillHeader(set, group, name, first, start, step); }
	public static void fillLong(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void fillHeaderLong(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void fillLongHeader(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }
	public static void setLongValue(DataSet set, String group, String name, int first, long start, long step) { fillHeader(set, group, name, first, start, step); }

	// Sets the column (added when missing) of every trace to value.
	public static void setHeader(DataSet set, String group, String name, float value)
	{
		int c = set.getHeader().addColumn(group, name, DataType.Float);
		for (int i = 0; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setFloat(c, value);
	}

	public static void setFloatHeader(DataSet set, String group, String name, float value) { setHeader(set, group, name, value); }

	// Adds the column filled with value; an existing column keeps its values.
	public static void ensureColumn(DataSet set, String group, String name, float value)
	{
		if (!set.getHeader().hasColumn(group, name)) setHeader(set, group, name, value);
	}

	public static void copyHeader(DataSet set, String fromGroup, String fromName, String toGroup, String toName)
	{
		TraceHeader h = set.getHeader();
		int from = h.getColumnIndex(fromGroup, fromName);
		if (from < 0) return;
		int to = h.addColumn(toGroup, toName, h.getColumn(from).type);
		for (int i = 0; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setDouble(to, set.getTrace(i).getHeader().getDouble(from));
	}

	public static void copyColumn(DataSet set, String fromGroup, String fromName, String toGroup, String toName) { copyHeader(set, fromGroup, fromName, toGroup, toName); }

	// Trace.<name> = the largest sample magnitude of each trace.
	public static void computeMaxAmplitude(DataSet set, String name) { addMaxAmplitudeColumn(set, name, Integer.MAX_VALUE); }
	public static void addMaxAmplitude(DataSet set, String name) { addMaxAmplitudeColumn(set, name, Integer.MAX_VALUE); }

	// Trace.<name> = the largest sample magnitude among the first samples of each trace.
	public static void addMaxAmplitudeColumn(DataSet set, String name, int samples)
	{
		int c = set.getHeader().addColumn("Trace", name, DataType.Float);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			float[] s = set.getTrace(i).getData().getSamples();
			float max = 0;
			for (int k = 0; k < Math.min(samples, set.getTrace(i).getSampleCount()); k++) max = Math.max(max, Math.abs(s[k]));
			set.getTrace(i).getHeader().setFloat(c, max);
		}
	}

	// Trace.<name> = the mean sample magnitude of each trace.
	public static void computeAverageAmplitude(DataSet set, String name)
	{
		int c = set.getHeader().addColumn("Trace", name, DataType.Float);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			double sum = 0;
			for (int k = 0; k < t.getSampleCount(); k++) sum += Math.abs(t.getData().getSamples()[k]);
			t.getHeader().setDouble(c, t.getSampleCount() == 0 ? 0 : sum / t.getSampleCount());
		}
	}

	public static void addAverageAmplitude(DataSet set, String name) { computeAverageAmplitude(set, name); }

	// Trace.<name> = the sum of squared samples in the first window (ms) of each trace.
	public static void computeEnergy(DataSet set, String name, float window)
	{
		int c = set.getHeader().addColumn("Trace", name, DataType.Float);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			int n = Math.min(t.getSampleCount(), (int) (window / t.getSampleInterval()));
			double sum = 0;
			for (int k = 0; k < n; k++) sum += t.getData().getSamples()[k] * t.getData().getSamples()[k];
			t.getHeader().setDouble(c, sum);
		}
	}

	public static void removeMean(DataSet set)
	{
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			float[] s = set.getTrace(i).getData().getSamples();
			int n = set.getTrace(i).getSampleCount();
			double mean = 0;
			for (int k = 0; k < n; k++) mean += s[k];
			mean = n == 0 ? 0 : mean / n;
			for (int k = 0; k < n; k++) s[k] -= mean;
		}
	}

	// The value of a Trace column when every trace shares it (the ID of the shot's or receiver's gather the set is), or -1.
	protected static int first(DataSet set, String name)
	{
		int c = set.getHeader().getColumnIndex("Trace", name);
		return c < 0 || distinct(set, name) != 1 ? -1 : set.getTrace(0).getHeader().getInt(c);
	}

	public static int getShotId(DataSet set) { return first(set, "ShotID"); }
	public static int getShotIndex(DataSet set) { return first(set, "ShotID"); }
	public static int getShotOrdinal(DataSet set) { return first(set, "ShotID"); }
	public static int getSourceIndex(DataSet set) { return first(set, "ShotID"); }
	public static int getShotEnsembleIndex(DataSet set) { return first(set, "ShotID"); }
	public static int getReceiverId(DataSet set) { return first(set, "ReceiverID"); }
	public static int getReceiverIndex(DataSet set) { return first(set, "ReceiverID"); }
	public static int getReceiverOrdinal(DataSet set) { return first(set, "ReceiverID"); }
	public static int getReceiverEnsembleIndex(DataSet set) { return first(set, "ReceiverID"); }

	public static int findShotColumn(DataSet set) { return set.getHeader().getColumnIndex("Trace", "ShotID"); }
	public static int findReceiverColumn(DataSet set) { return set.getHeader().getColumnIndex("Trace", "ReceiverID"); }

	// The column that names the ensembles of the set: Trace.ShotID, else Trace.ReceiverID; -1 without either.
	public static int findEnsembleColumn(DataSet set)
	{
		int c = findShotColumn(set);
		return c >= 0 ? c : findReceiverColumn(set);
	}

	// For a gather of one shot (receiver), the column of its ID; -1 for any other set.
	public static int getShotStationAxis(DataSet set) { return distinct(set, "ShotID") == 1 ? findShotColumn(set) : -1; }
	public static int getReceiverStationAxis(DataSet set) { return distinct(set, "ReceiverID") == 1 ? findReceiverColumn(set) : -1; }

	// How many different values the Trace column holds.
	protected static int distinct(DataSet set, String name)
	{
		int c = set.getHeader().getColumnIndex("Trace", name);
		if (c < 0) return 0;
		HashSet<Double> values = new HashSet<>();
		for (int i = 0; i < set.getTraceCount(); i++) values.add(set.getTrace(i).getHeader().getDouble(c));
		return values.size();
	}

	public static int shotCount(DataSet set) { return distinct(set, "ShotID"); }
	public static int receiverCount(DataSet set) { return distinct(set, "ReceiverID"); }

	protected static boolean contains(DataSet set, String name, int id)
	{
		int c = set.getHeader().getColumnIndex("Trace", name);
		for (int i = 0; c >= 0 && i < set.getTraceCount(); i++)
			if (set.getTrace(i).getHeader().getInt(c) == id) return true;
		return false;
	}

	public static boolean containsShot(DataSet set, int id) { return contains(set, "ShotID", id); }
	public static boolean hasShot(DataSet set, int id) { return contains(set, "ShotID", id); }
	public static boolean isShotAffected(DataSet set, int id) { return contains(set, "ShotID", id); }
	public static boolean hasReceiver(DataSet set, int id) { return contains(set, "ReceiverID", id); }
	public static boolean isReceiverAffected(DataSet set, int id) { return contains(set, "ReceiverID", id); }

	public static long maxLong(DataSet set, String group, String name)
	{
		int c = set.getHeader().getColumnIndex(group, name);
		long max = Long.MIN_VALUE;
		for (int i = 0; c >= 0 && i < set.getTraceCount(); i++) max = Math.max(max, set.getTrace(i).getHeader().getLong(c));
		return max;
	}

	// Trace.Offset and Trace.Azimuth (radians counterclockwise from east) from the shot and receiver positions; false when these are missing.
	public static boolean updateGeometry(DataSet set)
	{
		TraceHeader h = set.getHeader();
		int sx = h.getColumnIndex("Shot", "Easting"), sy = h.getColumnIndex("Shot", "Northing");
		int rx = h.getColumnIndex("Receiver", "Easting"), ry = h.getColumnIndex("Receiver", "Northing");
		if (sx < 0 || sy < 0 || rx < 0 || ry < 0) return false;
		int offset = h.addColumn("Trace", "Offset", DataType.Double);
		int azimuth = h.addColumn("Trace", "Azimuth", DataType.Double);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			com.PecosCore.Data.DataRow r = set.getTrace(i).getHeader();
			double dx = r.getDouble(rx) - r.getDouble(sx), dy = r.getDouble(ry) - r.getDouble(sy);
			r.setDouble(offset, Math.hypot(dx, dy));
			r.setDouble(azimuth, Math.atan2(dy, dx));
		}
		return true;
	}

	// Derived headers (offset and azimuth) brought up to date after traces or positions change.
	public static void update(DataSet set) { updateGeometry(set); }
	public static void refresh(DataSet set) { updateGeometry(set); }
	public static void prepare(DataSet set) { updateGeometry(set); }
	public static void refreshTraceHeaders(DataSet set) { updateGeometry(set); }
	public static void completeEnsemble(DataSet set) { updateGeometry(set); }
	public static void updateOffsets(DataSet set) { updateGeometry(set); }
	public static void recomputeOffsets(DataSet set) { updateGeometry(set); }
	public static void computeGeometry(DataSet set) { updateGeometry(set); }

	protected static void shift(DataSet set, String group, double dx, double dy)
	{
		int x = set.getHeader().getColumnIndex(group, "Easting"), y = set.getHeader().getColumnIndex(group, "Northing");
		if (x < 0 || y < 0) return;
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			com.PecosCore.Data.DataRow r = set.getTrace(i).getHeader();
			r.setDouble(x, r.getDouble(x) + dx);
			r.setDouble(y, r.getDouble(y) + dy);
		}
		updateGeometry(set);
	}

	public static void shiftShotGather(DataSet set, double dx, double dy) { shift(set, "Shot", dx, dy); }
	public static void shiftReceiverGather(DataSet set, double dx, double dy) { shift(set, "Receiver", dx, dy); }

	// Removes the traces whose column lies outside [min, max].
	public static void keepRange(DataSet set, double min, double max, String group, String name)
	{
		int c = set.getHeader().getColumnIndex(group, name);
		if (c < 0) return;
		for (int i = set.getTraceCount() - 1; i >= 0; i--)
		{
			double v = set.getTrace(i).getHeader().getDouble(c);
			if (v < min || v > max) set.removeTrace(i);
		}
	}

	public static void filterByHeader(DataSet set, double min, double max, String group, String name) { keepRange(set, min, max, group, name); }

	// Every trace has an offset, and offset / velocity is a time inside the trace.
	public static boolean hasValidOffsets(DataSet set, double velocity)
	{
		int c = set.getHeader().getColumnIndex("Trace", "Offset");
		if (c < 0 || velocity <= 0) return false;
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			double time = 1000.0 * Math.abs(t.getHeader().getDouble(c)) / velocity;
			if (time > t.getStartTime() + t.getSampleCount() * t.getSampleInterval()) return false;
		}
		return true;
	}

	public static boolean validateMoveout(DataSet set, double velocity, double time) { return hasValidOffsets(set, velocity); }

	// Shifts each trace up by offset / velocity (ms, velocity in m/s), or back down to undo; false without offsets.
	public static boolean applyLinearMoveout(DataSet set, double velocity, boolean undo)
	{
		int c = set.getHeader().getColumnIndex("Trace", "Offset");
		if (c < 0 || velocity == 0) return false;
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			float shift = (float) (1000.0 * Math.abs(set.getTrace(i).getHeader().getDouble(c)) / velocity);
			set.getTrace(i).getData().shift(undo ? shift : -shift);
		}
		return true;
	}

	// As applyLinearMoveout, less the mean shift, so the gather stays centred in time.
	public static boolean applyLinearMoveoutZeroMean(DataSet set, double velocity, boolean undo)
	{
		int c = set.getHeader().getColumnIndex("Trace", "Offset");
		if (c < 0 || velocity == 0 || set.getTraceCount() == 0) return false;
		double mean = 0;
		for (int i = 0; i < set.getTraceCount(); i++) mean += 1000.0 * Math.abs(set.getTrace(i).getHeader().getDouble(c)) / velocity;
		mean /= set.getTraceCount();
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			float shift = (float) (1000.0 * Math.abs(set.getTrace(i).getHeader().getDouble(c)) / velocity - mean);
			set.getTrace(i).getData().shift(undo ? shift : -shift);
		}
		return true;
	}

	// Sets the polarity of the trace with the given TraceID; true when it changed.
	public static boolean applyPolarityFlip(DataSet set, long traceId, boolean flip)
	{
		int c = set.getHeader().getColumnIndex("Trace", "TraceID");
		int p = set.getHeader().addColumn("Trace", "Polarity", DataType.Int);
		boolean changed = false;
		for (int i = 0; c >= 0 && i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			if (t.getHeader().getLong(c) != traceId) continue;
			int polarity = flip ? -1 : 1;
			if (t.getHeader().getInt(p) == polarity) continue;
			t.getData().setScale(polarity);
			t.getHeader().setValue(p, polarity);
			changed = true;
		}
		return changed;
	}

	public static boolean hasFlag(Trace trace, int column, int flag) { return column >= 0 && (trace.getHeader().getInt(column) & flag) != 0; }

	// Clears the traces' flags (Trace.flagged and the Trace.Flags column) before the range selectors flag them again.
	public static void clearFlags(DataSet set)
	{
		int c = set.getHeader().getColumnIndex("Trace", "Flags");
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			set.getTrace(i).flagged = false;
			if (c >= 0) set.getTrace(i).getHeader().setValue(c, 0);
		}
	}

	// A range selector: flags (Trace.flagged) the traces whose column lies in [min, max]; flags set before stay.
	public static void flagTraces(DataSet set, String group, String name, double min, double max)
	{
		int c = set.getHeader().getColumnIndex(group, name);
		for (int i = 0; c >= 0 && i < set.getTraceCount(); i++)
		{
			double v = set.getTrace(i).getHeader().getDouble(c);
			if (v >= min && v <= max) set.getTrace(i).flagged = true;
		}
	}

	// Sets the extent to the range of the column over the traces; false (extent reset) when the set has no such values.
	public static boolean findValueRange(com.PecosCore.util.Extent extent, DataSet set, String group, String name)
	{
		extent.reset();
		int c = set.getHeader().getColumnIndex(group, name);
		for (int i = 0; c >= 0 && i < set.getTraceCount(); i++) extent.include(set.getTrace(i).getHeader().getDouble(c));
		return extent.isValid();
	}

	// Keeps the shot and receiver positions of the traces, as they are before a picker moves them.
	public static void captureGeometry(DataSet set, com.PecosCore.Undo.GeometryState state)
	{
		String[][] keys = { { "Shot", "Easting" }, { "Shot", "Northing" }, { "Receiver", "Easting" }, { "Receiver", "Northing" } };
		state.positions = new double[keys.length][set.getTraceCount()];
		for (int k = 0; k < keys.length; k++)
		{
			int c = set.getHeader().getColumnIndex(keys[k][0], keys[k][1]);
			for (int i = 0; c >= 0 && i < set.getTraceCount(); i++) state.positions[k][i] = set.getTrace(i).getHeader().getDouble(c);
		}
	}

	public static void resetFlags(DataSet set) { clearFlags(set); }

	// Copies the pick column of the traces of from onto the traces of to with the same TraceIndex (the trace table row); returns
	// how many were copied, none without a from set (a PicksChanged broadcast that names no set).
	public static int copyPickColumn(DataSet from, DataSet to, String group, String name)
	{
		if (from == null) return 0;
		int fc = from.getHeader().getColumnIndex(group, name), fi = from.getHeader().getColumnIndex("Trace", "TraceIndex");
		int tc = to.getHeader().getColumnIndex(group, name), ti = to.getHeader().getColumnIndex("Trace", "TraceIndex");
		if (fc < 0 || fi < 0 || tc < 0 || ti < 0) return 0;
		java.util.HashMap<Long, Double> picks = new java.util.HashMap<>();
		for (int i = 0; i < from.getTraceCount(); i++) picks.put(from.getTrace(i).getHeader().getLong(fi), from.getTrace(i).getHeader().getDouble(fc));
		int copied = 0;
		for (int i = 0; i < to.getTraceCount(); i++)
		{
			Double v = picks.get(to.getTrace(i).getHeader().getLong(ti));
			if (v == null) continue;
			to.getTrace(i).getHeader().setDouble(tc, v);
			copied++;
		}
		return copied;
	}

	// As copyPickColumn, counting only the picks that changed.
	public static int mergePicks(DataSet from, DataSet to, String group, String name)
	{
		int tc = to.getHeader().getColumnIndex(group, name);
		if (tc < 0) return 0;
		double[] before = new double[to.getTraceCount()];
		for (int i = 0; i < before.length; i++) before[i] = to.getTrace(i).getHeader().getDouble(tc);
		copyPickColumn(from, to, group, name);
		int changed = 0;
		for (int i = 0; i < before.length; i++) if (to.getTrace(i).getHeader().getDouble(tc) != before[i]) changed++;
		return changed;
	}

	// The group's columns as a table, one row a trace.
	public static DataTable toDataTable(DataSet set, String group)
	{
		TraceHeader h = set.getHeader();
		MemoryDataTable table = new MemoryDataTable();
		table.setName(group);
		java.util.ArrayList<Integer> cols = new java.util.ArrayList<>();
		for (int c = 0; c < h.getColumnCount(); c++)
			if (h.getColumn(c).group.equalsIgnoreCase(group)) { table.addColumn(h.getColumn(c).name, h.getColumn(c).type); cols.add(c); }
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			int r = table.addRow();
			for (int k = 0; k < cols.size(); k++) table.setDouble(r, k, set.getTrace(i).getHeader().getDouble(cols.get(k)));
		}
		return table;
	}

	public static DataTable createTable(DataSet set, String group) { return toDataTable(set, group); }

	// Whether a group's values (see EnsembleCollection) hold the header value, or the trace count.
	public static boolean containsHeaderValue(int[] values, int value)
	{
		for (int v : values) if (v == value) return true;
		return false;
	}

	public static boolean containsTraceCount(int[] values, int count) { return containsHeaderValue(values, count); }

	// Trace.FirstValidSample = the index of the first non-zero sample (the sample count for a dead trace).
	public static void computeFirstValidSample(DataSet set)
	{
		int c = set.getHeader().addColumn("Trace", "FirstValidSample", DataType.Int);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			int k = 0;
			while (k < t.getSampleCount() && t.getData().getSamples()[k] == 0f) k++;
			t.getHeader().setValue(c, k);
		}
	}

	// A trace is DC only when no window (ms) of it varies: every sample of the window is the same.
	// Marks such traces, and with kill sets their Trace.Killed.
	public static void markDcTraces(DataSet set, boolean kill, double window)
	{
		int killed = kill ? set.getHeader().addColumn("Trace", "Killed", DataType.Int) : -1;
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			float[] s = t.getData().getSamples();
			int w = Math.max(2, (int) (window / t.getSampleInterval()));
			boolean dc = true;
			for (int a = 0; a < t.getSampleCount() && dc; a += w)
				for (int k = a + 1; k < Math.min(t.getSampleCount(), a + w); k++)
					if (s[k] != s[a]) { dc = false; break; }
			t.dcOnly = dc;
			if (dc && kill) { t.killed = true; t.getHeader().setValue(killed, 1); }
		}
	}

	// Flags (Trace.dcFlagged) the traces whose mean is more than threshold times their root mean square deviation from it.
	public static void flagDcTraces(DataSet set, boolean flag, double threshold)
	{
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			Trace t = set.getTrace(i);
			int n = t.getSampleCount();
			float[] s = t.getData().getSamples();
			double mean = 0, dev = 0;
			for (int k = 0; k < n; k++) mean += s[k];
			mean = n == 0 ? 0 : mean / n;
			for (int k = 0; k < n; k++) dev += (s[k] - mean) * (s[k] - mean);
			dev = n == 0 ? 0 : Math.sqrt(dev / n);
			if (flag && Math.abs(mean) > threshold * dev) t.dcFlagged = true;
		}
	}

	// How many traces of a have the same TraceIndex as a trace of b that holds the column; none without an a set.
	public static int countMatches(DataSet a, DataSet b, String group, String name)
	{
		if (a == null) return 0;
		int ai = a.getHeader().getColumnIndex("Trace", "TraceIndex"), bi = b.getHeader().getColumnIndex("Trace", "TraceIndex");
		if (ai < 0 || bi < 0 || !b.getHeader().hasColumn(group, name)) return 0;
		HashSet<Long> ids = new HashSet<>();
		for (int i = 0; i < b.getTraceCount(); i++) ids.add(b.getTrace(i).getHeader().getLong(bi));
		int n = 0;
		for (int i = 0; i < a.getTraceCount(); i++) if (ids.contains(a.getTrace(i).getHeader().getLong(ai))) n++;
		return n;
	}

	// The datum of the gather: Trace.Datum of its first trace, 0 without one.
	public static double getDatumElevation(DataSet set)
	{
		int c = set.getHeader().getColumnIndex("Trace", "Datum");
		return c < 0 || set.getTraceCount() == 0 ? 0 : set.getTrace(0).getHeader().getDouble(c);
	}

	// Numbers the traces from first on by blocks: start for the first block of blockSize traces, start + 1 for the next, ...
	public static void fillBlockIndex(DataSet set, String group, String name, int first, int blockSize, int start)
	{
		int c = set.getHeader().addColumn(group, name, DataType.Int);
		for (int i = first; i < set.getTraceCount(); i++) set.getTrace(i).getHeader().setValue(c, start + (i - first) / Math.max(1, blockSize));
	}

	// Bins each trace on the grid by its midpoint (widening the grid's ranges to hold it, so the importers save the survey's extent): Trace.Inline, Trace.Crossline and the bin centre Trace.CdpX, Trace.CdpY.
	public static void applyGrid(DataSet set, com.PecosCore.grid.Grid grid)
	{
		TraceHeader h = set.getHeader();
		int sx = h.getColumnIndex("Shot", "Easting"), sy = h.getColumnIndex("Shot", "Northing");
		int rx = h.getColumnIndex("Receiver", "Easting"), ry = h.getColumnIndex("Receiver", "Northing");
		if (sx < 0 || sy < 0 || rx < 0 || ry < 0) return;
		int inline = h.addColumn("Trace", "Inline", DataType.Int), crossline = h.addColumn("Trace", "Crossline", DataType.Int);
		int cx = h.addColumn("Trace", "CdpX", DataType.Double), cy = h.addColumn("Trace", "CdpY", DataType.Double);
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			com.PecosCore.Data.DataRow r = set.getTrace(i).getHeader();
			grid.addPoint(0.5 * (r.getDouble(sx) + r.getDouble(rx)), 0.5 * (r.getDouble(sy) + r.getDouble(ry)), 0);
			r.setValue(inline, grid.inlineIndex);
			r.setValue(crossline, grid.crosslineIndex);
			r.setDouble(cx, grid.getX(grid.inlineIndex, grid.crosslineIndex));
			r.setDouble(cy, grid.getY(grid.inlineIndex, grid.crosslineIndex));
		}
	}

	public static void setBins(DataSet set, com.PecosCore.grid.Grid grid) { applyGrid(set, grid); }

	// Sorts the traces again by the keys of their last sort (traces added since then join the order).
	public static void sortTraces(DataSet set)
	{
		if (set.sortKeys != null) set.sort(set.sortDirection, set.sortKeys[0], set.sortKeys[1], set.sortKeys[2], set.sortKeys[3]);
	}

	// Writes the header values as comma separated text, a line of Group.Name first.
	public static void exportHeaders(DataSet set, String fileName) throws IOException
	{
		try (PrintWriter w = new PrintWriter(fileName)) {
			w.println(String.join(",", set.getColumnNames()));
			for (int i = 0; i < set.getTraceCount(); i++)
			{
				StringBuilder s = new StringBuilder();
				for (int c = 0; c < set.getHeader().getColumnCount(); c++) s.append(c == 0 ? "" : ",").append(set.getTrace(i).getHeader().getDouble(c));
				w.println(s);
			}
		}
	}
}
