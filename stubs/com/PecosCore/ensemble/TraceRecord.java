// Stand-in for the PecosCore library's TraceRecord, written from its callers in this program.
package com.PecosCore.ensemble;

public class TraceRecord {
}
