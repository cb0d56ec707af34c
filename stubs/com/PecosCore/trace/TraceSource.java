// Stand-in for the PecosCore library's TraceSource, written from its callers in this program.
package com.PecosCore.trace;

public interface TraceSource {
}
