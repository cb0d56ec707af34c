/*
 * Builds a path of picks, starting at the origin, in which offset is the world X and time is the
 * world Y. Each new point must raise both offset and time by at least 1 and give a segment
 * velocity more than 0.1% above the previous one. Mouse moves update a candidate point and its
 * validity, a single click commits a valid candidate, and a double click while valid notifies
 * listeners and then clears the path. draw paints the committed segments from the origin and an
 * extended candidate segment whose color shows validity. buildPath copies the picks into a
 * DelayTimeModel. With compensateLatency set, input times are shifted by 1000*offset/timeScale and
 * drawSegment reverses the shift so lines follow the cursor.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.velocity.DelayTimeModel;

/**
 * Record mouse positions as a path of line segments with increasing velocity.
 */
public class VelocityPathConsumer extends UserEventConsumer
{
    /**
     * Read and written only by outside code.
     */
    public boolean enabled = false;
    public Color validColor = Color.BLUE;
    public Color invalidColor = Color.RED;
    public Stroke stroke = new BasicStroke(4);

    protected int startIndex = 0;
    public int getStartIndex() { return startIndex; }

    protected int pointCount = 0;
    public int getPointCount() { return pointCount; }

    /**
     * Parallel arrays for committed points; entry i holds a point's offset, time and the velocity
     * of the segment that ends at it.
     */
    protected float[] offsets = new float[200];
    protected float[] times = new float[200];
    protected float[] velocities = new float[200];
    protected float[] rates = new float[200];
    /**
     * The candidate point from the latest move or click, in latency-shifted time when compensation
     * is on.
     */
    protected float offset = 0;
    protected float time = 0;
    protected float velocity = 0;
    public float getVelocity() { return velocity; }

    /**
     * Tells whether the candidate point may extend the path; draw uses it to pick the color and a
     * double click needs it.
     */
    protected boolean valid = false;
    public boolean getValid() { return valid; }

    protected String message = "";
    public String getMessage() { return message; }

    /**
     * Flags for listeners that describe the event that caused the current notification; both are
     * cleared at the start of each event.
     */
    public boolean moved = false;
    public boolean doubleClicked = false;

    public boolean compensateLatency = false;
    public double timeScale = 5000.0;

