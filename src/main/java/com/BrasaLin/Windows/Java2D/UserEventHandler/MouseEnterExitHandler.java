package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Notifies whenever the mouse enters or leaves. Any other event clears both flags without
 * notifying.
 */
public class MouseEnterExitHandler extends UserEventConsumer {

  /** True if the last event was the mouse leaving the target. */
  public boolean mouseExited = false;

  /** True if the last event was the mouse entering the target. */
  public boolean mouseEntered = false;

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      this.mouseExited = (userEvent.type == EventType.MouseExited);
      this.mouseEntered = (userEvent.type == EventType.MouseEntered);
      if (this.mouseExited || this.mouseEntered)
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
