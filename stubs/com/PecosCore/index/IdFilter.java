// Stand-in for the PecosCore library's IdFilter (a lookup from an id to a row index), written from its callers in this program.
package com.PecosCore.index;

import java.util.HashMap;

public class IdFilter
{
	protected HashMap<Long, Integer> rows = new HashMap<>();

	public void put(long id, int row) { rows.put(id, row); }

	public boolean contains(long id) { return rows.containsKey(id); }

	/** Row of the id, or -1 when the id is unknown. */
	public int getRow(long id)
	{
		Integer row = rows.get(id);
		return row == null ? -1 : row;
	}

	public int size() { return rows.size(); }
}
