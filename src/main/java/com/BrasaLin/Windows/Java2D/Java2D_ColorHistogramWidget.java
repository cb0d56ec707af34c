/*
 * Shows a histogram of a ColorScale's bin counts, each bar filled with its bin's own color, above
 * an x axis running from the scale's min to its max value. The outer widget stacks a two-choice
 * radio selector over an inner HistPaintWidget. setHistogram, onChange and actionPerformed all
 * copy the selector state (index 1 means linear) into the panel's linearScale flag before it
 * repaints. paintComponent then either draws linear bars with evenly spaced count gridlines
 * itself, or hands off to paintLogScale, which maps counts through log10 and labels powers of ten.
 */
package com.BrasaLin.Windows.Java2D;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/*************************************************************************************************
 * Draws a color histogram from a ColorScale, optionally using a logarithmic Y-axis.
 *
 * Axis layout:
 *   - Horizontal axis line at the plot bottom, with labeled tick marks.
 *   - X tick labels are skipped where they would overlap the previous label.
 *   - Vertical gridlines drawn as full-height lines from the plot bottom to y=0.
 *
 * Responds to a 2-way toggle (log / linear) on the Y-axis.
**************************************************************************************************/
public class Java2D_ColorHistogramWidget extends LinearLayoutWidget implements ChangeListener2, ActionListener {

    /*********************************************************************************************
     * Inner drawing panel.
     *********************************************************************************************/
    protected class HistPaintWidget extends JPanel {
        /**
         * Source of the bin counts, colors, max count and value range; while it is null, painting
         * draws only a white background.
         */
        protected ColorScale histogram;
        public HistPaintWidget()        {}
        public void          refresh()  { 
            try {
                repaint();
            } catch (Exception e) {ErrorLogger.log(e);}
        }

        public void setHistogram(ColorScale h) {
            histogram = h;
            repaint();
        }

