/*
 * Draws a filled, half-transparent circle at each trace's position, read from two named header
 * columns of the assigned ensemble, on paint pass 1. By default only traces flagged as selected
 * are drawn; showAll draws every trace. Nothing is drawn when no ensemble is set or when either
 * header is missing.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;

// parameterized version to show common-depth-point series

public class EnsembleCdpOverlay implements Layer
{

  /**
   * Assigned directly by callers. paint looks up the header indices again on every call, so no
   * refresh step is needed after changing the ensemble or the names.
   */
  public DataSet ensemble = null;

  public String xSetName = "Trace";
  public String ySetName = "Trace";
  public String xHeaderName = "CdpX";
  public String yHeaderName = "CdpY";

  public int symbolSize = 7;
  
  public boolean enabled = false;
  
  /**
   * An alpha of 128 out of 255 makes the circles about half transparent.
   */
  public Color fillColor = new Color(0, 0, 0, 128);
  public Color markerColor = Color.MAGENTA;

  public boolean visible = false;
  public boolean verbose = false;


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


  public boolean showAll = false;
  @Override
  public void paint(PaintContext paintContext, int pass)
  {
    try
    {
      if(this.ensemble == null)
      {
        if(this.verbose)
          System.out.println("Java2D_Paintable_EnsembleCdpOverlay Java2D_Paint   m_ensemble == null");
        return;
      }

      if (paintContext.pass != 1)
      {
        return;
      }
      
      if(this.verbose)
        System.out.println("Java2D_Paintable_EnsembleCdpOverlay Java2D_Paint");

      ColorScale colorScale = paintContext.colorScale;
      ViewTransform transform = paintContext.transform;
      Graphics2D graphics = paintContext.graphics;

      double toPixelX = transform.getXScale();
      double anchorX = transform.getXOffset();
      double toPixelY = transform.getYScale();
      double anchorY = transform.getYOffset();


      // The size is clamped to 3..21 and stored back, so a value of 1 becomes 3 for good. With
      // size 7, halfSize is 3 and the circle's box starts 3 pixels up and left of the point.
      this.symbolSize = Math.max(this.symbolSize, 3);
      this.symbolSize = Math.min(this.symbolSize, 21);

      int halfSize = symbolSize / 2;

      if(!ensemble.getHeaderTable().hasHeader(xSetName, xHeaderName))
        return;
      if(!ensemble.getHeaderTable().hasHeader(ySetName, yHeaderName))
        return;

      graphics.setColor(this.fillColor);

      int xIndex = ensemble.getHeaderTable().getHeaderIndex(xSetName, xHeaderName);
      int yIndex = ensemble.getHeaderTable().getHeaderIndex(ySetName, yHeaderName);
      
      Trace trace;
      double x;
      double y;
      int transformedX;
      int transformedY;

      for (int a = 0; a < this.ensemble.getTraceCount(); a++)
      {
        trace = this.ensemble.getTrace(a);
        
        // only selected traces, unless all are requested
        if(!trace.selected && !this.showAll)
          continue;
        
        x = trace.getRow().getDouble(xIndex);
        y = trace.getRow().getDouble(yIndex);

        // World to pixel: the coordinate times the scale plus the offset, truncated to int.
        transformedX = (int) (x * toPixelX + anchorX);
        transformedY = (int) (y * toPixelY + anchorY);

        graphics.fillOval(transformedX - halfSize, transformedY - halfSize, symbolSize, symbolSize);

      }


    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }

  }

  @Override
  public void writeCoordinates(Extent extentX, Extent extentY, int pass)
  {

  }

  @Override
  public void writeValues(Extent extent, int pass)
  {

  }

  @Override
  public void preparePaint(PaintContext paintContext)
  {


  }

}
