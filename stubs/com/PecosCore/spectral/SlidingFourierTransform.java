// Stand-in for the PecosCore library's SlidingFourierTransform, written from its callers in this program.
package com.PecosCore.spectral;

public class SlidingFourierTransform {
}
