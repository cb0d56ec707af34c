/*
 * Lets the user drag out a rectangle with a chosen mouse button and reports it to listeners. A
 * press records both corners at the press point in screen and world coordinates; drags move the
 * end corner and, when fireOnDrag is set, notify on each move. The release fixes the end corner,
 * sets tooSmall and always notifies once. draw paints the rectangle from the screen corners only
 * while the drag is in progress.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

public class RectangleSelect extends UserEventConsumer {
    public boolean outlineEnabled = false;
    public Color outlineColor = Color.BLACK;
    public Stroke outlineStroke = new BasicStroke(2);
    public boolean fillEnabled = true;
    public Color fillColor = new Color(192,192,255,128);
    public boolean dragging = false;
    public boolean fireOnDrag = true;
    public int button = MouseEvent.BUTTON3;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public double startWorldX;
    public double startWorldY;
    public double endWorldX;
    public double endWorldY;
    /**
     * Set by a release when either side is under 5 pixels, so listeners can ignore accidental
     * clicks.
     */
    public boolean tooSmall = true;
    @Override
    public void handleEvent(UserEvent e) {
        try {
            if (!dragging) {
                // tooSmall stays false while no drag is in progress and during a drag; only the
                // release sets it.
                tooSmall = false;
                active = false;

                if (e.type != EventType.MousePressed) return;
                if (e.mouseEvent.getButton() != button) return;
                startX = e.screenX;
                startY = e.screenY;
                startWorldX = e.view.toWorldX(startX);
                startWorldY = e.view.toWorldY(startY);
                // The end corner starts at the press point, so draw shows a 1 by 1 rectangle
                // before the first drag event.
                endY = e.screenY;
                endX = e.screenX;
                endWorldX = e.view.toWorldX(endX);
                endWorldY = e.view.toWorldY(endY);
                dragging = true;

            } else {

                if (e.type == EventType.MouseDragged) {

                    tooSmall = false;
                    active = true;

                    endY = e.screenY;
                    endX = e.screenX;

                    endWorldX = e.view.toWorldX(endX);
                    endWorldY = e.view.toWorldY(endY);

                    // With fireOnDrag false, listeners hear only the release.
                    if (fireOnDrag) notifyListeners(this, null);
                }  else if (e.type == EventType.MouseReleased) {
                    active = false;
                    dragging = false;
                    endY = e.screenY;
                    endX = e.screenX;
                    endWorldX = e.view.toWorldX(endX);
                    endWorldY = e.view.toWorldY(endY);
                    // Either axis alone decides: a drag from (100,100) to (103,200) has width 3
                    // and is too small.
                    tooSmall = (Math.abs(endX-startX) < 5) || (Math.abs(endY-startY) < 5);
                    notifyListeners(this, null);
                }
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    /**
     * When set, draw fills a band across the whole screen width over the dragged y range, ignoring
     * x and drawing no outline.
     */
    public boolean fullHeight = false;
    @Override
    public void draw(PaintContext d) {
        try {
            if (!dragging) return;
            Graphics2D g = d.graphics;
            if (fullHeight) {
                int screenWidth = d.transform.getScreenWidth();
                int minY = Math.min(startY, endY);
                // The +1 makes the span include both end rows, so y from 10 to 14 gives a height
                // of 5.
                int dy = Math.abs(startY - endY)+1;
                if (fillEnabled) {
                    g.setColor(fillColor);
                    g.fillRect(0, minY, screenWidth, dy);
                }
            } else {
                int minX = Math.min(startX, endX);
                int dx = Math.abs(startX - endX)+1;
                int minY = Math.min(startY, endY);
                int dy = Math.abs(startY - endY)+1;
                // The outline is drawn first and the translucent fill painted over it.
                if (outlineEnabled) {
                    g.setColor(outlineColor);
                    g.setStroke(outlineStroke);
                    g.drawRect(minX, minY, dx, dy);
                }
                if (fillEnabled) {
                    g.setColor(fillColor);
                    g.fillRect(minX, minY, dx, dy);
                }
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    /**
     * Abandons any drag in progress without notifying listeners.
     */
    @Override
    public void reset() {
        try {
            dragging = false;
            active = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
