// Stand-in for the PecosCore library's ISeismicProject (the tables of a plug-in that overrides the data format), written from its callers in this program.
package com.PecosCore.Plugins;

import com.PecosCore.Data.DataTable;

public interface ISeismicProject
{
	DataTable getTable(String tableName);
}
