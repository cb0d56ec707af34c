// Stand-in for the PecosCore library's AssignmentMode, written from its callers in this program: how traces are grouped (by shot, receiver, offset, bin or a sparse set).
package com.PecosCore.Windows.Survey.Modes;

public enum AssignmentMode
{
  Shot, Receiver, Offset, Bin, Sparse
}
