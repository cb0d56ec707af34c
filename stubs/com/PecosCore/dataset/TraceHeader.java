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

	public int getColumn(String group, String name) { return getColumnIndex(group, name); }

	public boolean hasColumn(String group, String name) { return getColumnIndex(group, name) >= 0; }

	// Adds the column when it is not there yet; returns its index either way.
	public int addColumn(String group, String name, DataType type)
	{
		int index = getColumnIndex(group, name);
		if (index >= 0) return index;
		columns.add(new Column(group, name, type));
		return table.addColumn(group + "." + name, type);
	}

	public ArrayList<String> getColumnNames(String group)
	{
		ArrayList<String> names = new ArrayList<>();
		for (Column c : columns)
			if (c.group.equalsIgnoreCase(group)) names.add(c.name);
		return names;
	}

	public ArrayList<String> getGroupNames() { return getTableNames(); }

	public ArrayList<String> getTableNames()
	{
		ArrayList<String> names = new ArrayList<>();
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

	// The other names callers find a column by.
	public int columnIndex(String group, String name) { return getColumnIndex(group, name); }
	public int findColumn(String group, String name) { return getColumnIndex(group, name); }
	public int findField(String group, String name) { return getColumnIndex(group, name); }
	public int getFieldIndex(String group, String name) { return getColumnIndex(group, name); }
	public int getHeaderIndex(String group, String name) { return getColumnIndex(group, name); }
	public int getIndex(String group, String name) { return getColumnIndex(group, name); }
	public int indexOf(String group, String name) { return getColumnIndex(group, name); }

	public boolean contains(String group, String name) { return hasColumn(group, name); }
	public boolean has(String group, String name) { return hasColumn(group, name); }
	public boolean hasKey(String group, String name) { return hasColumn(group, name); }
	public boolean hasField(String group, String name) { return hasColumn(group, name); }
	public boolean hasHeader(String group, String name) { return hasColumn(group, name); }

	// The names that add the column when it is missing.
	public int addField(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int addHeader(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int add(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int ensure(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int ensureField(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int getOrAddField(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int getIndex(String group, String name, DataType type) { return addColumn(group, name, type); }
	public int indexOf(String group, String name, DataType type) { return addColumn(group, name, type); }

	public DataType getFieldType(String group, String name)
	{
		int index = getColumnIndex(group, name);
		return index < 0 ? null : columns.get(index).type;
	}

	public int size() { return columns.size(); }

	// Drops the columns and the rows.
	public void clear()
	{
		columns.clear();
		table.clear(true);
	}

	public ArrayList<String> getColumnsWithPrefix(String group, String prefix)
	{
		ArrayList<String> names = new ArrayList<>();
		for (Column c : columns)
			if (c.group.equalsIgnoreCase(group) && c.name.startsWith(prefix)) names.add(c.name);
		return names;
	}

	public TraceHeader createKey() { return copy(); }

	public com.PecosCore.ensemble.DescriptorSet getDescriptors() { return new com.PecosCore.ensemble.DescriptorSet(this); }

	public void print()
	{
		for (Column c : columns) System.out.println(c.group + "." + c.name + " " + c.type);
	}
}
