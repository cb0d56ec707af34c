// Stand-in for the PecosCore library's TraceGenerator, written from its callers in this program.
package com.PecosCore.Data.Synthetic;

public class TraceGenerator {
}
