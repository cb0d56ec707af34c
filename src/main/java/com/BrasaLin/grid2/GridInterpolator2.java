package com.BrasaLin.grid2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps every sample in three grids of growing cell size, so a query falls back from fine to
 * medium to coarse cells and finally to a blend of all fine cells.
 */
public class GridInterpolator2
{
  protected class Sample
  {
    public Sample(double easting, double northing, double value, double weight)
    {
      this.easting = easting;
      this.northing = northing;
      this.value = value;
      this.weight = weight;
    }
    public double easting = 0, northing = 0, value = 0, weight = 0;
  }

  protected class Cell
  {
    /**
     * The centre is the position of the first sample put in the cell, not the geometric middle of
     * the cell.
     */
    public Cell(double easting, double northing)
    {
      centreX = easting;
      centreY = northing;
    }

    /**
     * The mean is recomputed after every sample, so it is always current. The tiny starting weight
     * keeps the division finite even for zero weights.
     */
    void addSample(double easting, double northing, double value, double weight)
    {
      samples.add( new Sample(easting, northing, value, weight) );
      weightedSum += value * weight;
      totalWeight += weight;
      weightedMean = weightedSum / totalWeight;
    }

    public ArrayList<Sample> samples = new ArrayList<Sample>();
    public double centreX = 0, centreY = 0;
    public double weightedMean = 0, weightedSum = 0, totalWeight = 1e-50;
  }

  public GridInterpolator2()
  {
  }

