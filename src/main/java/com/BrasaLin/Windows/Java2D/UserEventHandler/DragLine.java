/*
 * Tracks one mouse drag and reports it to listeners while it moves and when it ends. A press of
 * the configured button starts the drag and records the press point in screen and world
 * coordinates, but does not notify. Each later drag event, and the release, updates the position,
 * traceIndex and shift state and then calls notifyListeners with this object, so listeners read
 * the public fields. The active flag is raised at the press and cleared only after the release has
 * been reported.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class DragLine extends UserEventConsumer {
    public boolean dragging = false;
    public boolean enabled = true;
    public boolean shiftDown;
    public int button = MouseEvent.BUTTON1;
    public int screenX;
    public int screenY;
    public double worldX;
    public double worldY;
    public int traceIndex;
    @Override
    public void handleEvent(UserEvent e) {
        try {
            if (!dragging) {
                if (e.type != EventType.MousePressed) return;
                // Only the press is filtered by button; once dragging, drag and release events of
                // any button are handled.
                if (e.mouseEvent.getButton() != button) return;
                screenX = e.screenX;
                screenY = e.screenY;
                worldX = e.view.toWorldX(screenX);
                worldY = e.view.toWorldY(screenY);
                dragging = true;
                active = true;

            } else {
                if (e.type == EventType.MouseDragged) {
                    screenX = e.screenX;
                    screenY = e.screenY;
                    worldX = e.view.toWorldX(screenX);
                    worldY = e.view.toWorldY(screenY);
                    // traceIndex is the world x rounded to the nearest integer, e.g. 12.5 gives 13
                    // and 12.4 gives 12; the press does not set it.
                    traceIndex = (int) Math.round(worldX);
                    dragging = true;
                    shiftDown = e.shiftDown;

                    notifyListeners(this, null);
                }  else if (e.type == EventType.MouseReleased) {

                    dragging = false;
                    screenX = e.screenX;
                    screenY = e.screenY;
                    worldX = e.view.toWorldX(screenX);
                    worldY = e.view.toWorldY(screenY);
                    traceIndex = (int) Math.round(worldX);
                    shiftDown = e.shiftDown;

                    notifyListeners(this, null);
                    // The stroke stays active until its release has been reported.
                    active = false;
                }
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    @Override
    public void draw(PaintContext d) {

    }

    @Override
    public void reset() {

    }
}
