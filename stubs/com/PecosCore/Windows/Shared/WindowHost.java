// Stand-in for the PecosCore library's WindowHost, written from its callers in this program: the frame that opens widgets as tabs.
package com.PecosCore.Windows.Shared;

import javax.swing.JComponent;

public interface WindowHost
{
  /** Opens a widget of the named class, or selects the open one when reuse is asked for. */
  public void openWidget(String className, String title, String toolTip, boolean reuseExisting);

  /** Opens the named widget as the only enabled tab and returns it. */
  public JComponent openWidget(String className, String title, String toolTip);

  public void openWindow(JComponent component, String title, String toolTip);

  public void refreshWindows();

  public WindowHost getRootHost();

  public void closeSelectedTab();

  public void closeSelectedLeftTab();

  public void closeSelectedRightTab();

  public void removeNonSystemLeftTabs();

  public void removeNonSystemRightTabs();

  public void cleanUpTabs();

  public void enableAllTabs();
}
