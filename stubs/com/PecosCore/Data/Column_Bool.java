// Stand-in for the PecosCore library's Column_Bool (a growable column of boolean values), written from its callers in this program.
package com.PecosCore.Data;

public class Column_Bool
{
	protected boolean[] values = new boolean[16];

	/** Sets the value at index, growing the column as needed. */
	public void set(int index, boolean value)
	{
		if (index >= values.length) values = java.util.Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
		values[index] = value;
	}

	public boolean get(int index) { return values[index]; }
}
