/*
 * Resamples a time series onto a grid of ranges: configure fixes the grid, and computeAmplitudes
 * fills one value per range. configure must run first, because computeAmplitudes writes into the
 * array configure allocates.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;

public class RangeGrid 
  {
   /**
    * One amplitude per grid point; point i is at startRange + i*rangeStep.
    */
   protected float[] values;
   protected float startRange;
   protected float rangeStep;
   public double depthScale;
   public double maxRange;
   
//--------------------------------------------------------------------------------------------------------------------
   
   public float getRangeStep()
     { return rangeStep; }
   
//--------------------------------------------------------------------------------------------------------------------  
   
   public float getStartRange()
     { return startRange; }
   
//--------------------------------------------------------------------------------------------------------------------
 
   public float[] getValues()
     { return values; }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public void configure(int numValues, float startRange, float rangeStep)
      throws Exception
     {
      try
        {
         // The grid holds at least 10 values and uses a step of at least 0.1.
         numValues = Math.max(numValues, 10);
         this.values = new float[numValues];
         this.startRange = startRange;
         this.rangeStep = Math.max(0.1f, rangeStep);
        } 
      catch(Exception e) { ErrorLogger.log(e); throw e; }
     }
      
//--------------------------------------------------------------------------------------------------------------------
   
   public void computeAmplitudes(float velocity, float[] series, float startTime, float stepTime, float offset, 
     float percentNMO)
     throws Exception 
     {
      try
        {
         // A is the offset term 1e6*offset²/velocity², which is added under every square root
         // below.
         double depth = 1000.0*offset/(velocity*Math.sqrt((1+0.01*percentNMO)*(1+0.01*percentNMO) - 1));
         double A = 1E6*(offset*offset)/(velocity*velocity);
         this.depthScale = depth;
         // maxRange is the moveout range at depth; grid points whose own moveout range falls below
         // it stay 0.
         this.maxRange = Math.sqrt(depth*depth + A);
         // Stops one short of the end so that iSeries+1 stays in bounds.
         int lastSeriesIndex = series.length - 2;
         double invStep = 1.0/stepTime;
         float range = startRange;
         for(int i=0; i<values.length; ++i)
           {
            values[i] = 0;
            double nmoRange = Math.sqrt(range*range + A);
            // Written as a negated >= so that a NaN range also leaves the value at 0.
            if(!(nmoRange >= maxRange)) { range += rangeStep; continue; }
            // Fractional series index; with startTime 0 and stepTime 2, an nmoRange of 5 gives
            // 2.5, an even mix of series[2] and series[3].
            double z1 = (nmoRange - startTime)*invStep;
            int iSeries = (int)z1;
            if(iSeries >= 0 && iSeries <= lastSeriesIndex)
              {
               double a = z1 - iSeries;
               double b = 1 - a;
               double v = b*series[iSeries] + a*series[iSeries+1];
               values[i] = (float)v;
              }
            range += rangeStep;
           }   
        }
      catch(Exception e) { ErrorLogger.log(e); throw e; }
     }
      
//--------------------------------------------------------------------------------------------------------------------
    
 }
