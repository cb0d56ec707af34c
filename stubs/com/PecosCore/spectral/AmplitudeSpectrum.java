// Stand-in for the PecosCore library's AmplitudeSpectrum, written from its callers in this program.
package com.PecosCore.spectral;

public class AmplitudeSpectrum {
}
