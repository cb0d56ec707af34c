// Stand-in for the PecosCore library's ProgressListener, written from its callers in this program: what long actions report their progress to.
package com.PecosCore.Windows.Shared;

public interface ProgressListener
{
  /** Percent done, 0 to 100. */
  public void setProgress(double percent);

  public void setMessage(String text);

  public default void setText(String text)
  {
    setMessage(text);
  }

  public default void setDetail(String text)
  {
    setMessage(text);
  }
}
