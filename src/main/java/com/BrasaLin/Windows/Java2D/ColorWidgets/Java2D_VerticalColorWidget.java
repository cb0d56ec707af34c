/*
 * Paints a ColorScale as a vertical bar of colored rows in the left third of the panel, with a
 * tick-labeled axis across the rest, and edits the scale with the mouse. A left press in the bar
 * starts a row selection. On release, a single row opens a color chooser, and a span of rows is
 * interpolated. A left drag in the axis area marks a span that is stored as a dead segment, as
 * fractions of the height. A right press opens a popup of preset palettes. barWidth and rowHeight
 * are set in paintComponent and read by the mouse handlers, so hit tests use the last painted
 * size. Edits call onEdit on the weakly held ScaleListener, and a paint with no selection or drag
 * in progress calls onRefresh.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.TickSpacing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_VerticalColorWidget extends JPanel implements ActionListener, MouseListener, MouseMotionListener
{
    /**
     * onRefresh fires from painting, and onEdit fires after a user change to colors or dead
     * segments.
     */
    public interface ScaleListener {
        void onRefresh(Object obj);
        void onEdit(Object obj);
    }
    protected ColorScale scale = new ColorScale(80);
    /**
     * barWidth, scaleFactor, offset and rowHeight are recomputed on every paint. rowHeight starts
     * at 1, so a click before the first paint maps y straight to a row index.
     */
    protected int barWidth;
    protected double scaleFactor;
    protected double offset;
    protected double rowHeight = 1;
    protected boolean hasSelection = false;
    /**
     * These hold row indices for the press and the current drag row, in either order; readers take
     * the min and max.
     */
    protected int selectionStart = 0, selectionEnd = 0;
    protected boolean rangeDragging = false;
    /**
     * These hold the pixel y of the press and the current drag position in the axis area; -999999
     * is the value before any drag.
     */
    protected int rangeStartY = -999999, rangeEndY = -999999;
    protected JPopupMenu popupMenu;
    protected JMenuItem whiteGrayRedItem, defaultColorsItem, heatItem, wgcItem, greyItem, redWhiteBlueItem,
            grayCyanYellowItem, anisotropicItem, monotonicItem, rainbowItem;
    protected WeakReference<ScaleListener> listenerRef;

    public Java2D_VerticalColorWidget(ScaleListener listener) {
        try {
            // Links the scale back to this panel.
            scale.setOwner(this);
            addMouseMotionListener(this);
            addMouseListener(this);
            if (listener!= null)
                listenerRef = new WeakReference<>(listener);
        } catch (Exception e) {ErrorLogger.log(e);}
    }
    public ColorScale getScale() { return scale; }
    @Override
    public void paintComponent(Graphics graphics) {   // Redraw color scale including border and axis labels
        try {
            Graphics2D g = (Graphics2D) graphics;
            int maxX = getSize().width, maxY = getSize().height;
            g.setColor(ColorPalette.background);
            g.fillRect(0, 0, maxX, maxY);

            // With a height of 400 px and 80 colors, rowHeight is 5.0. Each row is drawn 1 + (int)
            // rowHeight tall, so truncated row tops leave no gaps: with rowHeight 4.5, rows start
            // at 0, 4, 9 and 13 and are each 5 px tall.
            barWidth = maxX/3;
            rowHeight = maxY / (double) scale.getColorCount();
            int iRowHeight = 1 + (int) rowHeight;
            for (int i = 0; i < scale.getColorCount(); i ++) { // Draw vertical color bar
               g.setColor(scale.getColor(i));
               g.fillRect(0, (int) (rowHeight*i), barWidth, iRowHeight);
            }
            if (hasSelection) {  //Color to be edited
               g.setColor(ColorPalette.binSelectionFill);
               int k1 = Math.min(selectionStart, selectionEnd);
               int k2 = Math.max(selectionStart, selectionEnd);
               int y1 = (int) (rowHeight * k1);
               // The selection runs from the top of row k1 to the top of row k2+1, so both end
               // rows are fully covered.
               int y2 = (int) (rowHeight * (k2+1));
               g.fillRect(0, y1, barWidth, y2-y1);
            }
            double min = scale.getMin(), max = scale.getMax();
            // A value d maps to y = d*scaleFactor + offset, so min lands at 0 and max at maxY-1.
            // For example, min 0, max 100 and height 401 give a factor of 4, so 50 is drawn at y
            // 200 and larger values are drawn lower.
            scaleFactor = (maxY - 1) / (max - min);
            offset = 0 - scaleFactor * min;

            // Draw plot level colors
            java.util.ArrayList<ColorScale.Segment> U = scale.getDeadSegments();
            g.setColor(ColorPalette.deadSegmentFill);
            for (ColorScale.Segment S : U) {
                // Segment ends are fractions of the panel height, so they stay in place when the
                // panel is resized.
                int y1 = (int) (S.start * maxY);
                int y2 = (int) (S.end * maxY);
                g.fillRect(barWidth, y1, maxX - barWidth, y2 - y1);
            }
            // Draw axis
            double scaleRange = Math.abs(max - min);
            double scaleMax = Math.max(min, max), scaleMin = Math.min(min, max);
            g.setColor(Color.BLACK);
            double delta = TickSpacing.niceInterval(scaleRange, 10);
            int y, iLabelHeightOver2 = g.getFontMetrics().getHeight()/2;
            String s;
            int oldY = -100, gap = 20;   // draw a label only when far enough from the previous one
            // The first tick starts two intervals below the rounded min, so a tick at or below the
            // min is included. For example, min 3 and delta 2 give round(1.5) = 2 and a start of
            // 0; ticks outside the panel draw off-screen.
            for (double d = delta * (Math.round(scaleMin/delta)-2); d < scaleMax; d += delta) {
                y = (int) (d * scaleFactor + offset);  // map reading to pixels
                s = NumberFormatter.format(d, scaleRange);
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(barWidth, y, maxX, y);  // axis mark in colored area
                // Every tick gets a gray line, but a label is drawn only when it is more than 20
                // px from the last label drawn.
                if (Math.abs(oldY - y) > gap) {
                    oldY = y;
                    g.setColor(Color.BLACK);
                    g.drawString(s, barWidth + 3, y + iLabelHeightOver2);
                }
            }
            if (rangeDragging) {  // Selecting range
                g.setColor(ColorPalette.rangeSelectionFill);
                int k1 = Math.min(rangeStartY, rangeEndY);
                int k2 = Math.max(rangeStartY, rangeEndY);
                g.fillRect(barWidth, k1, maxX - barWidth, k2 - k1);
            }
            // onRefresh is skipped during a selection or range drag, so the composite's fields are
            // not rewritten mid-edit.
            if (!hasSelection && !rangeDragging && listenerRef != null) {
                ScaleListener listener = listenerRef.get();
                if (listener != null)
                    listener.onRefresh(this);
            }
        } catch (Exception e) {ErrorLogger.log(e); }
    }
    @Override
    public void actionPerformed(ActionEvent e) {   // respond to popup menu
        try {
            // A source that matches no menu item leaves set false, and nothing is repainted or
            // reported.
            boolean set = false;
            if (e.getSource() == monotonicItem)      {set = true; scale.setMonotonicLightness();}
            if (e.getSource() == grayCyanYellowItem) {set = true; scale.setGrayCyanYellow();}
            if (e.getSource() == anisotropicItem)    {set = true; scale.setAnisotropic();}
            if (e.getSource() == redWhiteBlueItem)   {set = true; scale.setRedWhiteBlue();}
            if (e.getSource() == whiteGrayRedItem)   {set = true; scale.setWhiteGrayRedYellow();}
            if (e.getSource() == wgcItem)            {set = true; scale.setWgc();}
            if (e.getSource() == greyItem)           {set = true; scale.setGrey();}
            if (e.getSource() == rainbowItem)        {set = true; scale.setReversedRainbow();}
            if (e.getSource() == heatItem)           {set = true; scale.setHeat();}
            if (e.getSource() == defaultColorsItem)  {set = true; scale.setDefaultColors();}
            if (set) {
                repaint();
                if (listenerRef != null) {
                    ScaleListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onEdit(this);
                }
            }
        } catch (Exception ea) { ErrorLogger.log(ea);}
    }
    @Override
    public void mouseClicked(MouseEvent m) {}
    @Override
    public void mouseEntered(MouseEvent m) {}
    @Override
    public void mouseExited(MouseEvent m) {}
    /**
     * Returns null if the item cannot be created or added.
     */
    protected JMenuItem addMenuItem(String text) {
        try {
            JMenuItem jm = new JMenuItem(text);
            popupMenu.add(jm);
            jm.addActionListener(this);
            return jm;
        } catch (Exception e) {ErrorLogger.log(e);}
        return null;
    }
    @Override
    public void mousePressed(MouseEvent m) {
        try {
            // Any press clears both edit states, so a right press cancels a pending selection or
            // drag.
            hasSelection = false;
            rangeDragging = false;
            if (m.getButton() == MouseEvent.BUTTON3) {
                // The popup and its items are built on the first right press and reused after
                // that.
                if (popupMenu == null) {
                    popupMenu = new JPopupMenu();
                    defaultColorsItem = addMenuItem("Default colors (Blue-Green-Yellow-Red");
                    heatItem = addMenuItem("Heat (Black-Blue-Red-Yellow)");
                    wgcItem = addMenuItem("WGC (Magenta-Blue-Cyan-Green-Yellow-Red)");
                    greyItem = addMenuItem("Grey (Light grey - dark grey)");
                    whiteGrayRedItem = addMenuItem("White - Gray - Red - Yellow");
                    redWhiteBlueItem = addMenuItem("Red - White - Blue");
                    grayCyanYellowItem = addMenuItem("Gray - Cyan - Yellow");
                    anisotropicItem = addMenuItem("Anisotropic color scale");
                    monotonicItem = addMenuItem("Monotonic lightness profile");
                    rainbowItem = addMenuItem("Rainbow - reversed");
                }
                popupMenu.show(m.getComponent(), m.getX(), m.getY());
                popupMenu.setVisible(true);
            }
            if (m.getButton() != MouseEvent.BUTTON1)
                return;
            // A press exactly at x == barWidth starts neither mode.
            if (m.getX() < barWidth) {
                // The row index is y / rowHeight, e.g. y 23 with rowHeight 5 gives row 4.
                selectionStart = (int) (m.getY() / rowHeight);
                selectionEnd = selectionStart;
                hasSelection = true;
                repaint();
            } else if (m.getX() > barWidth) {
                rangeStartY = m.getY();
                rangeEndY = m.getY();
                rangeDragging = true;
            }
        } catch (Exception e) { ErrorLogger.log(e);}
    }
    @Override
    public void mouseReleased(MouseEvent m) {
        try {
            if (rangeDragging) {
                rangeDragging = false;
                // Drags shorter than 4 px are dropped, and the panel only repaints to clear the
                // highlight.
                if (Math.abs(rangeEndY - rangeStartY) < 4) {
                    repaint();
                    return;
                }
                int maxY = getSize().height;
                int y1 = Math.min(rangeEndY, rangeStartY), y2 = Math.max(rangeEndY, rangeStartY);
                // Ends within 2 px of the top or 3 px of the bottom snap just past the edge. For
                // example, at height 400, y from 1 to 398 becomes -1 to 401, which stores
                // fractions of -0.0025 to 1.0025, so a segment reaches the end rows.
                if (y1 < 2) y1 = -1;
                if (y2 >= maxY-3) y2 = maxY+1;
                double f1 = y1 / (double) maxY, f2 = y2 / (double) maxY;
                scale.addDeadSegment(Math.min(f2, f1), Math.max(f2, f1));
                repaint();
                if (listenerRef != null) {
                    ScaleListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onEdit(this);
                }
            }
            if (hasSelection) {
                hasSelection = false;
                // A cancelled chooser returns null and leaves the color unchanged, but the panel
                // still repaints and calls onEdit.
                if (selectionEnd == selectionStart) {
                    Color newColor = JColorChooser.showDialog(this, "Color", scale.getColor(selectionStart));
                    if (newColor == null) {
                        // No replacement color
                    } else
                        scale.setColor(selectionEnd, newColor);
                } else {  // fill range
                    int k1 = Math.min(selectionStart, selectionEnd);
                    int k2 = Math.max(selectionStart, selectionEnd);
                    // interpolate fills the rows from k1 to k2 based on the end rows.
                    scale.interpolate(k1, k2);
                }
                repaint();
                if (listenerRef != null) {
                    ScaleListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onEdit(this);
                }
            }

        } catch (Exception ee) {ErrorLogger.log(ee);}
    }
    @Override
    public void mouseDragged(MouseEvent m) {
        try {
            // A range drag repaints on every move, while a selection drag repaints only when the
            // row under the pointer changes.
            if (rangeDragging) {
                rangeEndY = m.getY();
                repaint();
            }
            if (!hasSelection)
                return;
            // The row is clamped to 0..colorCount-1, so dragging above or below the panel selects
            // up to the end rows.
            int k = Math.max(0, Math.min(scale.getColorCount() - 1, (int) (m.getY() / rowHeight)));
            if (k != selectionEnd) {
                selectionEnd = k;
                repaint();
            }
        } catch (Exception e)  {ErrorLogger.log(e);}
    }
    @Override
    public void mouseMoved(MouseEvent m) {}
}
