// Stand-in for the PecosCore library's TraceFilter, written from its callers in this program.
package com.PecosCore.source;

public class TraceFilter {
}
