// Stand-in for the PecosCore library's Column_Long (a growable column of long values), written from its callers in this program.
package com.PecosCore.Data;

public class Column_Long
{
	protected long[] values = new long[16];

	/** Sets the value at index, growing the column as needed. */
	public void set(int index, long value)
	{
		if (index >= values.length) values = java.util.Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
		values[index] = value;
	}

	public long get(int index) { return values[index]; }
}
