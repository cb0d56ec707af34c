/*
 * Low-pass magnitude response that is 1 at zero frequency and falls off past the cutoff more
 * steeply as order grows; each setter clamps its input and sets changed only on a real change.
 */
package com.BrasaLin.filter;

public class ButterworthFilter extends Response
{
  protected float cutoff = 35;
  protected int order = 4;
  
  public void setCutoff(float cutoff)
  {
    if(Math.abs(cutoff - this.cutoff)<1e-2f) return;
    this.cutoff = cutoff;
    this.cutoff = Math.max(0.00001f,this.cutoff);
    changed = true;
  }
  
  public void setOrder(int order)
  {
    if(order == this.order) return;
    this.order = order;
    this.order = Math.max(1,this.order);
    changed = true;
  }
  
  @Override
  public float gain(float frequency)
  {
    // When the frequency equals the cutoff, the ratio is 1, so the gain is sqrt(0.5) ≈ 0.707 for
    // every order.
    float ratio = frequency/cutoff;
    float exponent = 2 * order;
    float magnitude = (float)Math.pow(ratio, exponent);
    return (float) Math.sqrt(1.0 / (1.0 + magnitude));
  }
}
