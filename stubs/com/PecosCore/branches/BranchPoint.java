// Stand-in for the PecosCore library's BranchPoint (a location with its refractor branch entries), written from its callers in this program.
package com.PecosCore.branches;

import java.util.ArrayList;

public class BranchPoint
{
	protected double x, y;
	protected ArrayList<BranchPointEntry> entries = new ArrayList<>();

	public double getX() { return x; }

	public double getY() { return y; }

	public ArrayList<BranchPointEntry> getEntries() { return entries; }
}
