// Stand-in for the PecosCore library's ParameterListener, written from its callers in this program: what a parameter editor calls when the user changes its value.
package com.PecosCore.Windows.Parameter;

public interface ParameterListener
{
  public void onChanged(Object source);
}
