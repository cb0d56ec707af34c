// Stand-in for the PecosCore library's GeometryConflicts (builds the shot or receiver table from trace headers during import and records stations seen with differing values), written from its callers in this program.
package com.PecosCore.geometry;

import java.util.ArrayList;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;

public class GeometryConflicts
{
	/** In marine mode stations move between shots: coordinates that differ by no more than the spacing are not conflicts. */
	public boolean marineMode = false;
	public double shotSpacing = 0, receiverSpacing = 0, shotInterval = 0, marineDepth = 0;

	protected DataTable table;
	/** The columns the table held when given: an adding import's columns that new stations leave null. */
	protected int heldColumns;
	/** Below -900000: no value, which the adding import fills with its defaults. */
	public static final int NULL = -9999999;
	protected DataTable conflicts = new MemoryDataTable();
	protected SpatialGrid<Integer> stations = new SpatialGrid<>();
	protected SpatialGrid<Boolean> reported = new SpatialGrid<>();

	/** The table (named "Shot" or "Receiver") gets one row per station of that header group. */
	public GeometryConflicts(DataTable table)
	{
		this.table = table;
		heldColumns = table.getColumnCount();
		// Stations the table already holds keep their rows, so traces added later find them.
		int[] keys = { table.getColumnIndex("LineNumber"), table.getColumnIndex("PointNumber"), table.getColumnIndex("PointIndex") };
		if (keys[0] >= 0 && keys[1] >= 0 && keys[2] >= 0)
			for (int row = 0; row < table.getRowCount(); row++)
				stations.put(row, table.getLong(row, keys[0]), table.getLong(row, keys[1]), table.getLong(row, keys[2]));
	}

	/**
	 * Adds the stations of the set's traces to the table, keyed by LineNumber, PointNumber and
	 * PointIndex, numbers them in <name>ID from 1000 as the program's own imports do (also written
	 * to each trace as Trace.<name>ID), and records each column of a known station that arrives
	 * with another value.
	 */
	public void addEnsemble(DataSet set)
	{
		String group = table.getName(), idName = group + "ID";
		TraceHeader header = set.getHeaders();
		ArrayList<String> names = header.getColumnNames(group);
		int idColumn = table.addColumn(idName, DataType.Int);
		// The station columns the project's geometry tables always have; 0 where the traces lack them.
		ArrayList<Integer> always = new ArrayList<>();
		always.add(idColumn);
		for (String k : new String[] { "LineNumber", "PointNumber", "PointIndex" }) always.add(table.addColumn(k, DataType.Int));
		for (String k : new String[] { "Easting", "Northing", "Elevation" }) always.add(table.addColumn(k, DataType.Double));
		// Polarity, a required column (1, -1 once flipped), which the geometry export reads.
		int polarity = table.addColumn("Polarity", DataType.Int);
		always.add(polarity);
		int[] from = new int[names.size()], to = new int[names.size()];
		for (int c = 0; c < names.size(); c++)
		{
			from[c] = header.getColumnIndex(group, names.get(c));
			to[c] = table.addColumn(names.get(c), header.getFieldType(group, names.get(c)));
		}
		int[] keys = { header.getColumnIndex(group, "LineNumber"), header.getColumnIndex(group, "PointNumber"), header.getColumnIndex(group, "PointIndex") };
		int traceId = header.addColumn("Trace", idName, DataType.Int);
		if (conflicts.getColumnCount() == 0)
		{
			conflicts.setName(group + "Conflicts");
			for (String k : new String[] { idName, "LineNumber", "PointNumber", "PointIndex" }) conflicts.addColumn(k, DataType.Int);
			conflicts.addColumn("Column", DataType.Text);
			conflicts.addColumn("FirstValue", DataType.Double);
			conflicts.addColumn("Value", DataType.Double);
		}
		double tolerance = marineMode ? Math.max(shotSpacing, Math.max(receiverSpacing, shotInterval)) : 0;
		for (int t = 0; t < set.getTraceCount(); t++)
		{
			DataRow trace = set.getTrace(t).getHeader();
			long[] key = new long[3];
			for (int k = 0; k < 3; k++) key[k] = keys[k] >= 0 ? trace.getLong(keys[k]) : 0;
			Integer row = stations.get(key);
			if (row == null)
			{
				row = table.addRow();
				stations.put(row, key);
				// Other number columns the table held, which the traces don't give, are null; flags are false.
				for (int c = 0; c < table.getColumnCount(); c++)
					table.setInt(row, c, c < heldColumns && !always.contains(c) && table.getColumnType(c) != DataType.Bool ? NULL : 0);
				table.setInt(row, idColumn, row + 1000);
				table.setInt(row, polarity, 1);
				for (int c = 0; c < from.length; c++) table.setDouble(row, to[c], trace.getDouble(from[c]));
			}
			else
			{
				for (int c = 0; c < from.length; c++)
				{
					double first = table.getDouble(row, to[c]), value = trace.getDouble(from[c]);
					if (Math.abs(first - value) <= tolerance || reported.contains(key[0], key[1], key[2], c)) continue;
					reported.put(true, key[0], key[1], key[2], c);
					int r = conflicts.addRow();
					conflicts.setInt(r, 0, row + 1000);
					for (int k = 0; k < 3; k++) conflicts.setLong(r, k + 1, key[k]);
					conflicts.setString(r, 4, names.get(c));
					conflicts.setDouble(r, 5, first);
					conflicts.setDouble(r, 6, value);
				}
			}
			trace.setValue(traceId, row + 1000);
		}
	}

	/** Number of (station, column) pairs seen with differing values. */
	public int getConflictCount() { return conflicts.getRowCount(); }

	/** One row per conflict: station id and key, the column, its first and its differing value. */
	public DataTable getConflictTable() { return conflicts; }

	/** Writes the conflict table as XML (ShotConflicts.xml, ReceiverConflicts.xml). */
	public void save(String path) throws Exception
	{
		conflicts.save(path);
	}
}
