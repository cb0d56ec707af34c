/*
 * Tracks a press, drag and release of one mouse button as a line from the press point to the
 * current point, kept in both screen and world coordinates. Each drag and the release recompute
 * the line's world length and angle, with moves under 3 pixels treated as zero. Drags notify
 * listeners when updateOnDrag is set, and the release always notifies. draw paints the line in
 * screen pixels while the drag lasts, mirrored about the start when symmetric is set.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class RubberBandHandler extends UserEventConsumer {

  public boolean selected = false;
  public Color rubberColor = Color.MAGENTA;
  public Stroke rubberStroke = new BasicStroke(3);
  public boolean symmetric = false;
  public boolean dragging = false;
  public boolean updateOnDrag = true;
  public int button = MouseEvent.BUTTON1;

  /**
   * Screen pixels; the world fields below come from the event view's conversion of these.
   */
  public int startX;
  public int startY;
  public int currentX;
  public int currentY;
  public double startWorldX;
  public double startWorldY;
  public double currentWorldX;
  public double currentWorldY;
  /**
   * True when the end is under 3 pixels from the start on both axes; length and angle are then 0.
   */
  public boolean shortDrag = true;

  /**
   * Radians from atan2 of the world dy and dx, from -pi to pi; dx 3 and dy 4 give length 5 and
   * angle about 0.927.
   */
  public double angle = 0.0;
  public double length;

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      if (!this.dragging) { // IS dragging and IS active are NOT the same thing.  Not dragging also means Not active.
        this.active = false;
        if (userEvent.type != EventType.MousePressed)
          return;
        if (userEvent.mouseEvent.getButton() != this.button)
          return;
        this.startX = userEvent.screenX;
        this.startY = userEvent.screenY;
        this.startWorldX = userEvent.view.toWorldX(this.startX);
        this.startWorldY = userEvent.view.toWorldY(this.startY);
        // Current starts equal to start, so a press alone gives a zero-length line.
        this.currentY = userEvent.screenY;
        this.currentX = userEvent.screenX;
        this.currentWorldX = userEvent.view.toWorldX(this.currentX);
        this.currentWorldY = userEvent.view.toWorldY(this.currentY);
        this.dragging = true;
        return;
      }
      // Dragging is true by this point.
      if (userEvent.type == EventType.MouseDragged) {
        this.active = true;
        this.currentY = userEvent.screenY;
        this.currentX = userEvent.screenX;
        this.currentWorldX = userEvent.view.toWorldX(this.currentX);
        this.currentWorldY = userEvent.view.toWorldY(this.currentY);

        // Moving 2 pixels right and 2 down is short; 3 pixels on either axis is not.
        this.shortDrag = (Math.abs(this.currentX - this.startX) < 3 &&
                     Math.abs(this.currentY - this.startY) < 3);
        if (this.shortDrag) {
          this.length = 0.0;
          this.angle = 0.0;
        }
        else {
          double dx = this.currentWorldX - this.startWorldX;
          double dy = this.currentWorldY - this.startWorldY;
          this.angle = Math.atan2(dy, dx);
          this.length = Math.sqrt(dx * dx + dy * dy);
        }

        if (this.updateOnDrag)
          this.notifyListeners(this, null);
        return;
      }
      if (userEvent.type != EventType.MouseReleased)
        return;
      // The release ends the drag and notifies whatever updateOnDrag says.
      this.active = false;
      this.dragging = false;
      this.currentY = userEvent.screenY;
      this.currentX = userEvent.screenX;
      this.currentWorldX = userEvent.view.toWorldX(this.currentX);
      this.currentWorldY = userEvent.view.toWorldY(this.currentY);

      this.shortDrag = (Math.abs(this.currentX - this.startX) < 3 &&
                   Math.abs(this.currentY - this.startY) < 3);
      if (this.shortDrag) {
        this.length = 0.0;
        this.angle = 0.0;
      }
      else {
        double dx = this.currentWorldX - this.startWorldX;
        double dy = this.currentWorldY - this.startWorldY;
        this.angle = Math.atan2(dy, dx);
        this.length = Math.sqrt(dx * dx + dy * dy);
      }
      System.out.println(
          "Java2D_UserEventConsumer_Line eventData.UserEventOrigin == Java2D_UserEventOrigin.MouseReleased");
      this.notifyListeners(this, null);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void draw(PaintContext paintContext) {
    try {
      if (!this.dragging)
        return;
      Graphics2D g = paintContext.graphics;
      g.setStroke(this.rubberStroke);
      g.setColor(this.rubberColor);
      if (!this.symmetric)
        g.drawLine(this.startX, this.startY, this.currentX, this.currentY);
      else {
        // Mirrors the offset about the start: start (100,100) and current (110,95) draw from
        // (90,105) to (110,95).
        int dx = this.currentX - this.startX;
        int dy = this.currentY - this.startY;
        g.drawLine(this.startX - dx, this.startY - dy, this.startX + dx, this.startY + dy);
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void reset() {
    try {
      // Abandons a drag without notifying listeners.
      this.dragging = false;
      this.active = false;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

}
