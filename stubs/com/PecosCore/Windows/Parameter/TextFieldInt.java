// Stand-in for the PecosCore library's TextFieldInt, written from its callers in this program: a text field that holds an integer within a range.
package com.PecosCore.Windows.Parameter;

import javax.swing.JTextField;

public class TextFieldInt extends JTextField
{
  protected int minimum = Integer.MIN_VALUE;
  protected int maximum = Integer.MAX_VALUE;

  public void setRange(int minimum, int maximum)
  {
    this.minimum = minimum;
    this.maximum = maximum;
  }

  /** The number typed, kept within the range; the default when the text is no integer. */
  public int getValue(int defaultValue)
  {
    try
    {
      return Math.max(minimum, Math.min(maximum, Integer.parseInt(getText().trim())));
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }
}
