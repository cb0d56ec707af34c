/*
 * Base response: subclasses give gain per frequency; changed requests redesign until cleared.
 */
package com.BrasaLin.filter;

public abstract class Response
{
  protected boolean changed = true;
  
  public boolean getChanged() {return changed;}
  public void clearChanged() { changed = false; }
  
  public abstract float gain(float frequency);
}
