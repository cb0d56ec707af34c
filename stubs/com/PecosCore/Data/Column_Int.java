// Stand-in for the PecosCore library's Column_Int (a growable column of int values), written from its callers in this program.
package com.PecosCore.Data;

public class Column_Int
{
	protected int[] values = new int[16];

	/** Sets the value at index, growing the column as needed. */
	public void set(int index, int value)
	{
		if (index >= values.length) values = java.util.Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
		values[index] = value;
	}

	public int get(int index) { return values[index]; }

	/** Sorts the first count values in ascending order. */
	public void sort(int count) { java.util.Arrays.sort(values, 0, count); }
}
