/*
 * A single segment from (x1,y1) to (x2,y2) in model coordinates, drawn on the pass that equals its
 * layer field, with optional start and end markers. While enabled is false it paints nothing,
 * reports not visible and adds nothing to the extents. When enabled, isVisible returns pending. A
 * completed paint clears pending, so the segment reports visible only until it has been drawn
 * once; setting pending back to true makes it report visible again.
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
import java.awt.Color;
import java.awt.Graphics2D;

public class LineSegment implements Layer{

  /**
   * End points in model units; paint maps them to pixels with the transform's scale and offset
   * each time it runs.
   */
  public double x1=-9.999999E6;
  public double y1;

  public double x2;
  public double y2;
  public boolean enabled=false;
  /**
   * isVisible returns this flag while enabled; paint sets it to false after drawing.
   */
  public boolean pending=true;
  
  public MarkerShape startMarker=MarkerShape.X;
  public Color startColor=Color.BLUE;
  /**
   * Marker sizes are full widths in pixels, and drawMarker halves them with integer division.
   */
  public int startMarkerSize=11;
  public MarkerShape endMarker=MarkerShape.HollowOval;
  public Color endColor=Color.GREEN;
  public int endMarkerSize=11;
  /**
   * When false, only the line is drawn, in lineColor.
   */
  public boolean showMarkers=true;
  
  /**
   * The paint pass this segment draws on; getLayer returns the same value for every id.
   */
  public int layer=0;
  public Color lineColor=Color.YELLOW;
  
  //Ask the paintable if it will paint for the supplied InstanceID.  Returns a boolean
  @Override
  public boolean isVisible(int id)
  { if (enabled==false){return false;}
    return pending;
  }

  //Ask the paintable which layer it will paint for the supplied InstanceID.  Returns the layer
  @Override
  public int getLayer(int id){return layer;}
  
  //Paints the main plot
  @Override
  public void paint(PaintContext paintContext, int instanceID)
  { 
    try{
      if (enabled==false){return;}
      if (paintContext.pass!=layer){return;}
      System.out.println("Java2D_Paintable_LineSegment Java2D_Paint");
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      g2d.setStroke(StrokePalette.mediumStroke);
      // Pixel equals offset plus scale times model value, and the int cast truncates toward zero:
      // xScale 2 and xOffset 10 put x1 = 3.7 at 17.4, which becomes pixel 17.
      int xp1=(int)(xOffset+xScale*x1);
      int yp1=(int)(yOffset+yScale*y1);
      g2d.setColor(startColor);
      if (showMarkers){drawMarker(g2d,startMarker,xp1,yp1,startMarkerSize);}
      int xp2=(int)(xOffset+xScale*x2);
      int yp2=(int)(yOffset+yScale*y2);
      g2d.setColor(endColor);
      if (showMarkers){drawMarker(g2d,endMarker,xp2,yp2,endMarkerSize);}
      // The line is drawn after both markers, so it lies over them.
      g2d.setColor(lineColor);
      g2d.drawLine(xp1,yp1,xp2,yp2);
      // Cleared only once drawing has finished; if any earlier step throws, pending stays true and
      // the segment is still reported visible.
      pending=false;
    }catch(Exception e){ErrorLogger.Write(e);}
  }
  
  //Draw a marker
  protected void drawMarker(Graphics2D g2d, MarkerShape markerShape,int xp,int yp,int size)
  { try{
      // Integer half size: 11 gives 5, so the square and oval use a top-left corner 5 pixels up
      // and left and extend 11 pixels.
      int hs=size/2;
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
  public void preparePaint(PaintContext paintContext){}

  //Adds the segment end points to the coordinate extents
  @Override
  public void writeCoordinates(Extent extentX,Extent extentY,int id)
  {
    try{
      // A disabled segment leaves the extents untouched; an enabled one adds both end points, so
      // the extents cover the whole segment.
      if (enabled==false){return;}
      extentX.include(x1);
      extentY.include(y1);
      extentX.include(x2);
      extentY.include(y2);
    }catch(Exception e){ErrorLogger.Write(e);}
  };
    
  //Adds nothing to the value extent
  @Override
  public void writeValues(Extent extentV,int id){}

}
