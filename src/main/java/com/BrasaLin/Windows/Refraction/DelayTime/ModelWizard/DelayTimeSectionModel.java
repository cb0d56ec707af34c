/*
 * Builds a vertical cross-section of a layered refraction model along a straight line and draws it
 * as a plot layer. computeGrid samples the line at columnCount evenly spaced points. At each point
 * it blends every live shot's and receiver's per-layer velocity and elevation by a distance
 * weight, storing the results in velocityGrid and elevationGrid and tracking per-layer ranges.
 * paint, writeCoordinates and writeValues read those arrays only after computeGrid has set valid,
 * so computeGrid must run first and again whenever the model or the line changes. When the top
 * layer is an uphole survey, a depth-by-column velocity table is filled as well and painted in
 * place of that layer's single velocity.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.curve.UpholeModel;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;

import java.awt.Color;
import java.awt.Graphics2D;

public class DelayTimeSectionModel implements com.BrasaLin.Windows.Java2D.Layer
{
   public static int PROFILE_LAYER_ID = 1000;
   public static int LINE_LAYER_ID = 1001;
   
   public Color lineColor = Color.black;
   
   
   /**
    * Set only at the very end of a successful computeGrid; it is cleared at the start of
    * computeGrid and on any exception, and the drawing and extent methods return early while it is
    * false.
    */
   public boolean valid = false;
      
   public int slotIndex = -999;
   
   public double originX,originY;
   
   public double endX,endY;
   
   public double stepX,stepY;
   
   public double profileLength;
   
   /**
    * Number of sample points along the section, counting both ends; velocityGrid and elevationGrid
    * get this width in the constructor, so changing it later leaves them at the old width.
    */
   public int columnCount = 500;  
   
   public int depthSteps = 500;
   
   /**
    * Interpolated velocity indexed [layer][column].
    */
   public float velocityGrid[][];
   
   /**
    * Top elevation indexed [layer][column]; after computeGrid the row at index layerCount holds
    * minDisplay, giving the deepest layer a base to fill down to.
    */
   public float elevationGrid[][];
   
   /**
    * Depths below the surface, from 0 in steps of the uphole model's max depth divided by
    * depthSteps.
    */
   public float depthLevels[];
   
   /**
    * Uphole velocities indexed [column][depth level], matching depthLevels.
    */
   public float upholeValues[][];
   
   /**
    * Per-layer extremes over all columns, reset in computeGrid; only the first layerCount entries
    * are filled.
    */
   public float maxVelocity[] = new float[10];
   
   public float maxElevation[] = new float[10];
   
   public float minVelocity[] = new float[10];
 
   public float minElevation[] = new float[10];
   
   /**
    * Plot elevation window: the top layer's highest and the bottom layer's lowest elevation, each
    * padded by 10% of their span.
    */
   public float maxDisplay;
   
   public float minDisplay;
   
   RefractionModel model;

   

   public DelayTimeSectionModel(RefractionModel model) 
   {
     try
     {
        // Ten layer rows are allocated, and computeGrid uses the row after the last layer for the
        // display floor.
        velocityGrid = new float[10][columnCount];
        elevationGrid = new float[10][columnCount];
     } 
     catch (Exception ex)
     {
        ErrorLogger.log(ex);
     }
  }

  /**
   * Returns the WaterDepth column index when some non-killed shot has a water depth above 1, else
   * -9999; a missing column or any table error also leaves -9999.
   */
  protected int findWaterDepth(DataTable shotTable)
  {
    int result = -9999;
    try
    {
    
      if(!shotTable.hasColumn("WaterDepth"))
        return result;
        
      int column = shotTable.getColumnIndex("WaterDepth");
      int killIndex = shotTable.getColumnIndex("Killed");
      double maxDepth = 0;
      int count = shotTable.getRowCount();
      for(int i =0;i < count ; i++)
      {
        if(!shotTable.getBoolean(i,killIndex))
        {
          maxDepth = Math.max(shotTable.getDouble(i, column),maxDepth);
        }
      }
      
      // A maximum of 1 or less counts as no water, including the case where every shot is killed
      // and maxDepth stays 0.
      if(maxDepth <= 1)
        result = -9999;
      else    
        result = column;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return result;
  }
 
   
   
   /**
    * Interpolates layer elevations and velocities along the section.
    *
    * @param model       source model
    * @param originX     start of section
    * @param originY     start of section
    * @param endX        end of section
    * @param endY        end of section
    * @param idw         square the distance weights
    * @param maxDistance weighting radius: f(d) = 10*R^2/(R^2 + d^2)
    */
   public void computeGrid(RefractionModel model,double originX,double originY,double endX,double endY,boolean idw,double maxDistance  )
   {
     try
     {
        this.model = model;
        this.valid = false;

        if(model == null)
          return;
        int layerCount = model.getLayerCount();
        if(layerCount <= 0)
          return;

        DataTable receiverTable = model.getReceiverTable();
        DataTable shotTable = model.getShotTable();

        Layer topLayer = model.getLayer(0);
        boolean uphole = topLayer.getLayerType() == LayerType.UpholeSurvey;
        UpholeModel upholeModel = null;
        
        if(uphole == true)
        {
          upholeModel = topLayer.getUpholeModel();
          
          if(upholeModel == null)
            throw new Exception("missing uphole survey data");
            
          // When the base depth is zero or below, velocities are first interpolated with a 0.5
          // argument down to the max depth before any column is sampled.
          if(upholeModel.getBaseDepth() <= 0)
            upholeModel.interpolateVelocities(.5,upholeModel.getMaxDepth() );
            
          // With a max depth of 50 and 500 steps, dstep is 0.1, so depthLevels runs 0, 0.1, ...
          // 49.9 and stops one step short of the max depth.
          double dstep = upholeModel.getMaxDepth()/depthSteps;
          
          depthLevels = new float[depthSteps];
          upholeValues = new float[columnCount][depthSteps];

          float dc = 0;
          for(int di = 0;di < depthSteps;di++)
          {
            depthLevels[di] = dc;
            dc += dstep;
          }
        }
        
        double radiusSquared = maxDistance*maxDistance;

        
        // Column indices per layer. Layer 0's top comes from the surface Elevation column, while
        // layer mi's top comes from the elevation column of layer mi-1, so each stored layer
        // elevation serves as the top of the layer below it.
        int shotVelocity[] = new int[20];
        int shotElevation[] = new int[20];

        int shotEasting = shotTable.getColumnIndex("Easting");
        int shotNorthing = shotTable.getColumnIndex("Northing");
        int shotKilled = shotTable.getColumnIndex("Killed");

        shotElevation[0] = shotTable.getColumnIndex("Elevation");
        shotVelocity[0] = shotTable.getColumnIndex(model.columnName(0,LayerAttribute.Velocity));
        for(int mi = 1;mi < layerCount;mi++)
        {
            shotVelocity[mi] = shotTable.getColumnIndex(model.columnName(mi,LayerAttribute.Velocity));
            shotElevation[mi] = shotTable.getColumnIndex(model.columnName(mi-1,LayerAttribute.Elevation));
        }


        int receiverVelocity[] = new int[20];
        int receiverElevation[] = new int[20];

        int receiverEasting = receiverTable.getColumnIndex("Easting");
        int receiverNorthing = receiverTable.getColumnIndex("Northing");
        int receiverKilled = receiverTable.getColumnIndex("Killed");

        receiverElevation[0] = receiverTable.getColumnIndex("Elevation");
        receiverVelocity[0] = receiverTable.getColumnIndex(model.columnName(0,LayerAttribute.Velocity));
        
    
        for(int mi = 1;mi < layerCount;mi++)
        {
          receiverVelocity[mi] = receiverTable.getColumnIndex(model.columnName(mi,LayerAttribute.Velocity));
          receiverElevation[mi] = receiverTable.getColumnIndex(model.columnName(mi-1,LayerAttribute.Elevation));
        }

        for(int li = 0;li < layerCount;li++)
        {
          maxVelocity[li] = -Float.MAX_VALUE;
          minVelocity[li] = Float.MAX_VALUE;

          maxElevation[li] = -Float.MAX_VALUE;
          minElevation[li] = Float.MAX_VALUE;
        }

        // Starting each weight sum at this tiny value keeps the divisions finite: a column with no
        // live shots or receivers gets 0/1e-24 = 0 rather than NaN.
        double small = 1.E-24;

        double velocity;
        double elevation;
        double dx,dy;
        double weight;
        double distSq;
        
        double vSum[] = new double[20];
        double eSum[] = new double[20];
        double vWeightSum[] = new double[20];
        double eWeightSum[] = new double[20];

        this.originX = originX;
        this.endX = endX;
        this.originY = originY;
        this.endY = endY;

        stepX = this.endX - this.originX;
        stepY = this.endY - this.originY;

        profileLength = Math.sqrt(stepX*stepX + stepY*stepY);

        // Dividing by columnCount-1 puts the last column exactly on the end point; from (0,0) to
        // (998,0) with 500 columns, stepX is 2 and column 499 sits at x = 998.
        stepX /= columnCount - 1;
        stepY /= columnCount - 1;








        for(int colIndex = 0;colIndex < columnCount;colIndex ++)
        {
          double  columnX = this.originX + stepX*colIndex;
          double  columnY = this.originY + stepY*colIndex;

          for(int mi = 0;mi < layerCount;mi++)
          {
            eSum[mi] = 0.0;
            eWeightSum[mi] = small;
            vSum[mi] = 0;
            vWeightSum[mi] = small;
          }


          // Every non-killed receiver contributes to every layer however far away it is; the
          // radius only shapes how fast its weight falls.
          for(int ri=0;ri < receiverTable.getRowCount() ;ri++)
          {
            if(receiverTable.getBoolean(ri, receiverKilled))
               continue;

            dx = columnX - receiverTable.getDouble(ri,receiverEasting) ;
            dy = columnY - receiverTable.getDouble( ri,receiverNorthing);

            distSq = dx*dx + dy*dy;
            
            
            
            // The weight is 10 at the point itself and halves at distance maxDistance: with R =
            // 100, d = 0 gives 10, d = 100 gives 5 and d = 300 gives 1; squared, these become 100,
            // 25 and 1.
            weight = 10*radiusSquared/(radiusSquared + distSq);
            
            
            if(idw)    // squared weights fall off faster with distance
              weight  = weight*weight;

            for(int mi = 0;mi < layerCount;mi++)
            {
               elevation =  receiverTable.getDouble(ri, receiverElevation[mi]);
               velocity = receiverTable.getDouble(ri, receiverVelocity[mi]);
              
               vSum[mi] += weight*velocity;
               vWeightSum[mi] += weight;
               eSum[mi] += weight*elevation;
               eWeightSum[mi] += weight;
            }  
          }

          // Shots are weighted exactly like receivers and added to the same sums, so both sets
          // form one pool of samples.
          for(int si=0;si < shotTable.getRowCount() ;si++)
          {
            if(shotTable.getBoolean(si, shotKilled))
               continue;

            dx = columnX - shotTable.getDouble(si,shotEasting) ;
            dy = columnY - shotTable.getDouble( si,shotNorthing);


            distSq = dx*dx + dy*dy;
            weight = 10*radiusSquared/(radiusSquared + distSq);
            
            if(idw)    // squared weights fall off faster with distance
              weight  = weight*weight;            

            for(int mi = 0;mi < layerCount;mi++)
            {
               elevation =  shotTable.getDouble(si, shotElevation[mi]);               
               velocity = shotTable.getDouble(si, shotVelocity[mi]);

               vSum[mi] += weight*velocity;
               vWeightSum[mi] += weight;
               eSum[mi] += weight*elevation;
               eWeightSum[mi] += weight;

            }
          }


          // Each column value is the weighted mean, and the layer ranges are widened from those
          // means rather than from the raw samples.
          for(int mi = 0;mi < layerCount;mi++)
          {
             velocityGrid[mi][colIndex] = (float) (vSum[mi]/vWeightSum[mi]);
             elevationGrid[mi][colIndex] = (float) (eSum[mi]/eWeightSum[mi]);

             minElevation[mi] = Math.min(minElevation[mi],elevationGrid[mi][colIndex]);
             maxElevation[mi] = Math.max(maxElevation[mi],elevationGrid[mi][colIndex]);

             minVelocity[mi] = Math.min(minVelocity[mi],velocityGrid[mi][colIndex]);
             maxVelocity[mi] = Math.max(maxVelocity[mi],velocityGrid[mi][colIndex]);
            
          }
          
          if(upholeModel != null)
          {
            // The uphole table for this column is filled from the interpolated surface elevation,
            // and only its shallowest velocity widens the layer 0 velocity range.
            upholeModel.computeVelocities(columnX,columnY,elevationGrid[0][colIndex],depthLevels,upholeValues[colIndex]);
            minVelocity[0] = Math.min(minVelocity[0],upholeValues[colIndex][0]);
            maxVelocity[0] = Math.max(maxVelocity[0],upholeValues[colIndex][0]);
          }
          


        }

        // If the top layer peaks at 100 and the bottom layer dips to 50, the range is 50, so
        // maxDisplay is 105 and minDisplay is 45.
        float range = (maxElevation[0] - minElevation[layerCount -1]);
        maxDisplay = maxElevation[0] + range*.1f;
        minDisplay =  minElevation[layerCount -1] - range*.1f;

        // Row layerCount becomes a flat floor at minDisplay, which paint reads as the base of the
        // deepest layer.
        for(int colIndex = 0;colIndex < columnCount;colIndex ++)
        {
           elevationGrid[layerCount][colIndex] = minDisplay;
        }

        valid = true;
     }
     catch(Exception ex)
     {
       ErrorLogger.log(ex);
       this.valid = false;
     }
  }


   @Override
   public boolean isVisible(int layerId)
   {
     return false;
   }


   @Override
   public int getLayer(int layerId)
   {
     return 0;
   }

   @Override
   public void preparePaint(PaintContext context)
   {
   }


   @Override
   public void paint(PaintContext context,int layerId)
   {
     try
     {

       if(this.valid == false)
         return;

       // Only the first paint pass draws anything.
       if(context.pass != 0)
         return;

       int layerCount = this.model.getLayerCount();
       boolean uphole = false;
       UpholeModel upholeModel=null;
       if(layerCount > 0)
       {
         Layer topLayer = this.model.getLayer(0);
         uphole = topLayer.getLayerType() == LayerType.UpholeSurvey;
         if(uphole)
          upholeModel = topLayer.getUpholeModel();
       }

       ColorScale colorScale = context.colorScale;

       ViewTransform viewTransform = context.transform;
       Graphics2D g2 = context.graphics;
 
       viewTransform.update();
       viewTransform.update();
       // Screen position on each axis is value * scale + offset.
       double sX = viewTransform.getXScale();
       double tX = viewTransform.getXOffset();
       double sY = viewTransform.getYScale();
       double tY = viewTransform.getYOffset();


     // The line layer draws the section's trace in map coordinates (easting, northing) and stops;
     // any other layer id draws the profile, with x as distance along the line and y as elevation.
     if(layerId == DelayTimeModelProfileWidget.InterpolatedProfileLayer.LINE_LAYER_ID)
      {
        g2.setColor(lineColor);
        g2.setStroke(StrokePalette.thickStroke);
        g2.drawLine((int) (originX*sX + tX),(int) (originY*sY + tY),(int) (endX*sX + tX),(int) (endY*sY + tY));
        return;
      }

       // Column width in pixels plus one, so neighbouring fills overlap; a 1000-unit line over 500
       // columns at 0.5 px per unit gives 1 + (int)1.002 = 2.
       int dx = 1 + (int) ( sX*(profileLength/(columnCount-1)) );

       for(int layerIndex = 0;layerIndex < layerCount;layerIndex ++)
       {
         for(int colIndex = 0;colIndex < columnCount;colIndex ++)
         {
           int xPos = (int) ( (colIndex*profileLength)/(columnCount-1)*sX + tX  );

           int topPos =  (int) (elevationGrid[layerIndex][colIndex] *sY + tY);
           // The next row down is this layer's base; for the last layer that is the minDisplay
           // floor.
           int botPos =  (int) (elevationGrid[layerIndex +1][colIndex]* sY + tY);

           if(layerIndex == 0 && upholeModel !=null)
           {
             float surfElevation =  elevationGrid[layerIndex][colIndex];
             
                          
              float botDepthElevation =  elevationGrid[layerIndex + 1][colIndex];

              for(int di = 1;di < depthLevels.length;di++)
              {
                float gridTop = depthLevels[di-1];
                float gridBase = depthLevels[di]; 

                // Depths become elevations by subtracting them from the surface: at surface 120,
                // the cell from depth 0.1 to 0.2 fills from 119.9 down to 119.8.
                float top = surfElevation - gridTop;
                float base = surfElevation - gridBase;
                
                // Each cell takes the velocity at its top depth.
                if(base >= botDepthElevation)  // only cells above the layer base
                {
                  float value = upholeValues[colIndex][di-1];
                  int btopPos =  (int)  (top*sY + tY);
                  int bbotPos =  (int)  (base*sY + tY);
                  
                  g2.setColor(colorScale.getColor(value));
                  g2.fillRect(xPos - dx/2,btopPos,dx + 1,bbotPos - btopPos);
                }
              }
           
           }
           else if(colorScale.contains(velocityGrid[layerIndex][colIndex]) )
           {
             // Reached only when the velocity lies inside the color scale; other cells are left
             // unpainted.
             g2.setColor(colorScale.getColor(velocityGrid[layerIndex][colIndex]));
             g2.fillRect(xPos - dx/2,topPos,dx + 1,botPos - topPos);
           }
         }
       }


       g2.setStroke(StrokePalette.mediumStroke);
       g2.setColor(Color.BLACK);

       // The outline traces each layer's top by joining column c-1 to column c; the floor row gets
       // no line.
       for(int layerIndex = 0;layerIndex < layerCount;layerIndex ++)
       {
         for(int colIndex = 1;colIndex < columnCount;colIndex ++)
         {
           int xPosB = (int) ( ((colIndex - 1)*profileLength)/(columnCount-1)*sX + tX  );
           int xPosT = (int) ( (colIndex*profileLength)/(columnCount-1)*sX + tX  );
           int posB =  (int)  (tY + sY*elevationGrid[layerIndex][colIndex -1] );
           int posT =  (int)  (tY + sY*elevationGrid[layerIndex][colIndex ] );
           g2.drawLine(xPosB,posB,xPosT,posT);
         }
       }


     }
     catch(Exception ex)
     {
       ErrorLogger.log(ex);
     }
   }

   @Override
   public void  writeCoordinates(Extent xExtent,Extent yExtent,int layerId)
   {
     try
     {
       if(this.valid == false)
         return;

       // The trace layer adds no extent; only the profile sets the window.
       if(layerId == DelayTimeModelProfileWidget.InterpolatedProfileLayer.LINE_LAYER_ID)
         return;

       // Pads the profile by 5% of its length on each side, so a length of 1000 gives -50 to 1050.
       xExtent.include( 0 -profileLength*.05);
       xExtent.include( profileLength*1.05);

      yExtent.include(maxDisplay);
      yExtent.include(minDisplay);
     }
     catch(Exception ex)
     {
       ErrorLogger.log(ex);
     }
   }


   @Override
   public void writeValues(Extent yExtent,int layerId)
   {
     try
     {
           if(this.valid == false)
       return;

             int layerCount = this.model.getLayerCount();

       if(layerId == DelayTimeModelProfileWidget.InterpolatedProfileLayer.LINE_LAYER_ID)
         return;

       // The value axis spans every layer's velocity range, including the shallowest uphole
       // velocities folded into layer 0.
       for(int li = 0;li < layerCount; li++)
       {
         yExtent.include(minVelocity[li]);
         yExtent.include(maxVelocity[li]);
       }
} 
     catch (Exception ex)
     {
       ErrorLogger.log(ex);
     }
    
  }
}
