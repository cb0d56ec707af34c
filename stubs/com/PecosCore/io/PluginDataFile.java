// Stand-in for the PecosCore library's PluginDataFile (a seismic file a plug-in reads for the program), written from its callers in this program.
package com.PecosCore.io;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ActionBroadcaster;

public interface PluginDataFile
{
	boolean isOpen();

	int getTraceCount();

	ActionBroadcaster getBroadcaster();

	void readTraces(DataSet set, long[] traceIds, int count, boolean fetchHeaders, boolean fetchData) throws Exception;
}
