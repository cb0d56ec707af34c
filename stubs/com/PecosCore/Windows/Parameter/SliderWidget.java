// Stand-in for the PecosCore library's SliderWidget, written from its callers in this program: a slider with a value field that tells its listener when the user moves it.
package com.PecosCore.Windows.Parameter;

import javax.swing.JPanel;

public class SliderWidget extends JPanel
{
  public SliderWidget(ParameterListener listener, String checkLabel, String title, int orientation, double value, double minimum, double maximum)
  {
  }
}
