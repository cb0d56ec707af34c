// Stand-in for the PecosCore library's ProgressListener, written from its callers in this program: what long actions report their progress to.
package com.PecosCore.Windows.Shared;

public interface ProgressListener
{
  public void setProgress(double percent);
  public void setMessage(String message);
}
