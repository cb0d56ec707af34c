/*
 * A layer that paints on pass 0 only when a grid definition is set. It reads the grid's angle and
 * hands off to a vertical or horizontal routine only when the grid lines up with a screen axis;
 * any other angle draws nothing. It reports itself as not visible for every id, sits on layer 0,
 * and adds nothing to any extent. Both hand-off routines repeat the same setup: they read scale,
 * offset and screen size from the view transform, read size, origin and angle from the grid, and
 * pick a thin black stroke. drawMarker draws X, hollow-oval or filled-square markers centred on a
 * pixel.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.grid2.GridDefinition2D;
import java.awt.Color;
import java.awt.Graphics2D;

public class AxisCross implements Layer
{
  /**
   * Grid whose size, origin and angle are read by paint and both hand-off routines; while it is
   * null, paint returns before reading the transform or drawing.
   */
  public GridDefinition2D model;
  
  //Ask the paintable if it will paint for the supplied InstanceID.  Returns a boolean
  @Override
  public boolean isVisible(int id){return false;}

  //Ask the paintable which layer it will paint for the supplied InstanceID.  Returns the layer
  @Override
  public int getLayer(int id){return 0;}
  
  //Paints the main plot
  @Override
  public void paint(PaintContext paintContext, int instanceID)
  {  
    try{
      if (model==null){return;}
      // Draws only during pass 0, the same value getLayer reports, so every other pass returns at
      // once.
      if (paintContext.pass!=0){return;}
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      g2d.setStroke(StrokePalette.thinStroke);
      g2d.setColor(Color.BLACK);
      int pixelWidth=viewTransform.getScreenWidth();
      int pixelHeight=viewTransform.getScreenHeight();
      double min=(double)Math.min(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double max=(double)Math.max(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double modelWidth=model.getSize();
      double originX=model.getOriginX();
      double originY=model.getOriginY();
      double angle=model.getAngle();
      // Math.cos and Math.sin take the grid angle in radians.
      double cosAngle=Math.cos(angle);
      double sinAngle=Math.sin(angle);
      //only grids aligned with the axes are handled
      if (Math.abs(cosAngle)<1.E-5){paintVertical(paintContext);return;}
      // A sine near zero, as for angle 0 or pi, selects the horizontal routine; any other angle,
      // for example 45 degrees with both values near 0.707, reaches the return and nothing is
      // drawn.
      if (Math.abs(sinAngle)<1.E-5){paintHorizontal(paintContext);return;}
      return;
    }catch(Exception e){ErrorLogger.Write(e);}
  }
  
  /**
   * Sets a thin black stroke and reads the transform's scales, offsets and screen size, plus the
   * grid's size, origin and angle. paint reaches it only after checking model for null; a direct
   * call with a null model throws inside the try and the exception goes to ErrorLogger.
   */
  protected void paintVertical(PaintContext paintContext)
  {  
    try{
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      g2d.setStroke(StrokePalette.thinStroke);
      g2d.setColor(Color.BLACK);
      int pixelWidth=viewTransform.getScreenWidth();
      int pixelHeight=viewTransform.getScreenHeight();
      double min=(double)Math.min(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double max=(double)Math.max(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double modelWidth=model.getSize();
      double originX=model.getOriginX();
      double originY=model.getOriginY();
      double angle=model.getAngle();
      double cosAngle=Math.cos(angle);
      double sinAngle=Math.sin(angle);
    }catch(Exception e){ErrorLogger.Write(e);}
  }
  
  /**
   * Does the same setup as paintVertical and is reached from paint when the grid's sine is near
   * zero. A null model here also throws inside the try and is logged.
   */
  protected void paintHorizontal(PaintContext paintContext)
  {  
    try{
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      g2d.setStroke(StrokePalette.thinStroke);
      g2d.setColor(Color.BLACK);
      int pixelWidth=viewTransform.getScreenWidth();
      int pixelHeight=viewTransform.getScreenHeight();
      double min=(double)Math.min(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double max=(double)Math.max(viewTransform.getScreenWidth(),viewTransform.getScreenHeight());
      double modelWidth=model.getSize();
      double originX=model.getOriginX();
      double originY=model.getOriginY();
      double angle=model.getAngle();
      double cosAngle=Math.cos(angle);
      double sinAngle=Math.sin(angle);
    }catch(Exception e){ErrorLogger.Write(e);}
  }
          
  //Draw a marker
  protected void drawMarker(Graphics2D g2d, MarkerShape markerShape,int xp,int yp,int size)
  { try{
      // Half size uses integer division: size 11 gives hs 5, so the X arms span 10 pixels, while
      // the oval and the square start at the same corner and span the full 11.
      int hs=size/2;
      // X draws two crossing diagonals and HollowOval an unfilled circle; every other value, null
      // included, fails both tests and gets a filled square.
      if (markerShape==MarkerShape.X)
      { g2d.drawLine(xp-hs,yp-hs,xp+hs,yp+hs);
        g2d.drawLine(xp-hs,yp+hs,xp+hs,yp-hs);
      }
      else if (markerShape==MarkerShape.HollowOval)
      { g2d.drawOval(xp-hs,yp-hs,size,size);
      }
      else
      { g2d.fillRect(xp-hs,yp-hs,size,size);
      }
    }catch(Exception e){ErrorLogger.Write(e);}
  }
  
  //Nothing to prepare before painting
  @Override
  public void preparePaint(PaintContext paintContext){};

  //Adds nothing to the coordinate extents
  @Override
  public void writeCoordinates(Extent extentX,Extent extentY,int id){};
    
  //Adds nothing to the value extent
  @Override
  public void writeValues(Extent extentV,int id){}
}
