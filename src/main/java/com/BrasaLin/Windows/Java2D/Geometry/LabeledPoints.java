/*
 * Draws coloured circles at the Easting and Northing positions of chosen receiver or shot records.
 * The name given at construction picks which project table and id filter paint uses. Callers fill
 * the marker list with addMarker and empty it with clear. On pass 0 each marker whose id passes
 * the filter becomes one filled circle with a black outline, sized from the current x scale.
 */
package com.BrasaLin.Windows.Java2D.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class LabeledPoints implements Layer
{
  /**
   * Pairs a record id with its fill colour; the id holds -9999 until addMarker sets it.
   */
  protected class Marker
  { public int id=-9999;
    public Color color=Color.black;
  }
  /**
   * List order is draw order, so later markers cover earlier ones. The same id may be added more
   * than once, and each entry is then drawn.
   */
  protected ArrayList<Marker> markers=new ArrayList<Marker>();
  public void clear(){markers.clear();}
  public void addMarker(int id,Color color)
  { Marker marker=new Marker();
    marker.id=id;
    marker.color=color;
    markers.add(marker);
  }

  protected String name;
  protected String idKey;
  /**
   * idKey is the name with ID appended, so "Shot" gives "ShotID". A null name makes paint throw on
   * equalsIgnoreCase, and the exception is logged.
   */
  public LabeledPoints(String name_){name=name_;idKey=name+"ID";}
  
  //Ask the paintable if it will paint for the supplied InstanceID.  Returns a boolean
  @Override
  public boolean isVisible(int id){return false;}

  //Ask the paintable which layer it will paint for the supplied InstanceID.  Returns the layer
  @Override
  public int getLayer(int id){return 0;}
  
  //Paints the main plot
  @Override
  public void paint(PaintContext paintContext, int instanceID)
  { try{
      if (paintContext.pass!=0){return;}
      ColorScale colorScale=paintContext.colorScale;
      ViewTransform viewTransform=paintContext.transform;
      Graphics2D g2d=paintContext.graphics;
      double xScale=viewTransform.getXScale();
      double xOffset=viewTransform.getXOffset();
      double yScale=viewTransform.getYScale();
      double yOffset=viewTransform.getYOffset();
      
      DataTable dataTable=null;
      IdFilter idFilter=null;
      // The match ignores case. Any name other than Receiver or Shot leaves the table null, so
      // paint returns without drawing.
      if (name.equalsIgnoreCase("Receiver"))
      { dataTable=RefractionProject.getInstance().getReceiverTable();
        idFilter=RefractionProject.getInstance().getReceiverFilter();
      }
      if (name.equalsIgnoreCase("Shot"))
      { dataTable=RefractionProject.getInstance().getShotTable();
        idFilter=RefractionProject.getInstance().getShotFilter();
      }
      if (dataTable==null){return;}
      int idCol=dataTable.getColumnIndex(idKey);
      int cxCol=dataTable.getColumnIndex("Easting");
      int cyCol=dataTable.getColumnIndex("Northing");
      // Circle size in model units is 60, or 205 for a large-scale project, and is multiplied by
      // the x scale below.
      double dSize=60.;
      if (RefractionProject.getInstance().isLargeScale()){dSize=205.;}
      // The size is truncated and held between 13 and 33 pixels. For example, xScale 0.1 gives 6,
      // raised to 13; xScale 0.3 gives 18 with radius 9; xScale 1 gives 60, cut to 33.
      int diameter=Math.min(Math.max((int)(dSize*xScale),13),33);
      int radius=diameter/2;
      g2d.setStroke(StrokePalette.hairlineStroke);
      for (Marker marker:markers)
      { if (idFilter.contains(marker.id))
        { int r=idFilter.getRow(marker.id);
          double x=dataTable.getDouble(r,cxCol);
          double y=dataTable.getDouble(r,cyCol);
          int xp=(int)(xOffset+xScale*x);
          int yp=(int)(yOffset+yScale*y);
          // The fill uses the marker's own colour, then a black outline goes over it so the edge
          // shows whatever the fill.
          g2d.setColor(marker.color);
          g2d.fillOval(xp-radius,yp-radius,diameter,diameter);
          g2d.setColor(Color.BLACK);
          g2d.drawOval(xp-radius,yp-radius,diameter,diameter);
        }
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
