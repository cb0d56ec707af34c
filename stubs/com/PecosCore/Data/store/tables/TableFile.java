// Stand-in for the PecosCore library's TableFile (a table file of named typed columns, written in batches), written from its callers in this program.
package com.PecosCore.Data.store.tables;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.tables.traces.TraceTable;

import java.io.IOException;

public class TableFile extends TraceTable
{
	public TableFile(String directory, String name, DataTable layout, int chunkSize) throws IOException
	{
		super(directory, name, layout, chunkSize);
	}

	public TableFile(String directory, String name) throws IOException
	{
		super(directory, name);
	}
}
