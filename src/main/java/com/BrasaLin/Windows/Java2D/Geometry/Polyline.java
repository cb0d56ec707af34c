package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Independent edges, not required to join, all drawn with one stroke and colour on layer 0.
 */
public class Polyline implements Layer{

  /**
   * Both end points are in world coordinates, converted to pixels only at paint time.
   */
  protected class Edge{
    public double x1,y1,x2,y2;
    public Edge(double x1_,double y1_,double x2_,double y2_){x1=x1_;y1=y1_;x2=x2_;y2=y2_;}
  };
  
  protected ArrayList<Edge> segments=new ArrayList<Edge>();
  
  /**
   * Appends without checking for duplicates, so a repeated edge is drawn twice.
   */
  public void addSegment(double x1,double y1,double x2,double y2){try{segments.add(new Edge(x1,y1,x2,y2));}catch(Exception e){ErrorLogger.Write(e);}}
  public void clear(){segments.clear();}
  /**
   * Alpha 128 of 255 lets about half of what lies underneath show through, and overlapping edges
   * look darker.
   */
  public Color color=new Color(255,0,0,128);//semi-transparent red
  public BasicStroke stroke=new BasicStroke(6);
  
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
      // Paints only on layer 0, matching getLayer.
      if (paintContext.pass!=0){return;}
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      g2d.setStroke(stroke);
      g2d.setColor(color);
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      // An empty list draws nothing, though stroke and colour are already set.
      for (Edge e:segments)
      { int xp1=(int)(xOffset+xScale*e.x1);
        int yp1=(int)(yOffset+yScale*e.y1);
        int xp2=(int)(xOffset+xScale*e.x2);
        int yp2=(int)(yOffset+yScale*e.y2);
        g2d.drawLine(xp1,yp1,xp2,yp2);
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
    try
    { for (Edge e:segments)
      { extentX.include(e.x1);
        extentX.include(e.x2);
        extentY.include(e.y1);
        extentY.include(e.y2);
      }
    }catch(Exception e){ErrorLogger.Write(e);}
  };
    
  //Adds nothing to the value extent
  @Override
  public void writeValues(Extent extentV,int id){}
}
