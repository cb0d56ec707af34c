// Stand-in for the PecosCore library's Parameter_Grid, written from its callers in this program: a table of parameter editors in a ParameterPanel.
package com.PecosCore.Windows.Parameter;

import javax.swing.JPanel;

public class Parameter_Grid extends JPanel
{
}
