// Stand-in for the PecosCore library's EnsembleUtil, written from its callers in this program.
package com.PecosCore.ensemble;

public class EnsembleUtil {
}
