/*
 * Band-reject response: the gain is 0 within half a unit of the center and rises toward 1 away
 * from it, with width setting how quickly it rises.
 */
package com.BrasaLin.filter;

public class NotchFilter extends Response
{
  protected float center = 60;
  protected float width = 4;
  protected float lowEdge = center - 0.5f;
  protected float highEdge = center + 0.5f;
  
  public NotchFilter()
  {
    setCenter(60);
    setWidth(3);
  }
  
  public void setCenter(float center)
  {
    if(Math.abs(center - this.center)<1e-2f) return;
    this.center = center;
    this.center = Math.max(0.5f,this.center);
    this.lowEdge = this.center-0.5f;
    this.highEdge = this.center+0.5f;
    changed = true;
  }

  public void setWidth(float width)
  {
    if(Math.abs(width - this.width)<1e-2f) return;
    this.width = width;
    this.width = Math.max(0.5f,this.width);
    changed = true;
  }
  
  @Override
  public float gain(float frequency)
  {
    float gain = 0;
    if(frequency>=highEdge)
    {
      // The gain is term²/(1+term²); center 60, width 3 and frequency 62 give term 1 and gain 0.5.
      float term = 2.0f * Math.abs(frequency - highEdge) / width;
      gain = term * term / (1 + term * term);
    }
    if(frequency<=lowEdge)
    {
      float term = 2.0f * Math.abs(lowEdge - frequency) / width;
      gain = term * term / (1 + term * term);
    }
    return gain;
  }
}
