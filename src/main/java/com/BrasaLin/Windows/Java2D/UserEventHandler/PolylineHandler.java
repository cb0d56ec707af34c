/*
 * Builds a polyline of control points in world coordinates and commits it to listeners. The 'a'
 * key and single left clicks add points at the event's world position. The 'f' key, which also
 * adds a point, or a double click finishes: it copies the points to the committed arrays, adjusts
 * their y values through the optional correction, and discards them all with a dialog if
 * consecutive times are too close. Mouse moves track the cursor, which draw uses for a rubber
 * segment from the last point.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.VelocityPicker;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class PolylineHandler extends UserEventConsumer {
  public boolean armed = false;

  public Color lineColor = Color.YELLOW;
  public Stroke lineStroke = new BasicStroke(4);

  /**
   * Count of in-progress points; the arrays hold at most 200, and a 201st point throws an
   * ArrayIndexOutOfBoundsException that the catch in handleEvent logs.
   */
  public int pointCount = 0;
  public float[] pointXs = new float[200];
  public float[] pointYs = new float[200];
  public float cursorX = 0.0f;
  public float cursorY = 0.0f;
  /**
   * Set to pointCount on finish and zeroed by validatePoints when spacing fails; listeners read
   * this many entries of committedXs and committedYs.
   */
  public int committedCount = 0;
  public float[] committedXs = new float[200];
  public float[] committedYs = new float[200];

  public boolean doubleClickEnabled = true;

  /**
   * Smallest rise allowed from one committed time value to the next; a drop or an equal value also
   * fails, since its difference is below this.
   */
  public float minTimeStep = 50.0f;
  /** True when time runs down the y axis, so minTimeStep applies to the y values. */
  public boolean timeOnYAxis = false;

  /**
   * When set, each committed y is shifted by offset scaling and the evaluated velocity term; when
   * null, points are committed as picked.
   */
  public VelocityPicker correction = null;

  public boolean selected = false;

  /** Discards the committed points and warns the user when sequential points are closer
            than minTimeStep.  */
  protected void validatePoints() {
    try {
      float[] times = this.timeOnYAxis ? this.committedYs : this.committedXs;
      for (int i = 1; i < this.committedCount; i++) {
        // With minTimeStep 50, times 100 then 140 fail. One failure discards every committed
        // point, so nothing is notified.
        if ( (times[i] - times[i - 1]) < this.minTimeStep) {
          this.committedCount = 0;
          JOptionPane.showMessageDialog(null,
                                        "Sequential points must increase in time and offset",
                                        "Cannot add trend",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /** Time of the most recent mouse button press.  */
  protected long clickTime = System.currentTimeMillis();

  /** Time of the mouse button press before the most recent one.  */
  protected long previousClickTime = 0;


  @Override
  public void handleEvent(UserEvent userEvent) {

    try {
      // Cleared on every event, so active is true only after a point is added or the mouse moves,
      // and hasCursor only after a move.
      this.active = false;
      this.hasCursor = false;

      if (userEvent.type == EventType.KeyPressed) {
        int keyCode = userEvent.keyEvent.getKeyCode();
        boolean addPoint = false;
        boolean finish = false;

        // Type 'a' to add a control point
        if (keyCode == KeyEvent.VK_A)
          addPoint = true;

        // Type 'f' to finish
        if (keyCode == KeyEvent.VK_F) {
          // 'f' also adds the point under the cursor, so pressing it with no points commits that
          // single point.
          addPoint = true;
          finish = true;
        }

        if (addPoint) {
          this.pointXs[this.pointCount] = (float) userEvent.worldX;
          this.pointYs[this.pointCount] = (float) userEvent.worldY;
          this.pointCount++;
          this.active = true;
        }

        if (finish) {
          this.committedCount = this.pointCount;

          for (int i = 0; i < this.committedCount; i++) {
            this.committedXs[i] = this.pointXs[i];
            this.committedYs[i] = this.pointYs[i];

            if (this.correction != null) {
              if (this.correction.useOffsetScaling) {
                // Adds x times 1000 over the reference velocity: x 500 with reference velocity
                // 2000 raises y by 250.
                this.committedYs[i] = this.committedYs[i] + (float)
                    ( (this.committedXs[i] * 1000.0) / this.correction.referenceVelocity);
              }
              if (this.correction.subtractSelectedVelocity) {
                // The value evaluate returns for the selected location's map coordinates at this x
                // is added to y.
                double a = this.correction.selectedLocation.mapX;
                double b = this.correction.selectedLocation.mapY;
                this.committedYs[i] = this.committedYs[i] +
                    this.correction.evaluate(a, b, this.committedXs[i], true);
              }
            }
          }

          // Cleared before validation, so the next point starts a new polyline whether or not the
          // committed one survives.
          this.pointCount = 0;
          this.validatePoints();
          // validatePoints zeroes the count on failure, so a rejected polyline notifies nobody.
          if (this.committedCount > 0) {
            this.notifyListeners(this, null);
          }
          return;
        }
        return;
      }

      if (userEvent.type == EventType.MousePressed) {

        if (userEvent.mouseEvent.getButton() != MouseEvent.BUTTON1)
          return;

        boolean doubleClick;

        boolean useCustomDoubleClick = AppContext.getInstance().getSettings().getBoolean("UseCustomDoubleClick",
            false);
        long doubleClickTime = AppContext.getInstance().getSettings().getInt("DoubleClickTime", 300); // millis
        // Clamps the window to 100 through 1000 ms: a setting of 50 becomes 100, and 2000 becomes
        // 1000.
        doubleClickTime = Math.min(Math.max(doubleClickTime, 100), 1000);

        this.clickTime = System.currentTimeMillis();
        // On the first press previousClickTime is 0, so the difference is huge and never counts as
        // a double click.
        long deltaTime = this.clickTime - this.previousClickTime;
        // Updated on every left press, including the one that completes a double click, so a third
        // quick press is measured from the second.
        this.previousClickTime = this.clickTime;

        if (useCustomDoubleClick)
          doubleClick = (deltaTime < doubleClickTime);
        else
          doubleClick = (userEvent.mouseEvent.getClickCount() >= 2);

        if (doubleClick) {
          // A double click with no points commits nothing and leaves the committed arrays as they
          // were.
          if (this.pointCount <= 0) {
            System.out.println("bizarre, m_nextPointIndex <= 0");
            return;
          }
          this.committedCount = this.pointCount;

          for (int i = 0; i < this.committedCount; i++) {
            this.committedXs[i] = this.pointXs[i];
            this.committedYs[i] = this.pointYs[i];

            if (this.correction != null) {
              if (this.correction.useOffsetScaling) {
                this.committedYs[i] = this.committedYs[i] + (float)
                    ( (this.committedXs[i] * 1000.0) / this.correction.referenceVelocity);
              }
              if (this.correction.subtractSelectedVelocity) {
                double a = this.correction.selectedLocation.mapX;
                double b = this.correction.selectedLocation.mapY;
                this.committedYs[i] = this.committedYs[i] +
                    this.correction.evaluate(a, b, this.committedXs[i], true);
              }
            }
          }

          this.pointCount = 0;
          this.validatePoints();

          if (this.committedCount > 0) {
            this.notifyListeners(this, null);
          }
          return;
        }
        else {
          System.out.println("m_nextPointIndex = " + this.pointCount);
          this.pointXs[this.pointCount] = (float) userEvent.worldX;
          this.pointYs[this.pointCount] = (float) userEvent.worldY;
          this.pointCount++;
          this.active = true;
        }

      }

      else if (userEvent.type == EventType.MouseMoved) {
        this.cursorX = (float) userEvent.worldX;
        this.cursorY = (float) userEvent.worldY;
        this.active = true;
        this.hasCursor = true;

        // Listeners hear about moves only when followCursor is set; otherwise the cursor only
        // feeds draw.
        if (this.followCursor) {
          this.notifyListeners(this, null);
        }
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public boolean hasCursor = false;
  public boolean followCursor = false;

  protected void drawSegment(PaintContext paintContext, double x1, double y1, double x2,
                             double y2) {
    try {
      Graphics2D g = paintContext.graphics;
      ViewTransform Xform = paintContext.transform;
      double XScale = Xform.getXScale();
      double XOffset = Xform.getXOffset();
      double YScale = Xform.getYScale();
      double yoffset = Xform.getYOffset();
      int sx1 = (int) (XScale * x1 + XOffset);
      int sy1 = (int) (YScale * y1 + yoffset);
      int sx2 = (int) (XScale * x2 + XOffset);
      int sy2 = (int) (YScale * y2 + yoffset);

      g.drawLine(sx1, sy1, sx2, sy2);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }



  @Override
  public void draw(PaintContext paintContext) {

    try {
      Graphics2D g = paintContext.graphics;

      g.setColor(Color.blue);
      ViewTransform Xform = paintContext.transform;
      String outstr = "Click 'a' to add a control point";

      g.setFont(new Font("SansSerif", Font.PLAIN, 15));

      int outStringLength = g.getFontMetrics().stringWidth(outstr);

      int outStringHeight = 2 + g.getFontMetrics().getHeight();
      // Both lines use the first string's width, so they share a left edge 10 pixels plus that
      // width from the right, at one and two times the font height plus 2 from the top.
      g.drawString(outstr, Xform.getScreenWidth() - outStringLength - 10,outStringHeight);
      outstr = "Click 'f' to finish";
      g.drawString(outstr, Xform.getScreenWidth() - outStringLength - 10, 2 * outStringHeight);

      g.setStroke(this.lineStroke);
      g.setColor(this.lineColor);

      // With no points, the rubber segment runs from the world origin to the cursor.
      if (this.pointCount <= 0) {
        this.drawSegment(paintContext, 0.0, 0.0, this.cursorX, this.cursorY);
      }
      else {
        // Draws origin to first point, last point to cursor, then each consecutive pair.
        this.drawSegment(paintContext, 0.0, 0.0, this.pointXs[0], this.pointYs[0]);
        this.drawSegment(paintContext, this.pointXs[this.pointCount - 1],
                         this.pointYs[this.pointCount - 1], this.cursorX, this.cursorY);
        for (int i = 0; i < this.pointCount - 1; i++) {
          this.drawSegment(paintContext, this.pointXs[i], this.pointYs[i],
                           this.pointXs[i + 1], this.pointYs[i + 1]);
        }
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
      // Only in-progress points are cleared; committed points and their count remain.
      this.pointCount = 0;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

}
