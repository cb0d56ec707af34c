// Stand-in for the PecosCore library's Waveform, written from its callers in this program.
package com.PecosCore.Data;

public class Waveform {
}
