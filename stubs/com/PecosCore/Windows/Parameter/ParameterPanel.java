// Stand-in for the PecosCore library's ParameterPanel, written from its callers in this program: a panel of named parameter editors.
package com.PecosCore.Windows.Parameter;

import javax.swing.JPanel;

public class ParameterPanel extends JPanel
{
  public ParameterPanel(ParameterListener listener)
  {
  }
}
