// Stand-in for the PecosCore library's NumPyWriter (writes each shot and line block of traces as NumPy .npy arrays), written from its callers in this program.
package com.PecosCore.Data.NumPy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.PecosCore.Data.TraceData;

public class NumPyWriter
{
	protected File directory;
	protected int shotId, lineNumber, sampleCount;
	protected ArrayList<float[]> traces = new ArrayList<>();
	protected ArrayList<float[]> attributes = new ArrayList<>();

	/** Files go into this directory, which is created when missing. */
	public NumPyWriter(String directory)
	{
		this.directory = new File(directory);
		this.directory.mkdirs();
	}

	public void beginShot(int shotId, int lineNumber, int sampleCount)
	{
		this.shotId = shotId;
		this.lineNumber = lineNumber;
		this.sampleCount = sampleCount;
		traces.clear();
		attributes.clear();
	}

	/** Adds a trace of the block: its samples (cut or zero-padded to the block's sample count), index, pick (in samples) and offset. */
	public void writeTrace(int index, float pick, float offset, TraceData samples)
	{
		float[] row = new float[sampleCount];
		System.arraycopy(samples.getSamples(), 0, row, 0, Math.min(sampleCount, samples.getSampleCount()));
		traces.add(row);
		attributes.add(new float[] { index, pick, offset });
	}

	/** Writes shot_<id>_line_<n>_traces.npy (traces x samples) and shot_<id>_line_<n>_picks.npy (index, pick, offset per trace), both float32. */
	public void endShot() throws Exception
	{
		String stem = "shot_" + shotId + "_line_" + lineNumber;
		write(new File(directory, stem + "_traces.npy"), traces, sampleCount);
		write(new File(directory, stem + "_picks.npy"), attributes, 3);
	}

	protected static void write(File file, ArrayList<float[]> rows, int columns) throws Exception
	{
		String dict = "{'descr': '<f4', 'fortran_order': False, 'shape': (" + rows.size() + ", " + columns + "), }";
		// Magic, version 1.0, header length; the header is space padded so data starts on a 64-byte boundary.
		int headerLength = dict.length() + 1;
		headerLength += (64 - (10 + headerLength) % 64) % 64;
		StringBuilder header = new StringBuilder(dict);
		while (header.length() < headerLength - 1) header.append(' ');
		header.append('\n');
		ByteBuffer data = ByteBuffer.allocate(4 * rows.size() * columns).order(ByteOrder.LITTLE_ENDIAN);
		for (float[] row : rows) for (float v : row) data.putFloat(v);
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[] { (byte) 0x93, 'N', 'U', 'M', 'P', 'Y', 1, 0, (byte) (headerLength & 0xff), (byte) (headerLength >> 8) });
			out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
			out.write(data.array());
		}
	}
}
