package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;

/**
 * Paints nothing; it only widens extents so the view includes the enabled ranges.
 */
public class RangeLimits implements Layer
{
  /**
   * Each min/max pair is used only while its flag is true.
   */
  public boolean hasFirstRange=false;
  public double minA=0.;
  public double maxA=0.;
  
  public boolean hasSecondRange=false;
  public double minB=0.;
  public double maxB=0.;
  
  public boolean hasThirdRange=false;
  public double minC=0.;
  public double maxC=0.;
  
  //Ask the paintable if it will paint for the supplied InstanceID.  Returns a boolean
  @Override
  public boolean isVisible(int id){return false;}

  //Ask the paintable which layer it will paint for the supplied InstanceID.  Returns the layer
  @Override
  public int getLayer(int id){return 0;}
  
  //Paints nothing; only supplies extents
  @Override
  public void paint(PaintContext paintContext, int instanceID){}

  //Adds the enabled ranges to the coordinate extents
  @Override
  public void writeCoordinates(Extent extentX,Extent extentY,int id)
  { try{
      // The second range goes to the Y extent and the first to the X extent.
      if (hasSecondRange){extentY.include(minB);extentY.include(maxB);}
      if (hasFirstRange){extentX.include(minA);extentX.include(maxA);}
    }catch(Exception e){ErrorLogger.Write(e);}
  };
      
  //Adds the enabled range to the value extent
  @Override
  public void writeValues(Extent extentV,int id)
  { try{
      // The third range widens the value extent, not the coordinates.
      if (hasThirdRange){extentV.include(minC);extentV.include(maxC);}
    }catch(Exception e){ErrorLogger.Write(e);}
  }

  //Nothing to prepare before painting
  @Override
  public void preparePaint(PaintContext paintContext){};

}
