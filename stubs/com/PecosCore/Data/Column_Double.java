// Stand-in for the PecosCore library's Column_Double (a growable column of double values), written from its callers in this program.
package com.PecosCore.Data;

public class Column_Double
{
	protected String name = "";
	protected double[] values;

	public Column_Double(String name, int capacity)
	{
		this.name = name;
		this.values = new double[Math.max(1, capacity)];
	}

	/** Sets the value at index, growing the column as needed. */
	public void set(int index, double value)
	{
		if (index >= values.length) values = java.util.Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
		values[index] = value;
	}

	public double get(int index) { return values[index]; }
}
