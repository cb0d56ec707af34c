/*
 * Plots one marker per trace of an ensemble at positions read from two headers, optionally
 * coloured by a third header through the paint context's colour scale. Each setter stores its set
 * and header names and resolves all three header indices again, so hasXY and hasColor follow the
 * latest ensemble and names. paint and writeCoordinates do nothing until both position headers
 * resolve, and writeValues needs the colour header.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.Graphics2D;

public class SymbolPaintable implements Layer
{


  protected DataSet ensemble = null;

  protected String xSetName = "";
  protected String xHeaderName = "";
  protected String ySetName = "";
  protected String yHeaderName = "";
  protected String colorSetName = "";
  protected String colorHeaderName = "";

  /**
   * -999999 marks a header that could not be found; any negative index counts as missing.
   */
  protected int xIndex = -999999;
  protected int yIndex = -999999;
  protected int colorIndex = -999999;

  protected boolean hasXY = false;
  protected boolean hasColor = false;

  protected boolean dirty = true;

  public MarkerShape symbolShape = MarkerShape.Plus;
  public int symbolSize = 7;
  public boolean colorByValue = false;

  public Color symbolColor = new Color(192, 192, 192, 128);
  public boolean enabled = true;

  /**
   * writeCoordinates skips traces whose y is not above this; the default lets any ordinary value
   * through.
   */
  public double minThreshold = -1e40;

  
  /**
   * Returns the header's index in the current ensemble, or the sentinel when there is no ensemble,
   * the header is absent or the lookup throws.
   */
  protected int lookupIndex(String setName, String headerName)
  {
    try
    {
      if(ensemble == null)
        return -999999;
      if(!ensemble.getHeaderTable().hasHeader(setName, headerName))
        return -999999;
      return ensemble.getHeaderTable().getHeaderIndex(setName, headerName);
    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }
    return -999999;
    
  }
  
  /**
   * Both flags are cleared before the lookups, so a failure partway leaves them false rather than
   * stale. lookupIndex gives the sentinel when no ensemble is set, so a true hasXY also means an
   * ensemble is present.
   */
  public void refreshIndices()
  {
    try
    {
      this.hasXY = false;
      this.hasColor = false;

      xIndex = lookupIndex(xSetName, xHeaderName);
      yIndex = lookupIndex(ySetName, yHeaderName);
      colorIndex = lookupIndex(colorSetName, colorHeaderName);
      

      this.hasXY = this.xIndex >= 0 && this.yIndex >= 0;
      this.hasColor = this.colorIndex >= 0;

    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }
  }
  
  public void setEnsemble(DataSet ensemble)
  {
    try
    {
      
      this.ensemble = ensemble;
      
      this.refreshIndices();
      
      this.dirty = true;
      
    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }
  }
  
  public void setXHeader(String setName, String headerName)
  {
    try
    {
      
      this.xSetName = setName;
      this.xHeaderName = headerName;
      
      this.refreshIndices();
      
      this.dirty = true;
    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  public void setYHeader(String setName, String headerName)
  {
    try
    {
      
      this.ySetName = setName;
      this.yHeaderName = headerName;
      
      this.refreshIndices();
      
      this.dirty = true;
    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }    
  }

  public void setColorHeader(String setName, String headerName)
  {
    try
    {
      
      this.colorSetName = setName;
      this.colorHeaderName = headerName;
      
      this.refreshIndices();
      
      this.dirty = true;
    }
    catch(Exception e)
    {
      ErrorLogger.log(e);
    }    
  }
  
    
  @Override
  public boolean isVisible(int pass)
  {
    return false;
  }

  @Override
  public int getLayer(int pass)
  {
    return 1;
  }

  /**
   * On pass 1, and only when the layer is enabled and both position headers resolved, draws the
   * chosen marker at each trace. The size is clamped to 3..21 and stored back. With size 7,
   * halfSize is 3, so a Plus has arms from 3 pixels left to 3 right of the centre and a square's
   * box starts 3 up and left.
   */
  @Override
  public void paint(PaintContext paintContext, int pass)
  {
    try
    {
      this.dirty = false;
      
      if (!this.enabled)
        return;
      
      if(!this.hasXY)
        return;

      if (paintContext.pass != 1)
        return;
      
      

      ColorScale colorScale = paintContext.colorScale;
      ViewTransform transform = paintContext.transform;
      Graphics2D graphics = paintContext.graphics;

      double toPixelX = transform.getXScale();
      double anchorX = transform.getXOffset();
      double toPixelY = transform.getYScale();
      double anchorY = transform.getYOffset();


      graphics.setColor(this.symbolColor);

      this.symbolSize = Math.max(this.symbolSize, 3);
      this.symbolSize = Math.min(this.symbolSize, 21);

      int halfSize = symbolSize / 2;

      double x;
      double y;
      int transformedX;
      int transformedY;


      boolean doDraw;

      DataRow row;

      graphics.setStroke(StrokePalette.hairlineStroke);

      for (int a = 0; a < this.ensemble.getTraceCount(); a++)
      {
        
        row = this.ensemble.getTrace(a).getRow();

        x = row.getDouble(this.xIndex);
        y = row.getDouble(this.yIndex);

        transformedX = (int) (x * toPixelX + anchorX);
        transformedY = (int) (y * toPixelY + anchorY);

        doDraw = true;

        // when colouring by value, only values inside the colour scale are drawn
        if (this.hasColor)
        {
          // Each drawn trace sets its own colour here, so no colour carries over from the previous
          // trace. Without a colour header, or with colorByValue off, every trace uses
          // symbolColor.
          if (this.colorByValue)
          {
            doDraw = false;
            double colorValue = row.getDouble(this.colorIndex);
            if (colorScale.contains(colorValue))
            {
              doDraw = true;
              graphics.setColor(colorScale.getColor(colorValue));
            }
          }
        }

        if (doDraw)
        {

          // A shape other than these six draws nothing.
          if (this.symbolShape == MarkerShape.FilledSquare)
          {

            graphics.fillRect(transformedX - halfSize, transformedY - halfSize, symbolSize, symbolSize);
          }
          else if (this.symbolShape == MarkerShape.HollowSquare)
          {

            graphics.drawRect(transformedX - halfSize, transformedY - halfSize, symbolSize, symbolSize);
          }
          else if (this.symbolShape == MarkerShape.HollowOval)
          {

            graphics.drawOval(transformedX - halfSize, transformedY - halfSize, symbolSize, symbolSize);
          }
          else if (this.symbolShape == MarkerShape.FilledOval)
          {

            graphics.fillOval(transformedX - halfSize, transformedY - halfSize, symbolSize, symbolSize);
          }
          else if (this.symbolShape == MarkerShape.Plus)
          {

            graphics.drawLine(transformedX - halfSize, transformedY, transformedX + halfSize, transformedY);
            graphics.drawLine(transformedX, transformedY - halfSize, transformedX, transformedY + halfSize);
          }
          else if (this.symbolShape == MarkerShape.X)
          {
            graphics.drawLine(transformedX - halfSize, transformedY - halfSize, transformedX + halfSize, transformedY + halfSize);
            graphics.drawLine(transformedX + halfSize, transformedY - halfSize, transformedX - halfSize, transformedY + halfSize);
          }

        }
      }


      this.dirty = false;
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }
  
  /**
   * Widens the extents with the position of each trace whose y passes minThreshold, including
   * traces that colour filtering would hide in paint.
   */
  @Override
  public void writeCoordinates(Extent extentX, Extent extentY, int pass)
  {
    try
    {
  
      if(!this.hasXY)
        return;
  
      for (int row = 0; row < this.ensemble.getTraceCount(); row++)
      {
        DataRow rowObject = this.ensemble.getTrace(row).getRow();
        double x = rowObject.getDouble(this.xIndex);
        double y = rowObject.getDouble(this.yIndex);
        if(y > this.minThreshold)
        {
          extentX.include(x);
          extentY.include(y);
  
        }
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }
  
  /**
   * Adds the colour header's values only when that header resolved and colorByValue is off.
   */
  @Override
  public void writeValues(Extent extent, int pass)
  {
    try
    {
      
      if(this.colorByValue)
        return;
      
      if(!this.hasColor)
        return;
      
      for(int row = 0; row < this.ensemble.getTraceCount(); row++)
      {
        DataRow realRow = this.ensemble.getTrace(row).getRow();
        double value = realRow.getDouble(this.colorIndex);
        extent.include(value);
      }
  
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }


  @Override
  public void preparePaint(PaintContext paintContext)
  {
    // no-op
    
  }

}
