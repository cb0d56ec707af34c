// Stand-in for the PecosCore library's TraceNumberDictionary (the trace numbers given so far within each shot), written from its callers in this program.
package com.PecosCore.dictionary;

import java.util.HashMap;

public class TraceNumberDictionary
{
	protected HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

	/** The next trace number of the shot: one more than the traces it holds so far. */
	public int next(int shotId)
	{
		return counts.merge(shotId, 1, Integer::sum);
	}
}
