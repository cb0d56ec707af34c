// Stand-in for the PecosCore library's SeismicReader (a seismic file of a project that the traces' samples are read from), written from its callers in this program.
package com.PecosCore.io;

import com.PecosCore.ensemble.DataSet;

public interface SeismicReader
{
	int getTraceCount();

	int getSampleCount();

	// Reads the samples of the set's traces that come from this file (Trace.FileID = fileId, at Trace.IndexInFile).
	void readTraces(DataSet set, int fileId) throws Exception;
}
