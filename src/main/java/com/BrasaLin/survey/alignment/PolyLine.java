/*
 * Keeps the picked points itself and regenerates the parent's segments from them after every
 * change, so the drawn geometry is always derived from points. Each addPoint rebuilds every
 * segment, so the work grows with the number of points.
 */
package com.BrasaLin.survey.alignment;

import com.BrasaLin.Windows.Java2D.Geometry.Polyline;

import java.util.ArrayList;

/**
 * A picked line: points joined in the order they were added. Inverted draws each point with its
 * two coordinates swapped.
 */
public class PolyLine extends Polyline {

  public boolean editable = true;
  public boolean timeCorrected = false;
  public double timeScale = 1.0;

  protected ArrayList<double[]> points = new ArrayList<double[]>();
  protected boolean inverted = false;

  public void addPoint(double x, double y) {
    points.add(new double[] {x, y});
    rebuild();
  }

  @Override
  public void clear() {
    points.clear();
    // Also clears the parent's segments, so nothing from the old points stays drawn.
    super.clear();
  }

  public boolean hasPoints() {
    return !points.isEmpty();
  }

  public void setInverted(boolean inverted) {
    this.inverted = inverted;
    rebuild();
  }

  protected void rebuild() {
    super.clear();
    // a and b set the coordinate order: 0 and 1 normally, 1 and 0 when inverted, so a point (x, y)
    // is drawn at (y, x).
    int a = inverted ? 1 : 0, b = 1 - a;
    // Starts at 1 so each segment joins a point to the one before it; fewer than two points give
    // no segments.
    for (int i = 1; i < points.size(); i++) {
      double[] p = points.get(i - 1), q = points.get(i);
      addSegment(p[a], p[b], q[a], q[b]);
    }
  }
}
