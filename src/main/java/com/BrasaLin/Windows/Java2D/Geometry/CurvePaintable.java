package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws a green curve on layer 1 from zeroOffsetTime, velocity and ratio.
 */
public class CurvePaintable implements Layer
{
  public double zeroOffsetTime=0.;
  public double velocity;
  public double ratio=25.;
  
  //Ask the paintable if it will paint for the supplied InstanceID.  Returns a boolean
  @Override
  public boolean isVisible(int id){return false;}

  //Ask the paintable which layer it will paint for the supplied InstanceID.  Returns the layer
  @Override
  public int getLayer(int id){return 1;}
  
  //Paints the main plot
  @Override
  public void paint(PaintContext paintContext, int instanceID)
  {  
    try{
      if (paintContext.pass!=1){return;}
      // These guards also keep velocity at least 10, so the later divisions by velocity never divide by
      // zero.
      if (velocity<10.){return;}
      if (zeroOffsetTime<10.){return;}
      if (ratio<1.){return;}
      // Ratio is a percentage. Ratio 25 gives r 1.25 and r2 = sqrt(1.5625 - 1) = 0.75.
      double r=1.+0.01*ratio;
      double r2=Math.sqrt(r*r-1.);
      // For example, zeroOffsetTime 100, velocity 1000 and r2 0.75 give x1 = 75.
      double x1=0.001*zeroOffsetTime*velocity*r2; //the range of X for defining the curve
      int k=100;
      // k points make k-1 segments: with x1 75, dx is 75/99.
      double dx=x1/(k-1);
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;

      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      g2d.setColor(Color.green);
      g2d.setStroke(StrokePalette.thickStroke);
      for (int i=1;i<k;++i)
      { double x_i_1=(i-1)*dx;
        double x_i=i*dx;
        // At x equal to x1 the depth equals zeroOffsetTime times r2. The curve then runs from y =
        // zeroOffsetTime up to zeroOffsetTime times r, for example from 100 to 125.
        double yDepth_i_1=1000.*x_i_1/velocity;
        double yDepth_i=1000.*x_i/velocity;
        int xP_i_1=(int)(xOffset+xScale*x_i_1);
        int xP_i=(int)(xOffset+xScale*x_i);
        int yP_i_1=(int)(yOffset+yScale*Math.sqrt(zeroOffsetTime*zeroOffsetTime+(yDepth_i_1*yDepth_i_1)));
        int yP_i=(int)(yOffset+yScale*Math.sqrt(zeroOffsetTime*zeroOffsetTime+(yDepth_i*yDepth_i)));
        g2d.drawLine(xP_i_1,yP_i_1,xP_i,yP_i);
      }
    }catch(Exception e){ErrorLogger.Write(e);}
  }

  //Adds nothing to the value extent
  @Override
  public void writeValues(Extent extentV,int id){}

  //Adds nothing to the coordinate extents
  @Override
  public void writeCoordinates(Extent extentX,Extent extentY,int id){};
      
  //Nothing to prepare before painting
  @Override
  public void preparePaint(PaintContext paintContext){};

}
