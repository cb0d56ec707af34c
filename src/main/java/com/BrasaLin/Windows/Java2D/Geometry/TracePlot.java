/*
 * Draws the traces of a data set as a variable-area wiggle display on a Graphics2D, as one layer
 * of a larger plot. paint drives the work: on pass 0 it copies the view transform into fields,
 * gives each trace a horizontal position (a running index or a header value), decides which traces
 * are visible and sets amplitude scales and a vertical mapping for each one. It then draws bands
 * or back colors, an attribute fill, lobes, wiggle outlines and an optional fill polygon; on later
 * passes it draws only markers. The draw helpers read state that paint leaves in fields (graphics,
 * samples, startY, pixelSpacing, inverseSpacing, offset, amplitude, centerX, maxWidth, height), so
 * they work only when called from inside paint. writeCoordinates and writeValues report the X, Y
 * and value extents the view needs, and the methods that do real work pass any exception to
 * ErrorLogger instead of throwing it.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.TraceData;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.data.MarkerSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.StrokePalette;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints the traces of a data set as wiggles with optional filled lobes,
 * markers and background bands.
 */
public class TracePlot implements Layer {

    /**
     * Null until setDataSet is called; paint, writeCoordinates, resetFlags and the band helpers
     * return early while it is null.
     */
    protected DataSet dataSet = null;
    /**
     * Number of traces marked visible by the last pass-0 paint; the screen width is divided by it
     * to get each trace's column width.
     */
    public int count = 0;
    /**
     * Set by setHeader and setSpacing and cleared only when a pass-0 paint runs to the end;
     * isVisible reports it.
     */
    public boolean dirty = true;
    /**
     * Returned unchanged by getLayer.
     */
    public int step = 1;
    /**
     * UniformSpacing puts included traces at positions 0, 1, 2 and so on; TraceHeader puts each
     * trace at the value of the headerName/headerSubName header.
     */
    protected HeaderType spacing = HeaderType.UniformSpacing;
    protected String headerName = "";
    protected String headerSubName = "";
    /**
     * Turns on drawAttributeFill in paint and value reporting in writeValues; both read the
     * attribute named by headerKey.
     */
    public boolean fillEnabled = false;
    public String headerKey = "";

    /**
     * Copied from pc.transform at the start of each paint; pixel = scale * value + offset on each
     * axis, and the min/max pairs bound the visible positions and times.
     */
    public double xScale, xOffset, yScale, yOffset, minPosition, maxPosition, minTime, maxTime;
    public int height;
    /**
     * Valid only during paint, which sets it back to null on every exit.
     */
    protected Graphics2D graphics = null;
    /**
     * Makes a trace eligible even when isDisplayable returns false; the range, inclusion and
     * overlap checks still apply.
     */
    public boolean forceVisible = false;


    /**
     * Multiplies the column width to give the peak deflection in pixels; at 1.1 the largest lobes
     * reach 10% past the next trace's center.
     */
    public float primaryScale = 1.1f;
    public float secondaryScale = 1.1f;
    /**
     * When set and secondaryScale is the smaller one, only the maxWidth clip uses it;
     * amplitudeScale is still derived from primaryScale.
     */
    public boolean useSecondaryScale = false;
    /**
     * True scales each trace by its own largest absolute sample; false scales all visible traces
     * by the largest value among them, which keeps their relative amplitudes.
     */
    public boolean perTraceScale = true;
    public boolean enabled = true;
    public boolean allowOverlap = true;
    public int collisionGap = 5;
    /**
     * Starts with 2000 entries; paint only grows it, never shrinks it.
     */
    protected byte[] occupied = new byte[2000];


    /**
     * Enable and color the filled lobes; when both lobe kinds are on, paint draws a center line
     * instead of the wiggle outline.
     */
    public boolean positiveEnabled = true;
    public Color positiveColor = Color.BLACK;
    public boolean negativeEnabled = false;
    public Color negativeColor = Color.RED;
    public boolean delayColors = true;
    public Color highlightColor = Color.YELLOW;
    // When drawLine is set, the wiggle outline is drawn in lineColor at lineWidth pixels.
    public boolean drawLine = false;
    public Color lineColor = Color.BLACK;
    public float lineWidth = 1.0f;

