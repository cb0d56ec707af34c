/*
 * Renders the numeric columns of a DataTable that match the added series names as line curves into
 * a cached ARGB image, with grey grid lines and value labels on the left, a legend box of series
 * names and a lock or unlock icon in the top-left corner. render resizes the image through
 * ensureImage and returns the cached image unchanged unless the chart is dirty or the size
 * changed. It then fixes the x mapping, calls drawCurves and then drawLegend. drawCurves must run
 * first because it sets the column indices, colors, hasVisibleSeries, value range and y mapping
 * that drawLegend reads. contains and toggleLock test points against the origin stored by the most
 * recent render.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.graphics.TickSpacing;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class TableChart
{
    /**
     * Reused across renders and replaced only when the requested size changes, so callers get the
     * same object back while nothing changes.
     */
    protected BufferedImage image = null;
    protected int originX = 0;       // Left edge of the chart within the container area
    protected int originY = 0;       // Top edge of the chart within the container area
    /**
     * Set by any change to data, series or lock state and cleared only after a full render, so
     * render knows when it must repaint.
     */
    protected boolean dirty = true;
    protected DataTable data;
    protected boolean visible = true;

    /**
     * Per-series state that drawCurves refills on each pass: present tells whether the table has
     * the column, and index holds its column number or -9999 when absent.
     */
    protected class Series
    {
        public Color color = Color.BLACK;
        public String name;
        public boolean present;
        public int index;
    }

    protected ArrayList<Series> series = new ArrayList<Series>();
    /**
     * While true, drawCurves keeps the previous minValue and maxValue instead of refitting them to
     * the data.
     */
    protected boolean locked = false;
    protected boolean hasVisibleSeries = false;
    /**
     * Padded data range that maps to the full image height; it is recomputed only when the chart
     * is not locked.
     */
    protected double minValue;      // Current display range
    protected double maxValue;      // Current display range
    /**
     * Pixel y equals value*yScale + yOffset; yScale is negative so that larger values are drawn
     * higher.
     */
    protected double yScale;
    protected double yOffset;
    /**
     * Pixel x equals row*xScale + xOffset; render recomputes both from the image width and the row
     * count.
     */
    protected double xScale = 1.0;
    protected double xOffset = 0.0;

    protected int startIndex = 0;
    protected int marginLeft = 80;
    protected int plotRight = 100;

    protected Color background = new Color(233,233,233);
    /**
     * Present series take these four colors in turn, in series order.
     */
    protected Color[] seriesColors = new Color[4];

    protected ImageIcon lockIcon;
    protected ImageIcon unlockIcon;
    protected Image lockImage;
    protected Image unlockImage;

    /**
     * Exceptions from icon loading are logged, leaving the icon fields null.
     */
    public TableChart()
    {
        try
        {
            seriesColors[0] = Color.BLUE;
            seriesColors[1] = Color.RED;
            seriesColors[2] = Color.GREEN;
            seriesColors[3] = Color.CYAN;
            lockIcon = IconFactory.lockIcon();
            unlockIcon = IconFactory.unlockIcon();
            lockImage = lockIcon.getImage();
            unlockImage = unlockIcon.getImage();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    public void setBackground(Color background)
    {
        try
        {
            if (background != null)
                this.background = background;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    public void setData(DataTable data)
    {
        this.data = data;
        dirty = true;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void clearSeries()
    {
        try
        {
            dirty = true;
            series.clear();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    public void addSeries(String name)
    {
        try
        {
            dirty = true;
            Series entry = new Series();
            entry.present = false;
            entry.name = name;
            series.add(entry);
            hasVisibleSeries = false;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Uses strict bounds against the last render origin and image size; before the first render
     * image is null, so the exception is logged and false is returned.
     */
    public boolean contains(int x, int y)
    {
        try
        {
            boolean inX = ((x > originX) && (x < originX + image.getWidth()));
            boolean inY = ((y > originY) && (y < originY + image.getHeight()));
            return inX && inY;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
        return false;
    }

    /**
     * The hit box is the lock icon's size at the chart origin, which matches drawLegend drawing
     * the icon at (0,0) of the image; a hit flips the lock and marks the chart dirty so the icon
     * is redrawn.
     */
    public boolean toggleLock(int x, int y)
    {
        try
        {
            int width = lockImage.getWidth(null);
            int height = lockImage.getHeight(null);
            boolean inX = ((x > originX) && (x < originX + width));
            boolean inY = ((y > originY) && (y < originY + height));
            if (inX && inY)
            {
                locked = !locked;
                dirty = true;
                return true;
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
        return false;
    }

    /**
     * Stores the origin for later hit tests and returns the chart image, or null if an exception
     * was logged.
     */
    public BufferedImage render(int originX, int originY, int imageWidth, int imageHeight)
    {
        try
        {
            this.originX = originX;
            this.originY = originY;
            // A new or resized image has to be repainted even when the chart is not dirty.
            boolean changed = ensureImage(imageWidth, imageHeight);
            if (!dirty && !changed)
                return image;

            int width = image.getWidth();
            int height = image.getHeight();
            hasVisibleSeries = false;
            Graphics2D graphics = image.createGraphics();

            // Clear background
            graphics.setColor(background);
            graphics.fillRect(0, 0, width, height);
            graphics.setStroke(StrokePalette.thickStroke);

            // These early returns leave dirty set, so a later call redraws once there is data and
            // enough width.
            if (data == null)
                return image;
            if (data.getRowCount() < 1)
                return image;           // Re-render once data is available

            marginLeft = 80;
            startIndex = 0;
            plotRight = width - marginLeft;
            if (plotRight < 10)
                return image;

            // Starting the range at -1 leaves one row-step gap after the margin. Example: width
            // 500 and 10 rows give xScale = 419/11 ≈ 38.1 and xOffset ≈ 118.1, so row 0 lands at x
            // ≈ 118 and row 9 at x ≈ 461.
            double rangeMin = -1.0;
            double rangeMax = data.getRowCount();

            xScale = (width - 1 - marginLeft)/(rangeMax - rangeMin);
            xOffset = marginLeft - xScale*rangeMin;

            drawCurves(graphics);
            graphics.setStroke(StrokePalette.thinStroke);
            drawLegend(graphics);

            // Border
            graphics.setColor(Color.black);
            graphics.setStroke(StrokePalette.mediumStroke);
            graphics.drawLine(marginLeft, 0, marginLeft, height);

            // Outline the image
            graphics.setStroke(StrokePalette.mediumStroke);
            graphics.drawRect(0, 0, width, height);

            // Cleared only after a full pass, so an exception or early return forces another
            // repaint next time.
            dirty = false;
            return image;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
        return null;
    }

    // Draw the axis labels
    protected void drawLegend(Graphics2D graphics)
    {
        try
        {
            if (!hasVisibleSeries) return;
            int width = image.getWidth();
            double range = maxValue - minValue;
            // Labels start at a multiple of grid found by truncating toward zero; for minValue 2.5
            // and grid 1 the first value is 2, whose line falls below the image.
            double grid = TickSpacing.niceInterval(range,10);
            double value =  grid*(int)(minValue/grid);
            graphics.setFont(FontCache.smallFont);
            int height = graphics.getFontMetrics().getHeight();
            int left = marginLeft - 0;

            graphics.setColor(Color.BLACK);
            int lastY = -99999;
            graphics.setStroke(StrokePalette.thinStroke);
            while (value < maxValue)
            {
                String label = NumberFormatter.format(value, range, true);
                // Uses the y mapping set by drawCurves in the same render.
                int y = (int)(value*yScale + yOffset);
                graphics.setColor(Color.LIGHT_GRAY);
                graphics.drawLine(left, y, 2000, y);
                int x = Math.max(left - graphics.getFontMetrics().stringWidth(label), 0);
                // A label is drawn only when it is more than 20 pixels from the last drawn label,
                // while every grid line is still drawn.
                if (Math.abs(y - lastY) > 20)
                {
                    lastY = y;
                    graphics.setColor(Color.BLACK);
                    graphics.drawString(label,x, y + 4);
                }
                value += grid;
            }

            // Lock icon
            if (locked)
                graphics.drawImage(lockImage,0,0,null);
            else
                graphics.drawImage(unlockImage,0,0,null);

            // Series names and color
            int y = 4;
            int stringWidth = 0;
            int i = 0;
            // First pass sizes the legend box: width is the widest present name plus 5 and height
            // is 4 plus one font height per present series.
            for (Series entry: series)
            {
                if (entry.index < 0) continue;
                String text = entry.name;
                stringWidth = Math.max(graphics.getFontMetrics().stringWidth(text) + 5,stringWidth);
                y += height;
            }
            graphics.setColor(background);
            graphics.fillRect(marginLeft,0,stringWidth,y);
            graphics.setColor(Color.BLACK);
            graphics.drawRect(marginLeft,0,stringWidth,y);

            // The first baseline is one font height down, so names fit inside the box drawn above.
            y = height + 1;
            for (Series entry: series)
            {
                if (entry.index < 0) continue;
                graphics.setColor(entry.color);
                String text = entry.name;
                int offset = graphics.getFontMetrics().stringWidth(text);
                graphics.drawString(text,marginLeft + 2,y);
                y += height;
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    // Draw the data curves
    protected void drawCurves(Graphics2D graphics)
    {
        try
        {
            // Resolves each series name against the current table; a missing column gets index
            // -9999, so every later loop skips it.
            hasVisibleSeries = false;
            int i = 0;
            for (Series entry: series)
            {
                entry.index = -9999;
                entry.present = data.hasColumn(entry.name);
                hasVisibleSeries = hasVisibleSeries || entry.present;
                if (!entry.present) continue;
                // The counter advances only for present series, so the first present series is
                // always blue whatever absent names come before it.
                entry.color = seriesColors[i++%4];
                entry.index = data.getColumnIndex(entry.name);
            }
            if (!hasVisibleSeries) return;

            // Determine the range
            if (!locked)
            {
                // Scans every row of every present series for the smallest and largest value.
                minValue = Double.MAX_VALUE;
                maxValue = -Double.MAX_VALUE;
                for (int row = 0; row < data.getRowCount(); ++row)
                {
                    for (Series entry: series)
                    {
                        if (entry.index < 0) continue;
                        double value = data.getDouble(row,entry.index);
                        minValue = Math.min(minValue, value);
                        maxValue = Math.max(maxValue, value);
                    }
                }

                // The pad is 5% of the range, with the range taken as at least 0.1, so constant
                // data still gives a range above zero. Example: all values 5 give pad 0.005 and a
                // range from 4.995 to 5.005.
                double pad = Math.max(0.1, maxValue - minValue)*0.05;
                maxValue += pad;
                minValue -= pad;
            }

            // maxValue maps to y 0 and minValue to the image height. Example: height 200 and range
            // 0 to 100 give yScale -2 and yOffset 200.
            yScale = -image.getHeight()/(maxValue - minValue);
            yOffset = 0.0 - yScale*maxValue;

            // Draw curves
            graphics.setColor(Color.blue);
            for (Series entry: series)
            {
                if (entry.index < 0) continue;
                graphics.setColor(entry.color);
                // Each row is joined to the row before it, so a table with one row draws no line.
                for (int row = 1; row < data.getRowCount(); ++row)
                {
                    int x1 = (int)(xScale*(row - 1) + xOffset);
                    int x2 = (int)(xScale*row + xOffset);
                    double v1 = data.getDouble(row -1,entry.index);
                    double v2 = data.getDouble(row,entry.index);

                    graphics.drawLine(x1,(int)(yScale*v1 + yOffset),x2,(int)(yScale*v2 + yOffset));
                }
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    // Make sure the image is the correct size.
    // Returns TRUE if the image is new.
    protected boolean ensureImage(int width, int height)
    {
        try
        {
            // The first call always creates an image and reports it as new.
            if (image == null)
            {
                image = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
                return true;
            }

            // Only an exact width and height match keeps the current image.
            boolean ok =  (image.getWidth() == width) && (image.getHeight() == height);
            if (ok) return false;

            image = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
            return true;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
        // After a logged exception it reports a new image, which makes render repaint.
        return true;
    }

}
