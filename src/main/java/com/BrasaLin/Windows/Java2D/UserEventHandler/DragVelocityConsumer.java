/*
 * Tracks a press, drag and release of one mouse button and keeps the screen and world coordinates
 * of both endpoints. computeVelocity orders the two points by screen x and derives a velocity and
 * intercept from them. Listeners are notified on each drag when liveUpdate is set and always on
 * release. tracking decides how events are read: when it is false only a press of the configured
 * button starts a drag, and while it is true drags move the end point and any release ends the
 * drag. draw recomputes the result and paints a band of halfWidth around the line, the line itself
 * and a text label.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.Color;
import java.awt.Graphics2D;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;

/**
 * Manage the selection of two points and the control regions to display
 */
public class DragVelocityConsumer extends UserEventConsumer
{
    /**
     * Measured along world Y, the band's vertical spread above and below each endpoint.
     */
    public double halfWidth = 30.0;         // Half of width of slanted control region in world units
    public boolean fillEnabled = true;      // Fill the control region

    /**
     * When set, each point's world Y gets 1000*X/timeScale added before the velocity is computed.
     */
    public boolean extrapolate = false;     // If TRUE, shift times by offset over the time scale
    public double timeScale = 100.0;        // Time scale used when extrapolating
    public int colorIndex = 1;              // Index from ColorPalette to determine the color for the line

    /**
     * Set by the starting press and cleared by release or reset; draw paints only while it is
     * true.
     */
    public boolean tracking = false;        // TRUE while mouse button is down
    public boolean liveUpdate = true;       // Generate an event as the mouse moves
    public int button = 1;                  // Mouse button generating the event (1-3: left to right)

    public int startX;
    public int startY;
    public int endX;
    public int endY;

    public double startWorldX;
    public double startWorldY;
    public double endWorldX;
    public double endWorldY;

    /**
     * Endpoints after ordering by screen x, with the extrapolation shift applied to the Y values.
     */
    public double earlyX;
    public double lateX;
    public double earlyY;
    public double lateY;

    /**
     * When valid is false, velocity and intercept keep their values from the last successful
     * computation.
     */
    public boolean valid = false;           // TRUE if nonzero velocity exists
    public double velocity = 0;
    public double intercept = 0.0;          // Delay time

    protected Color fillColor = new Color(255,200,200,200);
    protected int[] polyX = new int[4];
    protected int[] polyY = new int[4];

    /**
     * Compute the velocity based on the provided data.
     */
    protected void computeVelocity()
    {
        try
        {
            valid = false;
            // Orders by screen x rather than world x, so the left point is always the early one.
            if (startX <= endX)
            {
                earlyX = startWorldX;
                lateX = endWorldX;
                earlyY = startWorldY;
                lateY = endWorldY;
            }
            else
            {
                lateX = startWorldX;
                earlyX = endWorldX;
                lateY = startWorldY;
                earlyY = endWorldY;
            }

            if (extrapolate)
            {
                // Example: with timeScale 100, a point at X 100 gains 1000 in Y.
                earlyY += 1000.0*earlyX/timeScale;
                lateY += 1000.0*lateX/timeScale;
            }

            // Drags shorter than 4 screen pixels horizontally, or with no Y difference, are left
            // invalid so the division below never divides by zero.
            if (Math.abs(endX - startX) < 4) return;
            if (Math.abs(lateY - earlyY) < 0.000001) return;
            // Example: early (100, 200) and late (600, 400) give velocity 1000*500/200 = 2500 and
            // intercept 0.5*(200 - 1000*100/2500) = 80.
            velocity = 1000.0*(lateX - earlyX)/(lateY - earlyY);
            intercept =  0.5*(earlyY - 1000.0*earlyX/velocity);
            valid = true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            valid = false;
        }
    }

    /**
     * Process mouse-up, mouse-move, mouse-down events.
     * @param event User event object with location and modifier flags
     */
    @Override public void handleEvent(UserEvent event)
    {
        try
        {
            // Check for button down
            if (!tracking)
            {
                // A press resets both endpoints to the same spot, so the result is invalid until
                // the pointer moves at least 4 pixels sideways.
                active = false;
                if (event.type != EventType.MousePressed) return;
                if (event.mouseEvent.getButton() != button) return;

                startX = event.screenX;
                startY = event.screenY;
                startWorldX = event.view.toWorldX(startX);
                startWorldY = event.view.toWorldY(startY);
                endY = event.screenY;
                endX = event.screenX;
                endWorldX = event.view.toWorldX(endX);
                endWorldY = event.view.toWorldY(endY);
                tracking = true;
                computeVelocity();
                return;
            }

            // Check for drag
            if (event.type == EventType.MouseDragged)
            {
                // active is true only during drags, so it marks a drag in progress.
                active = true;
                endY = event.screenY;
                endX = event.screenX;
                endWorldX = event.view.toWorldX(endX);
                endWorldY = event.view.toWorldY(endY);
                computeVelocity();
                if (liveUpdate)
                    notifyListeners(this,null);
                return;
            }

            // Check for mouse up
            if (event.type != EventType.MouseReleased) return;

            // The release point becomes the final end point, and listeners are notified whether or
            // not the result is valid.
            active = false;
            tracking = false;
            endY = event.screenY;
            endX = event.screenX;
            endWorldX = event.view.toWorldX(endX);
            endWorldY = event.view.toWorldY(endY);
            computeVelocity();
            notifyListeners(this,null);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Draw the cursor
     */
    @Override public void draw(PaintContext context)
    {
        try
        {
            if (!tracking) return;
            // Recomputed here because fields such as extrapolate or timeScale may have changed
            // since the last event.
            computeVelocity();
            Graphics2D graphics = context.graphics;
            ViewTransform view = context.transform;

            // Control area
            if (fillEnabled)
            {
                // Vertical edges at each endpoint's screen x, each spanning world Y plus and minus
                // halfWidth, form a parallelogram around the line.
                polyX[0] = endX;
                polyY[0]  = view.toPixelY(endWorldY + halfWidth);
                polyX[1] = endX;
                polyY[1] = view.toPixelY(endWorldY - halfWidth);
                polyX[2] = startX;
                polyY[2] = view.toPixelY(startWorldY - halfWidth);
                polyX[3] = startX;
                polyY[3] = view.toPixelY(startWorldY + halfWidth);
                graphics.setColor(fillColor);
                graphics.fillPolygon(polyX,polyY,4);
            }

            // Tracking line
            graphics.setColor(ColorPalette.getOpaqueColor(colorIndex));
            graphics.setStroke(StrokePalette.thickStroke);
            graphics.setFont(FontCache.largeFont);
            graphics.drawLine(endX,endY,startX, startY);

            // Text
            if (valid)
            {
                // The label uses world X from before the extrapolation shift; velocity and X are
                // truncated, while intercept adds 0.5 before truncation, which rounds non-negative
                // values.
                int min = (int)Math.min(startWorldX,endWorldX);
                int max = (int)Math.max(startWorldX,endWorldX);
                int x = Math.min(endX,startX);
                // The label sits 5 pixels above the higher endpoint, starting at the left one.
                int y = Math.min(endY,startY) - 5;
                graphics.setStroke(StrokePalette.thinStroke);

                graphics.drawString(String.format("V=%d  DT=%d Min=%d  Max=%d",(int)velocity,(int)(0.5 + intercept),min,max),x,y);
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    @Override public void reset()
    {
        try
        {
            // Ends the drag without notifying listeners, so draw stops painting it.
            tracking = false;
            active = false;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }
}
