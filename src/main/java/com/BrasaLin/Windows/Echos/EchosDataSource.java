/*
 * Contract the Echos wizards use to reach the shot and station databases and each solution's
 * tables by index or name, to create solutions, and to record column names against a solution.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataTable;

import java.util.List;

public interface EchosDataSource
{
	public abstract int getSolutionCount();

	public abstract String getSolutionName(int i);

	public abstract DataTable getShotTable(int solutionIndex);

	public abstract DataTable getStationTable(int solutionIndex);

	/**
	 * The import wizard treats a negative result as "not found" and then calls createSolution to
	 * obtain an index.
	 */
	public abstract int findSolutionIndex(String solutionName);

	public abstract DataTable getShotDatabase();

	public abstract DataTable getStationDatabase();

	public abstract int createSolution(String solutionName) throws Exception;

	public abstract void updateSolutionNames(DataTable solution, String techniqueName, List<String> names) throws Exception;
}
