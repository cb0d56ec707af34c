/*
 * Follows the mouse, keeping its screen position, world position and nearest trace index, and
 * notifies listeners on every move.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class MouseMoveHandler extends UserEventConsumer {

  public int mouseX;
  public int mouseY;
  public double worldX;
  public double worldY;
  public int traceIndex;

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      // Other event types leave the last position unchanged and notify nobody.
      if (userEvent.type != EventType.MouseMoved)
        return;
      this.mouseX = userEvent.screenX;
      this.mouseY = userEvent.screenY;
      this.worldX = userEvent.view.toWorldX(this.mouseX);
      this.worldY = userEvent.view.toWorldY(this.mouseY);
      // Plots place trace i at world x = i.
      this.traceIndex = (int) Math.round(this.worldX);

      this.notifyListeners(this, null);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void draw(PaintContext Context) { }
  @Override
  public void reset() { }

}
