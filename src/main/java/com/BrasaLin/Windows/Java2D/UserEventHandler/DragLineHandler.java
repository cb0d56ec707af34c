/*
 * Lets the user drag a line from a fixed start point, read from a data set, to a world position
 * chosen with the mouse. The start point comes from loadCoordinates, and a failed load makes
 * handleEvent ignore events. A press of the chosen button begins the drag, drags move the end and
 * optionally notify, and the release notifies with the final end. draw renders the line only while
 * a drag is in progress.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class DragLineHandler extends UserEventConsumer {

  public boolean active2 = false;
  public Color lineColor = Color.BLUE;
  public Stroke lineStroke = new BasicStroke(3);
  public boolean dragging = false;
  public boolean released = false;
  public boolean updateOnDrag = true;
  /**
   * Only presses of this button start a drag; later drags and the release are not checked against
   * it.
   */
  public int button = MouseEvent.BUTTON1;
  public double startX;
  public double startY;
  public double endX;
  public double endY;
  public boolean loaded = true;

  public void loadCoordinates(DataSet dataSet, String guideLayerName) {
    try {
      // Cleared before the checks, so every early return or exception leaves it false until a
      // later load succeeds.
      this.loaded = false;
      this.dragging = false;
      this.released = false;
      if (dataSet == null)
        return;
      if (dataSet.getRecordCount() < 1)
        return;

      int eastingColumnIndex = dataSet.getHeader().findColumn(guideLayerName, "Easting");
      int northingColumnIndex = dataSet.getHeader().findColumn(guideLayerName, "Northing");
      if (eastingColumnIndex < 0 || northingColumnIndex < 0)
        return;

      // Only the first record supplies the start point.
      this.startX = dataSet.getRecord(0).getValues().getDouble(eastingColumnIndex);
      this.startY = dataSet.getRecord(0).getValues().getDouble(northingColumnIndex);
      this.loaded = true;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      if (!this.loaded)
        return;
      if (!this.dragging) {
        // While idle, every event clears released, so it stays true only until the event after a
        // release.
        this.released = false;
        this.active = false;
        if (userEvent.type != EventType.MousePressed)
          return;
        if (userEvent.mouseEvent.getButton() != this.button)
          return;
        // The press moves only the end; the start stays at the loaded coordinates.
        this.endX = userEvent.worldX;
        this.endY = userEvent.worldY;
        this.dragging = true;
        return;
      }
      if (userEvent.type == EventType.MouseDragged) {
        this.active = true;
        this.endX = userEvent.worldX;
        this.endY = userEvent.worldY;
        if (this.updateOnDrag)
          notifyListeners(this, null);
        return;
      }
      if (userEvent.type != EventType.MouseReleased)
        return;
      this.released = true;
      this.active = false;
      this.dragging = false;
      this.endX = userEvent.worldX;
      this.endY = userEvent.worldY;
      notifyListeners(this, null);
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
      // World to screen is scale times value plus offset, cut to int: scale 2, offset 10 and x 5
      // give pixel 20.
      double s = paintContext.transform.getXScale();
      double u = paintContext.transform.getXOffset();
      double t = paintContext.transform.getYScale();
      double w = paintContext.transform.getYOffset();
      Graphics2D g = paintContext.graphics;
      g.setColor(this.lineColor);
      g.setStroke(this.lineStroke);
      g.drawLine((int) (s * this.startX + u), (int) (t * this.startY + w),
                 (int) (s * this.endX + u), (int) (t * this.endY + w));
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void reset() {
    try {
      this.dragging = false;
      this.active = false;
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

}
