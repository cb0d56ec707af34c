// Stand-in for the PecosCore library's DataSetUtil, written from its callers in this program.
package com.PecosCore.traces;

public class DataSetUtil {
}
