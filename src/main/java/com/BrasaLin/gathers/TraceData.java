/*
 * Plain holder for one trace's index, sample count, offset, rate and samples.
 */
package com.BrasaLin.gathers;

public class TraceData {
    public int index = 0;
    public int sampleCount = 0;
    public int offset = -9999;
    public float sampleRate = 0.0f;
    public short samples[] = null;
}
