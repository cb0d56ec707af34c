// Stand-in for the PecosCore library's TraceHandler, written from its callers in this program.
package com.PecosCore.trace;

public class TraceHandler {
}
