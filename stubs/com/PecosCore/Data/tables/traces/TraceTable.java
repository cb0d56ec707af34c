// Stand-in for the PecosCore library's TraceTable, written from its callers in this program.
package com.PecosCore.Data.tables.traces;

public class TraceTable {
}
