/*
 * Builds a polyline in world coordinates in one of two modes. In mouse mode, left clicks add
 * vertices and a double click commits the line, notifying listeners when it has at least two
 * points. In key mode, enabled by start(), key bindings start, extend, cancel and commit the line,
 * and the key that commits also sets one of the action flags listeners read. In both modes, mouse
 * moves update a cursor point so draw can paint a rubber-band tip from the last vertex to the
 * pointer.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.PickerKeyBindings;

public class MultiLineSegments extends UserEventConsumer implements ChangeListener2 {
    /**
     * Set only by start(); it routes handleEvent to handleKeyEvent and makes vertices.size() the
     * point count.
     */
    protected boolean keyMode = false;
    /**
     * Registers for binding changes so onChange can drop a half-built line when the bindings
     * change.
     */
    public void start() {

        try {

            keyMode = true;

            PickerKeyBindings.getInstance().getSettings().addListener(this);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * World coordinates feed drawing and listeners; screen coordinates are kept only for the
     * pixel-distance duplicate checks.
     */
    protected class Vertex {
        public double worldX;
        public double worldY;
        public int screenX;
        public int screenY;
    }
    public Color lineColor = Color.red;
    public Stroke lineStroke = new BasicStroke(2);
    /**
     * In mouse mode the list is reused and never shrinks, so it can hold more entries than
     * pointCount; only the first pointCount are current.
     */
    protected ArrayList<Vertex> vertices = new ArrayList<Vertex>();
    protected int pointCount = 0;
    /**
     * True once a line has been finished; in mouse mode the next click then starts over from index
     * 0.
     */
    public boolean committed = false;
    public boolean rubberBanding = false;
    /**
     * When set, draw also joins the first vertex to the cursor.
     */
    public boolean closed = false;
    /**
     * Latest pointer position in world units, used as the free end of the rubber band.
     */
    protected double cursorX;
    protected double cursorY;
    public MultiLineSegments() {
        super();
    }
    /**
     * Passing true switches to key mode at once through start().
     */
    public MultiLineSegments(boolean useKeys) {
        super();
        try {
            if (useKeys) {
                start();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * Clears the line only in key mode and only when the change comes from the PickerKeyBindings
     * instance; it does not notify listeners.
     */
    @Override
    public void onChange(Object source, Object param) {
        try {
            if (!keyMode) return;
            if (source != PickerKeyBindings.getInstance()) return;
            vertices.clear();
            rubberBanding = false;
            committed = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * Mouse mode must use pointCount because the list may hold stale vertices past it.
     */
    public int getPointCount() {
        if (keyMode) return vertices.size();
        return pointCount;
    }
    /**
     * index must be below vertices.size(), or ArrayList throws IndexOutOfBoundsException.
     */
    public double getVertexX(int index) {
        Vertex v = vertices.get(index);
        return v.worldX;
    }
    public double getVertexY(int index) {
        Vertex v = vertices.get(index);
        return v.worldY;
    }
    /**
     * Mouse mode only zeroes the count, keeping the Vertex objects for reuse.
     */
    public void resetPoints() {
        pointCount = 0;
        if (keyMode) vertices.clear();
    }
    /**
     * These five flags are recomputed on every key that reaches the add step, so they describe
     * only the most recent key; listeners read them when notified of a commit.
     */
    public boolean snapToEvent = false;
    public boolean addPicksAtLine = false;
    public boolean killPicks = false;
    public boolean killTraces = false;
    public boolean flipPolarity = false;
    /**
     * active is cleared first, so it ends true only for events that changed what should be drawn.
     */
    protected void handleKeyEvent(UserEvent e) {
        try {
            
            active = false;

            if (e.type == EventType.MouseMoved) {
                if (!rubberBanding) return;

                cursorX = e.worldX;
                cursorY = e.worldY;

                active = true;
                notifyListeners(this, null);
                return;
            }

            if (e.type != EventType.KeyPressed) return;

            int code = e.keyEvent.getKeyCode();

            // Cancel drops the line without notifying listeners.
            if (PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandCancel)) {
                rubberBanding = false;
                committed = false;
                vertices.clear();
                active = true;
                return;
            }

            // Start places the first vertex at the pointer and begins rubber banding, also without
            // notifying.
            if (PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandStart)) {

                rubberBanding = true;
                committed = false;
                vertices.clear();

                Vertex v = new Vertex();
                vertices.add(v);
                v.worldX = e.worldX;
                v.worldY = e.worldY;
                v.screenX = e.screenX;
                v.screenY = e.screenY;

                return;
            }


            // Adding keys are ignored until a start key has placed a first vertex.
            if (1 > vertices.size()) return;
            if (!rubberBanding) return;

            snapToEvent = PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandAddPicksSnapToEvent);
            addPicksAtLine = PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandAddPicksAtLine);
            killPicks = PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandKillPicks);
            killTraces = PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandKillTraces);
            flipPolarity = PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandFlipPolarity);


            boolean modifierKeyWasPressed = snapToEvent || addPicksAtLine || killPicks || killTraces || flipPolarity;
            // The add-point key appends a vertex and keeps the line open; any of the five action
            // keys appends a last vertex and commits.
            boolean turnOffMultiLine = modifierKeyWasPressed || PickerKeyBindings.getInstance().hasBinding(code, PickerKeyBindings.PickerAction.RubberBandAddPoint);

            if (!turnOffMultiLine) return;

            for (Vertex v : vertices) {
                int dx = Math.abs(e.screenX - v.screenX);
                int dy = Math.abs(e.screenY - v.screenY);
                // Manhattan distance in pixels: dx 1, dy 1 gives 2 and is rejected, dx 2, dy 1
                // gives 3 and is kept. A rejected point returns before the commit, so an action
                // key over an existing vertex neither commits nor notifies.
                if (dx+dy < 3) { // duplicate point
                    return;
                }
            }

            Vertex v = new Vertex();
            vertices.add(v);
            v.worldX = e.worldX;
            v.worldY = e.worldY;
            v.screenX = e.screenX;
            v.screenY = e.screenY;

            active = true;

            // Listeners hear only about commits in key mode, not about plain added points.
            if (modifierKeyWasPressed) {
                committed = true;
                rubberBanding = false;
                notifyListeners(this, null);
                active = true;
            }

        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    /**
     * Press times used when the custom double-click setting replaces AWT click counts.
     */
    protected long clickTime = System.currentTimeMillis();
    protected long previousClickTime = 0;
    /**
     * Key mode hands every event to handleKeyEvent; the rest of this method is mouse mode.
     */
    @Override
    public void handleEvent(UserEvent e) {
        try {
            if (keyMode) {
                handleKeyEvent(e);
                return;
            }
            active = false;
            if (e.type == EventType.MousePressed) {

                if (e.mouseEvent.getButton() != MouseEvent.BUTTON1) return;

                boolean useDoubleClicks = AppContext.getInstance().getSettings().getBoolean("UseCustomDoubleClick", false);
                long doubleClickTime = AppContext.getInstance().getSettings().getInt("DoubleClickTime", 300);
                // The configured window is clamped to 100 through 1000 ms, so a setting of 50 acts
                // as 100 and 2000 as 1000.
                doubleClickTime = Math.max(doubleClickTime, 100);
                doubleClickTime = Math.min(doubleClickTime, 1000);

                clickTime = System.currentTimeMillis();
                // previousClickTime starts at 0, so the first press gives a huge dt and never
                // counts as a double click.
                long dt = clickTime - previousClickTime;
                previousClickTime = clickTime;

                // Without the custom setting, the click count AWT reports decides.
                boolean doubleClickHappened = useDoubleClicks ? (dt < doubleClickTime) : (e.mouseEvent.getClickCount() >= 2);

                if (doubleClickHappened) {
                    committed = true;
                    rubberBanding = false;
                    // A double click with fewer than two points discards the line and does not
                    // notify. With AWT counts the first press of a double click has already added
                    // its point, so clicking A, B and double-clicking C commits three points.
                    if (pointCount < 2) {
                        committed = false;
                        pointCount = 0;
                    } else {
                        System.out.println("Java2D_UserEventConsumer_MultiLineSegments " + Integer.toString(pointCount));
                        notifyListeners(this, null);
                    }
                    active = true;
                    return;
                }

                System.out.println("multi line left click, count = " + pointCount);

                if (committed) pointCount= 0;

                committed = false;

                // Grows the list so index pointCount exists before it is written.
                while (pointCount >= vertices.size()) {
                    vertices.add(new Vertex());
                }
                // The vertex is written before the duplicate check; if rejected, pointCount stays
                // put and the next click overwrites the same slot.
                Vertex v = vertices.get(pointCount);
                v.worldX = e.worldX;
                v.worldY = e.worldY;
                v.screenX = e.screenX;
                v.screenY = e.screenY;

                // Mouse mode rejects a click within a Manhattan distance under 8 pixels of any
                // current vertex, looser than the 3 used in key mode.
                for (int i = 0; i < pointCount; i++) { // ignore duplicate click
                    Vertex t = vertices.get(i);
                    int dx = Math.abs(v.screenX - t.screenX);
                    int dy = Math.abs(v.screenY - t.screenY);
                    if (dx+dy < 8) {  return; }
                }

                pointCount++;

                rubberBanding = true;
                // The first point starts the rubber band but is not reported; listeners hear from
                // the second point on.
                if (pointCount <= 1) return;

                active = true;
                notifyListeners(this, null);


            } else if (e.type == EventType.MouseMoved) {
                // Moves matter only while a line is being built; each one notifies so the tip can
                // be redrawn.
                if (!rubberBanding) return;


                cursorX = e.worldX;
                cursorY = e.worldY;

                active = true;
                notifyListeners(this, null);
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    /**
     * Maps world to screen as scale * value + offset on each axis, truncated to int; e.g. xScale
     * 2, xOffset 10 and x 5 give pixel 20.
     */
    protected void drawSegment(PaintContext d, double x1, double y1, double x2, double y2) {
        try {
            Graphics2D g = d.graphics;
            ViewTransform v = d.transform;
            double xScale = v.getXScale();
            double xOffset = v.getXOffset();
            double yScale = v.getYScale();
            double yOffset = v.getYOffset();
            g.drawLine((int)(xScale*x1+xOffset), (int)(yScale*y1+yOffset),
                    (int)(xScale*x2+xOffset), (int)(yScale*y2+yOffset));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * Only the line in progress is drawn; once committed or cancelled, rubberBanding is false and
     * nothing is painted.
     */
    @Override
    public void draw(PaintContext d) {
        try {
            if (!rubberBanding) return;
            // Key mode keeps the count in the list size, so pointCount is synced before use.
            if (keyMode) pointCount = vertices.size();
            if (pointCount < 1) return;
            Graphics2D g = d.graphics;
            g.setStroke(lineStroke);
            g.setColor(lineColor);
            // With one vertex only the tip segment to the cursor exists.
            if (pointCount == 1) {
                Vertex start = vertices.get(0);
                drawSegment(d, start.worldX, start.worldY, cursorX, cursorY);
                return;
            }
            ViewTransform t = d.transform;
            // draw existing segments
            for (int i = 0; i < pointCount-1; i++) {
                Vertex start = vertices.get(i);
                Vertex end = vertices.get(i+1);
                drawSegment(d, start.worldX, start.worldY, end.worldX, end.worldY);
            }
            // draw tip segment
            Vertex start = vertices.get(pointCount - 1);
            double x = cursorX;
            double y = cursorY;
            drawSegment(d, start.worldX, start.worldY, x, y);
            // The closing line runs to the cursor, not to the last fixed vertex.
            if (closed) { // also draw the closing line
                Vertex first = vertices.get(0);
                drawSegment(d, first.worldX, first.worldY, x, y);
            }
        } catch (Exception k) {
            ErrorLogger.log(k);
        }
    }
    /**
     * Keeps active set while a line is still being built, so it is not dropped mid-gesture.
     */
    @Override
    public void reset() {
        try {
            active = rubberBanding;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
