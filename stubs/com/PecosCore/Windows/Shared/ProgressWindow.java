// Stand-in for the PecosCore library's ProgressWindow, written from its callers in this program: a small window that shows the progress of a long action.
package com.PecosCore.Windows.Shared;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressWindow extends JDialog implements ProgressListener
{
  protected JLabel messageLabel = new JLabel(" ");
  protected JLabel detailLabel = new JLabel(" ");
  protected JProgressBar progressBar = new JProgressBar(0, 1000);

  public ProgressWindow()
  {
    getContentPane().add(messageLabel, BorderLayout.NORTH);
    getContentPane().add(progressBar, BorderLayout.CENTER);
    getContentPane().add(detailLabel, BorderLayout.SOUTH);
    pack();
  }

  @Override
  public void setProgress(double percent)
  {
    SwingUtilities.invokeLater(() -> progressBar.setValue((int) Math.round(Math.max(0.0, Math.min(100.0, percent)) * 10.0)));
  }

  @Override
  public void setMessage(String text)
  {
    SwingUtilities.invokeLater(() -> messageLabel.setText(text));
  }

  @Override
  public void setDetail(String text)
  {
    SwingUtilities.invokeLater(() -> detailLabel.setText(text));
  }
}
