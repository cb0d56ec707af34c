// Stand-in for the PecosCore library's EnsembleProcessor, written from its callers in this program.
package com.PecosCore.compression;

public class EnsembleProcessor {
}