        /**
         * Read on every paint; the outer widget rewrites it from the selector before each refresh
         * or histogram change.
         */
        public boolean linearScale = true;
        /*****************************************************************************************
         * Paints a log-scaled histogram.
         * Uses a single log10 mapping so both 300 and 30000 are always visible,
         * regardless of their ratio.
         *****************************************************************************************/
        protected void paintLogScale(Graphics gr) {
            try {
                Dimension size = getSize();
                Graphics2D g   = (Graphics2D)gr;
                g.setColor(Color.WHITE);
                g.fillRect(0,0,size.width,size.height);
                if (histogram == null) return;
    
                int maxCount = histogram.getMaxCount();
                int nBins    = histogram.getBinCount();
                // A maxCount of zero or less leaves nothing to scale against, so only the
                // background is painted.
                if (maxCount <= 0) return;
    
                // Margins are 80 px on the left for y labels, 15 px on the right and 30 px at the
                // bottom for the x axis. A plot narrower or shorter than 20 px stays blank.
                int Llpad  = 80;
                int Lrpad  = 15;
                int Textra = 30;
                int Llpx   = Llpad;
                int Lrpx   = size.width - Lrpad;
                int LW     = Lrpx - Llpx;
                if (LW < 20) return;
    
                int Ltpx   = 10;
                int Lbpx   = size.height - Textra;
                // The log baseline sits 10 px above the axis line at Lbpx, and bars are filled
                // down to Lbpx. A count of 1 (log10 = 0, drawn at LbaseY) therefore still shows a
                // 10 px bar.
                int LbaseY = Lbpx - 10;
                int LH     = LbaseY - Ltpx;
                if (LH < 20) return;
    
                double dx = ((double)LW) / nBins;
                // Log Y mapping — upper bound is the smallest power of 10 (at least 10) at or above maxCount.
                // This guarantees at least one decade of labeled lines in the data range.
                int logMax = 10; while (logMax < maxCount) logMax *= 10;
                // Worked example: maxCount 300 grows logMax through 10, 100 and 1000, so logLo is
                // 0 and logHi is 3. A count of 300 (log10 about 2.48) then lands about 83% of LH
                // above LbaseY.
                double logLo = Math.log10(1.0);
                double logHi = Math.log10(logMax);
                // Negative scale: larger counts map to higher (smaller) pixel rows.
                double logScale  = LH / (logLo - logHi);
                // The offset pins log10 = logLo (a count of 1) to LbaseY; log10 = logHi then lands
                // on Ltpx.
                double logOffset = LbaseY - logScale * logLo;
    
                g.setColor(Color.BLUE);
                for (int ci = 0; ci < nBins; ci++) {
                    int count = histogram.getCount(ci);
                    // Empty bins are skipped because log10 of zero is undefined.
                    if (count < 1) continue;
                    g.setColor(histogram.getColor(ci));
                    // Bars start at ci*dx truncated to whole pixels and are drawn dx+1 wide, so
                    // rounding leaves no gaps between neighbours.
                    int px = Llpx + (int)(ci * dx);
                    int py = (int)(Math.log10(count)*logScale + logOffset);
                    int h  = Lbpx - py;
                    g.fillRect(px,py,(int)(dx+1),h);
                }
    
                double vmin  = histogram.getMin();
                double vmax  = histogram.getMax();
                double range = vmax - vmin;
                // With a value span below 0.0001 the bars are drawn but both axes are left out,
                // since xScale divides by range.
                if (range < 0.0001) return;
                g.setFont(FontCache.smallFont);
                int fontHeight = g.getFontMetrics().getHeight();
    
                // Y-axis decade gridlines and labels, using a single continuous range
                g.setColor(Color.BLACK);
                // Draws one gridline and label per decade: 1, 10, 100 and so on up to logMax.
                // Labels end 3 px left of the plot and are vertically centred on their line.
                for (double v = 1.0; v <= logMax; v *= 10.0) {
                    int yPix = (int)(Math.log10(v)*logScale + logOffset);
                    g.drawLine(Llpx,yPix,Lrpx,yPix);
                    String label = NumberFormatter.format(v,range,true);
                    g.drawString(label,Llpx-g.getFontMetrics().stringWidth(label)-3,yPix+fontHeight/2);
                }
    
                // X-axis ticks, labels and gridlines
                double xScale       = (LW-1) / range;
                // With xScale set to (LW-1)/range, a value v lands at Llpx + xScale*(v - vmin), so
                // vmin hits Llpx and vmax the last plot pixel.
                double xOffset      = 0 - xScale*vmin;
                double x_min_tick_spacing = TickSpacing.niceInterval(range,10);
                // The first tick is vmin truncated toward zero to a whole multiple of the spacing:
                // vmin 3.7 with spacing 1 starts at 3.0, and vmin -3.7 starts at -3.0.
                double xDivideSpace = (int)(vmin/x_min_tick_spacing) * x_min_tick_spacing;
                int    scale_line_bot = Lbpx;
                // Tick marks hang 6 px below the axis line, and labels sit one font height below
                // their ends.
                int    scale_line_top = scale_line_bot + 6;
                g.drawLine(Llpx,Lbpx,Lrpx,Lbpx);
                int lastXLabelEnd = -99999;
                while (xDivideSpace < vmax) {
                    g.setColor(Color.BLACK);
                    String label  = NumberFormatter.format(xDivideSpace,range,true);
                    int    tx     = Llpx + (int)(xDivideSpace*xScale + xOffset);
                    g.drawLine(tx,scale_line_bot,tx,scale_line_top);
                    int strWidth = g.getFontMetrics().stringWidth(label);
                    int labelX   = tx - strWidth/2;
                    // A label is drawn only if its left edge clears the last drawn label's right
                    // edge by more than 12 px. Skipped labels do not move that edge, so the next
                    // tick is checked against the same label.
                    if (labelX > lastXLabelEnd+12) {
                        lastXLabelEnd = tx + strWidth/2;
                        g.drawString(label,labelX,scale_line_top+fontHeight);
                    }
                    g.setColor(gridColor);
                    // Every tick, labelled or not, gets a translucent gridline from the axis up to
                    // the panel top.
                    g.drawLine(tx,Lbpx,tx,0);
                    xDivideSpace += x_min_tick_spacing;
                }
            } catch (Exception e) {ErrorLogger.log(e);}
        }

