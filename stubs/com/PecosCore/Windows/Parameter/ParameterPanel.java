// Stand-in for the PecosCore library's ParameterPanel, written from its callers in this program: groups of named parameters, each edited in a text field.
package com.PecosCore.Windows.Parameter;

import java.util.HashMap;

import javax.swing.JComponent;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;

public class ParameterPanel
{
  protected ParameterListener listener;
  protected LinearLayoutWidget panel = LinearLayoutWidget.create(0, null);
  protected HashMap<String, Parameter_Grid> groups = new HashMap<String, Parameter_Grid>();

  /** The listener, which may be null, hears of every value the user enters. */
  public ParameterPanel(ParameterListener listener)
  {
    this.listener = listener;
  }

  public Parameter_Grid addGrid(String group, String name)
  {
    Parameter_Grid grid = new Parameter_Grid(this, name);
    groups.put(group, grid);
    panel.addComponent(grid, 0);
    return grid;
  }

  public JComponent getPanel()
  {
    return panel;
  }

  /** The parameter's number kept within [minimum, maximum]; the default when it is missing or no number. */
  public double getDouble(String group, String name, double defaultValue, double minimum, double maximum)
  {
    try
    {
      double value = Double.parseDouble(groups.get(group).getText(name).trim());
      return Math.max(minimum, Math.min(maximum, value));
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  protected void onChanged()
  {
    if (listener != null)
      listener.onChanged(this);
  }
}
