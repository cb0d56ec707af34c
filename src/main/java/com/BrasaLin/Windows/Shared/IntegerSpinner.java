/*
 * Wraps a JSpinner around a SpinnerNumberModel so integer values can be set and read without
 * casting at each call site.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.util.ErrorLogger;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class IntegerSpinner extends JSpinner
{

//**********************************************************
  
  public IntegerSpinner(int value, int min, int max, int step)
  {
    super();
    try
    {
      // SpinnerNumberModel rejects a value outside min..max with IllegalArgumentException. The
      // exception is logged, and the spinner keeps the default model JSpinner created.
      this.setModel(new SpinnerNumberModel(value,min,max,step));
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
  }
  
//**********************************************************
  
  public void setIntValue(int value)
  {
    try
    {
      SpinnerNumberModel x = (SpinnerNumberModel) this.getModel();
      x.setValue(value);
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
  }
  
//**********************************************************
  
  public int getIntValue()
  {
    try
    {
      SpinnerNumberModel x = (SpinnerNumberModel) this.getModel();
      Number n = x.getNumber();
      return n.intValue();
    }
    catch (Exception e)
    { ErrorLogger.logException(e); }
    // Zero is returned only when reading the model fails, for example if another model type has
    // been installed.
    return 0;
  }
  
//**********************************************************
  
}