    /**
     * Clip in pixels for any lobe or wiggle deflection, recomputed in each pass-0 paint within
     * 2..300; minWidth is its negative.
     */
    public int maxWidth, minWidth;
    /**
     * Scratch buffer shared by all traces and the attribute fill; it is reallocated only when the
     * sample count changes and is then filled by copySamples.
     */
    protected float[] samples = new float[3];
    /**
     * Drawing state of the trace being drawn, copied from its display fields just before the draw
     * helpers run.
     */
    protected double amplitude, startY, pixelSpacing, inverseSpacing, offset;
    /**
     * Pixel column of the current trace's zero line.
     */
    protected int centerX;


    /**
     * Builds the 20 back colors selected by the BackColorIndex header: index 0 is translucent
     * green, index 1 mostly opaque magenta and the rest opaque white.
     */
    public TracePlot() {
        try {
            backColors = new Color[20];
            for (int i = 0; i < backColors.length; i++) {
                backColors[i] = new Color(255, 255, 255);
            }
            backColors[0] = new Color(128, 255, 128, 64);
            backColors[1] = new Color(255, 128, 255, 192);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks the header used by TraceHeader spacing; resetFlags hides every trace until the next
     * paint places them again.
     */
    public void setHeader(String headerName, String headerSubName) {
        try {
            this.headerName = headerName;
            this.headerSubName = headerSubName;
            resetFlags();
            dirty = true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Changing the spacing mode also hides all traces until the next paint recomputes their
     * positions.
     */
    public void setSpacing(HeaderType spacing) {
        try {
            this.spacing = spacing;
            resetFlags();
            dirty = true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public HeaderType getSpacing() {
        return spacing;
    }

    /**
     * Ignores the layer argument and reports whether a repaint is pending.
     */
    @Override
    public boolean isVisible(int layer) {
        return dirty;
    }

    /**
     * Ignores the layer argument.
     */
    @Override
    public int getLayer(int layer) {
        return step;
    }

    /**
     * For each marker whose column exists in the "Trace" header group, reads a time from that
     * header on each visible trace, adds the trace's time shift, maps it to a pixel row and draws
     * the shape centered on the trace's pixelX. It relies on visible and pixelX left by the
     * preceding pass-0 paint.
     */
    protected void drawMarkers(PaintContext pc, Object oLayer) {
        try {
            MarkerSet markers = dataSet.getMarkers();

            graphics.setStroke(StrokePalette.mediumStroke);

            for (int i = 0; i < markers.size(); i++) {
                MarkerSet.Marker m = markers.get(i);

                if (!dataSet.getHeaderTable().contains("Trace", m.column)) {
                    continue;
                }

                graphics.setColor(m.color);

                // Integer half size: a size of 7 gives 3, so fillRect starts at x - 3 and covers x
                // - 3 through x + 3.
                int half = m.size / 2;

                int index = dataSet.getHeaderTable().indexOf("Trace", m.column);

                for (int j = 0; j < dataSet.getTraceCount(); j++) {
                    Trace trace = dataSet.getTrace(j);

                    float d = trace.getHeaderValues().getFloat(index);

                    // The negated comparison also skips NaN, because any comparison with NaN is
                    // false; values at or below -980 are skipped as well.
                    if (!trace.display.visible || !(d > -980)) {
                        continue;
                    }

                    d += trace.getSamples().getTimeShift();

                    int y = (int) (yScale * d + yOffset);

                    int x = trace.display.pixelX;


                    // Separate checks per shape; a shape that matches none of them draws nothing.
                    if (m.shape == MarkerShape.FilledSquare) {
                        graphics.fillRect(x - half, y - half, m.size, m.size);
                    }

                    if (m.shape == MarkerShape.FilledOval) {
                        graphics.fillOval(x - half, y - half, m.size, m.size);
                    }

                    if (m.shape == MarkerShape.HollowSquare) {
                        graphics.drawRect(x - half, y - half, m.size, m.size);
                    }

                    if (m.shape == MarkerShape.HollowOval) {
                        graphics.drawOval(x - half, y - half, m.size, m.size);
                    }


                    if (m.shape == MarkerShape.X) {
                        graphics.drawLine(x - half, y - half, x + half, y + half);
                        graphics.drawLine(x + half, y - half, x - half, y + half);
                    }

                    if (m.shape == MarkerShape.Plus) {
                        graphics.drawLine(x - half, y, x + half, y);
                        graphics.drawLine(x, y - half, x, y + half);
                    }

                }
            }

            // The thin stroke is restored only when no exception was thrown.
            graphics.setStroke(StrokePalette.thinStroke);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    public DataSet getDataSet() {
        return dataSet;
    }


    /**
     * Clears the display flags of the new set but leaves dirty unchanged.
     */
    public void setDataSet(DataSet set) {
        try {
            dataSet = set;
            resetFlags();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Marks every trace invisible, recomputes hasSignal (largest absolute sample above 1e-10) and
     * parks pixelX and position at -999999 until paint assigns new ones.
     */
    protected void resetFlags() {
        try {

            if (dataSet == null) {
                return;
            }

            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);
                t.display.visible = false;
                t.display.hasSignal = t.getSamples().getMaxAbs() > 0.0000000001f;
                t.display.pixelX = -999999;
                t.display.position = -999999;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Paints the headerKey attribute of each visible trace as a column of colored cells centered
     * on the trace. Each cell is delta = yScale * dt pixels tall and starts half a sample above
     * its sample time, so cell centers sit on the sample times. Example: start 0, dt 4, yScale 2,
     * yOffset 10 gives p = -2, y = 6, delta = 8 and h = 1 + (int) 8.5 = 9, so cells begin at rows
     * 6, 14, 22 and each is 9 tall.
     */
    public void drawAttributeFill(PaintContext pc, int layer) {
        try {

            // Cell width follows the trace spacing; xScale 3.7 gives w = (int) 4.7 = 4, and x then
            // starts 2 pixels left of the trace.
            int w = (int) (1 + xScale);
            ColorScale colorScale = pc.colorScale;

            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                if (!t.display.visible) {
                    continue;
                }

                if (!t.hasAttribute(headerKey)) {
                    continue;
                }

                TraceData m = t.getAttribute(headerKey);

                // Attributes with three or fewer samples are not drawn.
                if (m.getSampleCount() <= 3) {
                    continue;
                }

                int x = t.display.pixelX - w / 2;

                if (samples.length != m.getSampleCount()) {
                    samples = new float[m.getSampleCount()];
                }

                m.copySamples(samples);

                double dt = m.getInterval();

                double p = m.getStart() - 0.5 * dt;

                double y = yScale * p + yOffset;
                double delta = yScale * dt;

                // One extra pixel of height keeps truncated cell tops from leaving blank rows
                // between cells.
                int h = 1 + (int) (0.5 + delta);

                for (int j = 0; j < samples.length; j++) {
                    colorScale.getColor(samples[j]);

                    // Samples outside the color scale leave a gap, but y still advances so later
                    // cells stay aligned with their times.
                    if (!colorScale.contains(samples[j])) {
                        y += delta;
                        continue;
                    }

                    graphics.setColor(colorScale.getColor(samples[j]));
                    graphics.fillRect(x, (int) y, w, h);

                    y += delta;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Shades every other group of traces that share the same band header value. */
    protected void drawAlternateBands(int layerID) {
        try {
            if (dataSet == null) {
                return;
            }

            // Counts visible traces and finds the first one; the large start value is replaced by
            // any visible index.
            int count = 0;
            int firstIndex = 10000000;

            for (int i = 0; i < dataSet.getTraceCount(); i++) {

                if (!dataSet.getTrace(i).display.visible) {
                    continue;
                }

                count++;
                firstIndex = Math.min(firstIndex, i);
            }


            // The band color is set before the early returns below.
            graphics.setColor(dataSet.bandColor);

            // Bands need at least two visible traces.
            if (count < 2) {
                return;
            }


            if (!dataSet.getHeaderTable().contains(dataSet.bandHeaderName, dataSet.bandHeaderSubName)) {
                return;
            }

            int header = dataSet.getHeaderTable().indexOf(dataSet.bandHeaderName, dataSet.bandHeaderSubName);

            // The first visible trace's value seeds the current group; with flip starting false,
            // that first group is left unshaded.
            int current = dataSet.getTrace(firstIndex).getHeaderValues().getInt(header);

            boolean flip = false;

            // Half width of a band rectangle is maxWidth / 2, clamped to 2..12; maxWidth 30 gives
            // 12 (25 pixels wide) and maxWidth 3 gives 2 (5 pixels wide).
            int w = Math.min(12, Math.max(2, maxWidth / 2));

            for (int i = firstIndex + 1; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                if (!t.display.visible) {
                    continue;
                }


                int d = t.getHeaderValues().getInt(header);

                // flip toggles at each change of value: for values 5, 5, 7, 7, 9, the traces with
                // 7 are shaded and the others are not.
                if (d != current) {
                    current = d;
                    flip = !flip;
                }

                if (!flip) {
                    continue;
                }

                int x = t.display.pixelX;

                // Each rectangle spans the full plot height plus 2 pixels.
                graphics.fillRect(x - w, 0, 2 * w + 1, height + 2);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /** Fills behind each trace with the back color selected by its BackColorIndex header. */
    protected void drawBackColors(int layerID) {
        try {
            if (dataSet == null) {
                return;
            }

            int count = 0;
            int firstIndex = 10000000;

            for (int i = 0; i < dataSet.getTraceCount(); i++) {

                if (!dataSet.getTrace(i).display.visible) {
                    continue;
                }

                count++;
                firstIndex = Math.min(firstIndex, i);
            }

            if (count < 2) {
                return;
            }


            // No contains check here; paint calls this only after confirming that the header
            // exists.
            int header = dataSet.getHeaderTable().indexOf("Trace", "BackColorIndex");


            int w = Math.min(12, Math.max(2, maxWidth / 2));


            for (int i = firstIndex + 1; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                if (!t.display.visible) {
                    continue;
                }


                int d = t.getHeaderValues().getInt(header);

                // Index values outside 0..19 get no back color.
                if (d < 0 || d >= backColors.length) {
                    continue;
                }

                graphics.setColor(backColors[d]);

                int x = t.display.pixelX;

                graphics.fillRect(x - w, 0, 2 * w + 1, height + 2);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }
    }

    /**
     * Pass 0 lays out and draws the traces; later passes draw only markers on the layout that pass
     * 0 left behind.
     */
    @Override
    public void paint(PaintContext pc, int layerID) {
        try {

            if (dataSet == null) {
                return;
            }

            // When allowOverlap is false, occupied marks one byte per pixel column, up to 7000
            // columns. It is cleared on every paint so that a trace within collisionGap pixels of
            // an already visible trace gets hidden. The gap is clamped to 2..20.
            if (!allowOverlap) {
                // The byte map is never longer than needed for the screen beyond 7000 columns, and
                // it is reused when it is already large enough.
                int space = Math.min(7000, pc.transform.getScreenWidth());
                if (occupied.length < space) {
                    occupied = new byte[space];
                }
                for (int i = 0; i < occupied.length; i++) {
                    occupied[i] = 0;
                }
                collisionGap = Math.max(2, collisionGap);
                collisionGap = Math.min(20, collisionGap);
            }

            // The helpers read these fields instead of the transform.
            xScale = pc.transform.getXScale();
            xOffset = pc.transform.getXOffset();
            yScale = pc.transform.getYScale();
            yOffset = pc.transform.getYOffset();
            minPosition = pc.transform.getXMin();
            maxPosition = pc.transform.getXMax();
            minTime = pc.transform.getYMin();
            maxTime = pc.transform.getYMax();
            height = pc.transform.getScreenHeight();
            graphics = pc.graphics;


            // resetFlags is not called here, so markers use the visible flags and pixelX values
            // from the last pass-0 paint.
            if (pc.pass >= 1) {
                drawMarkers(pc, layerID);
                graphics = null;
                return;
            }

            // All traces start hidden; only the loop below can make them visible again.
            resetFlags();
            count = 0;
            double index = 0;

            // Included traces get consecutive positions; excluded ones keep -999999 and fall
            // outside the range check below.
            if (spacing == HeaderType.UniformSpacing) {
                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.included) {
                        continue;
                    }

                    t.display.position = index++;

                    t.display.inRange = t.display.position >= minPosition && t.display.position <= maxPosition;
                }

            }

            // Without the chosen header nothing is drawn and dirty stays set.
            if (spacing == HeaderType.TraceHeader) {

                if (!dataSet.getHeaderTable().contains(headerName, headerSubName)) {
                    graphics = null;
                    return;
                }

                dataSet.sort(0, headerName, headerSubName);

                int header = dataSet.getHeaderTable().indexOf(headerName, headerSubName);

                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    // Every trace gets its header value as position, included or not; inclusion is
                    // checked in the next loop.
                    t.display.position = t.getHeaderValues().getDouble(header);
                    t.display.inRange = t.display.position >= minPosition && t.display.position <= maxPosition;
                }
            }

            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                // Example: xScale 20, xOffset 15 and position 3 give pixelX 75; offset holds the
                // position rounded to an integer.
                t.display.pixelX = (int) (xScale * t.display.position + xOffset);
                t.display.x = t.display.pixelX;
                t.display.offset = (int) Math.round(t.display.position);
                t.display.hidden = !t.state.visible;

                boolean ok = t.isDisplayable() || forceVisible;

                // Any occupied column within collisionGap hides the trace. With gap 5 and a trace
                // at 100, a trace at 104 checks 99..109 and is hidden, while one at 106 checks
                // 101..111 and stays visible; traces earlier in the set win.
                if (!allowOverlap) {
                    int min = Math.max(t.display.pixelX - collisionGap, 0);
                    int max = Math.min(t.display.pixelX + collisionGap, occupied.length - 1);
                    for (int k = min; k <= max; k++) {
                        if (occupied[k] != 0) {
                            ok = false;
                        }
                    }
                }


                // Out-of-range or excluded traces keep the hidden state set by resetFlags.
                if (!(t.display.position >= minPosition && t.display.position <= maxPosition)) {
                    continue;
                }

                if (!t.display.included) {
                    continue;
                }

                if (ok) {
                    t.display.visible = true;
                    count++;
                    // Only visible traces mark a column, and the mark is written even when overlap
                    // is allowed.
                    if (t.display.pixelX >= 0 && t.display.pixelX < occupied.length) {
                        occupied[t.display.pixelX] = 1;
                    }
                }
            }

            // With no visible trace, dirty stays true and nothing else is drawn.
            if (count < 1) {
                graphics = null;
                return;
            }


            if (fillEnabled) {
                drawAttributeFill(pc, layerID);
            }

            // Example: a 1000-pixel screen with 50 visible traces gives width 20, w = 0.5 + 1.1 *
            // 20 = 22.5 and maxWidth = (int) 23.0 = 23.
            double width = (double) pc.transform.getScreenWidth() / (double) count;


            double w = 0.5 + primaryScale * width;

            if (useSecondaryScale && secondaryScale < primaryScale) {
                w = 0.5 + secondaryScale * width;
            }

            maxWidth = (int) (0.5 + w);

            maxWidth = Math.max(maxWidth, 2);
            maxWidth = Math.min(maxWidth, 300);

            minWidth = -maxWidth;


            // amplitudeScale makes a trace's largest absolute sample deflect width * primaryScale
            // pixels (22 in the example above); the tiny floor keeps a silent trace from dividing
            // by zero.
            if (perTraceScale) {
                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.visible) {
                        continue;
                    }

                    float extreme = Math.max(0.00000000000000000001f, t.getSamples().getMaxAbs());
                    t.display.amplitudeScale = (float) (width * primaryScale / (double) extreme);
                }
            } else {
                float extreme = 0.00000000000000000001f;
                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.visible) {
                        continue;
                    }

                    extreme = Math.max(extreme, Math.max(0.00000000000000000001f, t.getSamples().getMaxAbs()));
                }

                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.visible) {
                        continue;
                    }

                    t.display.amplitudeScale = (float) (width * primaryScale / (double) extreme);
                }
            }

            // Bands take precedence; back colors are drawn only when bands are off.
            boolean drawn = false;
            if (dataSet.showBands) {
                drawAlternateBands(layerID);
                drawn = true;
            }

            if (!drawn && dataSet.getHeaderTable().contains("Trace", "BackColorIndex")) {
                drawBackColors(layerID);
                drawn = true;
            }


            // Per trace: startY is the pixel row of the first sample, pixelSpacing is pixels per
            // sample and sampleOffset is the fractional sample index at row 0. Example: yOffset 0,
            // yScale 0.5, start 100 and dt 4 give startY 50, pixelSpacing 2, inverseSpacing 0.5
            // and sampleOffset -25, so row 50 maps to sample 0.
            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                if (!t.display.visible || !t.hasSamples()) {
                    continue;
                }

                double start = t.getSamples().getStart();

                double dt = t.getSamples().getInterval();

                t.display.startY = yOffset + yScale * start;
                t.display.pixelSpacing = dt * yScale;
                t.display.inverseSpacing = 1 / t.display.pixelSpacing; // inverse spacing
                t.display.sampleOffset = -t.display.startY / t.display.pixelSpacing;
            }

            graphics.setStroke(StrokePalette.hairlineStroke);

            // Stays -999 when there is no Branch_DelayTime header, which turns delay colors off.
            int header = -999;

            if (dataSet.getHeaderTable().contains("Trace", "Branch_DelayTime")) {
                header = dataSet.getHeaderTable().indexOf("Trace", "Branch_DelayTime");
            }

            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);

                if (!t.display.visible || !t.hasSamples()) {
                    continue;
                }

                Color pos = positiveColor;
                Color neg = negativeColor;

                // A header value of 1 or more picks one palette color for both lobes; a custom
                // color set below overrides it.
                if (t.display.useDelayColor && header >= 0) {
                    int index1 = t.getHeaderValues().getInt(header);
                    if (index1 >= 1) {
                        pos = ColorPalette.getOpaqueColor(index1);
                        neg = ColorPalette.getOpaqueColor(index1);
                    }
                }

                // Reuses the shared buffer while trace lengths match.
                if (samples.length != t.getSamples().getSampleCount()) {
                    samples = new float[t.getSamples().getSampleCount()];
                }

                t.getSamples().copySamples(samples);

                double start = t.getSamples().getStart();
                double dt = t.getSamples().getInterval();

                startY = t.display.startY;
                pixelSpacing = t.display.pixelSpacing;
                inverseSpacing = t.display.inverseSpacing;
                offset = t.display.sampleOffset;

                amplitude = t.display.amplitudeScale;

                centerX = t.display.pixelX;

                if (t.display.useCustomColor && t.display.customColor != null) {
                    pos = t.display.customColor;
                    neg = t.display.customColor;
                }

                // Negative lobes are drawn first, so the positive color ends up on top where the
                // two meet at the center.
                if (negativeEnabled) {
                    graphics.setColor(neg);

                    // At one pixel or less per sample, each sample gets its own row; larger
                    // spacing is filled row by row by interpolation so that no rows are left
                    // blank.
                    if (pixelSpacing <= 1.0) {
                        drawNegative(t);
                    } else {
                        drawNegativeInterpolated(t);
                    }
                }

                if (positiveEnabled) {
                    graphics.setColor(pos);

                    if (pixelSpacing <= 1.0) {
                        drawPositive(t);
                    } else {
                        drawPositiveInterpolated(t);
                    }
                }

                // With both lobes filled, only a center line is drawn; otherwise the wiggle
                // outline is drawn in lineColor or in the positive color.
                if (positiveEnabled && negativeEnabled) {
                    graphics.setColor(pos);
                    graphics.drawLine(centerX, 0, centerX, height);
                } else if (drawLine) {
                    graphics.setColor(lineColor);
                    // A new stroke of lineWidth is made for each trace, and the hairline stroke is
                    // restored afterward.
                    graphics.setStroke(new java.awt.BasicStroke(lineWidth));
                    drawWiggle(t);
                    graphics.setStroke(StrokePalette.hairlineStroke);
                } else {
                    graphics.setColor(pos);
                    drawWiggle(t);
                }
            }

            // Builds one polygon from the top edge at the first visible trace, down to each
            // visible trace's fillLevel row and back up to the top edge at the last trace; arrays
            // sized to the trace count plus 5 hold the count plus 2 points.
            if (fillArea) {
                if (polyX.length < dataSet.getTraceCount() + 5) {
                    polyX = new int[dataSet.getTraceCount() + 5];
                    polyY = new int[dataSet.getTraceCount() + 5];
                }


                graphics.setColor(fillColor);

                int length = 0;
                int x = 0;

                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.visible || !t.hasSamples()) {
                        continue;
                    }

                    if (length == 0) {
                        polyX[length] = t.display.pixelX;
                        polyY[length] = 0;
                        length++;
                    }

                    polyX[length] = t.display.pixelX;
                    polyY[length] = (int) (yScale * t.fillLevel + yOffset);
                    x = t.display.pixelX;
                    length++;
                }

                // Closing point on the top edge at the last trace's column; with no drawable
                // trace, x is 0 and the polygon has only this point.
                polyX[length] = x;
                polyY[length] = 0;
                length++;

                // Needs at least one trace point between the two top-edge points.
                if (length >= 3) {
                    graphics.fillPolygon(polyX, polyY, length);
                }
            }

            // dirty is cleared only when the pass-0 paint runs to the end.
            graphics = null;
            dirty = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


        // Also runs after a logged exception, so graphics never outlives the call.
        graphics = null;
    }

    public boolean fillArea = false;
    public Color fillColor = new Color(255, 255, 128, 100);

    /**
     * Grown in paint to fit the trace count.
     */
    protected int[] polyX = new int[4];
    protected int[] polyY = new int[4];

    /** Fills the negative lobes row by row, interpolating between samples. */
    protected void drawNegativeInterpolated(Trace t) {
        try {
            int i = 0;
            // fractionalSample is the sample position at pixel row i; rows above the first sample
            // are skipped before drawing starts.
            double fractionalSample = i * inverseSpacing + offset;
            int j = (int) fractionalSample;

            while (fractionalSample < 0) {
                i++;
                fractionalSample = i * inverseSpacing + offset;
                j = (int) fractionalSample;
            }

            // Stops at the bottom of the plot or when j + 1 would pass the last sample.
            while (i < height && j < samples.length - 1) {
                // The interpolated value can be negative only if one of the two neighboring
                // samples is.
                if (samples[j] < 0 || samples[j + 1] < 0) {
                    double d = fractionalSample - j;

                    double s = (1.0 - d) * samples[j] + d * samples[j + 1];

                    if (s < 0) {
                        // Example: samples -2 and -4 with d = 0.25 give s = -2.5; amplitude 4
                        // gives k = (int) (0.5 + 10) = 10, a 10-pixel line left of centerX.
                        int k = (int) (0.5 - (float) amplitude * s);
                        k = Math.min(k, maxWidth);
                        if (k != 0) {
                            graphics.drawLine(centerX - k, i, centerX, i);
                        }
                    }
                }
                i++;
                fractionalSample = i * inverseSpacing + offset;
                j = (int) fractionalSample;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Fills the positive lobes row by row, interpolating between samples. */
    protected void drawPositiveInterpolated(Trace t) {
        try {
            int i = 0;
            double fractionalSample = i * inverseSpacing + offset;
            int j = (int) fractionalSample;

            while (fractionalSample < 0) {
                i++;
                fractionalSample = i * inverseSpacing + offset;
                j = (int) fractionalSample;
            }


            while (i < height && j < samples.length - 1) {
                // Mirrors the negative version: rows with a positive interpolated value get a line
                // to the right of centerX, clipped to maxWidth.
                if (samples[j] > 0 || samples[j + 1] > 0) {
                    double d = fractionalSample - j;

                    double s = (1.0 - d) * samples[j] + d * samples[j + 1];

                    if (s > 0) {
                        int k = (int) (0.5 + (float) amplitude * s);
                        k = Math.min(k, maxWidth);
                        if (k != 0) {
                            graphics.drawLine(centerX + k, i, centerX, i);
                        }
                    }
                }
                i++;
                fractionalSample = i * inverseSpacing + offset;
                j = (int) fractionalSample;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Draws the outline as a polyline through every sample, after a vertical segment from the
     * first sample row up to row 0 on the zero line. Each point is rounded and clipped to maxWidth
     * on its side of centerX, and zero samples fall on centerX.
     */
    protected void drawWiggle(Trace t) {
        try {

            int x = centerX;
            int y = (int) (startY + 0 * pixelSpacing);

            graphics.drawLine(x, y, x, 0);


            for (int i = 0; i < samples.length; i++) {
                int bigX = centerX;
                int x2;

                if (samples[i] > 0) {
                    int k = (int) (0.5f + (float) amplitude * samples[i]);
                    k = Math.min(k, maxWidth);
                    x2 = centerX + k;
                } else {
                    int k = (int) (0.5f - (float) amplitude * samples[i]);
                    k = Math.min(k, maxWidth);
                    x2 = centerX - k;
                }

                // Rows are truncated from startY + i * pixelSpacing, the same mapping the lobe
                // fills use.
                int y2 = (int) (startY + i * pixelSpacing);
                graphics.drawLine(x, y, x2, y2);
                x = x2;
                y = y2;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * One horizontal line per positive sample at its row; when several samples share a row, the
     * longest line shows.
     */
    protected void drawPositive(Trace t) {
        try {
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] > 0) {
                    int k = (int) (0.5f + (float) amplitude * samples[i]);
                    k = Math.min(k, maxWidth);
                    // A deflection that rounds to 0 pixels is not drawn.
                    if (k == 0) {
                        continue;
                    }
                    int y = (int) (startY + i * pixelSpacing);
                    graphics.drawLine(centerX + k, y, centerX, y);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same as drawPositive but for negative samples, drawn to the left of centerX.
     */
    protected void drawNegative(Trace t) {
        try {
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] < 0) {
                    int k = (int) (0.5f - (float) amplitude * samples[i]);
                    k = Math.min(k, maxWidth);
                    if (k == 0) {
                        continue;
                    }
                    int y = (int) (startY + i * pixelSpacing);
                    graphics.drawLine(centerX - k, y, centerX, y);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Y extent comes from the data set. In uniform mode, X spans 0 to the number of included
     * traces, one more than the last assigned position. In header mode, X covers each included
     * trace's header value, and a missing header leaves X unchanged.
     */
    @Override
    public void writeCoordinates(Extent extentX, Extent extentY, int layerID) {
        try {
            if (dataSet == null) {
                return;
            }

            if (dataSet.getTraceCount() < 1) {
                return;
            }

            dataSet.updateExtent(extentY);

            if (spacing == HeaderType.UniformSpacing) {
                extentX.include(0.0);

                int count = 0;
                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);

                    if (!t.display.included) {
                        continue;
                    }

                    count++;
                }

                extentX.include(count);
            }


            if (spacing == HeaderType.TraceHeader) {

                if (!dataSet.getHeaderTable().contains(headerName, headerSubName)) {
                    return;
                }

                int header = dataSet.getHeaderTable().indexOf(headerName, headerSubName);

                for (int i = 0; i < dataSet.getTraceCount(); i++) {
                    Trace t = dataSet.getTrace(i);
                    if (!t.display.included) {
                        continue;
                    }
                    extentX.include(t.getHeaderValues().getDouble(header));
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Merges the valid headerKey ranges of every trace, visible or not, so the color scale covers
     * the whole set.
     */
    @Override
    public void writeValues(Extent values, int layerID) {
        try {
            if (!fillEnabled) {
                return;
            }

            for (int i = 0; i < dataSet.getTraceCount(); i++) {
                Trace t = dataSet.getTrace(i);
                if (!t.hasAttribute(headerKey)) {
                    continue;
                }
                Extent range = t.getAttribute(headerKey).getRange();
                if (!range.isValid()) {
                    continue;
                }
                values.include(range);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Does nothing; all preparation happens in paint.
     */
    @Override
    public void preparePaint(PaintContext pc) {
    }

    /**
     * Filled in the constructor and indexed by the BackColorIndex header in drawBackColors.
     */
    public Color[] backColors;


}
