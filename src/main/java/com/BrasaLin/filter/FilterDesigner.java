/*
 * Low-pass filters each trace of a data set in the transform domain: the samples go through the
 * transform's forward step, each real and imaginary coefficient is scaled by a taper, and the
 * inverse step writes the result back into the same array. The taper is cached and rebuilt only
 * when the transform length, the sample interval or the band changes. setBand marks it dirty, and
 * apply runs filterTrace once per trace through a reused buffer.
 */
package com.BrasaLin.filter;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.filter.SpikeFilter;

public class FilterDesigner
{
  public enum FilterType {Butterworth}; 
  protected FilterType filterType = FilterType.Butterworth;
  
  protected SpikeFilter transform = new SpikeFilter(10);
  /**
   * Gain per coefficient index; its length must equal the transform length before the multiply
   * loop runs.
   */
  protected float [] taper = new float[3];
  protected boolean dirty = true;
  protected float sampleInterval = 1;
  
  protected float lowCut = 0;
  protected float highCut = 0;
  
  public FilterDesigner()
  {
    this.setBand(20,25);
  }

  public void setBand(float lowCut, float highCut)
  {
    this.filterType = FilterType.Butterworth;
    this.dirty = true;
   
    this.lowCut = lowCut;
    // highCut is kept at least 0.01 above lowCut, so the ramp in computeTaper never divides by
    // zero.
    this.highCut = Math.max(this.lowCut+0.01f,highCut);
  }

  protected float [] buffer = new float[2];
  public void apply(DataSet dataset)
  {
    try
    {
      // One try wraps the whole loop, so an exception stops filtering of all remaining traces.
      for (int traceNo = 0; traceNo < dataset.getTraceCount(); traceNo++)
      {
        Trace trace = dataset.getTrace(traceNo);
        int traceLength = trace.getData().getSampleCount();
        // The buffer is reallocated only when a trace's length differs from the previous trace's
        // length.
        if (traceLength != buffer.length) buffer = new float[traceLength];
        trace.getData().copyTo(buffer);

        filterTrace(buffer, trace.getData().getSampleInterval());

        trace.getData().copyFrom(buffer, buffer.length);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void filterTrace(float [] trace, float sampleInterval)
  {
    try
    {
      transform.forward(trace);
      int length = transform.getLength();
      // The taper is rebuilt when the transform length differs, when the band was changed, or when
      // the interval moved by more than 0.001.
      if (length != taper.length || dirty || Math.abs(sampleInterval - this.sampleInterval) > 0.001)
      {
        computeTaper(length, sampleInterval);
      }

      float [] real = transform.getReal();
      float [] imag = transform.getImaginary();
      for(int i=0; i<length; i++)
      {
        real[i] *= taper[i];
        imag[i] *= taper[i];
      }

      transform.inverse(trace);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  protected void computeTaper(int length, float sampleInterval)
  {
    try
    {
      dirty = false;
      this.sampleInterval = sampleInterval;
      taper = new float[length];

      // f0 is the midpoint index; entries below it are mirrored to the upper half through
      // taper[length - i].
      int f0 = length/2;
      taper[f0] = 0;

      if (filterType == FilterType.Butterworth)
      {
        taper[0] = 1;
        for (int i = 1; i < f0; i++)
        {
          taper[i] = 0;
          // This equals i·1000/(sampleInterval·length); with length 1000, interval 2 and i = 50,
          // it gives 25 Hz.
          float frequency = 1.0f / (0.001f * sampleInterval * length / i); // hz

          if (frequency <= lowCut) taper[i] = 1;
          // Below lowCut the gain is 1, and it then ramps linearly to 0 at highCut: with band 20
          // to 25, 22.5 Hz gets 0.5. Above highCut the zero set earlier stays.
          if (frequency >= lowCut && frequency <= highCut) taper[i] = (highCut - frequency) / (highCut - lowCut);

          taper[length - i] = taper[i];
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
