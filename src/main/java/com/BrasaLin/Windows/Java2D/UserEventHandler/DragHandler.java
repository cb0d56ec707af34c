/*
 * Tracks a left-button drag as a state machine over mouse events. A press starts tracking, each
 * drag moves the end point and notifies listeners, and the release fixes the segment, orders its
 * ends and notifies again. draw paints the line, with an optional translucent band, only while
 * tracking, converting to pixels through the current view transform. Listeners read the public
 * fields after each notification, so they must check valid before using the early and late points.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.graphics.ColorPalette;

/**
 * Left-button drag that defines a branch segment in offset/time. While dragging, tracking is set
 * and listeners hear of every move; on release the end nearer zero offset becomes early and the
 * other late. With extrapolate set the shown times are reduced by 1000*offset/timeScale ms, so
 * 1000*x/timeScale is added back to the released times. The band drawn is halfWidth wide on
 * either side of the line.
 */
public class DragHandler extends UserEventConsumer {

  /**
   * Index into the colour palette used for the line and the band.
   */
  public int colorIndex = 1;
  public boolean fillEnabled = false;
  /**
   * In world y units, measured vertically above and below each end.
   */
  public double halfWidth = 20.0;
  public boolean extrapolate = false;
  public double timeScale = 1.0;
  public boolean tracking = false;
  public boolean valid = false;
  public double startX, startY, endX, endY;
  public double earlyX, earlyY, lateX, lateY;

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      // Until a press arrives, every other event is ignored, and a right or middle press does not
      // start tracking.
      if (!this.tracking) {
        if (userEvent.type != EventType.MousePressed || userEvent.mouseEvent.getButton() != MouseEvent.BUTTON1)
          return;
        this.startX = this.endX = userEvent.worldX;
        this.startY = this.endY = userEvent.worldY;
        this.tracking = true;
        // valid is cleared at the press, so listeners see no segment from an earlier drag while
        // this one runs.
        this.valid = false;
        return;
      }
      if (userEvent.type == EventType.MouseDragged) {
        // The inherited active flag is raised only once the pointer moves, not on the press.
        this.active = true;
        this.endX = userEvent.worldX;
        this.endY = userEvent.worldY;
        notifyListeners(this, null);
        return;
      }
      if (userEvent.type != EventType.MouseReleased)
        return;
      this.tracking = false;
      this.active = false;
      this.endX = userEvent.worldX;
      this.endY = userEvent.worldY;
      // a click without movement defines no segment
      this.valid = this.endX != this.startX;
      // Ties go to the start point. Example: for a drag from x=-300 to x=150, |-300| is larger
      // than |150|, so the end at 150 becomes early and -300 becomes late.
      boolean startEarly = Math.abs(this.startX) <= Math.abs(this.endX);
      this.earlyX = startEarly ? this.startX : this.endX;
      this.earlyY = startEarly ? this.startY : this.endY;
      this.lateX = startEarly ? this.endX : this.startX;
      this.lateY = startEarly ? this.endY : this.startY;
      // Example: with timeScale 2000 and late x 500, 250 ms is added back to late y. A zero or
      // negative timeScale skips the correction rather than dividing by it.
      if (this.extrapolate && this.timeScale > 0.0) {
        this.earlyY += 1000.0 * this.earlyX / this.timeScale;
        this.lateY += 1000.0 * this.lateX / this.timeScale;
      }
      notifyListeners(this, null);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void draw(PaintContext paintContext) {
    try {
      if (!this.tracking)
        return;
      Graphics2D g = paintContext.graphics;
      Color c = ColorPalette.getOpaqueColor(this.colorIndex);
      // Only y is offset for the band, so it is a parallelogram reaching halfWidth above and below
      // the line at each end.
      int x1 = paintContext.transform.toPixelX(this.startX), x2 = paintContext.transform.toPixelX(this.endX);
      if (this.fillEnabled) {
        int[] xs = {x1, x2, x2, x1};
        int[] ys = {paintContext.transform.toPixelY(this.startY - this.halfWidth), paintContext.transform.toPixelY(this.endY - this.halfWidth),
                    paintContext.transform.toPixelY(this.endY + this.halfWidth), paintContext.transform.toPixelY(this.startY + this.halfWidth)};
        // An alpha of 64 out of 255 lets the data show through the band.
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));
        g.fillPolygon(xs, ys, 4);
      }
      g.setColor(c);
      g.setStroke(new BasicStroke(2));
      g.drawLine(x1, paintContext.transform.toPixelY(this.startY), x2, paintContext.transform.toPixelY(this.endY));
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void reset() {
    this.tracking = false;
    this.active = false;
  }

}
