/*
 * Records mouse position and modifier keys from user events, and reports key presses to listeners.
 * Mouse moves update the screen position, the world position and the rounded trace index without
 * notifying anyone. Key presses snapshot the view's x and y ranges and the key, then notify, so
 * listeners read the position from the most recent move.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

import java.awt.event.KeyEvent;

public class CursorTrackHandler extends UserEventConsumer {

  public int mouseX;
  public int mouseY;
  public double worldX;
  public double worldY;
  public boolean shiftDown;
  public boolean controlDown;
  public boolean altDown;
  public boolean escapePressed;
  public char keyChar;
  public int keyCode;
  public int traceIndex;
  public boolean hovering;
  // The world range shown when the key was pressed.
  public double zoomStart;
  public double zoomEnd;
  /**
   * The view's y range at the same key press, read from getYMin and getYMax.
   */
  public double timeMin;
  public double timeMax;

  protected TrackMode mode;
  public boolean isStackMode() { return this.mode == TrackMode.Stack; }
  public boolean isTraceMode() { return this.mode == TrackMode.Trace; }


  public enum TrackMode {
    Trace,
    Stack
  }

  @Override
  public void handleEvent(UserEvent userEvent) {
    try {
      this.shiftDown = (userEvent.shiftDown);
      this.controlDown = (userEvent.ctrlDown);
      this.altDown = (userEvent.altDown);

      // Every event other than a move clears hovering, so a key press always reports false.
      this.hovering = userEvent.type == EventType.MouseMoved;
      if (userEvent.type == EventType.MouseMoved) {
        this.mouseX = userEvent.screenX;
        this.mouseY = userEvent.screenY;
        this.worldX = userEvent.view.toWorldX(this.mouseX);
        this.worldY = userEvent.view.toWorldY(this.mouseY);
        // Rounds to the nearest trace: world x 3.6 gives trace 4, and 3.4 gives 3.
        this.traceIndex = (int) Math.round(this.worldX);
        return;
      }
      if (userEvent.type == EventType.KeyPressed) {
        this.zoomStart = userEvent.view.getXMin();
        this.zoomEnd = userEvent.view.getXMax();
        this.timeMin = userEvent.view.getYMin();
        this.timeMax = userEvent.view.getYMax();
        this.keyChar = userEvent.keyEvent.getKeyChar();
        this.keyCode = userEvent.keyEvent.getKeyCode();
        this.escapePressed = (this.keyCode == KeyEvent.VK_ESCAPE);
        this.notifyListeners(this, null);
        return;
      }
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
