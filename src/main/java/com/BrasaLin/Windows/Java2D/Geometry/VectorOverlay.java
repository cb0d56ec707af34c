/*
 * Draws one line segment per row of a data table, centred on the row's Easting/Northing position,
 * turned by an angle column and sized by a length column. setData supplies the table and the angle
 * and length column names, resolves all four column indices and records the largest length. paint
 * and writeCoordinates do nothing unless all four columns resolved.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;

public class VectorOverlay implements Layer
{

  protected DataTable table = null;

  // column names
  protected String eastingName = "Easting";
  protected String northingName = "Northing";
  protected String angleName = "";
  protected String lengthName = "";

  // column indices, resolved in resolveColumns
  protected int eastingIndex = -999999;
  protected int northingIndex = -999999;
  protected int angleIndex = -999999;
  protected int lengthIndex = -999999;

  // true when all indices are set
  protected boolean ready = false;

  protected boolean dirty = true;

  public double lengthScale = 1.0;
  public double maxLength = 0;

  public Color color = Color.black;

  /**
   * Returns the named column's index, or -999999 when there is no table, the name is null, the
   * column is absent or the lookup throws.
   */
  protected int columnIndex(String columnName)
  {
    try
    {
      if (table == null)
        return -999999;
      if (columnName == null)
        return -999999;
      if (!table.hasColumn(columnName))
        return -999999;
      return table.getColumnIndex(columnName);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
    return -999999;
  }

  public boolean isReady()
  {
    return this.ready;
  }

  protected void resolveColumns()
  {
    try
    {
      this.ready = false;

      this.eastingIndex = columnIndex(this.eastingName);
      this.northingIndex = columnIndex(this.northingName);
      this.angleIndex = columnIndex(this.angleName);
      this.lengthIndex = columnIndex(this.lengthName);

      this.ready = this.eastingIndex >= 0 && this.northingIndex >= 0 && this.angleIndex >= 0 && this.lengthIndex >= 0;

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  /**
   * maxLength restarts at 0.01 and only grows, so a length column with only zero or negative
   * values leaves it at 0.01. dirty is set only when all columns resolve.
   */
  public void setData(DataTable table, String angleColumnName, String lengthColumnName)
  {
    try
    {
      this.angleName = angleColumnName;
      this.lengthName = lengthColumnName;

      this.table = table;

      this.resolveColumns();

      this.maxLength = 0.01;

      if (!this.ready)
        return;

      for (int row = 0; row < this.table.getRowCount(); row++)
      {
        double length = this.table.getDouble(row, this.lengthIndex);
        maxLength = Math.max(maxLength, length);
      }

      this.dirty = true;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  public DataTable getData()
  {
    return this.table;
  }

  @Override
  public boolean isVisible(int pass)
  {

    // true until the overlay has been painted
    return this.dirty;
  }

  @Override
  public int getLayer(int pass)
  {
    return 0;
  }

  /**
   * The angle is taken in radians. The offset is added after the world-to-pixel transform, so it
   * is measured in pixels, not map units. The segment runs lengthScale times length pixels to
   * either side of the centre: length 5, scale 1 and angle 0 give a 10-pixel horizontal line.
   */
  @Override
  public void paint(PaintContext paintContext, int pass)
  {
    try
    {

      this.dirty = false;

      if (!ready)
        return;

      if (paintContext.pass != 0)
      {
        return;
      }

      ColorScale colorScale = paintContext.colorScale;
      ViewTransform transform = paintContext.transform;
      Graphics2D graphics = paintContext.graphics;

      double toPixelX = transform.getXScale();
      double anchorX = transform.getXOffset();
      double toPixelY = transform.getYScale();
      double anchorY = transform.getYOffset();

      graphics.setColor(this.color);
      graphics.setStroke(StrokePalette.hairlineStroke);

      for (int row = 0; row < this.table.getRowCount(); row++)
      {
        double easting = this.table.getDouble(row, this.eastingIndex);
        double northing = this.table.getDouble(row, this.northingIndex);

        double length = this.table.getDouble(row, this.lengthIndex);
        double angle = this.table.getDouble(row, this.angleIndex);

        double dx = this.lengthScale * Math.cos(angle) * length;
        double dy = this.lengthScale * Math.sin(angle) * length;

        int x1 = (int) (easting * toPixelX + anchorX + dx);
        // Screen y grows downward, so dy is subtracted for the first end, and a positive angle
        // points that end upward on screen.
        int y1 = (int) (northing * toPixelY + anchorY - dy);

        int x2 = (int) (easting * toPixelX + anchorX - dx);
        int y2 = (int) (northing * toPixelY + anchorY + dy);


        graphics.drawLine(x1, y1, x2, y2);
      }
      
      this.dirty = false;

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }

  }

  /**
   * Only the centre positions widen the extents, so segment ends may fall outside them.
   */
  @Override
  public void writeCoordinates(Extent extentX, Extent extentY, int pass)
  {
    try
    {

      if (!this.ready)
      {
        return;
      }

      for (int row = 0; row < this.table.getRowCount(); row++)
      {
        extentX.include(this.table.getDouble(row, this.eastingIndex));
        extentY.include(this.table.getDouble(row, this.northingIndex));
      }

    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void writeValues(Extent extent, int pass)
  {
    
    // no-op, we have no values
    
  }

  @Override
  public void preparePaint(PaintContext paintContext)
  {
    // no-op
  }


}
