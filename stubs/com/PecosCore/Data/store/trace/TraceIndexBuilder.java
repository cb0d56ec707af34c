// Stand-in for the PecosCore library's TraceIndexBuilder, written from its callers in this program.
package com.PecosCore.Data.store.trace;

public class TraceIndexBuilder {
}
