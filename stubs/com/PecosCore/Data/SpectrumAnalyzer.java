// Stand-in for the PecosCore library's SpectrumAnalyzer, written from its callers in this program.
package com.PecosCore.Data;

public class SpectrumAnalyzer {
}
