// Stand-in for the PecosCore library's BranchPointEntry (one refractor branch at a branch point: offset and time limits), written from its callers in this program.
package com.PecosCore.branches;

public class BranchPointEntry
{
	protected double minOffset, maxOffset, minTime, maxTime;
	protected int refractor;

	public double getMinOffset() { return minOffset; }

	public double getMaxOffset() { return maxOffset; }

	public double getMinTime() { return minTime; }

	public double getMaxTime() { return maxTime; }

	public int getRefractor() { return refractor; }
}
