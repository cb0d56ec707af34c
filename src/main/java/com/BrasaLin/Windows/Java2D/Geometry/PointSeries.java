/*
 * Holds a set of points in parallel arrays and draws them as markers: either a translucent
 * highlight overlay built from a point set, or squares drawn in one color or colored by their
 * values. allocate creates the arrays, the index setters fill them, and paint, writeCoordinates
 * and writeValues read them to draw markers and report positions and values for the view and color
 * ranges. paint hides the series after drawing it until reset or allocate makes it visible again.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import java.awt.Color;
import java.awt.Graphics2D;

import com.PecosCore.Data.Points.PointSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class PointSeries implements Layer {
    /**
     * Parallel arrays indexed by point; they are all null until allocate is called with a positive
     * count.
     */
    protected double[] xs, ys, values, weights;
    protected int[] categories;

    protected boolean visible = true;

    protected MarkerShape marker = MarkerShape.FilledOval;
    public Color   pointColor = Color.BLUE;
    public int     pointSize  = 5;
    public boolean round      = true;
    protected boolean highlight = false;

    // builds highlighted points from a point set
    public PointSeries(PointSet points) {
        try {
            // Highlight is set before the size check, so even an empty point set gives a highlight
            // series with null arrays, which hasPoints rejects.
            this.highlight = true;
            if (points.size() < 1) return;
            this.allocate(points.size());
            for (int i = 0; i < this.xs.length; i++) {
                this.xs[i] = points.getX(i);
                this.ys[i] = points.getY(i);
                // Highlight points carry zero values and weights, and writeValues keeps these
                // zeros out of the value extent.
                this.values[i] = 0.0;
                this.weights[i] = 0.0;
            }
            pointColor = new Color(255, 111, 111, 128);
            marker = MarkerShape.FilledOval;
            // paint replaces this size with 13 for highlight series.
            this.pointSize = 11;
        } catch (Exception e) { ErrorLogger.log(e); }
    }


    // construction of arrays of points
    public PointSeries() {
    }
    /**
     * Builds count points on the line y = 2x, with value and weight equal to the index; a count
     * below 1 returns a series with no points.
     */
    static public PointSeries createSample(int count) {
        try {

            PointSeries s = new PointSeries();
            s.allocate(count);


            for (int i = 0; i < count; i++) {
                s.setX(i, i);
                s.setY(i, i * 2);
                s.setValue(i, i);

                s.setWeight(i, i);
            }

            return s;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public void allocate(int count) {
        try {
            this.visible = true;
            // All arrays are cleared first, so a count below 1 leaves every array null rather than
            // keeping old data.
            this.xs = null;
            this.ys = null;
            this.values = null;
            this.weights = null;
            this.categories = null;
            if (count < 1) return;
            this.xs         = new double[count];
            this.ys         = new double[count];
            this.values     = new double[count];
            this.weights    = new double[count];
            this.categories = new int[count];
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public void reset() {
        this.visible = true;
    }
    /**
     * Setters do no bounds checks: i must be below the count given to allocate, and calling them
     * before allocate fails on the null array.
     */
    public void setX(int i, double value) {
        this.xs[i] = value;
    }
    public void setY(int i, double value) {
        this.ys[i] = value;
    }
    public void setValue(int i, double value) {
        this.values[i] = value;
    }
    public void setWeight(int i, double weight) {
        this.weights[i] = weight;
    }
    public void setCategory(int i, int value) {
        this.categories[i] = value;
    }
    public boolean hasValues() {
        if (this.values == null) return false;
        if (this.values.length < 1) return false;
        return true;
    }
    /**
     * Both coordinate arrays must be present and non-empty before paint or writeCoordinates do
     * anything.
     */
    public boolean hasPoints() {
        if (this.xs == null) return false;
        if (this.xs.length <  1) return false;
        if (this.ys == null) return false;
        if (this.ys.length <  1) return false;
        return true;
    }


    // layer
    @Override public boolean isVisible(int layerType) {
        return visible;
    }
    @Override public int getLayer(int layerType) {
        return 0;
    }
    @Override
    public void preparePaint(PaintContext context) {}
    @Override
    public void paint(PaintContext context, int layerType) {
        try {
            if (this.hasPoints() == false) return;
            if (context.pass != 0) return;
            ColorScale colorScale = context.colorScale;
            ViewTransform view = context.transform;
            Graphics2D g = context.graphics;

            // setup
            double x_sc = view.getXScale(), x_const = view.getXOffset(), y_sc = view.getYScale(),
                   y_const = view.getYOffset();
            g.setColor(pointColor);

            int markerRadius;



            // The size is forced to an odd value so markers center on the point, and it is written
            // back to pointSize. For example, 4 becomes radius 2 and size 5, and 1 becomes radius
            // 1 and size 3.
            markerRadius = Math.max(pointSize/2, 1);
            pointSize = 2*markerRadius + 1;

            if (highlight) {
                // large round markers
                g.setColor(pointColor);
                // Highlight markers are always 13-pixel circles with radius 6, whatever pointSize
                // was.
                pointSize = 13;
                markerRadius = Math.max(pointSize/2, 1);
                pointSize = 2*markerRadius + 1;
                for (int i = 0; i < xs.length; i++) {
                    g.fillOval(
                            (int) ((xs[i] * x_sc) + x_const) - markerRadius,
                            (int) ((ys[i] * y_sc) + y_const) - markerRadius,
                            pointSize, pointSize);
                }
            } else if (round == false) {
                // single-color square markers
                g.setColor(pointColor);
                for (int i = 0; i < xs.length; i++) {
                    g.fillRect(
                            (int) ((xs[i] * x_sc) + x_const) - markerRadius,
                            (int) ((ys[i] * y_sc) + y_const) - markerRadius,
                            pointSize, pointSize);
                }
            } else {
                for (int i = 0; i < xs.length; i++) {
                    // Points whose value lies outside the color scale are skipped, and the rest
                    // are drawn as squares in the scale's color for their value.
                    if (colorScale.contains(values[i]) == false) continue;
                    int markerX = (int) ((x_sc * xs[i]) + x_const),
                        markerY = (int) ((y_sc * ys[i]) + y_const);
                    g.setColor(colorScale.getColor(values[i]));
                    g.fillRect(markerX - markerRadius, markerY - markerRadius,
                               pointSize, pointSize);
                }
            }
            // The series reports itself invisible after being drawn, until reset or allocate sets
            // visible again.
            visible = false;
        } catch (Exception e) { ErrorLogger.log(e); }
    }
    @Override
    public void writeCoordinates(Extent xs, Extent ys, int layerType) {
        try {
            if (this.hasPoints() == false) return;
            xs.include(this.xs);
            ys.include(this.ys);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    @Override
    public void writeValues(Extent values, int layerType) {
        try {
            // Highlight series add no values, so their zero values never widen the color range.
            if (highlight) return;
            if (this.hasValues() == false) return;
            values.include(this.values);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