    /**
     * Add the path points to the model
     * @param model Add points to this model
     * @param includeEndPoint If TRUE, add end point of the path, which is the current location
     */
    public void buildPath(DelayTimeModel model, boolean includeEndPoint)
    {
        try
        {
            // Replaces any picks already in the model, adding committed points in order and then,
            // if asked, the candidate point.
            model.clearPicks();
            for (int i = 0; i < pointCount; ++i)
            {
                model.addPick(offsets[i],times[i]);
            }
            if (includeEndPoint)
                model.addPick(offset,time);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * See if the current point is a valid addition to the current path.
     */
    protected void addPoint()
    {
        try
        {
            // Sets valid and velocity for the candidate and, on failure, the message explaining
            // why.
            valid = false;
            if (pointCount == 0)
            {
                // The first segment runs from the origin, so the candidate itself must be at least
                // 1 in offset and time. Example: offset 1000 and time 500 give velocity 2000.
                if ((offset < 1) || (time < 1))
                {
                    message = "Offset and time must be greater than zero";
                    return;
                }
                velocity = 1000.0f*offset/time;
                startIndex = 0;
                valid = true;
                return;
            }

            // Later segments are measured from the last committed point. Example: after (1000,
            // 500) at velocity 2000, a candidate at (2000, 900) gives 1000*1000/400 = 2500, which
            // beats the limit of 2002.
            float dx = offset - offsets[pointCount - 1];
            float dy = time - times[pointCount - 1];
            if ((dx < 1) || (dy < 1))
            {
                message = "Offset and time must increase";
                return;
            }

            velocity = 1000.0f*dx/dy;
            if (velocity <= 1.001f*velocities[pointCount - 1])
            {
                message = "Velocity must increase";
                return;
            }

            valid = true;
            // Writes the candidate into the next free slot without advancing pointCount, so it
            // joins the path only when a click commits it.
            times[pointCount] = time;
            offsets[pointCount] = offset;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Receives a user event: mouse moves update the current point, a single click adds
     * the current point to the path and a double click completes the path.
     * @param event User event object with location and modifier flags
     */
    @Override public void handleEvent(UserEvent event)
    {
        try
        {
            doubleClicked = false;
            moved = false;
            // World coordinates come straight from the event, with no view conversion.
            float time = (float)event.worldY;
            float offset = (float)event.worldX;
            if (compensateLatency)
                time = time + 1000.0f*offset/(float)timeScale;

            active = false;
            // Every move notifies listeners with moved set, whether or not the candidate is valid.
            if (event.type == EventType.MouseMoved)
            {
                this.offset = offset;
                this.time = time;
                addPoint();
                active = true;
                moved = true;
                notifyListeners(this,null);
                return;
            }

            // Check for single-click
            if (event.type != EventType.MousePressed) return;
            // In Swing the first press of a double click has a click count of 1, so that press
            // commits the point and the second press finishes the path.
            if (event.mouseEvent.getClickCount() != 1)
            {
                if ((event.mouseEvent.getClickCount() >= 2) && valid)
                {
                    doubleClicked = true;
                    // Listeners are notified before pointCount is cleared, so they can still call
                    // buildPath on the full path.
                    notifyListeners(this,null);
                    pointCount = 0;
                    active = true;
                }
                return;
            }

            // Additional control point?
            this.offset = offset;
            this.time = time;
            addPoint();
            if (!valid) return;

            // Commits the candidate and counts it; the candidate fields stay equal to this point,
            // so valid stays true and an immediate double click can finish.
            times[pointCount] = time;
            offsets[pointCount] = offset;
            ++pointCount;

            // Velocity of the new segment
            float dx = offsets[pointCount - 1];
            float dy = times[pointCount - 1];
            if (pointCount >= 2)
            {
                dx = offsets[pointCount - 1] - offsets[pointCount - 2];
                dy = times[pointCount - 1] - times[pointCount - 2];
            }
            velocities[pointCount - 1] = 1000.0f*dx/dy;

            active = true;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Draw a line between two points in world coordinates
     * @param extend If TRUE, extend the line far past the second point
     */
    protected void drawSegment(PaintContext context, double offset1, double time1, double offset2, double time2, boolean extend)
    {
        try
        {
            Graphics2D graphics = context.graphics;
            ViewTransform view = context.transform;

            // Maps world to pixels with the view's linear scale and offset.
            double xScale = view.getXScale();
            double xOffset = view.getXOffset();
            double yScale = view.getYScale();
            double yOffset = view.getYOffset();

            // Removes the latency shift added in handleEvent, so the line is drawn at the real
            // cursor position.
            if (compensateLatency)
            {
                time1 = time1 - 1000.0*offset1/timeScale;
                time2 = time2 - 1000.0*offset2/timeScale;
            }

            int startX = (int)(offset1*xScale + xOffset);
            int startY = (int)(time1*yScale + yOffset);
            int endX = (int)(offset2*xScale + xOffset);
            int endY = (int)(time2*yScale + yOffset);

            if (!extend)
            {
                graphics.drawLine(startX, startY,endX, endY);
                return;
            }

            // Extension works in pixels: the line runs from the start point to 300 times the
            // start-to-end delta, and it is skipped when both deltas are under 4 pixels.
            double dx = endX - startX;
            double dy = endY - startY;
            if ((Math.abs(dx) < 4.0) && (Math.abs(dy) < 4.0)) return;

            double gain = 300.0;
            graphics.drawLine(startX, startY,startX + (int)(gain*dx), startY + (int)(gain*dy));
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
            Graphics2D graphics = context.graphics;
            if (valid)
                graphics.setColor(validColor);
            else
                graphics.setColor(invalidColor);
            graphics.setStroke(stroke);

            // With no committed points, a single extended line runs from the origin through the
            // candidate.
            if (pointCount <= 0)
            {
                // The committed segments are drawn exactly, and only the candidate segment is
                // extended past its end point.
                drawSegment(context,0,0,offset,time,true);
                return;
            }

            // Draw first segment
            drawSegment(context,0,0,offsets[0],times[0],false);

            // Draw internal segments
            int i = 1;
            while (i < pointCount)
            {
                drawSegment(context,offsets[i-1], times[i-1],offsets[i],times[i],false);
                ++i;
            }

            // Draw temporary segment
            drawSegment(context,offsets[pointCount-1], times[pointCount-1],offset,time,true);
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Clear the recorded points.
     */
    @Override public void reset()
    {
        try
        {
            // Clears only the committed count; the candidate point, valid and message stay as they
            // were until the next event.
            active = false;
            pointCount = 0;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }
}