  /**
   * Call before adding points, because cell keys are computed from these radii. Example: range 10
   * and radius 20 give a radius of 30, a medium range and radius of 50 and 150, and a coarse range
   * and radius of 500 and 1500.
   */
  public void configure( double range, double searchRadius )
  {
    try
    {
      this.range = Math.max( 1e-5, range );
      this.rangeDecay = -1.0f*(1.0f / (this.range*this.range));
      this.searchRadius = searchRadius;
      this.searchRadius = Math.max( this.searchRadius, 3*this.range );

      this.mediumRange = 5.0f*this.range;
      this.mediumDecay = -1.0f*(1.0f / (mediumRange*mediumRange));
      this.mediumRadius = 5.0f*this.searchRadius;

      this.coarseRange = 50.0f*this.range;
      this.coarseDecay = -1.0f*(1.0f / (coarseRange*coarseRange));
      this.coarseRadius = 50f*this.searchRadius;
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }


  protected double range = 0, rangeDecay = 0;
  protected double searchRadius = 0;

  protected com.PecosCore.geometry.CellIndex origin = new com.PecosCore.geometry.CellIndex(0,0);
	protected HashMap<com.PecosCore.geometry.CellIndex,Cell> fineGrid = new HashMap<com.PecosCore.geometry.CellIndex,Cell>();

  protected double mediumRange = 0, mediumDecay = 0;
  protected double mediumRadius = 0;

  protected com.PecosCore.geometry.CellIndex mediumOrigin = new com.PecosCore.geometry.CellIndex(0,0);
  protected HashMap<com.PecosCore.geometry.CellIndex,Cell> mediumCells = new HashMap<com.PecosCore.geometry.CellIndex,Cell>();

  protected double coarseRange = 0, coarseDecay = 0;
  protected double coarseRadius = 0;

  protected com.PecosCore.geometry.CellIndex coarseOrigin = new com.PecosCore.geometry.CellIndex(0,0);
  protected HashMap<com.PecosCore.geometry.CellIndex,Cell> coarseCells = new HashMap<com.PecosCore.geometry.CellIndex,Cell>();

  protected double estimate = 0;
  protected double neighbourCount = 0;
  public double nearestDistance = 0;

  /**
   * Looks at a 17 by 17 block of cells around the query point. It fails, leaving estimate
   * untouched, when that block holds fewer than 10 samples.
   */
  protected boolean tryEstimate( HashMap<com.PecosCore.geometry.CellIndex,Cell> pcells, double resolution,
      double range, double easting, double northing )
  {
    try
    {
      // Get the integer coordinates of the id of the grid cell ...
      int cx = (int)( 0.5 + easting / resolution );
      // For non-negative coordinates this rounds to the nearest cell index, so cells are
      // resolution wide.
      int cy = (int)( 0.5 + northing / resolution );

      // Accumulators for the weighted estimate ...
      double interpolatedValue = 0;
      // The tiny seed avoids 0/0 when every weight is zero.
      double totalWeight = 1E-90;
      int sampleCount = 0;

      // We limit the number of closest cells to inspect ...
      int cellRange = 8;
      // Reset on each call; with no samples it ends as 1E50 after the square root, and it is
      // updated even when the estimate fails.
      nearestDistance = 1E100;
      range = Math.max( range, 1e-10 );
      double rangeSquared = range*range;

      for( int i=cx-cellRange; i<=(cx+cellRange); i++ )
        for( int j=cy-cellRange; j<=(cy+cellRange); j++ )
        {
          // Check if we have a grid cell with some samples ...
          com.PecosCore.geometry.CellIndex id = new com.PecosCore.geometry.CellIndex(i,j);
          if( !pcells.containsKey( id ) )
            continue;
          Cell cell = pcells.get( id );
          // Counts raw samples, not weight, toward the minimum of 10.
          sampleCount += cell.samples.size();

          // Now try to iterate on all the grid cell samples ...
          for( Sample kp : cell.samples )
          {
            // Now compute the effective interpolation distance ...
            double eastingDelta = easting - kp.easting;
            double northingDelta = northing - kp.northing;
            double distance = eastingDelta*eastingDelta + northingDelta*northingDelta;
            double ratio = distance / rangeSquared;
            // Falls off with the fourth power of distance. At one range the weight is 0.5; at two
            // ranges the ratio is 4 and the weight 1/17.
            double effectiveRange =  1f / ( 1f + ratio*ratio );
            nearestDistance = Math.min( nearestDistance, distance );

            double standardWeight = effectiveRange;
            double actualWeight = standardWeight*kp.weight;
            interpolatedValue += actualWeight * kp.value;
            totalWeight += actualWeight;
          }
        }

      // Turn the nearest squared distance into a distance ...
      nearestDistance = Math.sqrt( nearestDistance );

      // Check if we found enough samples ...
      if( sampleCount < 10 )
        return false;

      // Compute the estimated value ...
      estimate = interpolatedValue / totalWeight;
      neighbourCount = sampleCount;

      // Signal we have found the value ...
      return true;
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return false;
  }

  // Try to interpolate the value of a given easting and northing ...
  public double interpolate( double easting, double northing )
  {
    try
    {
      if( tryEstimate( fineGrid, searchRadius, range, easting, northing ) )
        return estimate;

      if( tryEstimate( mediumCells, mediumRadius, mediumRange, easting, northing ) )
        return estimate;

      if( tryEstimate( coarseCells, coarseRadius, coarseRange, easting, northing ) )
        return estimate;

      // Fall back on a distance weighted blend of all the fine cell means ...
      double interpolatedValue = 0;
      double totalWeight = 1E-40;

      // With no samples at all this loop is empty and the result is 0.
      for( Cell cell : fineGrid.values() )
      {
        double eastingDelta = easting - cell.centreX;
        double northingDelta = northing - cell.centreY;
        double distance = eastingDelta*eastingDelta + northingDelta*northingDelta;
        // Each cell counts by its total sample weight, damped by its squared distance from the
        // query point.
        double actualWeight = ( cell.totalWeight / (1f + distance) );
        interpolatedValue += actualWeight * cell.weightedMean;
        totalWeight += actualWeight;
      }
      return ( interpolatedValue / totalWeight );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Overwrites the named column in every row and needs "Easting" and "Northing" columns.
   */
  public void interpolateColumn( com.PecosCore.Data.DataTable dtb, String columnname )
  {
    try
    {
      // Get the coordinate columns ...
      int easting = dtb.getColumnIndex( "Easting" );
      int northing = dtb.getColumnIndex( "Northing" );
      int value = dtb.getColumnIndex( columnname );

      // Now interpolate the data ..
      for( int i=0; i<dtb.getRowCount(); i++ )
      {
			  dtb.setValue( i, value,
          interpolate( dtb.getDouble( i, easting ), dtb.getDouble( i, northing ) ) );
      }
    }
    catch( Exception e )
    {
      com.PecosCore.util.ErrorLogger.log( e );
    }
  }

  // Try to add the sample to the spatial index ...
  protected void insertSample( HashMap<com.PecosCore.geometry.CellIndex,Cell> pcells, double resolution, double easting, double northing, double value, double weight )
  {
    try
    {
      // Get the integer coordinates of the id of the grid cell .
    	com.PecosCore.geometry.CellIndex cid = new com.PecosCore.geometry.CellIndex((int)( 0.5 + easting / resolution ),
        (int)( 0.5 + northing / resolution ));

      // Check if we need to add a new grid cell ...
      if( !pcells.containsKey( cid ) )
        pcells.put( cid, new Cell( easting, northing ) );

      // Add a sample to the cell ...
      pcells.get( cid ).addSample( easting, northing, value, weight );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  // load the samples from the specified database column ...
  public void loadSamples( com.PecosCore.Data.DataTable dtb, String columnName )
  {
    try
    {
      // Get the coordinate columns ...
      int easting = dtb.getColumnIndex( "Easting" );
      int northing = dtb.getColumnIndex( "Northing" );
      int value = dtb.getColumnIndex( columnName );

      // Now iterate all the data ...
      for( int i=0; i<dtb.getRowCount(); i++ )
      {
        // Every loaded sample gets a weight of 1.
        addPoint( dtb.getDouble( i, easting ), dtb.getDouble( i, northing ),
          dtb.getDouble( i, value ), 1.0f );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  // Try to add a point to the data ...
  public void addPoint( double x, double y, double v, double w )
  {
    try
    {
      // Insert the sample into the spatial index ...
    	insertSample( fineGrid,  searchRadius,
        x, y, v, w );

      // Add a new sample to the medium grid cells ...
      insertSample( mediumCells,  mediumRadius,
        x, y, v, w );

      // Add a new sample to the coarse grid cells ...
      insertSample( coarseCells,  coarseRadius,
        x, y, v, w );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

}
