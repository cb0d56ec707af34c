// Stand-in for the PecosCore library's AssignmentMode, written from its callers in this program: how traces are grouped (by shot, receiver, offset, midpoint bin or a sparse set of bins).
package com.PecosCore.Windows.Survey.Modes;

public enum AssignmentMode
{
  Shot("Shot"), Receiver("Receiver"), Offset("Offset"), Bin("Midpoint"), Sparse("Sparse midpoint");

  public final String Description;

  AssignmentMode(String description)
  {
    Description = description;
  }
}
