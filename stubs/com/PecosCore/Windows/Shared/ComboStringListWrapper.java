// Stand-in for the PecosCore library's ComboStringListWrapper, written from its callers in this program: a combo box of strings that tells its listeners when the user picks another.
package com.PecosCore.Windows.Shared;

import javax.swing.JComboBox;

public class ComboStringListWrapper extends JComboBox<String>
{
  public ComboStringListWrapper()
  {
  }

  public ComboStringListWrapper(String selected)
  {
  }
}
