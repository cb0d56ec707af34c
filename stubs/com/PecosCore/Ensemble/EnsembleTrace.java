// Stand-in for the PecosCore library's EnsembleTrace, written from its callers in this program.
package com.PecosCore.Ensemble;

public class EnsembleTrace {
}
