// Stand-in for the PecosCore library's ProgressWindow, written from its callers in this program: a small window that shows the progress of a long action.
package com.PecosCore.Windows.Shared;

import javax.swing.JDialog;

public class ProgressWindow extends JDialog
{
}
