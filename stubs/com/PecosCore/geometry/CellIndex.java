// Stand-in for the PecosCore library's CellIndex (the hash key of a grid cell: two integer indexes), written from its callers in this program.
package com.PecosCore.geometry;

public class CellIndex
{
	protected int i, j;

	/** Both indexes set to value. */
	public CellIndex(int value) { this(value, value); }

	public CellIndex(int i, int j) { set(i, j); }

	public void set(int i, int j)
	{
		this.i = i;
		this.j = j;
	}

	@Override
	public boolean equals(Object o) { return o instanceof CellIndex && ((CellIndex) o).i == i && ((CellIndex) o).j == j; }

	@Override
	public int hashCode() { return 31 * i + j; }
}
