// Stand-in for the PecosCore library's TraceTable: the project's on-disk trace table (one row a trace, named typed columns),
// held in memory and written to <directory>/<name>.table, written from its callers in this program.
package com.PecosCore.Data.tables.traces;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class TraceTable
{
	protected static final int MAGIC = 0x54524342;

	protected String path;
	protected DataTable table = new MemoryDataTable();
	protected int chunkSize = 1;

	// Opens the table, or starts an empty one when the file is not there yet.
	public TraceTable(String directory, String name) throws IOException
	{
		path = new File(directory, name + ".table").getPath();
		if (new File(path).exists()) load();
	}

	// Creates the table with the columns of layout (no rows).
	public TraceTable(String directory, String name, DataTable layout, int chunkSize) throws IOException
	{
		path = new File(directory, name + ".table").getPath();
		this.chunkSize = chunkSize;
		for (int c = 0; c < layout.getColumnCount(); c++) table.addColumn(layout.getColumnName(c), layout.getColumnType(c));
		new File(directory).mkdirs();
		save();
	}

	// Creates the table with the Trace columns of the set (no rows).
	public TraceTable(String directory, String name, DataSet layout, int chunkSize) throws IOException
	{
		path = new File(directory, name + ".table").getPath();
		this.chunkSize = chunkSize;
		TraceHeader h = layout.getHeader();
		for (int c = 0; c < h.getColumnCount(); c++)
			if (h.getColumn(c).group.equalsIgnoreCase("Trace")) table.addColumn(h.getColumn(c).name, h.getColumn(c).type);
		new File(directory).mkdirs();
		save();
	}

	public String getPath() { return path; }

	public int chunkSize() { return chunkSize; }


	public int getColumnCount() { return table.getColumnCount(); }
	public String getColumnName(int column) { return table.getColumnName(column); }
	public DataType getColumnType(int column) { return table.getColumnType(column); }
	public int getColumnIndex(String name) { return table.getColumnIndex(name); }
	public int getColumn(String name) { return table.getColumnIndex(name); }
	public boolean hasColumn(String name) { return table.getColumnIndex(name) >= 0; }

	public ArrayList<String> getColumnNames() { return new ArrayList<>(table.getColumnNames()); }

	// The column names that start with prefix.
	public ArrayList<String> getColumnNames(String prefix)
	{
		ArrayList<String> names = new ArrayList<>();
		for (String n : table.getColumnNames()) if (n.startsWith(prefix)) names.add(n);
		return names;
	}

	// Adds the column (filled with zero) when it is not there; returns its index.
	public int addColumn(String name, DataType type)
	{
		int c = table.getColumnIndex(name);
		return c >= 0 ? c : table.addColumn(name, type);
	}

	public int getRowCount() { return table.getRowCount(); }
	public int rowCount() { return table.getRowCount(); }
	public int getRecordCount() { return table.getRowCount(); }
	public int getTraceCount() { return table.getRowCount(); }
	public int traceCount() { return table.getRowCount(); }
	public int size() { return table.getRowCount(); }
	public int getCount() { return table.getRowCount(); }

	public int getInt(long row, int column) { return table.getInt((int) row, column); }
	public long getLong(long row, int column) { return table.getLong((int) row, column); }
	public float getFloat(long row, int column) { return table.getFloat((int) row, column); }
	public double getDouble(long row, int column) { return table.getDouble((int) row, column); }
	public String getString(long row, int column) { return table.getString((int) row, column); }

	public void setInt(long row, int column, int value) { table.setInt((int) row, column, value); }
	public void setFloat(long row, int column, float value) { table.setFloat((int) row, column, value); }
	public void setDouble(long row, int column, double value) { table.setDouble((int) row, column, value); }
	public void setLong(long row, int column, long value) { table.setLong((int) row, column, value); }
	public void setValue(long row, int column, float value) { table.setFloat((int) row, column, value); }

	public void fillColumn(int column, float value)
	{
		for (int r = 0; r < table.getRowCount(); r++) table.setFloat(r, column, value);
	}

	// Appends the rows of data, matching columns by name; returns how many were added.
	public int write(DataTable data)
	{
		int[] map = new int[data.getColumnCount()];
		for (int c = 0; c < map.length; c++) map[c] = table.getColumnIndex(data.getColumnName(c));
		for (int r = 0; r < data.getRowCount(); r++)
		{
			int row = table.addRow();
			for (int c = 0; c < map.length; c++)
			{
				if (map[c] < 0) continue;
				if (table.getColumnType(map[c]) == DataType.Text) table.setString(row, map[c], data.getString(r, c));
				else if (table.getColumnType(map[c]) == DataType.Long) table.setLong(row, map[c], data.getLong(r, c));
				else table.setDouble(row, map[c], data.getDouble(r, c));
			}
		}
		return data.getRowCount();
	}

	public int append(DataTable data) { return write(data); }

	// Appends a row for each trace of the set, from its Trace columns; returns how many were added.
	public int write(DataSet set)
	{
		TraceHeader h = set.getHeader();
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			int row = table.addRow();
			for (int c = 0; c < h.getColumnCount(); c++)
			{
				if (!h.getColumn(c).group.equalsIgnoreCase("Trace")) continue;
				int k = table.getColumnIndex(h.getColumn(c).name);
				if (k >= 0) table.setDouble(row, k, set.getTrace(i).getHeader().getDouble(c));
			}
		}
		return set.getTraceCount();
	}

	public int append(DataSet set) { return write(set); }
	public int insert(DataSet set) { return write(set); }

	// Appends count rows from first on to the set as traces, the columns in group Trace, the row number as Trace.TraceIndex.
	public void read(DataSet set, long first, int count)
	{
		TraceHeader h = set.getHeader();
		int[] map = new int[table.getColumnCount()];
		for (int c = 0; c < map.length; c++) map[c] = h.addColumn("Trace", table.getColumnName(c), table.getColumnType(c));
		int index = h.addColumn("Trace", "TraceIndex", DataType.Int);
		for (long r = first; r < first + count && r < table.getRowCount(); r++)
		{
			Trace t = set.addTrace();
			for (int c = 0; c < map.length; c++) t.getHeader().setDouble(map[c], table.getDouble((int) r, c));
			t.getHeader().setDouble(index, r);
		}
	}

	// Appends the rows the first count entries of rows name to the set as traces, in that order.
	public void readTraces(DataSet set, com.PecosCore.Data.Column_Long rows, int count)
	{
		for (int i = 0; i < count; i++) read(set, rows.get(i), 1);
	}

	// Writes the set's Trace columns that start with prefix back to the rows its Trace.TraceIndex names.
	public boolean writeColumns(DataSet set, String prefix)
	{
		TraceHeader h = set.getHeader();
		int index = h.getColumnIndex("Trace", "TraceIndex");
		if (index < 0) return false;
		for (int c = 0; c < h.getColumnCount(); c++)
		{
			if (!h.getColumn(c).group.equalsIgnoreCase("Trace") || !h.getColumn(c).name.startsWith(prefix)) continue;
			int k = addColumn(h.getColumn(c).name, h.getColumn(c).type);
			for (int i = 0; i < set.getTraceCount(); i++)
				table.setDouble(set.getTrace(i).getHeader().getInt(index), k, set.getTrace(i).getHeader().getDouble(c));
		}
		return true;
	}

	// Appends the rows whose column lies in [min, max] to the set as traces.
	public void loadTraces(DataSet set, String column, int min, int max)
	{
		int k = table.getColumnIndex(column);
		if (k < 0) return;
		for (int r = 0; r < table.getRowCount(); r++)
		{
			double v = table.getDouble(r, k);
			if (v >= min && v <= max) read(set, r, 1);
		}
	}

	public void copyRowsTo(DataTable target, long first, int count)
	{
		int[] map = new int[table.getColumnCount()];
		for (int c = 0; c < map.length; c++)
		{
			map[c] = target.getColumnIndex(table.getColumnName(c));
			if (map[c] < 0) map[c] = target.addColumn(table.getColumnName(c), table.getColumnType(c));
		}
		for (long r = first; r < first + count && r < table.getRowCount(); r++)
		{
			int row = target.addRow();
			for (int c = 0; c < map.length; c++) target.setDouble(row, map[c], table.getDouble((int) r, c));
		}
	}

	// Column-major: the magic number, the columns (name, type), the row count, then each column's values.
	public void save() throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
			int rows = table.getRowCount(), cols = table.getColumnCount();
			out.writeInt(MAGIC);
			out.writeInt(cols);
			for (int c = 0; c < cols; c++) { out.writeUTF(table.getColumnName(c)); out.writeUTF(table.getColumnType(c).name()); }
			out.writeInt(rows);
			for (int c = 0; c < cols; c++)
			{
				DataType type = table.getColumnType(c);
				for (int r = 0; r < rows; r++)
				{
					if (type == DataType.Text) out.writeUTF(table.getString(r, c));
					else if (type == DataType.Long) out.writeLong(table.getLong(r, c));
					else out.writeDouble(table.getDouble(r, c));
				}
			}
		}
	}

	// Rereads the columns and rows from the file, when there is one.
	public void loadDefinition() throws IOException
	{
		if (new File(path).exists()) load();
	}

	// Rows are held in memory until flush, save or close write the file, so there is nothing to open.
	public void openForWriting() { }

	protected void load() throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			if (in.readInt() != MAGIC) throw new IOException(path + " is not a trace table");
			table.clear(true);
			int cols = in.readInt();
			for (int c = 0; c < cols; c++) table.addColumn(in.readUTF(), DataType.valueOf(in.readUTF()));
			int rows = in.readInt();
			for (int r = 0; r < rows; r++) table.addRow();
			for (int c = 0; c < cols; c++)
			{
				DataType type = table.getColumnType(c);
				for (int r = 0; r < rows; r++)
				{
					if (type == DataType.Text) table.setString(r, c, in.readUTF());
					else if (type == DataType.Long) table.setLong(r, c, in.readLong());
					else table.setDouble(r, c, in.readDouble());
				}
			}
		}
	}

	public void commit() throws IOException { save(); }
	public void flush() throws IOException { save(); }

	public void close(Logger logger) throws IOException { save(); }
}
