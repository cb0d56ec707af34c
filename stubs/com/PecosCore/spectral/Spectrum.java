// Stand-in for the PecosCore library's Spectrum, written from its callers in this program.
package com.PecosCore.spectral;

public class Spectrum {
}
