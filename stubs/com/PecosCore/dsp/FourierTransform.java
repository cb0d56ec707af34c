// Stand-in for the PecosCore library's FourierTransform, written from its callers in this program.
package com.PecosCore.dsp;

public class FourierTransform {
}
