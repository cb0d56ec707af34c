// Stand-in for the PecosCore library's TraceFilter (a header value range that selects the traces a source reads), written from its callers in this program.
package com.PecosCore.source;

public class TraceFilter
{
	// The header by name, and as the table and column it is stored under.
	public String headerName = "";
	public String table = "";
	public String column = "";
	// Set by the source that resolves the header: its key index and byte offset, -1 when it has no such header.
	public int keyIndex = -1;
	public int byteOffset = -1;
	public double min = -Double.MAX_VALUE;
	public double max = Double.MAX_VALUE;
	public int option = 0;
}
