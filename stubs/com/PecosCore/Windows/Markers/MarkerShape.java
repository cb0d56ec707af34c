// Stand-in for the PecosCore library's MarkerShape, written from its callers in this program: the plot symbols the Java2D layers draw.
package com.PecosCore.Windows.Markers;

public enum MarkerShape
{
  FilledSquare, FilledOval, HollowSquare, HollowOval, Plus, X
}
