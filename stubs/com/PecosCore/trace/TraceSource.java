// Stand-in for the PecosCore library's TraceSource (a file of traces a project imports from), written from its callers in this program.
package com.PecosCore.trace;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.source.SourceType;
import com.PecosCore.source.TraceFilter;
import com.PecosCore.util.ActionBroadcaster;

public interface TraceSource
{
	String getName();

	String getComment();

	SourceType getSourceType();

	ActionBroadcaster getMessageLog();

	void setDictionary(Object dictionary);

	boolean isFileOK();

	void open();

	void close();

	long getTraceCount();

	int getSampleCount();

	void addFilter(TraceFilter filter);

	void clearFilters();

	// Appends the given traces (by index in the file) to the set.
	void readTraces(DataSet set, long[] traceIds, int count, boolean fetchHeaders, boolean fetchData) throws Exception;

	// Appends all the traces of the file, numbering them with fileID.
	void loadFile(DataSet set, int fileID) throws Exception;

	void loadFileTraces(DataSet set, int fileID, boolean loadHeaders, boolean loadData) throws Exception;

	// The folder the file is in.
	String getDirectory();

	// Reads the file's header keys and links the dictionary set before, ahead of the first read.
	void initialize() throws Exception;

	// Keeps the reads within the handler's value range of a trace-header key.
	void addTraceHandler(TraceHandler handler);
}
