/*
 * Builds a travel-time trend as offset and time control points whose apparent velocities must rise
 * from one segment to the next. Each mouse move tests the cursor as the next point through
 * addPoint, which sets the colour draw uses, and notifies listeners. Each press stores the point
 * only if that test passes. When the point count reaches the refractor count plus one, listeners
 * are notified with finished set, and the count restarts at zero. With timeCorrected, times are
 * stored with a linear offset term added and drawn with it removed.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.alignment.PolyLine;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class TrendHandler  extends UserEventConsumer {

  public boolean highlighted = false;
  public boolean finished = false;
  public boolean timeCorrected = false;
  public boolean hovered = false;
  /**
   * Divisor for the time correction term 1000 times offset over timeScale; offset 500 gives 100 at
   * the default 5000.
   */
  public double timeScale = 5000.0;

  public double getVelocity() {
    return this.currentVelocity;
  }

  /**
   * Result of the last addPoint, whether it came from a hover or a press.
   */
  protected boolean valid = false;

  public boolean isValid() {
    return valid;
  }

  protected String message = "";

  public String getMessage() {
    return message;
  }

  protected int pointCount = 0;

  public int getPointCount() {
    return pointCount;
  }

  protected double currentVelocity = 0.0;
  protected double currentTime = 0.0;
  protected double currentOffset = 0.0;

  /**
   * Capacity 200; velocities[i] holds the velocity of the segment ending at point i.
   */
  protected double[] velocities = new double[200];
  protected double[] offsets = new double[200];
  protected double[] times = new double[200];

  /**
   * Replaces the polyline's points with the stored ones, plus the cursor point when flag is set.
   */
  public void drawPolyline(PolyLine polyline, boolean flag) {
    try {
      polyline.clear();
      for (int i = 0; i < this.pointCount; i++)
        polyline.addPoint(this.offsets[i], this.times[i]);
      if (flag)
        polyline.addPoint(this.currentOffset, this.currentTime);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public void addPoint() {
    try {
      // Tests currentOffset and currentTime as the next point without counting it; handleEvent
      // increments pointCount.
      this.valid = false;

      if (this.pointCount == 0) {
        // First point: both must be at least 1; offset 100 at time 50 gives velocity 2000.
        if (this.currentTime < 1.0 || this.currentOffset < 1.0) {
          this.message = "Time and offset must be greater than zero";
          return;
        }
        this.currentVelocity = (this.currentOffset / this.currentTime) * 1000.0;
        this.valid = true;
        return;
      }

      double offsetDelta = this.currentOffset - this.offsets[this.pointCount - 1];
      double timeDelta = this.currentTime - this.times[this.pointCount - 1];
      if (offsetDelta < 1.0 || timeDelta < 1.0) {
        this.message = "Offset and time must increase";
        return;
      }
      this.currentVelocity = (offsetDelta / timeDelta) * 1000.0;
      double previousVelocity = this.velocities[this.pointCount - 1];
      // Must beat the previous segment by more than 0.1%: after 2000, 2002 fails and 2003 passes.
      if (this.currentVelocity <= previousVelocity * 1.001f) {
        this.message = "Velocity must increase";
        return;
      }

      this.valid = true;
      this.offsets[this.pointCount] = this.currentOffset;
      this.times[this.pointCount] = this.currentTime;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  protected void drawSegment(PaintContext paintContext, double x1, double y1, double x2, double y2, boolean Extrapolate) {

    try {
      Graphics2D g = paintContext.graphics;
      ViewTransform Xform = paintContext.transform;
      double XScale = Xform.getXScale();
      double Xoffset = Xform.getXOffset();
      double YScale = Xform.getYScale();
      double yoffset = Xform.getYOffset();

      double t1;
      double t2;
      if (this.timeCorrected) {
        // Removes the term handleEvent added, so offset 500 with timeScale 5000 is drawn at a time
        // 100 lower.
        t1 = y1 - (1000.0 * (x1 / this.timeScale));
        t2 = y2 - (1000.0 * (x2 / this.timeScale));
      }
      else {
        t1 = y1;
        t2 = y2;
      }
      int sx1 = (int) (XScale * x1 + Xoffset);
      int sy1 = (int) (YScale * t1 + yoffset);
      int sx2 = (int) (XScale * x2 + Xoffset);
      int sy2 = (int) (YScale * t2 + yoffset);

      if (!Extrapolate)
        g.drawLine(sx1, sy1, sx2, sy2);
      else {
        double sxDelta = (double) (sx2 - sx1);
        double syDelta = (double) (sy2 - sy1);
        // Extrapolation skips segments under 4 pixels on both axes and otherwise draws 300 times
        // the segment's length from its start.
        if (Math.abs(sxDelta) < 4 && Math.abs(syDelta) < 4)
          return;
        double t = 300.0;
        g.drawLine(sx1, sy1, sx1 + (int) (t * sxDelta), sy1 + (int) (t * syDelta));
      }

    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void reset() {
    try {
      this.active = false;
      this.pointCount = 0;
      System.out.println("Current Time: " + this.currentTime);
      System.out.println("Current Offset: " + this.currentOffset);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public Color validColor = Color.BLUE;
  public Color invalidColor = Color.RED;
  public Stroke trendStroke = new BasicStroke(4);

  @Override
  public void draw(PaintContext paintContext) {
    try {
      Graphics2D g = paintContext.graphics;
      // The colour shows whether the last tested point, usually the hovered cursor, would be
      // accepted.
      if (this.valid)
        g.setColor(this.validColor);
      else
        g.setColor(this.invalidColor);
      g.setStroke(this.trendStroke);

      if (this.pointCount < 1) {
        this.drawSegment(paintContext, 0.0, 0.0, this.currentOffset, this.currentTime, false);
      }
      else {
        this.drawSegment(paintContext, 0.0, 0.0, this.offsets[0], this.times[0], false);
        // Plot segments for control points
        for (int i = 1; i < this.pointCount; i++)
          this.drawSegment(paintContext, this.offsets[i - 1], this.times[i - 1],
                           this.offsets[i], this.times[i], false);
        this.drawSegment(paintContext, this.offsets[this.pointCount - 1],
                         this.times[this.pointCount - 1], this.currentOffset,
                         this.currentTime, false);
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      // Cleared on every event, so listeners see finished true only during the notify that
      // completes a trend.
      this.highlighted = false;
      this.finished = false;
      double offset = userEvent.worldX;
      double travelTime = userEvent.worldY;
      if (this.timeCorrected)
        travelTime = travelTime + (1000.0 * (offset / this.timeScale));
      this.active = false;

      if (userEvent.type == EventType.MouseMoved) {
        this.currentOffset = offset;
        this.currentTime = travelTime;
        this.addPoint();
        this.active = true;
        this.highlighted = true;
        notifyListeners(this, null);
        return;
      }
      if (userEvent.type != EventType.MousePressed)
        return;

      // A press is taken only if its own position is valid as the next point.
      this.currentOffset = offset;
      this.currentTime = travelTime;
      this.addPoint();
      if (!this.valid)
        return;
      this.offsets[this.pointCount] = offset;
      this.times[this.pointCount] = travelTime;
      this.pointCount++;

      // The first segment is measured from the origin: point (100, 50) gives 2000.
      double offsetDelta = this.offsets[this.pointCount - 1];
      double timeDelta = this.times[this.pointCount - 1];
      if (this.pointCount >= 2) {
        offsetDelta = this.offsets[this.pointCount - 1] - this.offsets[this.pointCount - 2];
        timeDelta = this.times[this.pointCount - 1] - this.times[this.pointCount - 2];
      }
      this.velocities[this.pointCount - 1] = 1000.0 * (offsetDelta / timeDelta);
      // With 2 refractors, the third accepted press completes the trend; pointCount resets after
      // notifying, so listeners still see every point.
      if (this.pointCount == RefractionProject.getInstance().getRefractorCount() + 1) {
        this.finished = true;
        notifyListeners(this, null);
        this.pointCount = 0;
      }
      this.active = true;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }


}
