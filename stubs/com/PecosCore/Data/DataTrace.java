// Stand-in for the PecosCore library's DataTrace, written from its callers in this program.
package com.PecosCore.Data;

public class DataTrace {
}
