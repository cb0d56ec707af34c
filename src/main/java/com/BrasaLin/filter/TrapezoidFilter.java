/*
 * Band-pass response with linear ramps between four corner frequencies; setCorners keeps the
 * corners strictly increasing and sets changed.
 */
package com.BrasaLin.filter;

public class TrapezoidFilter extends Response
{
  protected float lowEdgeStart = 10;
  protected float lowEdgeEnd = 15;
  protected float highEdgeStart = 35;
  protected float highEdgeEnd = 45;
  
  public void setCorners(float lowEdgeStart, float lowEdgeEnd, float highEdgeStart, float highEdgeEnd)
  {
    float delta0 = Math.abs(lowEdgeStart - this.lowEdgeStart);
    float delta1 = Math.abs(lowEdgeEnd - this.lowEdgeEnd);
    float delta2 = Math.abs(highEdgeStart - this.highEdgeStart);
    float delta3 = Math.abs(highEdgeEnd - this.highEdgeEnd);
    // If all four corners lie within 0.001 of the current values, nothing changes, including the
    // changed flag.
    if(delta0<0.001f && delta1<0.001f && delta2<0.001f && delta3<0.001f) return;
    
    this.lowEdgeStart = lowEdgeStart;
    // Each corner is forced above the previous one, so neither ramp in gain can divide by zero.
    this.lowEdgeStart = Math.max(0.00001f,this.lowEdgeStart);

    this.lowEdgeEnd = lowEdgeEnd;
    this.lowEdgeEnd = Math.max(this.lowEdgeStart+0.0001f,this.lowEdgeEnd);

    this.highEdgeStart = highEdgeStart;
    this.highEdgeStart = Math.max(this.lowEdgeEnd+0.0001f,this.highEdgeStart);

    this.highEdgeEnd = highEdgeEnd;
    this.highEdgeEnd = Math.max(this.highEdgeStart+0.0001f,this.highEdgeEnd);
    
    changed = true;
  }
  
  @Override
  public float gain(float frequency)
  {
    if(frequency<=lowEdgeStart) return 0;
    // With the default corners 10, 15, 35 and 45, frequency 12.5 gives 0.5 on the rising ramp, and
    // 40 gives 0.5 on the falling one.
    if(frequency>=lowEdgeStart && frequency<=lowEdgeEnd) return (frequency-lowEdgeStart)/(lowEdgeEnd-lowEdgeStart);
    if(frequency>=lowEdgeEnd && frequency<=highEdgeStart) return 1f;
    if(frequency>=highEdgeStart && frequency<=highEdgeEnd) return (highEdgeEnd-frequency)/(highEdgeEnd-highEdgeStart);
    return 0;
  }
}
