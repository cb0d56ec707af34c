// Stand-in for the PecosCore library's SampleBuffer, written from its callers in this program.
package com.PecosCore.Data;

public class SampleBuffer {
}
