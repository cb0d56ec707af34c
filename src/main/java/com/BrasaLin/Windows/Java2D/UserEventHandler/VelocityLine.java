/*
 * Measures a velocity from a dragged line and shows it. A press, each drag and the release store
 * the two ends in screen and world coordinates and call computeVelocity; drags notify only when
 * fireOnDrag is set, the release always notifies. computeVelocity fills velocity and deltaTime and
 * sets valid only when both of its guards pass. draw recomputes, draws the line in screen pixels
 * and adds a text label when the result is valid.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.StrokePalette;

public class VelocityLine extends UserEventConsumer {
    /**
     * When set, computeVelocity shifts highX and highY by 1000 * low / predictionWindow before
     * computing.
     */
    public boolean predictive = false;
    public double predictionWindow = 100;
    public int colorIndex = 1;
    public boolean dragging = false;
    public boolean fireOnDrag = true;
    public int button = MouseEvent.BUTTON1;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public double startWorldX;
    public double startWorldY;
    public double endWorldX;
    public double endWorldY;
    public double lowX;
    public double lowY;
    public double highX;
    public double highY;
    public boolean valid = false;// if the width of the velocity pick is < 4 pixels, it's invalid
    public double velocity = 0;
    public double deltaTime = 0;
    public VelocityLine() {
        super();
    }
    /**
     * valid is cleared first, so any early return or caught exception leaves it false; velocity
     * and deltaTime are written only after both guards pass, so an invalid pick keeps the last
     * computed values.
     */
    protected void computeVelocity() {
        try {
            valid = false;
            // order the two ends by screen x
            if (startX <= endX) {
                lowX = startWorldX;
                lowY = endWorldX;
                highX = startWorldY;
                highY = endWorldY;
            } else {
                lowY = startWorldX;
                lowX = endWorldX;
                highY = startWorldY;
                highX = endWorldY;
            }
            if (predictive) {
                highX += 1000 * lowX / predictionWindow;
                highY += 1000 * lowY / predictionWindow;
            }
            // Ends less than 4 pixels apart in x give no result: startX 100 and endX 103 stays
            // invalid.
            if (Math.abs(endX-startX) < 4) return;
            // Stops the division below from running on a near-zero denominator.
            if (Math.abs(highY-highX) < 0.000001) return;
            velocity = 1000 * (lowY - lowX) / (highY - highX);
            deltaTime = 0.5 * (highX - 1000 * lowX / velocity);
            valid = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            valid = false;
        }
    }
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
                endY = e.screenY;
                endX = e.screenX;
                endWorldX = e.view.toWorldX(endX);
                endWorldY = e.view.toWorldY(endY);
                dragging = true;
                // At the press both ends coincide, so the 4 pixel guard leaves valid false.
                computeVelocity();
            } else {
                if (e.type == EventType.MouseDragged) {
                    active = true;
                    endY = e.screenY;
                    endX = e.screenX;
                    endWorldX = e.view.toWorldX(endX);
                    endWorldY = e.view.toWorldY(endY);
                    computeVelocity();
                    if (fireOnDrag) notifyListeners(this, null);
                }  else if (e.type == EventType.MouseReleased) {
                    active = false;
                    dragging = false;
                    endY = e.screenY;
                    endX = e.screenX;
                    endWorldX = e.view.toWorldX(endX);
                    endWorldY = e.view.toWorldY(endY);
                    computeVelocity();
                    // Listeners are told of the release whatever fireOnDrag says and should check
                    // valid.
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
            // Recomputed so the label matches the current ends.
            computeVelocity();
            Graphics2D g = d.graphics;
            Color lineColor = ColorPalette.getOpaqueColor(colorIndex);
            g.setColor(lineColor);
            g.setStroke(StrokePalette.thickStroke);
            g.drawLine(endX, endY, startX, startY);
            if (!valid) return;
            // The label sits 40 pixels right of and 40 pixels above the midpoint: ends (100,200)
            // and (300,100) put it at (240,110).
            int midX = 40 + (endX + startX) / 2;
            int midY = -40 + (endY + startY) / 2;
            g.setStroke(StrokePalette.thinStroke);
            // velocity is truncated toward zero, while deltaTime gets 0.5 added before truncation,
            // so 12.5 shows as 13.
            g.drawString(String.format("V=%d  DT=%d", (int)velocity, (int)(0.5+deltaTime)), midX, midY);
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
