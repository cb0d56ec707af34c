package com.BrasaLin.survey.alignment;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.alignment.SurveyPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * The GLI locations picked on the basemap, each with its velocity-depth line. Drawn as square
 * markers: committed locations in blue, the current one in red.
 */
public class GliLocations implements Layer {

  public ArrayList<SurveyPoint> points = new ArrayList<SurveyPoint>();
  protected SurveyPoint current = null;

  public SurveyPoint getCurrent() {
    return current;
  }

  /** Adds a location whose line starts as one layer of the given velocity down to depth. */
  public void addLocation(double x, double y, double velocity, double depth) {
    current = new SurveyPoint(x, y);
    current.addPoint(velocity, 0.0);
    current.addPoint(velocity, depth);
    points.add(current);
  }

  public void commitCurrent() {
    if (current != null) current.commit();
  }

  /** Removes the location drawn nearest the given pixel; removing the current one leaves none current. */
  public void removeNearest(ViewTransform view, int pixelX, int pixelY) {
    SurveyPoint nearest = null;
    double best = Double.MAX_VALUE;
    for (SurveyPoint point : points) {
      double dx = view.toPixelX(point.x) - pixelX;
      double dy = view.toPixelY(point.y) - pixelY;
      if (dx * dx + dy * dy < best) {
        best = dx * dx + dy * dy;
        nearest = point;
      }
    }
    points.remove(nearest);
    if (nearest == current) current = null;
  }

  public void removeAll() {
    points.clear();
    current = null;
  }

  @Override public boolean isVisible(int id) { return true; }
  @Override public int getLayer(int id) { return 0; }
  @Override public void preparePaint(PaintContext paintContext) {}

  @Override
  public void paint(PaintContext paintContext, int id) {
    try {
      if (paintContext.pass != 0) return;
      ViewTransform view = paintContext.transform;
      Graphics2D g = paintContext.graphics;
      for (SurveyPoint p : points) {
        g.setColor(p == current ? Color.RED : Color.BLUE);
        int px = (int) (view.getXOffset() + view.getXScale() * p.x);
        int py = (int) (view.getYOffset() + view.getYScale() * p.y);
        g.fillRect(px - 4, py - 4, 9, 9);
      }
    } catch (Exception e) { ErrorLogger.log(e); }
  }

  @Override
  public void writeCoordinates(Extent extentX, Extent extentY, int id) {
    for (SurveyPoint p : points) {
      extentX.include(p.x);
      extentY.include(p.y);
    }
  }

  @Override public void writeValues(Extent extentV, int id) {}
}
