// Stand-in for the PecosCore library's DataRow (one row of a DataTable, its cells addressed by column index), written from its callers in this program.
package com.PecosCore.Data;

public class DataRow
{
	protected DataTable table;
	protected int row;

	public DataRow(DataTable table, int row)
	{
		this.table = table;
		this.row = row;
	}

	public double getDouble(int column) { return table.getDouble(row, column); }

	public float getFloat(int column) { return table.getFloat(row, column); }

	public int getInt(int column) { return table.getInt(row, column); }

	public long getLong(int column) { return table.getLong(row, column); }

	public boolean getBoolean(int column) { return table.getBoolean(row, column); }

	public String getString(int column) { return table.getString(row, column); }

	public void setDouble(int column, double value) { table.setDouble(row, column, value); }

	public void setFloat(int column, float value) { table.setFloat(row, column, value); }

	public void setValue(int column, int value) { table.setInt(row, column, value); }

	public void setValue(int column, long value) { table.setLong(row, column, value); }

	public void setCellBoolean(int column, boolean value) { table.setBoolean(row, column, value); }
}
