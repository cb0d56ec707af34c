// Stand-in for the PecosCore library's TraceHandler (a trace-header value range a trace reader keeps traces within), written from its callers in this program.
package com.PecosCore.trace;

public class TraceHandler
{
	public double minValue = -Double.MAX_VALUE;
	public double maxValue = Double.MAX_VALUE;
	// Where the value sits in the 240-byte trace header (0-based) and how many bytes it takes.
	public int byteOffset = 0;
	public int byteLength = 4;
	public double scale = 1;
}
