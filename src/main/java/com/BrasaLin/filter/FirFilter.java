/*
 * Zero-phase FIR filtering of a trace in place. design() samples a Response's gain at evenly
 * spaced frequencies and turns it into half of a symmetric kernel, and filter() convolves the
 * trace with that kernel mirrored about its center. Setting the response, sample interval or
 * length marks the kernel stale, and filter() redesigns it before use. Both filter() and the fixed
 * three-point smooth() write to a shared scratch buffer and copy back, so each output uses only
 * unfiltered input.
 */
package com.BrasaLin.filter;

import com.PecosCore.util.ErrorLogger;

public class FirFilter
{
  protected boolean ready = false;
  protected Response response = null;
  protected boolean dirty = true;

  protected float sampleInterval = 4.0f;
  protected int length = 1;
  protected float [] kernel = new float[1];
  
  protected float [] buffer = new float[300];
  
  public void smooth(float [] trace, int samples)
  {
    try
    {
      if (trace == null) return;
      samples = Math.min(samples, trace.length);
      // Traces with fewer than 10 usable samples are returned unchanged.
      if (samples < 10) return;

      if (samples > buffer.length) buffer = new float[samples+100];

      for (int s = 0; s < samples; s++)
      {
        float output = 0.5f * trace[s];
        int nearPointLeft = s - 1;
        int nearPointRight = s + 1;
        if (nearPointLeft >= 0 ) output += 0.25f * trace [nearPointLeft];
        // The weights are 0.25, 0.5 and 0.25; at either end the missing neighbor is dropped, so
        // the end samples are scaled by 0.75 overall.
        if (nearPointRight < samples) output += 0.25f * trace[nearPointRight];

        buffer[s] = output;
      }

      for (int s = 0; s < samples; s++)
      {
        trace[s] = buffer[s];
      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  public void filter(float [] trace, int samples)
  {
    try
    {
      if(response == null) return;
      if (trace == null) return;
      samples = Math.min(samples, trace.length);
      if (samples < 10) return;

      if(response.getChanged() || this.dirty || !this.ready) design();
      // design() can leave ready false, for example when it throws, and the trace is then left as
      // it was.
      if (!ready) return;

      if (samples > buffer.length) buffer = new float[samples+100];

      for (int s = 0; s < samples; s++)
      {
        // kernel[0] weights the center sample and kernel[t] weights both samples t away; neighbors
        // past either end are skipped rather than padded.
        float output = kernel[0]*trace[s];
        for(int t=1; t<kernel.length; t++)
        {
          int leftPoint = s-t;
          int rightPoint = s+t; 
          if(leftPoint >= 0) output += this.kernel[t]*trace[leftPoint];
          if(rightPoint < samples) output += this.kernel[t]*trace[rightPoint];
        }
        buffer[s] = output;
      }
      
      for (int s = 0; s < samples; s++)
      {
        trace[s] = buffer[s];
      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  // builds the symmetric half kernel from the sampled frequency response
  protected void design()
  {
    try
    {
      // These are set before any work, so an exception part way through leaves the kernel marked
      // for redesign.
      this.ready = false;
      this.dirty = true;

      if(this.response == null) return;

      int f0 = this.length/2;
      // df = 1000/(sampleInterval·length); interval 4 and length 25 give df 10 and f0 12, so the
      // gain is sampled up to 120.
      float df = 1000.0f/(this.sampleInterval * this.length);

      for(int i=0; i<kernel.length; i++)
      {
        float angle = 2.0f * (float)Math.PI * i/this.length;
        float amplitude = response.gain(0);
        for(int f=1; f<=f0; f++) amplitude += 2.0f * response.gain(df * f) * (float) Math.cos (angle * f);
        // Each tap is the cosine sum of the sampled gains, with the zero-frequency gain counted
        // once and the others twice, divided by length.
        kernel[i] = amplitude / this.length;
      }

      // Consumes the response's change flag so that the next filter call does not redesign again.
      response.clearChanged();
      this.ready = true;
      this.dirty = false;
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void setResponse(Response response)
  {
    try
    {
      this.response = response;
      this.dirty = true;
      this.ready = false;
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void setSampleInterval(float sampleInterval)
  {
    try
    {
      if(Math.abs(sampleInterval - this.sampleInterval)<0.001f) return;
      this.dirty = true;
      this.ready = false;
      this.sampleInterval = sampleInterval;
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void setLength(int length)
  {
    try
    {
      if(this.length == length) return;
      this.dirty = true;
      this.ready = false;

      // Length is clamped to 11..121 and made odd: 20 becomes 21 with 11 taps, and 200 becomes 121
      // with 61 taps.
      this.length = Math.max(11,length);
      this.length = Math.min(121,this.length);
      if(this.length % 2 == 0) this.length += 1;

      kernel = new float[1 + this.length / 2];
      // Identity tap until design() fills the kernel.
      kernel[0] = 1;
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
}
