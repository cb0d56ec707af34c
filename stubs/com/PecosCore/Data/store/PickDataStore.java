// Stand-in for the PecosCore library's PickDataStore (a project's trace table with its pick columns, opened from the project's
// TraceTable folder and shared through one session), written from its callers in this program.
package com.PecosCore.Data.store;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;

import java.io.IOException;
import java.util.ArrayList;

public class PickDataStore
{
	// The store's open table, under the name the pickers use.
	public static class PickDataSession extends com.PecosCore.Data.picks.session.PickDataSession
	{
		public PickDataSession(String directory, String name) throws IOException
		{
			super(directory, name);
		}
	}

	// A trace table written by the import actions.
	public static class TraceTable extends com.PecosCore.Data.tables.traces.TraceTable
	{
		public TraceTable(String directory, String name, DataSet layout, int chunkSize) throws IOException
		{
			super(directory, name, layout, chunkSize);
		}

		public TraceTable(String directory, String name, DataTable layout, int chunkSize) throws IOException
		{
			super(directory, name, layout, chunkSize);
		}
	}

	// The Trace table of a TraceTable folder, read to query traces by a header range.
	public static class HeaderDefinitions extends com.PecosCore.Data.tables.traces.TraceTable
	{
		public HeaderDefinitions(String directory) throws IOException
		{
			super(directory, "Trace");
		}

		// Keeps only the traces of the set whose column lies in [min, max].
		public void filter(DataSet set, String column, int min, int max)
		{
			int k = set.getHeader().getColumnIndex("Trace", column);
			if (k < 0) return;
			for (int i = set.getTraceCount() - 1; i >= 0; i--)
			{
				double v = set.getTrace(i).getHeader().getDouble(k);
				if (v < min || v > max) set.removeTrace(i);
			}
		}
	}

	protected PickDataSession session;

	public PickDataStore(String directory) throws IOException
	{
		session = new PickDataSession(directory, "Trace");
	}

	public PickDataSession getSession() { return session; }
	public PickDataSession openSession() { return session; }
	public PickDataSession getPickSession() { return session; }
	public PickDataSession getPickData() { return session; }
	public PickDataSession getActiveSession() { return session; }
	public PickDataSession createSession() { return session; }

	public PickDataStore getTable() { return this; }
	public PickDataStore getColumnStore() { return this; }

	public int getColumnCount() { return session.getColumnCount(); }
	public String getColumnName(int column) { return session.getColumnName(column); }
	public DataType getColumnType(int column) { return session.getColumnType(column); }
	public int getColumnIndex(String name) { return session.getColumnIndex(name); }
	public boolean hasColumn(String name) { return session.hasColumn(name); }
	public int addColumn(String name, DataType type) { return session.addColumn(name, type); }
	public ArrayList<String> getColumnNames() { return session.getColumnNames(); }
	public ArrayList<String> listNamesStartingWith(String prefix) { return new ArrayList<>(session.getColumnNames(prefix)); }
	public ArrayList<String> getTablesWithPrefix(String prefix) { return listNamesStartingWith(prefix); }
	public ArrayList<String> getColumnsStartingWith(String prefix) { return listNamesStartingWith(prefix); }

	// The table grows as columns are added, so it never needs resizing first.
	public boolean needsResize(DataType type) { return false; }

	public int getRowCount() { return session.getRowCount(); }
	public int getTraceCount() { return session.getRowCount(); }
	public int getCount() { return session.getRowCount(); }

	public float getFloat(long row, int column) { return session.getFloat(row, column); }
	public int getInt(long row, int column) { return session.getInt(row, column); }
	public String getString(long row, int column) { return session.getString(row, column); }
	public void setFloat(long row, int column, float value) { session.setFloat(row, column, value); }
	public void setInt(long row, int column, int value) { session.setInt(row, column, value); }
	public void fillColumn(int column, float value) { session.fillColumn(column, value); }
	public void copyRowsTo(DataTable target, long first, int count) { session.copyRowsTo(target, first, count); }

	public void loadTraces(DataSet set, String column, int min, int max) { session.loadTraces(set, column, min, max); }
	public void loadRange(DataSet set, String column, int min, int max) { session.loadTraces(set, column, min, max); }

	// Writes the set's FBP_ pick columns back to the table and saves it; a pick column the table lacks is added first with
	// no pick (-9999) in every row, as the program adds one.
	public boolean savePicks(DataSet set, boolean save) throws IOException
	{
		for (String name : set.getHeader().getColumnsWithPrefix("Trace", "FBP_"))
			if (!session.hasColumn(name)) session.fillColumn(session.addColumn(name, set.getHeader().getFieldType("Trace", name)), -9999.0F);
		boolean ok = session.writeColumns(set, "FBP_");
		if (ok && save) session.save();
		return ok;
	}

	public boolean hasColumnType(DataType type)
	{
		for (int c = 0; c < session.getColumnCount(); c++) if (session.getColumnType(c) == type) return true;
		return false;
	}

	// Fills the store's columns (group Trace, added where the set lacks them) of the set's traces from the rows their
	// Trace.TraceIndex names.
	public void updateHeaderColumns(DataSet set)
	{
		int index = set.getHeader().getColumnIndex("Trace", "TraceIndex");
		for (int c = 0; index >= 0 && c < session.getColumnCount(); c++)
		{
			int k = set.getHeader().addColumn("Trace", session.getColumnName(c), session.getColumnType(c));
			for (int i = 0; i < set.getTraceCount(); i++)
				set.getTrace(i).getHeader().setDouble(k, session.getDouble(set.getTrace(i).getHeader().getInt(index), c));
		}
	}

	// Writes the column to <project>/Export/<column>.txt, a line "trace index, value" per trace; picked only leaves out
	// the traces without a pick (below zero, as -9999).
	public void exportColumn(String column, boolean pickedOnly) throws IOException
	{
		int c = session.getColumnIndex(column);
		if (c < 0) throw new IOException("No column " + column + " in the trace table");
		java.io.File folder = new java.io.File(new java.io.File(session.getPath()).getParentFile().getParentFile(), "Export");
		folder.mkdirs();
		try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.File(folder, column + ".txt"))) {
			for (int r = 0; r < session.getRowCount(); r++)
				if (!pickedOnly || session.getDouble(r, c) >= 0) out.println(r + ", " + session.getDouble(r, c));
		}
	}

	// Sets the traces back to the default colors: no custom, delay or branch colors.
	public void resetColors(DataSet set)
	{
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			com.PecosCore.ensemble.Trace.Display d = set.getTrace(i).display;
			d.useCustomColor = d.useDelayColor = d.branchColors = false;
			d.customColor = null;
		}
	}

	// Rows another writer (an import adding files) appended to the file since it was read are taken in first, so saving keeps them.
	public void save() throws IOException
	{
		com.PecosCore.Data.tables.traces.TraceTable file = new com.PecosCore.Data.tables.traces.TraceTable(new java.io.File(session.getPath()).getParent(), "Trace");
		if (file.getRowCount() > session.getRowCount())
		{
			DataTable added = new com.PecosCore.Data.MemoryDataTable();
			file.copyRowsTo(added, session.getRowCount(), file.getRowCount() - session.getRowCount());
			session.write(added);
		}
		session.save();
	}

	public void close() throws IOException { save(); }

	// Rereads the table from its file.
	public void refresh() throws IOException { session = new PickDataSession(new java.io.File(session.getPath()).getParent(), "Trace"); }
}
