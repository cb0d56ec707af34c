// Stand-in for the PecosCore library's PickDataSession (the open trace table of a project's pick store, under the names the pickers use), written from its callers in this program.
package com.PecosCore.Data.picks.session;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.tables.traces.TraceTable;

import java.io.IOException;
import java.util.ArrayList;

public class PickDataSession extends TraceTable
{
	public PickDataSession(String directory, String name) throws IOException
	{
		super(directory, name);
	}

	public PickDataSession getTable() { return this; }

	public int columnIndex(String name) { return getColumnIndex(name); }
	public int findColumn(String name) { return getColumnIndex(name); }
	public int getFieldIndex(String name) { return getColumnIndex(name); }
	public int getVariableIndex(String name) { return getColumnIndex(name); }
	public boolean hasField(String name) { return hasColumn(name); }
	public boolean hasHeader(String name) { return hasColumn(name); }
	public DataType getVariableType(int column) { return getColumnType(column); }
	public DataType columnType(int column) { return getColumnType(column); }
	public int addVariable(String name, DataType type) { return addColumn(name, type); }
	public ArrayList<String> getColumnsWithPrefix(String prefix) { return getColumnNames(prefix); }
	public ArrayList<String> getFieldNames(String prefix) { return getColumnNames(prefix); }
	public ArrayList<String> getColumnNamesWithPrefix(String prefix) { return getColumnNames(prefix); }

	// The table grows as columns are added, so there is no column limit to reach.
	public boolean isAtColumnLimit(DataType type) { return false; }
	public boolean cannotAddColumn(DataType type) { return false; }
	public int getTotalTraces() { return getRowCount(); }
	public double getValue(long row, int column) { return getDouble(row, column); }
	public String getText(long row, int column) { return getString(row, column); }
	public void setFloat(long row, int column, int value) { setFloat(row, column, (float) value); }

	public void close() throws IOException { save(); }
}
