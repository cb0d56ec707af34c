// Stand-in for the PecosCore library's SourceType (the kinds of trace source a project reads), written from its callers in this program.
package com.PecosCore.source;

public enum SourceType
{
	Echos;

	// The number a project's file list stores for the kind.
	public int toInt() { return ordinal(); }
}
