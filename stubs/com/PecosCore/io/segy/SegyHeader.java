// Stand-in for the PecosCore library's SegyHeader (the layout a SEG-Y file's binary header gives its traces), written from its callers in this program.
package com.PecosCore.io.segy;

import java.nio.ByteOrder;

public class SegyHeader
{
	public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
	public int format = 5;
	public int sampleCount = 0;
	// Microseconds, as the binary header holds it.
	public int sampleIntervalMicro = 1000;
	public int bytesPerTrace = 240;
	public int traceLength = 240;
}
