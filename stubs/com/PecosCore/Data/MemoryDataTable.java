// Stand-in for the PecosCore library's MemoryDataTable (the in-memory DataTable), written from its callers in this program.
package com.PecosCore.Data;

public class MemoryDataTable extends DataTable
{
}
