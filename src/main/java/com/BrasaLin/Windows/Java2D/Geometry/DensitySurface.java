/*
 * Builds a smoothed profile of one data column along a straight transect and draws it either as a
 * line or as two colored grids hanging below that line. The constructor samples evenly spaced
 * points on the segment and gives each one a Gaussian-weighted average of the column over the
 * unkilled rows of the project's shot and receiver tables. fillGrid then copies the curve model's
 * mean values and slopes at each sample point into the primary and secondary grids, which step
 * downward from the surface value by the curve's step. paint and writeValues show nothing for the
 * grid layer types until fillGrid has run.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.curve.CurveModel;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class DensitySurface implements Layer {
    /////////////////////////////////////////////
    // parameters
    /////////////////////////////////////////////
    public double[] xs, ys, values, weights;
    public double length; // transect length
    
    protected int[] labels;
    
    protected boolean  visible = true;
    protected MarkerShape marker = MarkerShape.FilledOval;
    
    public Color color = Color.BLACK;
    public int    size  = 5;
    public boolean enabled = true;
    
    protected boolean valid = false;
    public String columnName;
    /////////////////////////////////////////////
    // FUNCTIONS FOR BUILDING CURVE
    /////////////////////////////////////////////
    public DensitySurface(String inColumn, double x1, double y1, double x2, double y2, int pointCount) {
        try {
            // At least 10 sample points are used, so a requested count of 3 still gives 10 points
            // with the ends at (x1,y1) and (x2,y2).
            pointCount = Math.max(pointCount, 10);
            this.columnName = inColumn;
            this.xs = new double[pointCount];
            this.ys = new double[pointCount];
            this.values = new double[pointCount];
            this.weights = new double[pointCount];
            
            // transect length
            double dx = x2 - x1, dy = y2 - y1;
            this.length = Math.sqrt((dx * dx) + (dy * dy));
            
            // initialize kernel
            RefractionProject refr = RefractionProject.getInstance();
            // The kernel weight falls to one half at smoothDistance, which is 30 for large-scale
            // projects and 10 otherwise.
            double smoothDistance = 30;
            if (refr.isLargeScale() == false) {
                smoothDistance = 10;
            }
            // decay is ln 2 over smoothDistance squared, so exp(-decay * d * d) equals 0.5 at d =
            // smoothDistance; with smoothDistance 10, decay is about 0.00693.
            double decay = -Math.log(0.5) / (smoothDistance * smoothDistance), kernel[];
            int classes = 1000;
            kernel = new double[classes];
            // The table is indexed by squared distance, which avoids a square root per lookup. It
            // covers 0 to (10 * smoothDistance) squared in 999 equal steps; with smoothDistance 10
            // that is 0 to 10000 with step about 10.01.
            double dmax = 10 * smoothDistance, dmax2 = dmax * dmax,
                   step = dmax2 / (classes - 1.0);
            for (int i = 0; i < classes; i++) {
                kernel[i] = Math.exp(-decay * ((i * dmax2) / (classes - 1.0)));
                // The floor keeps every weight positive, so even rows beyond dmax add a little
                // weight to each sample point.
                kernel[i] = Math.max(kernel[i], 0.0000001);
            }
            
            // initialize array of grid points
            for (int i = 0; i < pointCount; i++) {
                // Sample i lies at fraction i / (pointCount - 1) along the segment, so both end
                // points are sampled exactly.
                this.xs[i] = x1 + (x2 - x1) * i / (pointCount - 1);
                this.ys[i] = y1 + (y2 - y1) * i / (pointCount - 1);
                this.values[i] = 0.0;
                this.weights[i] = 0.0;
            }
            
            // accumulate weighted values from both tables
            for (int table_i = 0; table_i <= 1; table_i++) {
                DataTable t = refr.getShotTable();
                if (table_i == 1) {
                    t = refr.getReceiverTable();
                }
                int ci_easting = t.getColumnIndex("Easting");
                int ci_northing = t.getColumnIndex("Northing");
                int ci_col = t.getColumnIndex(inColumn);
                int ci_killed = t.getColumnIndex("Killed");
                for (int i = 0; i < t.getRowCount(); i++) {
                    // Rows flagged Killed add neither value nor weight.
                    if (t.getBoolean(i, ci_killed)) continue;
                    double x = t.getDouble(i, ci_easting);
                    double y = t.getDouble(i, ci_northing);
                    double value = t.getDouble(i, ci_col);
                    
                    // add in value and weight for each grid point
                    for (int j = 0; j < pointCount; j++) {
                        double xx = x - xs[j], yy = y - ys[j];
                        // The bin is the squared distance divided by step, truncated toward zero.
                        // With smoothDistance 10, a row 10 units away has squared distance 100 and
                        // bin 9, whose weight is about 0.535. Anything past dmax lands in the last
                        // bin.
                        int bin = (int) (((xx * xx) + (yy * yy)) / step);
                        bin = Math.min(bin, classes - 1);
                        double w = kernel[bin];
                        values[j] += w * value;
                        weights[j] += w;
                    }
                }
            }
            for (int j = 0; j < pointCount; j++) {
                // Dividing by the summed weights turns each sum into a weighted mean. If no row
                // survives the Killed filter, both sums stay 0 and the result is NaN.
                this.values[j] = this.values[j] / this.weights[j];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /////////////////////////////////////////////
    // FUNCTIONS FOR BUILDING GRID
    /////////////////////////////////////////////
    public int columnCount = 0, rowCount = 0;
    public double rowSpacing;
    public double[][] primaryGrid, secondaryGrid;
    public Extent gridYRange = new Extent();
    
    /**
     * Fills one grid row per sample point: primaryGrid takes the curve's mean values and
     * secondaryGrid takes its mean slopes, with column j lying j * curve.step below the surface
     * value. It reallocates both grids and resets gridYRange on every call.
     */
    public void fillGrid(CurveModel curve) {
        try {
            this.columnCount = curve.meanSlopes.length;
            this.rowCount = this.xs.length;
            this.primaryGrid = new double[this.rowCount][this.columnCount];
            this.secondaryGrid = new double[this.rowCount][this.columnCount];
            this.gridYRange.reset();
            
            rowSpacing = curve.step;
            
            for (int i = 0; i < this.rowCount; i++) {
                // The row is copied from curve.meanValues and curve.meanSlopes right after meanAt
                // is called for this sample point, so meanAt must come first for each point.
                curve.meanAt(this.xs[i], this.ys[i]);
                
                for (int j = 0; j < columnCount; j++) {
                    this.primaryGrid[i][j] = curve.meanValues[j];
                    this.secondaryGrid[i][j] = curve.meanSlopes[j];
                }
                // gridYRange spans from the surface value down to the deepest cell. For example,
                // value 100, rowSpacing 2 and 50 columns give 100 down to 0, matching yVal in
                // paint.
                gridYRange.include(this.values[i]);
                gridYRange.include(this.values[i] - rowSpacing * this.columnCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /////////////////////////////////////////////
    // Layer Members
    /////////////////////////////////////////////
    // layer
    @Override public boolean isVisible(int layerType) {
        return visible;
    }
    @Override public int getLayer(int layerType) {
        return 1;
    }
    @Override
    public void preparePaint(PaintContext context) {}
    
    @Override
    public void paint(PaintContext context, int layerType) {
        try {
            // Draws only on pass 0, so any other pass of the paint context leaves this layer
            // undrawn.
            if (context.pass != 0) return;
            ColorScale colorScale = context.colorScale;
            ViewTransform view = context.transform;
            Graphics2D g = context.graphics;
            
            // setup
            double x_sc = view.getXScale(), x_const = view.getXOffset(), y_sc = view.getYScale(),
                   y_const = view.getYOffset();
            g.setColor(color);
            g.setStroke(new BasicStroke(3));
            
            // 2000: secondary grid colors, 2001: primary grid colors
            if (layerType == 2000 || layerType == 2001) {
                // size of cell
                int cellWidth = 1 + (int) Math.abs(x_sc * (this.length / (double) this.xs.length));
                int cellHeight = 1 + (int) Math.abs(y_sc * this.rowSpacing);
                
                // for each row
                double[][] sourceGrid = this.secondaryGrid;
                if (layerType == 2001) sourceGrid = this.primaryGrid;
                int pixX, pixY;
                double xVal, yVal;
                for (int i = 0; i < this.xs.length; i++) {
                    // x value
                    xVal = this.length * (double) i / (double) (this.values.length - 1);
                    // for each col
                    for (int j = 0; j < this.columnCount; j++) {
                        // y value
                        yVal = this.values[i] - j * this.rowSpacing;
                        
                        // get pixel location
                        pixX = (int) ((xVal * x_sc) + x_const);
                        pixY = (int) ((yVal * y_sc) + y_const);
                        
                        // get color and plot
                        g.setColor(colorScale.getColor(sourceGrid[i][j]));
                        g.fillRect(
                                    pixX - cellWidth / 2, pixY - cellHeight / 2,
                                    cellWidth, cellHeight);
                    }
                }
            }
            
            // 1000: surface line
            if (layerType == 1000) {
                double X1, X2, Y1, Y2;
                // Joins consecutive samples with segments in color, at the 3-pixel stroke set
                // above.
                for (int i = 1; i < this.values.length; i++) {
                    X1 = this.length * (double) (i - 1) / (double) (this.values.length - 1);
                    X2 = this.length * (double) i       / (double) (this.values.length - 1);
                    Y1 = this.values[i - 1];
                    Y2 = this.values[i];
                    
                    g.drawLine(
                            (int) ((x_sc * X1) + x_const), (int) ((y_sc * Y1) + y_const),
                            (int) ((x_sc * X2) + x_const), (int) ((y_sc * Y2) + y_const));
                }
            }
            // After any paint on pass 0 the layer reports itself invisible, and nothing in this
            // class sets visible back to true.
            visible = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * x always spans 0 to length. The y range comes from gridYRange for grid types and from
     * the surface values for the line.
     */
    @Override
    public void writeCoordinates(Extent xs, Extent ys, int layerType) {
        try {
            if (layerType == 2000 || layerType == 2001) {
                xs.include(0);
                xs.include(this.length);
                ys.include(this.gridYRange);
            }
            if (layerType == 1000) {
                xs.include(0);
                xs.include(this.length);
                ys.include(this.values);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    @Override
    public void writeValues(Extent values, int layerType) {
        try {
            // Grid cell values feed the value extent: 2000 adds the slopes and 2001 adds the
            // means. Before fillGrid, rowCount is 0 and nothing is added; line type 1000 adds no
            // values.
            if (layerType == 2000) {
                for (int i = 0; i < this.rowCount; i++) {
                    for (int j = 0; j < this.columnCount; j++) {
                        values.include(this.secondaryGrid[i][j]);
                    }
                }
            }
            if (layerType == 2001) {
                for (int i = 0; i < this.rowCount; i++) {
                    for (int j = 0; j < this.columnCount; j++) {
                        values.include(this.primaryGrid[i][j]);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
