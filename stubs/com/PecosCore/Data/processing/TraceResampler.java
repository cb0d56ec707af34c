// Stand-in for the PecosCore library's TraceResampler, written from its callers in this program.
package com.PecosCore.Data.processing;

public class TraceResampler {
}
