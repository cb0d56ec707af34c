// Stand-in for the PecosCore library's SegyExporter (writes ensembles to a SEG-Y file through SegyWriter, leaving out killed
// traces, shots or receivers and writing the trace polarity on request), written from its callers in this program.
package com.PecosCore.io.segy;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;

import java.io.IOException;

public class SegyExporter extends SegyWriter
{
	// The file to write, under the name the project export uses (fileName otherwise).
	public String outputFile = "";
	public boolean excludeKilledTraces = false;
	public boolean excludeKilledShots = false;
	public boolean excludeKilledReceivers = false;
	// Trace.Polarity written as a short at this trace-header byte (0-based).
	public boolean exportPolarity = false;
	public int polarityOffset = 35;

	@Override
	public void open() throws IOException
	{
		if (!outputFile.isEmpty()) fileName = outputFile;
		if (exportPolarity) dictionary.addEntry("Trace", "Polarity", DataType.Short, DataType.Int, polarityOffset, PreStackDictionary.Modification.None, 1);
		super.open();
	}

	// Appends the ensemble's traces, less those excluded as killed.
	public void write(DataSet set) throws IOException
	{
		DataSet kept = set.subset();
		int trace = set.getHeader().getColumnIndex("Trace", "Killed");
		int shot = set.getHeader().getColumnIndex("Shot", "Killed");
		int receiver = set.getHeader().getColumnIndex("Receiver", "Killed");
		for (int i = 0; i < set.getTraceCount(); i++)
		{
			com.PecosCore.ensemble.Trace t = set.getTrace(i);
			if (excludeKilledTraces && (t.killed || (trace >= 0 && t.getHeader().getInt(trace) != 0))) continue;
			if (excludeKilledShots && shot >= 0 && t.getHeader().getInt(shot) != 0) continue;
			if (excludeKilledReceivers && receiver >= 0 && t.getHeader().getInt(receiver) != 0) continue;
			kept.getTraces().add(t);
		}
		writeTraces(kept, false);
	}
}
