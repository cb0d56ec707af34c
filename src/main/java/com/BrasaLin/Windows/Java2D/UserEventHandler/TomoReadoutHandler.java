/*
 * Shows a readout of the tomography model under the mouse. Each mouse move stores the screen and
 * world position and notifies listeners. draw then asks the data source for the velocity or count
 * at that world point and writes it at the cursor. Only the TomoVNS mode with a FillModel source
 * and the Tomo3D mode with a TomoGrid source draw text; any other mode or source type draws
 * nothing.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.Color;
import java.awt.Graphics2D;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.core.tomo.TomoGrid;
import com.BrasaLin.survey.tomo.fill.FillModel;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class TomoReadoutHandler extends UserEventConsumer {


  /** The screen x coordinate of the last MouseMoved  */
  public int screenX;

  /** The screen y coordinate of the last MouseMoved  */
  public int screenY;

  /** The current x location of the mouse in world coordinates  */
  public double worldX;

  /** The current y location of the mouse in world coordinates  */
  public double worldY;

  public enum TomoMode {
    TomoVNS, Tomo3D, DelayTime, Uphole }

  public enum ReadoutType {
    Velocity, Count }

  protected TomoMode mode;
  protected ReadoutType readout;
  /**
   * Cast to FillModel or TomoGrid by mode in draw; a null or mismatched source draws nothing.
   */
  protected Layer dataSource;

  public TomoReadoutHandler(Layer dataSource, TomoMode mode, ReadoutType readout) {
    this.dataSource = dataSource;
    this.mode = mode;
    this.readout = readout;
  }

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      if (userEvent.type != EventType.MouseMoved)
        return;
      this.screenX = userEvent.screenX;
      this.screenY = userEvent.screenY;
      this.worldX = userEvent.view.toWorldX(this.screenX);
      this.worldY = userEvent.view.toWorldY(this.screenY);

      // Set on the first move and never cleared in this class.
      this.active = true;
      this.notifyListeners(this, null);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void draw(PaintContext paintContext) {
    try {

      if (this.dataSource == null)
        return;

      if (this.mode == TomoMode.TomoVNS) {
        if (!(this.dataSource instanceof FillModel)) return;
        FillModel fillModel = (FillModel)this.dataSource;
        String outString = " ";
        Graphics2D g = paintContext.graphics;
        g.setColor(Color.black);
        if (this.readout == ReadoutType.Velocity) {
          double value = fillModel.velocityAt(this.worldX, this.worldY);
          // %f prints six decimals: 1500.5 gives "Vel: 1500.500000".
          outString = String.format("Vel: %f", value);
          // A negative value draws a single space, so nothing readable appears; drawString puts
          // the text baseline at the cursor, so the text sits just above it.
          if (value < 0.0)
            g.drawString(" ", this.screenX, this.screenY);
          else
            g.drawString(outString, this.screenX, this.screenY);
        }
        else { // count
          int value = fillModel.countAt(this.worldX, this.worldY);
          // A negative count is likewise drawn as a blank.
          outString = String.format("Count: %d", value);
          if (value < 0)
            g.drawString(" ", this.screenX, this.screenY);
          else
            g.drawString(outString, this.screenX, this.screenY);
        }
      }

      if (this.mode == TomoMode.Tomo3D) {
        if (!(this.dataSource instanceof TomoGrid)) return;
        TomoGrid tomoGrid = (TomoGrid)this.dataSource;
        String outString = " ";
        Graphics2D g = paintContext.graphics;
        g.setColor(Color.black);
        if (this.readout == ReadoutType.Velocity) {
          // Same readout as the TomoVNS branch, taken from the grid.
          double value = tomoGrid.velocityAt(this.worldX, this.worldY);
          outString = String.format("Vel: %f", value);
          if (value < 0.0)
            g.drawString(" ", this.screenX, this.screenY);
          else
            g.drawString(outString,  this.screenX, this.screenY);
        }
        else { // count
          int value = tomoGrid.countAt(this.worldX, this.worldY);
          outString = String.format("Count: %d", value);
          if (value < 0)
            g.drawString(" ", this.screenX, this.screenY);
          else
            g.drawString(outString, this.screenX, this.screenY);
        }
      }
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Nothing to clear; the next move overwrites the position.
   */
  @Override
  public void reset() { }

}
