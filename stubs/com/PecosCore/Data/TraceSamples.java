// Stand-in for the PecosCore library's TraceSamples, written from its callers in this program.
package com.PecosCore.Data;

public class TraceSamples {
}
