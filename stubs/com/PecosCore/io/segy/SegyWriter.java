// Stand-in for the PecosCore library's SegyWriter: writes DataSets as SEG-Y rev 1 (EBCDIC text header, big-endian binary and
// trace headers, IEEE float samples), written from its callers in this program.
package com.PecosCore.io.segy;

import com.PecosCore.Data.DataType;
import com.PecosCore.dataset.TraceHeader;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SegyWriter
{
	public String fileName = "";
	public PreStackDictionary dictionary = new PreStackDictionary();
	public String textHeader = "";
	// Milliseconds.
	public float sampleInterval = 1;
	public int sampleCount = 0;
	public int numSamples = 0;
	public float scale = 1;
	// Binary header measurement system: 1 meters, 2 feet.
	public int units = 1;

	protected int samples() { return numSamples > 0 ? numSamples : sampleCount; }

	// Takes the survey units (Units: Meters or Feet) of the project settings.
	public void setSurvey(com.PecosCore.Data.ParamFile settings)
	{
		units = settings.getString("Units", "Meters").equalsIgnoreCase("Feet") ? 2 : 1;
	}

	// Creates the file with its text and binary headers.
	public void open() throws IOException
	{
		byte[] text = new byte[3200];
		Arrays.fill(text, (byte) 0x40);
		byte[] t = textHeader.getBytes(SegyFile.EBCDIC);
		System.arraycopy(t, 0, text, 0, Math.min(3200, t.length));
		ByteBuffer bin = ByteBuffer.allocate(400).order(ByteOrder.BIG_ENDIAN);
		bin.putShort(16, (short) Math.round(sampleInterval * 1000));
		bin.putShort(18, (short) Math.round(sampleInterval * 1000));
		bin.putShort(20, (short) samples());
		bin.putShort(22, (short) samples());
		bin.putShort(24, (short) 5);
		bin.putShort(54, (short) units);
		bin.putShort(300, (short) 0x0100);
		bin.putShort(302, (short) 1);
		try (OutputStream out = new FileOutputStream(fileName)) {
			out.write(text);
			out.write(bin.array());
		}
	}

	// Appends the traces: the dictionary's columns into the trace headers, the samples times scale.
	public void writeTraces(DataSet set, boolean excludeKilled) throws IOException
	{
		int n = samples();
		TraceHeader header = set.getHeader();
		int[] columns = new int[dictionary.getRowCount()];
		for (int e = 0; e < columns.length; e++)
			columns[e] = header.getColumnIndex(dictionary.getEntry(e).group, dictionary.getEntry(e).name);
		ByteBuffer b = ByteBuffer.allocate(240 + 4 * n).order(ByteOrder.BIG_ENDIAN);
		try (OutputStream out = new FileOutputStream(fileName, true)) {
			for (int i = 0; i < set.getTraceCount(); i++)
			{
				Trace trace = set.getTrace(i);
				if (excludeKilled && trace.killed) continue;
				Arrays.fill(b.array(), (byte) 0);
				b.putShort(114, (short) n);
				b.putShort(116, (short) Math.round(sampleInterval * 1000));
				for (int e = 0; e < columns.length; e++)
					if (columns[e] >= 0) dictionary.getEntry(e).write(b, 0, trace.getHeader().getDouble(columns[e]));
				float[] s = trace.getData().getSamples();
				// Each sample goes out at its time: a trace shifted to start at T ms begins T / interval samples in.
				int first = Math.round(trace.getStartTime() / trace.getSampleInterval());
				for (int k = Math.max(0, first); k < n && k - first < trace.getSampleCount(); k++) b.putFloat(240 + 4 * k, s[k - first] * scale);
				out.write(b.array());
			}
		}
	}

	public void write(DataSet set, boolean excludeKilled) throws IOException { writeTraces(set, excludeKilled); }
}
