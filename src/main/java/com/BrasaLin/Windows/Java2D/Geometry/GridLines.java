/*
 * Draws background reference lines across the whole view: horizontal lines at a rounded interval
 * chosen for the visible y span, with optional number labels at the left or right edge, and
 * vertical lines spaced the same way over the x span. All positions come from the view transform
 * in the paint context, only on pass 0, and the layer adds nothing to the coordinate or value
 * extents.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import java.awt.Color;
import java.awt.Graphics2D;

import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.graphics.TickSpacing;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

public class GridLines implements Layer {
    
    public boolean showHorizontal = true, showVertical = false;
    
    public double scale = 50.0, offset = 100.0;
    
    public Color gridColor = Color.LIGHT_GRAY,
                 labelColor = Color.LIGHT_GRAY;
    
    public boolean showLeftLabels = false, showRightLabels = false;
    
    
    
    // layer
    @Override public boolean isVisible(int layerType) {
        // Always reports itself invisible for every layer type.
        return false;
    }
    @Override public int getLayer(int layerType) {
        return 0;
    }
    @Override
    public void preparePaint(PaintContext context) {
        
    }
    
    @Override
    public void paint(PaintContext context, int layerType) {
        try {
            // Draws only on pass 0.
            if (context.pass != 0) return;
            ColorScale colorScale = context.colorScale;
            ViewTransform view = context.transform;
            Graphics2D g = context.graphics;
            
            // setup
            g.setStroke(StrokePalette.hairlineStroke);
            
            double x_sc = view.getXScale(), x_const = view.getXOffset(), y_sc = view.getYScale(),
                   y_const = view.getYOffset();
            
            g.setFont(FontCache.smallFont);
            g.getFontMetrics().getHeight();
            
            
            // HORIZONTAL LINES
            if (showHorizontal) {
                g.setColor(gridColor);
                String label;
                double topValue = view.getYMin(),
                       viewRange = view.getSpanY(),
                       tickSpacing = TickSpacing.niceInterval(viewRange, 10);
                int hPixel;
                // Starts one interval below the truncated multiple so the first line is at or
                // below the view minimum, including negative values. For example, minimum -37 with
                // spacing 10 gives trunc(-3.7) = -3, then -4, so lines start at -40; minimum 37
                // starts at 20.
                double firstValue = ((int) (topValue / tickSpacing) - 1.0) * tickSpacing;
                for (double yVal = firstValue; yVal < view.getYMax(); yVal += tickSpacing) {
                    
                    hPixel = (int) ((y_sc * yVal) + y_const);
                    label  = NumberFormatter.format(yVal, viewRange, true);
                    
                    // draw line
                    g.setColor(gridColor);
                    // Each line spans the full screen width, whatever the data range.
                    g.drawLine(0, hPixel, view.getScreenWidth(), hPixel);
                    
                    // draw label
                    if (this.showLeftLabels) {
                        g.setColor(Color.BLACK);
                        // Labels are drawn in black, not labelColor. The baseline sits 4 pixels
                        // below the line, 3 pixels in from the left edge.
                        g.drawString(label, 3, hPixel + 4);
                    }
                    if (this.showRightLabels) {
                        g.setColor(Color.BLACK);
                        // Right labels are right-aligned by measuring the string, leaving 3 pixels
                        // of margin at the right edge.
                        g.drawString(label, view.getScreenWidth()-g.getFontMetrics().stringWidth(label)-3, hPixel + 4);
                    }
                }
            }
            
            // VERTICAL LINES
            if (showVertical) {
                g.setColor(labelColor);
                double rightValue = view.getXMin(),
                       viewRange  = view.getSpanX(),
                       vSpace = TickSpacing.niceInterval(viewRange, 10);
                int vPixel;
                // Uses the same start rule as the horizontal lines, applied to the x minimum and a
                // rounded x spacing.
                double firstValue = ((int) (rightValue / vSpace) - 1.0) * vSpace;
                for (double xValue = firstValue; xValue < view.getXMax(); xValue += vSpace) {
                    
                    vPixel = (int) ((x_sc * xValue) + x_const);
                    
                    // set color for grid lines
                    g.setColor(gridColor);
                    // Vertical lines are drawn in gridColor and run the full screen height.
                    g.drawLine(vPixel, 0, vPixel, view.getScreenHeight());
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    @Override
    public void writeCoordinates(Extent xs, Extent ys, int layerType) {
        // not implemented
    }
    @Override
    public void writeValues(Extent values, int layerType) {
        // not implemented
    }
}
