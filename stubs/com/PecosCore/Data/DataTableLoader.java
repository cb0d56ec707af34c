// Stand-in for the PecosCore library's DataTableLoader (reads a table that DataTable.save wrote into a directory), written from its callers in this program.
package com.PecosCore.Data;

public class DataTableLoader
{
	/** The table <directory>/<name>.xml, or null when there is none. */
	public static DataTable load(String directory, String tableName) throws Exception
	{
		return MemoryDataTable.load(directory, tableName);
	}
}
