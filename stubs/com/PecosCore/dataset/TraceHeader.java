// Stand-in for the PecosCore library's TraceHeader (the header columns of a DataSet, each named by group and name, over the set's header table), written from its callers in this program.
package com.PecosCore.dataset;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;

import java.util.ArrayList;
import java.util.List;

public class TraceHeader
{
	public static class Column
	{
		public String group;
		public String name;
		public DataType type;

		public Column(String group, String name, DataType type)
		{
			this.group = group;
			this.name = name;
			this.type = type;
		}
	}

	protected List<Column> columns = new ArrayList<>();
	// One row a trace; column i of the table is column i here.
	protected DataTable table = new MemoryDataTable();

	public DataTable getTable() { return table; }

	public int getColumnCount() { return columns.size(); }

	public Column getColumn(int index) { return columns.get(index); }

	public int getColumnIndex(String group, String name)
	{
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i).group.equalsIgnoreCase(group) && columns.get(i).name.equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public boolean hasColumn(String group, String name) { return getColumnIndex(group, name) >= 0; }

	// Adds the column when it is not there yet; returns its index either way.
	public int addColumn(String group, String name, DataType type)
	{
		int index = getColumnIndex(group, name);
		if (index >= 0) return index;
		columns.add(new Column(group, name, type));
		return table.addColumn(group + "." + name, type);
	}

	public List<String> getColumnNames(String group)
	{
		List<String> names = new ArrayList<>();
		for (Column c : columns)
			if (c.group.equalsIgnoreCase(group)) names.add(c.name);
		return names;
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for (Column c : columns)
			if (!names.contains(c.group)) names.add(c.group);
		return names;
	}

	// A copy of the column layout, without the rows.
	public TraceHeader copy()
	{
		TraceHeader h = new TraceHeader();
		for (Column c : columns) h.addColumn(c.group, c.name, c.type);
		return h;
	}

	public boolean matches(TraceHeader other)
	{
		if (other == null || other.columns.size() != columns.size()) return false;
		for (int i = 0; i < columns.size(); i++)
		{
			Column a = columns.get(i), b = other.columns.get(i);
			if (!a.group.equals(b.group) || !a.name.equals(b.name) || a.type != b.type) return false;
		}
		return true;
	}
}
