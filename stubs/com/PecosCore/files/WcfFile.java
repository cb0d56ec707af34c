// Stand-in for the PecosCore library's WcfFile (the header of a windowed compression trace file, as SegyFile.writeWindowed
// writes it), written from its callers in this program.
package com.PecosCore.files;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WcfFile
{
	protected int analysisSamples = 0;
	protected float sampleInterval = 0;

	// Reads the 3600 header bytes: samples per trace (binary header bytes 21-22) and the interval (bytes 17-18, microseconds).
	public void open(String path) throws IOException
	{
		byte[] head = new byte[3600];
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) { f.readFully(head); }
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN);
		analysisSamples = b.getShort(3220) & 0xffff;
		sampleInterval = (b.getShort(3216) & 0xffff) / 1000f;
	}

	public int getAnalysisSamples() { return analysisSamples; }

	// The interval of the stored samples, in ms.
	public float getSampleInterval() { return sampleInterval; }
}
