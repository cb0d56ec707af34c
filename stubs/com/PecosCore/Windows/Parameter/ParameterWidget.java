// Stand-in for the PecosCore library's ParameterWidget, written from its callers in this program: one parameter editor (the program only declares a field of this type).
package com.PecosCore.Windows.Parameter;

import javax.swing.JPanel;

public class ParameterWidget extends JPanel
{
}