        @Override
        public void paintComponent(Graphics gr) {
            try {
                Dimension size = getSize();
                Graphics2D g   = (Graphics2D)gr;

                // The log path paints its own background and returns, so nothing below runs for
                // it.
                if (!linearScale) { paintLogScale(gr); return; }

                g.setColor(Color.WHITE);
                g.fillRect(0,0,size.width,size.height);
                if (histogram == null) return;

                int maxCount = histogram.getMaxCount();
                int nBins    = histogram.getBinCount();
                if (maxCount <= 0) return;

                int Llpad  = 80;
                int Lrpad  = 15;
                int Textra = 30;
                int Llpx   = Llpad;
                int Lrpx   = size.width - Lrpad;
                int LW     = Lrpx - Llpx;
                if (LW < 20) return;

                int Ltpx   = 10;
                int Lbpx   = size.height - Textra;
                // The linear plot uses the full height down to the axis line, with no 10 px
                // baseline gap.
                int LH     = Lbpx - Ltpx;
                if (LH < 20) return;

                double dx      = ((double)LW) / nBins;
                // yScale maps maxCount to exactly LH, so the tallest bar reaches Ltpx; for
                // example, LH 200 and maxCount 50 give 4 px per count.
                double yScale  = ((double)LH) / maxCount;

                g.setColor(Color.BLUE);
                for (int ci = 0; ci < nBins; ci++) {
                    int count = histogram.getCount(ci);
                    if (count <= 0) continue;
                    g.setColor(histogram.getColor(ci));
                    int px = Llpx + (int)(ci * dx);
                    int h  = (int)(count * yScale);
                    int py = Lbpx - h;
                    g.fillRect(px,py,(int)(dx+1),h);
                }

                double vmin  = histogram.getMin();
                double vmax  = histogram.getMax();
                double range = vmax - vmin;
                if (range < 0.0001) return;
                // Count gridlines step by a nice interval for maxCount. They start one step above
                // zero and stop before reaching maxCount, so no line is drawn at 0.
                double y_min_tick_spacing = TickSpacing.niceInterval(maxCount,10);
                double yDivideSpace = y_min_tick_spacing;
                g.setFont(FontCache.smallFont);
                int fontHeight = g.getFontMetrics().getHeight();

                // Y-axis horizontal gridlines and labels
                g.setColor(Color.BLACK);
                while (yDivideSpace < maxCount) {
                    int yPix = (int)(Lbpx - (yDivideSpace * yScale));
                    g.drawLine(Llpx,yPix,Lrpx,yPix);
                    String label = NumberFormatter.format(yDivideSpace,range,true);
                    g.drawString(label,Llpx-g.getFontMetrics().stringWidth(label)-3,yPix+fontHeight/2);
                    yDivideSpace += y_min_tick_spacing;
                }

                // X-axis ticks, labels and gridlines
                double xScale       = (LW-1) / range;
                double xOffset      = 0 - xScale*vmin;
                double x_min_tick_spacing = TickSpacing.niceInterval(range,10);
                double xDivideSpace = (int)(vmin/x_min_tick_spacing) * x_min_tick_spacing;
                int    scale_line_bot = Lbpx;
                int    scale_line_top = scale_line_bot + 6;
                g.drawLine(Llpx,Lbpx,Lrpx,Lbpx);
                int lastXLabelEnd = -99999;
                while (xDivideSpace < vmax) {
                    g.setColor(Color.BLACK);
                    String label  = NumberFormatter.format(xDivideSpace,range,true);
                    int    tx     = Llpx + (int)(xDivideSpace*xScale + xOffset);
                    g.drawLine(tx,scale_line_bot,tx,scale_line_top);
                    int strWidth = g.getFontMetrics().stringWidth(label);
                    int labelX   = tx - strWidth/2;
                    if (labelX > lastXLabelEnd+12) {
                        lastXLabelEnd = tx + strWidth/2;
                        g.drawString(label,labelX,scale_line_top+fontHeight);
                    }
                    g.setColor(gridColor);
                    g.drawLine(tx,Lbpx,tx,0);
                    // Ticks here advance by two spacings, so with spacing 5 starting from 0 they
                    // fall at 0, 10, 20 and so on.
                    xDivideSpace += x_min_tick_spacing + x_min_tick_spacing;
                }
            } catch (Exception e) {ErrorLogger.log(e);}
        }
    }
    /**
     * Light grey at alpha 128 of 255, used by both paint paths for the x gridlines.
     */
    Color gridColor = new Color(200,200,200,128);
    protected ActionBroadcaster changeNotifier = new ActionBroadcaster();

    protected RadioPanel     scaleSelector;
    protected HistPaintWidget histogramPanel;

    /*********************************************************************************************
     * @param notify - listener added to this widget's change notifier, if not null.
     *********************************************************************************************/
    public Java2D_ColorHistogramWidget(ChangeListener2 notify) {
        super(LinearLayoutWidget.Orientation.Vertical,0,null);
        try {
            // A null notify adds no listener.
            if (notify != null) changeNotifier.addListener(notify);

            LinearLayoutWidget grid = addVerticalPanel(0,null,0);
            // Options are indexed 0 for Log scale and 1 for Linear scale; each handler below reads
            // index 1 as linear.
            scaleSelector = new RadioPanel(LinearLayoutWidget.Orientation.Horizontal,null,"Log scale","Linear scale");
            scaleSelector.getBroadcaster().addListener(this);
            grid.addComponent(scaleSelector,0);
            grid.addSpacing(4);

            histogramPanel = new HistPaintWidget();
            addComponent(histogramPanel,10);
        } catch (Exception e) {e.printStackTrace();}
    }

    public void setHistogram(ColorScale histogram) {
        try {
            // Syncs the scale flag first, so the repaint triggered by setHistogram already uses
            // the selected mode.
            histogramPanel.linearScale = scaleSelector.getSelectedIndex() == 1;
            histogramPanel.setHistogram(histogram);
        } catch (Exception e) {e.printStackTrace();}
    }

    /*********************************************************************************************
     * Called when the user changes the log/linear radio selection.
     *********************************************************************************************/
    @Override
    public void onChange(Object fromObj,Object toObj) {
        try {
            // Radio selection changes arrive through the selector's broadcaster; the flag is
            // re-read and the panel repainted.
            histogramPanel.linearScale = scaleSelector.getSelectedIndex() == 1;
            histogramPanel.refresh();
        } catch (Exception e) {e.printStackTrace();}
    }
    @Override public void actionPerformed(ActionEvent e)  { 
        try {
            // Same sync and repaint as onChange, for action events.
            histogramPanel.linearScale = scaleSelector.getSelectedIndex() == 1;
            histogramPanel.refresh();
        } catch (Exception e2) {e2.printStackTrace();}
    }
}
