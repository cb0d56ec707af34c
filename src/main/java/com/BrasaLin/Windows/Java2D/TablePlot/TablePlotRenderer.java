/*
 * Draws a stack of horizontal rows, each plotting one or more table columns as line graphs against
 * the table's row index, into a BufferedImage that is kept and reused. Callers configure it
 * through setData, setRowCount, clearRow and addSeries, each of which sets dirty; render redraws
 * only when dirty is set or the requested size differs from the cached image. A redraw lays out
 * the row bands, lets drawSeries match each row's series to table columns and fit or keep its
 * vertical range, then lets drawRowLabels add grid lines, value labels and a lock icon. The top
 * and visible values stored in each Row during rendering are what toggleRowAt later uses to
 * hit-test the lock icons.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.graphics.FontCache;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.graphics.TickSpacing;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 *  Renders the rows of a table plot into a cached image
 *
 */
public class TablePlotRenderer
{
  /**
   * Cached output; ensureImageSize replaces it whenever the requested size changes.
   */
  protected BufferedImage                   image = null;
  /**
   * Set by every configuration change and by lock toggling, and cleared only at the end of a
   * complete render; the early exits leave it set so the next call tries again.
   */
  protected boolean                         dirty = true;
  protected DataTable       data;

  //********************************************************************************
  //
  //********************************************************************************
  protected class Series
  {
    /**
     * Assigned in drawSeries from seriesColors, in the order the row's enabled series appear.
     */
    public Color  color = Color.BLACK;
    public String name;
    /**
     * Recomputed on each redraw from whether the table has a column with this name.
     */
    public boolean enabled;
    /**
     * Matched column, or -9999 when the name is not found; negative values are skipped when
     * fitting and drawing.
     */
    public int    columnIndex;
  }

  //********************************************************************************
  //
  //********************************************************************************
  protected class Row
  {
    public ArrayList < Series > series    = new ArrayList < Series >();
    /**
     * When locked, drawSeries keeps minValue and maxValue from the last fit instead of refitting
     * them to the data.
     */
    public boolean              locked    = false;
    /**
     * True only if at least one series matched a table column at the last redraw; a hidden row
     * gets no labels and no lock icon, and cannot be toggled.
     */
    public boolean              visible   = false;
    public double               minValue;
    public double               maxValue;
    /**
     * scale and offset map a data value to a pixel y as value * scale + offset, with scale
     * negative so that larger values sit higher.
     */
    public double               scale;
    public double               offset;
    /**
     * Pixel band of the row in the image, set by render and read by toggleRowAt.
     */
    public int                  top;
    public int                  bottom;
  }

  /**
   * Twenty rows are created in the constructor; only the first rowCount are laid out and drawn.
   */
  protected ArrayList < Row > rows    = new ArrayList < Row >();
  protected int               rowCount    = 4;
  /**
   * xScale and xOffset map a table row index to an image x as index * xScale + xOffset; render
   * recomputes both on each redraw.
   */
  protected double            xScale      = 1;
  protected double            xOffset     = 0;
  protected int               topMargin   = 0;
  protected int               leftMargin  = 80;
  protected int               plotWidth   = 100;

  protected Color      evenRowColor  = new Color(0xff, 0xff, 0xe9);
  protected Color      oddRowColor   = new Color(0xe9, 0xff, 0xff);
  /**
   * Filled with four colors in the constructor; the enabled series of a row cycle through them.
   */
  protected Color[]    seriesColors  = new Color[4];

  protected ImageIcon lockIcon;
  protected ImageIcon unlockIcon;
  protected Image     lockImage;
  protected Image     unlockImage;


