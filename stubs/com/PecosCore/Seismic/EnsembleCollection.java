// Stand-in for the PecosCore library's EnsembleCollection, written from its callers in this program.
package com.PecosCore.Seismic;

public class EnsembleCollection {
}
