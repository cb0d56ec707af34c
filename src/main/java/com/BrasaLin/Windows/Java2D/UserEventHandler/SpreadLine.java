/*
 * Turns a mouse drag into a start point plus a length and angle in world units, and previews it as
 * a set of parallel lines. A press records the start; each drag and the release recompute the end,
 * the clicked flag, length and angle, with drags notifying only when fireOnDrag is set and the
 * release always notifying. draw paints nothing until the pointer has moved far enough from the
 * press point, then offsets copies of the dragged segment at right angles to it.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Drag gesture that draws lineCount parallel copies of the dragged line, each spaced lineSpacing
 * world units sideways. length and angle describe the drag in world units.
 */
public class SpreadLine extends UserEventConsumer {
    public Color color = Color.MAGENTA;
    public Stroke stroke = new BasicStroke(3);
    public boolean dragging = false;
    public boolean fireOnDrag = true;
    public int button = MouseEvent.BUTTON1;
    public int startX;
    public int startY;
    public int pointerX2;
    public int pointerY2;
    public double startWorldX;
    public double startWorldY;
    public double worldX;
    public double worldY;
    /**
     * True while the pointer is within 2 pixels of the press point on both axes; it starts true.
     */
    public boolean clicked = true;
    /**
     * Radians from Math.atan2, so between -π and π; both this and length are 0 while clicked.
     */
    public double angle = 0;
    public double length;
    /**
     * draw uses middle = lineCount / 2 and offsets -middle through middle: 3 gives offsets -1, 0,
     * 1, while 4 gives middle 2 and five lines.
     */
    public int lineCount = 3;
    public double lineSpacing = 5000;
    @Override
    public void handleEvent(UserEvent e) {
        try {
            if (!dragging) {
                active = false;
                if (e.type != EventType.MousePressed) return;
                if (e.mouseEvent.getButton() != button) return;
                startX = e.screenX;
                startY = e.screenY;
                startWorldX = e.view.toWorldX(startX);
                startWorldY = e.view.toWorldY(startY);
                // The end starts at the press point, so a drag of zero length begins in the
                // clicked state.
                pointerY2 = e.screenY;
                pointerX2 = e.screenX;
                worldX = e.view.toWorldX(pointerX2);
                worldY = e.view.toWorldY(pointerY2);
                dragging = true;
            } else {
                if (e.type == EventType.MouseDragged) {
                    active = true;
                    pointerY2 = e.screenY;
                    pointerX2 = e.screenX;
                    worldX = e.view.toWorldX(pointerX2);
                    worldY = e.view.toWorldY(pointerY2);
                    // A move of 3 or more pixels on either axis ends the clicked state: (2,2)
                    // still counts as clicked, (3,0) does not.
                    clicked = (Math.abs(pointerX2-startX) < 3) && (Math.abs(pointerY2-startY) < 3);
                    if (clicked) {
                        length = 0;
                        angle = 0;
                    } else {
                        double dx = worldX - startWorldX;
                        double dy = worldY - startWorldY;
                        // A drag of dx 3000, dy 4000 world units gives length 5000 and angle
                        // atan2(4000, 3000), about 0.927 radians.
                        angle = Math.atan2(dy, dx);
                        double dx2 = dx*dx;
                        double dy2 = dy*dy;
                        length = Math.sqrt(dx2+dy2);
                    }
                    if (fireOnDrag) notifyListeners(this, null);
                }  else if (e.type == EventType.MouseReleased) {
                    active = false;
                    dragging = false;
                    pointerY2 = e.screenY;
                    pointerX2 = e.screenX;
                    worldX = e.view.toWorldX(pointerX2);
                    worldY = e.view.toWorldY(pointerY2);
                    clicked = (Math.abs(pointerX2-startX) < 3) && (Math.abs(pointerY2-startY) < 3);
                    if (clicked) {
                        length = 0;
                        angle = 0;
                    } else {
                        double dx = worldX - startWorldX;
                        double dy = worldY - startWorldY;
                        angle = Math.atan2(dy, dx);
                        double dx2 = dx*dx;
                        double dy2 = dy*dy;
                        length = Math.sqrt(dx2+dy2);
                    }
                    // Listeners are told of the release whatever fireOnDrag says, and can check
                    // clicked to tell a tap from a drag.
                    notifyListeners(this, null);
                }
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    @Override
    public void draw(PaintContext d) {
        try {
            if (!dragging) return;
            // A tap draws nothing.
            if (clicked) return;

            Graphics2D g = d.graphics;
            g.setStroke(stroke);
            g.setColor(color);
            int middle = lineCount/2;
            double dx = worldX - startWorldX;
            double dy = worldY - startWorldY;
            double angle2 = Math.atan2(dy, dx);
            // Adding π/2 turns the drag direction into its normal, the direction the copies are
            // shifted in.
            angle2 = angle2 + Math.PI/2.0;

            // Step between neighbouring copies. For example a horizontal drag with lineSpacing 5000
            // shifts each copy 5000 units along y.
            double xs = lineSpacing*Math.cos(angle2);
            double ys = lineSpacing*Math.sin(angle2);

            // Offset i = 0 is the dragged segment itself; the others are placed symmetrically on
            // either side.
            for (int i = -middle; i <= middle; i++) {
                double shiftX1 = startWorldX + i*xs;
                double shiftY1 = startWorldY + i*ys;
                double shiftX2 = worldX + i*xs;
                double shiftY2 = worldY + i*ys;
                d.drawLine(shiftX1, shiftY1, shiftX2, shiftY2);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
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