  //********************************************************************************
  /**
   *  Constructor
   *
   */ 
  //********************************************************************************
  public TablePlotRenderer()
  {
    super();
    
    try
    {
      seriesColors[0] = Color.BLUE;
      seriesColors[1] = Color.RED;
      seriesColors[2] = Color.GREEN;
      seriesColors[3] = Color.CYAN;

      // The twenty rows made here are the limit setRowCount clamps to.
      for (int i = 0; i < 20; ++i) rows.add(new Row());

      // The lock image's width and height define the clickable area in toggleRowAt.
      lockIcon   = IconFactory.loadIcon(ToolbarIcon.Lock.Bitmap);
      unlockIcon = IconFactory.loadIcon(ToolbarIcon.Unlock.Bitmap);
      lockImage  = lockIcon.getImage();
      unlockImage= unlockIcon.getImage();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Sets the data to plot
   *
   */ 
  //********************************************************************************
  public void setData(DataTable data)
  {
    this.data = data;
    dirty     = true;
  }

  //********************************************************************************
  /**
   *  Sets the number of visible rows
   *
   */ 
  //********************************************************************************
  public void setRowCount(int rowCount)
  {
    // Clamped to 1 through the number of rows, so 0 becomes 1 and 25 becomes 20, and render never
    // divides by zero.
    this.rowCount = Math.max(1, rowCount);

    this.rowCount = Math.min(rows.size(), this.rowCount);

    dirty = true;
  }

  //********************************************************************************
  /**
   * Removes series from the specified row
   *
   */ 
  //********************************************************************************
  public void clearRow(int rowNumber)
  {
    try
    {
      dirty = true;

      // A bad row number throws inside the try and is only logged.
      rows.get(rowNumber).series.clear();
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }
  //********************************************************************************
  /**
   * Adds a series by name to the specified row
   *
   */ 
  //********************************************************************************
  public void addSeries(int rowNumber, String seriesName)
  {
    try
    {
      dirty = true;

      Series series = new Series();

      // enabled and columnIndex are filled in at the next redraw, when the name is matched against
      // the table.
      series.enabled  = false;
      series.name     = seriesName;
      rows.get(rowNumber).series.add(series);
      // The row stays hidden until the next redraw finds one of its names among the table's
      // columns.
      rows.get(rowNumber).visible = false;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   * Called when the mouse is pressed, this method determines whether one of the lock
   * icons was clicked and toggles the row locked status
   *
   */ 
  //********************************************************************************
  public boolean toggleRowAt(int x, int y)
  {
    try
    {
      boolean processed = false;
      // The click target of each row is an area the size of the lock image at x 0 and the row's
      // top, matching where drawRowLabels draws the icon.
      int     w         = lockImage.getWidth (null);
      int     h         = lockImage.getHeight(null);

      for (Row row : rows)
      {
        // Rows without a matched series show no icon, so they cannot be toggled.
        if (!row.visible) continue;

        int top = row.top;

        // Bounds are strict: for an icon 16 pixels wide and high and a row top of 100, only x
        // below 16 and y from 101 to 115 hit.
        if (x < w && y > top && y < top + h)
        {
          row.locked   = !row.locked;
          dirty        = true;
          processed    = true;
          // Only the first row hit is toggled.
          break;
        }
      }

      return processed;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);

      return false;
    }
  }

  //********************************************************************************
  /**
   * Draws the plot into the cached image and returns it
   *
   */ 
  //********************************************************************************
  public BufferedImage render(int width, int height)
  {
    try
    {
      // Create an image to draw in

      boolean sizeChanged = ensureImageSize(width, height);

      // A cached image is returned untouched when nothing changed, so repaints that only move a
      // cursor do not redraw the plot.
      if (!dirty && !sizeChanged) return image;

      int imageWidth  = image.getWidth();
      int imageHeight = image.getHeight();

      // Define the area of the plot
    
      int     iRow;
      
      // Every row starts hidden, so rows beyond rowCount, which drawSeries never visits, cannot be
      // hit by toggleRowAt.
      for (Row row : rows) row.visible = false;

      // Fill the plot area with the background color

      Graphics2D g = image.createGraphics();
      
      g.setColor(ColorPalette.background);
      g.fillRect(0, 0, imageWidth, imageHeight);

      g.setStroke(StrokePalette.thickStroke);

      // Without a table or without table rows, the image holds only the background fill and dirty
      // stays set.
      if(data==null)
        return image;
      
      if(data.getRowCount() < 1)
        return image;

      leftMargin = 80;
      topMargin  = 0;
      plotWidth  = imageWidth  - leftMargin ;
      
      // Fewer than 10 pixels to the right of the 80 pixel label margin leaves no room to plot.
      if (plotWidth < 10) return image;
    
      // Set up scaling for x-axis

      double  minValue = -1;
      double  maxValue = data.getRowCount();

      // The x range runs from -1 to the table's row count, one slot beyond each end of the indices
      // 0 to n-1. For a 480 pixel wide image and 5 table rows, xScale is (480 - 1 - 80) / 6 = 66.5
      // and xOffset is 80 + 66.5 = 146.5, so table row 0 lands at x 146 and row 4 at x 412.
      xScale  = (imageWidth - 1 - leftMargin) / (maxValue - minValue);
      xOffset = leftMargin - xScale * minValue;

      int rowMargin = 0;
      // Integer division: a 403 pixel high image with 4 rows gives bands 100 high at tops 0, 100,
      // 200 and 300, and the last 3 pixels keep only the background.
      int rowHeight = (imageHeight - topMargin) / rowCount;

      // Bands under 10 pixels high are not drawn, and dirty stays set.
      if (rowHeight < 10) return image;

      // Draw the rows' backgrounds

      int topPos  = topMargin;
      
      for (iRow = 0; iRow < rowCount; ++iRow)
      {
        // Bands alternate between the two row colors, starting with the even color at the top.
        if (iRow % 2 == 0)  g.setColor(evenRowColor);
        else                g.setColor(oddRowColor);

        Row row = rows.get(iRow);
        row.top    = topPos;
        row.bottom = topPos + rowHeight;
        topPos     += rowHeight;
      
        g.fillRect(0, row.top, imageWidth, rowHeight);
      }
      
      // Draw the data series of each row

      for (iRow = 0; iRow < rowCount; ++iRow)
      {
        // Series are drawn first because drawSeries sets each row's visible flag, range, scale and
        // offset, which drawRowLabels needs afterwards.
        drawSeries(g, rows.get(iRow));
      }

      // Draw the y-axis labels

      g.setStroke(StrokePalette.thinStroke);

      for (iRow = 0; iRow < rowCount; ++iRow)
      {
        drawRowLabels(g, rows.get(iRow));
      }

      // Draw the border

      g.setClip(0, 0, imageWidth, imageHeight);
      g.setColor(Color.black);
      g.setStroke(StrokePalette.mediumStroke);
      // Vertical line separating the label margin from the plot area.
      g.drawLine(leftMargin, 0, leftMargin, imageHeight);
    
      for (iRow = 0; iRow < rowCount; ++iRow)
      {
        Row     row       = rows.get(iRow);
      
        // While topMargin is 0, no line is drawn at the top of the first row, since it would sit
        // on the image edge.
        if (topMargin > 0 || iRow >= 1)
          g.drawLine(0, row.top,     imageWidth,  row.top);
      }

      // The image is up to date

      dirty = false;

      return image;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);

      // On an exception the caller gets null instead of a partly drawn image.
      return null;
    }
  }

  //********************************************************************************
  /**
   * Draws the y-scale labels
   *
   */ 
  //********************************************************************************
  protected void drawRowLabels(Graphics2D g, Row row)
  {
    try
    {
      // Ignore masked rows

      if (!row.visible) return;

      // Determine the label spacing for the row's range

      int     imageWidth = image.getWidth();
      // Includes the padding drawSeries adds when the row is unlocked.
      double  range      = (row.maxValue - row.minValue);

      double  spacing    = TickSpacing.niceInterval(range, 10);

      // Don't draw labels outside the graph area

      int     labelLft   = 0;
      int     labelRgt   = leftMargin - labelLft;
      // Truncation moves the first candidate toward zero: a minimum of -3.7 with spacing 1 starts
      // at -3, and 2.3 starts at 2; values that fall outside the band are filtered by the y test
      // below.
      double  yStart     = (int)(row.minValue / spacing) * spacing;

      // Draw grid lines and labels along the y-axis

      g.setFont(FontCache.smallFont);

      int     fontHeight = g.getFontMetrics().getHeight();
      int     minLabelDy = fontHeight / 2;
      // Labels and grid lines are kept half a font height inside the row's top and bottom.
      int     y0         = row.top    + minLabelDy;
      int     y2         = row.bottom - minLabelDy;

      g.setColor(Color.BLACK);

      int     prevLabelY = -99999;

      for (double value = yStart; value < row.maxValue; value += spacing)
      {
        String label  = NumberFormatter.format(value, range, true);
        // Uses the same value-to-pixel mapping as drawSeries.
        int    labelY = (int)(value * row.scale + row.offset);

        if (labelY > y0 && labelY < y2)
        {
          // Draw a grid line

          g.setColor(Color.LIGHT_GRAY);
          // Grid line from the label margin to a fixed right end at x 2000.
          g.drawLine(labelRgt, labelY, 2000,             labelY);

          // Determine where to draw the text, ensure it fits within the label area

          int tickLength = 0;
          // Labels are right-aligned against the margin line and pushed to x 0 when wider than the
          // margin.
          int labelX     = labelRgt - tickLength - g.getFontMetrics().stringWidth(label);

          labelX = Math.max(labelX, 0);

          // A label is written only when more than 20 pixels from the last one written, so a tight
          // spacing still gives readable labels; grid lines are drawn either way.
          if (Math.abs(labelY - prevLabelY) > 20)
          {
            prevLabelY = labelY;
            g.setColor(Color.BLACK);
            g.drawString(label, labelX, labelY+4);
          }
        }
      }

      // The icon is drawn at the row's top-left corner, the same spot toggleRowAt tests.
      if (row.locked)
      {
        g.drawImage(lockImage,   0, row.top, null);
      }
      else
      {
        g.drawImage(unlockImage, 0, row.top, null);
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   * Draws each data series to be plotted in the specified row
   *
   */ 
  //********************************************************************************
  protected void drawSeries(Graphics2D g, Row row)
  {
    try
    {
      // Determine which series are enabled for plotting

      row.visible = false;
    
      int     iColor      = 0;

      for (Series series : row.series)
      {
        // Reset before matching so that a series whose column has left the table is skipped.
        series.columnIndex = -9999;
        series.enabled     = data.hasColumn(series.name);
        row.visible        = row.visible || series.enabled;

        if (series.enabled)
        {
          // Colors go only to enabled series: for names A, an unmatched name, and B, A is blue and
          // B red; a fifth enabled series wraps back to blue.
          series.color  = seriesColors[iColor++ % seriesColors.length];
          series.columnIndex = data.getColumnIndex(series.name);
        }
      }

      // Ignore masked rows

      if (!row.visible) return;

      // Unless the row is locked, fit its vertical range to the data

      if (!row.locked)
      {
        // Starting from the extreme doubles lets the first value set both bounds.
        row.minValue =  Double.MAX_VALUE;
        row.maxValue = -Double.MAX_VALUE;

        for (int iPoint = 0; iPoint < data.getRowCount(); ++iPoint)
        {
          for (Series series : row.series)
          {
            if (series.columnIndex < 0) continue;

            double  value   = data.getDouble(iPoint, series.columnIndex);

            row.minValue = Math.min(row.minValue, value);
            row.maxValue = Math.max(row.maxValue, value);
          }
        }

        // Pads the range by 5 percent on each side, with a floor for flat data: min 2 and max 12
        // become 1.5 and 12.5, and a constant 5 becomes 4.995 to 5.005.
        double  margin = Math.max(0.1, (row.maxValue - row.minValue)) * 0.05;

        row.maxValue += margin;
        row.minValue -= margin;
      }

      // Maps maxValue to row.top and minValue to row.bottom. For top 0, bottom 100 and a range of
      // 0 to 10, scale is -10 and offset is 100, so 10 plots at y 0 and 0 at y 100.
      row.scale  =  (row.top - row.bottom) / (row.maxValue - row.minValue);
      row.offset =   row.top - row.scale * row.maxValue;

      g.setColor(Color.blue);

      for (Series series : row.series)
      {
        if (series.columnIndex < 0) continue;

        // Define the line color

        g.setColor(series.color);

        // Draw line segments
      
        for (int iPoint = 1; iPoint < data.getRowCount(); ++iPoint)
        {
          // Each segment joins consecutive table rows, so a table with one row draws no line.
          int    x1 = (int)(xScale * (iPoint - 1) + xOffset);
          int    x2 = (int)(xScale * (iPoint    ) + xOffset);
          double v1 = data.getDouble(iPoint - 1, series.columnIndex);
          double v2 = data.getDouble(iPoint, series.columnIndex);

          // Segments with either end outside the row's range are skipped; this matters for locked
          // rows, whose range may not cover the current data.
          if (   v1 >= row.minValue && v1 <= row.maxValue
              && v2 >= row.minValue && v2 <= row.maxValue)
          {
            int y1 = (int)(row.scale * v1 + row.offset);
            int y2 = (int)(row.scale * v2 + row.offset);
        
            g.drawLine(x1, y1, x2, y2);
          }
        }
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  //********************************************************************************
  /**
   *  Ensures that the image onto which the plot will be drawn is the correct size
   *
   */ 
  //********************************************************************************
  protected boolean ensureImageSize(int width, int height)
  {
    try
    {
      // Returns true whenever a new image was made, which makes render redraw even when dirty is
      // clear.
      if (image == null)
      {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        return true;
      }
      else if (image.getWidth () == width && image.getHeight() == height)
      {
        return false;
      }

      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

      return true;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);

      // On failure this reports a change, so render skips its cached early return.
      return true;
    }
  }
}
