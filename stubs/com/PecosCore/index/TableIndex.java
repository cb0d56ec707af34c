// Stand-in for the PecosCore library's TableIndex (an index over a table's key columns; the CDP assigner only creates one), written from its callers in this program.
package com.PecosCore.index;

public class TableIndex
{
	protected int keyCount;

	public TableIndex(int keyCount)
	{
		this.keyCount = keyCount;
	}
}
