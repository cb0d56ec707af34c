/*
 * Keeps a rotated regular grid of float values, one per inline and crossline node, and fills it in
 * three ways: direct edits such as fill, clamping and smoothing; gridding scattered samples, which
 * adds weighted sums per node and fills gaps through coarse cells of 10 by 10 nodes; and per-node
 * weighted line fits of position against value. World positions become node indices through
 * locate, getX and getY from Grid, and the geometry and values round-trip through a binary file
 * with a fixed header. As a Layer it paints colour-filled cells and grid lines and reports its
 * coordinate and value extents. Gridding needs initialize, reset or clear before addSample and
 * then computeGridFromSamples, while fitting needs allocateRegressionArrays before
 * addRegressionSample or addSamples and then fitPlanes.
 */
package com.BrasaLin.grid2;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.survey.RefractionProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A Layer holding one float per node, indexed [row][col] with rows along inlines and columns along
 * crosslines. addSample with computeGridFromSamples fills the grid, and a regression path fits
 * slopeX and intercept per node with fitPlanes.
 */
public class Grid3D
    extends Grid
    implements Layer, Serializable {

  public static final String EXTENSION = ".grid3d";
  /**
   * Node values indexed [row][col]; row r is inline inlineMin + r * inlineStep and column c is
   * crossline crosslineMin + c * crosslineStep, as toInline and toCrossline compute. Allocated by
   * initGrid or load, and null after releaseArrays.
   */
  protected float[][] grid = null;
  /**
   * Optional mask set from outside; paint and writeValues honour it only when its shape matches
   * grid, and otherwise treat every node as valid.
   */
  public boolean[][] valid;
  /**
   * Weight table indexed by Manhattan distance, sized 10 + rows + columns; smoothGrid refills it
   * with 1 / (1 + distance) on each call.
   */
  protected float[] weights;
  // Interpolation
  public float[][] sumValues;
  public float[][] sumWeights;
  /**
   * True for each node touched by at least one sample since the last clearAccumulators.
   */
  public boolean[][] hasData;
  // Cells
  //   concept is to break the set grid up into nxn cells and interpolate at
  //   cell centers rather than at grid locations.
  public float[][] cellSum;
  /**
   * cellValue holds each cell's weighted average; during hole filling cellSum is reused as a flag
   * and cellWeight as a fill state.
   */
  public float[][] cellValue;
  public float[][] cellWeight;
  public boolean[][] cellHasData;
  /**
   * Nodes per cell side; initialize always sets it to 10.
   */
  public int cellSize = 10;
  /**
   * Cell grid size, 1 + nodes / cellSize, so 25 node rows give 3 cell rows and 20 rows also give
   * 3, the last covering no nodes.
   */
  public int cellRows;
  public int cellCols;
  // Regression Fit
  public int maxCount = 0;
  /**
   * Per-node regression sums: sample count, and weighted sums of 1, value, value squared, value
   * times position and position; they start at 1e-40 rather than 0.
   */
  public float[][] count = null;
  public float[][] sumW = null;
  public float[][] sumWX = null;
  public float[][] sumWX2 = null;
  public float[][] sumWXY = null;
  public float[][] sumWY = null;
  /**
   * In fitPlanes, the weight of each node's fit when fits are spread into holes: sumW for a direct
   * fit, 0.01 for a filled one.
   */
  public float[][] totalWeight = null;
  /**
   * True where fitPlanes has a slope and intercept, fitted directly or filled from neighbours.
   */
  public boolean[][] fitValid = null;
  /**
   * Fitted coefficients of position = intercept + slopeX * value at each node.
   */
  public float[][] slopeX = null;
  public float[][] intercept = null;
  /**
   * Neighbourhood half-width used by addRegressionSampleAt, so each such sample reaches a 15 by 15
   * block of nodes.
   */
  protected int defaultRadius = 7;
  public boolean fillCells = true;
  public boolean drawGridLines = false;
  /**
   * Node last looked up by valueAt(x, y), left set after the call.
   */
  protected int columnIndex;
  protected int rowIndex;

  /**
   * Copies the geometry and index ranges of source, sizes a new grid with initGrid, and copies
   * values only when source is itself a Grid3D; other sources leave every node at 0.
   */
  public Grid3D(Grid source) throws Exception {

    try {
      originX = source.originX;
      originY = source.originY;
      sourceInlineStep = source.sourceInlineStep;
      sourceCrosslineStep = source.sourceCrosslineStep;
      inlineStep = source.inlineStep;
      crosslineStep = source.crosslineStep;
      cellWidth = source.cellWidth;
      cellHeight = source.cellHeight;
      angle = source.angle;

      recompute(false);

      inlineMin = source.getInlineMin();
      inlineMax = source.getInlineMax();
      crosslineMin = source.getCrosslineMin();
      crosslineMax = source.getCrosslineMax();

      // Counts come from the copied ranges and steps, so a Grid3D source has the same shape and
      // the copy loop stays in bounds.
      initGrid();

      // copy values to the new grid if the source grid is a 3d grid
      if (source instanceof Grid3D) {
        Grid3D source3D = (Grid3D) source;
        float[][] values = source3D.getGrid();
        for (int row = 0; row < inlineCount; ++row) {
          for (int col = 0; col < crosslineCount; ++col) {
            grid[row][col] = values[row][col];
          }
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /** An empty grid, sized later by a subclass. */
  protected Grid3D() {
  }

  /**
   * Reads geometry and values from a file written by saveGrid; load logs its own failures and
   * returns, so the catch here sees only what escapes load.
   */
  public Grid3D(String path) throws Exception {

    try {
      load(path);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Resets extent and fills it with the minimum and maximum over every node, ignoring the valid
   * mask. On success rangeValid becomes false, which here means a cached range is held, so the
   * next writeValues reuses minValue and maxValue without scanning.
   */
  public void computeRange(Extent extent) {

    try {
      extent.reset();
      rangeValid = true;
      // With no grid the flag stays true and the extent stays empty.
      if (grid == null) {
        return;
      }

      minValue = Float.MAX_VALUE;
      maxValue = -Float.MAX_VALUE;

      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          minValue = Math.min(minValue, grid[row][col]);
          maxValue = Math.max(maxValue, grid[row][col]);
        }
      }

      // Math.min and Math.max carry NaN through, so a single NaN node fails this test and leaves
      // the extent empty; an empty grid fails too, since the sentinels stay crossed.
      if (minValue <= maxValue) {
        rangeValid = false;
        extent.include(minValue);
        extent.include(maxValue);
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Sets each node whose centre lies inside or outside polygon, as regionType says, to value; a
   * regionType other than Inside or Outside changes every node.
   */
  public void setInRegion(float value, RegionType regionType, ExclusionPolygon polygon) throws Exception {

    try {
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {

          // get the coordinates of the center of the cell
          double x = getXCoordinate(row, col);
          double y = getYCoordinate(row, col);

          // Check to make sure that the cell is inside or outside (as indicated) of the polygon

          // start with true inside region (ignore outside test)
          boolean inside = true;

          if (regionType == RegionType.Inside) {
            // test to see if the cell center is within the polygon
            inside = polygon.contains(x, y);
          }

          if (regionType == RegionType.Outside) {
            // test to see if the cell center is outside the polygon
            inside = !polygon.contains(x, y);
          }

          // if the check in the previous block is true make the change to the value
          if (inside) {
            grid[row][col] = value;
          }

        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Clamps each selected node into [min, max], selecting nodes as setInRegion does. Example: min 0
   * and max 10 turn -3 into 0 and 12 into 10. If min exceeds max the second clamp wins and every
   * selected node becomes max.
   */
  public void clampInRegion(float min, float max, RegionType regionType, ExclusionPolygon polygon) throws Exception {

    try {
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {

          // get the coordinates of the center of the cell
          double x = getXCoordinate(row, col);
          double y = getYCoordinate(row, col);

          // Check to make sure that the cell is inside or outside (as indicated) of the polygon

          // start with true inside region (ignore outside test)
          boolean inside = true;

          if (regionType == RegionType.Inside) {
            // test to see if the cell center is within the polygon
            inside = polygon.contains(x, y);
          }

          if (regionType == RegionType.Outside) {
            // test to see if the cell center is outside the polygon
            inside = !polygon.contains(x, y);
          }

          // if the check in the previous block is true make the change to the value
          if (inside) {
            grid[row][col] = Math.max(grid[row][col], min);
            grid[row][col] = Math.min(grid[row][col], max);
          }

        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Sets every node to value; grid must already be allocated.
   */
  public void fill(float value) throws Exception {
    try {
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          grid[row][col] = value;
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Returns the value of one node with no interpolation, using the inlineIndex and crosslineIndex
   * that locate leaves; row and column are clamped, so points off the grid read an edge node.
   * Example: crossline 107, crosslineMin 100 and step 2 give column 3.
   */
  public float valueAt(double x, double y) throws Exception {
    try {
      locate(x, y);

      // Integer division truncates toward zero, so an index less than one step below the minimum
      // also gives 0 before the clamp.
      columnIndex = (crosslineIndex - crosslineMin) / crosslineStep;
      columnIndex = Math.max(columnIndex, 0);
      columnIndex = Math.min(columnIndex, crosslineCount - 1);

      rowIndex = (inlineIndex - inlineMin) / inlineStep;
      rowIndex = Math.max(rowIndex, 0);
      rowIndex = Math.min(rowIndex, inlineCount - 1);
      return grid[rowIndex][columnIndex];
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * With rotated set, blends the four nodes around the point bilinearly instead of taking one
   * node. The point is shifted to the origin, rotated by the grid angle, then scaled to fractional
   * row and column positions.
   */
  public float valueAt(double x, double y, boolean rotated) throws Exception {
    try {
      if (!rotated) {
        return valueAt(x, y);
      }

      double dx = x - originX;
      double dy = y - originY;
      // rotatedX runs along inlines and rotatedY along crosslines; both are inherited fields, so
      // they keep the last point's rotated coordinates.
      rotatedY = (cosAngle * dy) - (sinAngle * dx);
      rotatedX = (cosAngle * dx) + (sinAngle * dy);

      int row = 0;
      int col = 0;
      int i2 = 0;
      int j2 = 0;
      float x2 = 0;
      float y2 = 0;

      // stepCount is the fractional row position; the branch rounds toward negative infinity,
      // where a cast alone rounds toward zero. Example: -0.3 gives row -1 and fraction 0.7, and
      // the clamps below move both row and i2 to 0, so the edge value is returned.
      double stepCount = (rotatedX * invInlineStep - inlineMin);
      if (stepCount >= 0)
        row = (int) stepCount;
      else
        row = -1 - (int) (-stepCount);
      i2 = row + 1;
      x2 = (float) (stepCount - row);

      // The fraction is taken before clamping, and past either border both neighbours clamp to the
      // same edge node, so the edge value is returned whatever the fraction.
      row = Math.min(Math.max(row, 0), inlineCount - 1);
      i2 = Math.min(Math.max(i2, 0), inlineCount - 1);

      stepCount = (rotatedY * invCrosslineStep - crosslineMin);
      if (stepCount >= 0)
        col = (int) stepCount;
      else
        col = -1 - (int) (-stepCount);
      j2 = col + 1;
      y2 = (float) (stepCount - col);

      col = Math.min(Math.max(col, 0), crosslineCount - 1);
      j2 = Math.min(Math.max(j2, 0), crosslineCount - 1);

      // The four weights sum to 1. Example: x2 = 0.25 and y2 = 0.5 give 0.375, 0.375, 0.125 and
      // 0.125.
      return (1 - x2) * (1 - y2) * (grid[row][col])
                 + (1 - x2) * y2 * (grid[row][j2])
                 + x2 * (1 - y2) * (grid[i2][col])
                 + x2 * y2 * (grid[i2][j2]);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Replaces each node with a distance-weighted average of the (2 * radius + 1) square around it,
   * radius clamped to 1..200, with damping added to each node's own weight; temp receives the
   * unsmoothed copy that smoothGrid reads from.
   */
  public void smooth(int radius) throws Exception {

    try {
      radius = Math.min(Math.max(radius, 1), 200);

      float temp[][] = new float[inlineCount][crosslineCount];
      smoothGrid(null, grid, null, temp, radius, inlineCount, crosslineCount);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /** Extra weight of a node's own value when smooth averages it with its neighbours. */
  protected float damping = 0.f;

  /**
   * Negative damping is raised to 0, so a node's own weight in smooth is never below 1.
   */
  public void setDamping(float damping) {
    this.damping = Math.max(damping, 0.f);
  }

  /** Compresses the range of the values: their deviations from the mean are divided by factor. */
  public void scale(double factor) {
    normalize(factor);
  }

  /**
   * Clamps every node into mean ± percent% of |mean| on both sides, using an unweighted mean.
   * Example: mean 40 and percent 25 give 30..50.
   */
  public void clipOutliers(double percent) {
    try {
      clampToDeviation(grid, null, percent, percent);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Clamps values into [mean - lowpct% of |mean|, mean + highpct% of |mean|], where the mean is
   * weighted by wts, or plain when wts is null. The low percentage is capped at 99 and the high at
   * 1000. The bounds scale with |mean|, so a mean of 0 pulls every value to 0.
   */
  public void clampToDeviation(float[][] values, float[][] wts,
                               double nlowpct, double nhighpct) {

    try {
      double sum = 0;
      // Starting at 1e-40 keeps the division defined when the grid is empty or every weight is 0,
      // giving a mean of 0.
      double sum_of_weights = 1.e-40;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          double wt = 1.f;
          if (wts != null)
            wt = wts[row][col];
          sum += wt * values[row][col];
          sum_of_weights += wt;
        }
      }

      double highpct = Math.min(Math.max(nhighpct, 0.), 1000.);
      double lowpct = Math.min(Math.max(nlowpct, 0.), 99.);

      double mean = sum / sum_of_weights;
      // Example: mean 200, lowpct 10 and highpct 50 give bounds 180 and 300.
      float outLow = (float) (mean - 0.01 * lowpct * Math.abs(mean));
      float outHigh = (float) (mean + 0.01 * highpct * Math.abs(mean));

      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          values[row][col] = Math.max(values[row][col], outLow);
          values[row][col] = Math.min(values[row][col], outHigh);
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Keeps the mean and divides each node's deviation from it by zmax. Example: mean 10 and zmax 2
   * turn 14 into 12 and 6 into 8. zmax above 1 compresses the range, below 1 stretches it, and 0
   * gives infinite or NaN values.
   */
  public void normalize(double zmax) {

    try {
      double sum = 0.;
      // N starts at 1e-40 so an empty grid gives a mean of 0 instead of dividing by zero.
      double N = 1.e-40;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          sum += grid[row][col];
          N += 1;
        }
      }

      // scale the deviations from the mean by 1 / zmax
      double mean = sum / N;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          double zm = grid[row][col] - mean;
          grid[row][col] = (float) (mean + (zm / zmax));
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  // Calculates mean and mean absolute deviation of a float grid
  public float meanAbsDeviation = 0.f; // output

  /**
   * Returns the plain mean of all nodes and stores their mean absolute deviation in
   * meanAbsDeviation. Example: values 1, 2 and 6 give mean 3 and deviation (2 + 1 + 3) / 3 = 2.
   * Errors are logged and 0 is returned.
   */
  public float computeMean() {

    try {
      double sum = 0.;
      double N = 1.e-40;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          sum += grid[row][col];
          N += 1;
        }
      }
      float mean = (float) (sum / N);

      double meanAbsDev = 0.;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          // Deviations are taken from the float-rounded mean, the same value that is returned.
          meanAbsDev += Math.abs(mean - grid[row][col]);
        }
      }
      meanAbsDev /= N;
      meanAbsDeviation = (float) meanAbsDev;

      return mean;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
    return 0.f;
  }

  /**
   * Starts a sample accumulation: stores cellOverlap as the search radius for addSample, allocates
   * node accumulators and cells of 10 by 10 nodes, and clears them. It must run after the grid
   * shape is known and before addSample, addWeightedSample or computeGridFromSamples, which index
   * these arrays.
   */
  public void initialize(int cellOverlap) throws Exception {

    try {
      setSearchRadius(cellOverlap);

      sumValues = new float[inlineCount][crosslineCount];
      sumWeights = new float[inlineCount][crosslineCount];
      hasData = new boolean[inlineCount][crosslineCount];

      final int isize = 10;
      cellSize = isize;

      // Example: 25 node rows give 3 cell rows, the last covering rows 20..24.
      cellRows = 1 + inlineCount / cellSize;
      cellCols = 1 + crosslineCount / cellSize;
      cellValue = new float[cellRows][cellCols];

      cellSum = new float[cellRows][cellCols];
      cellWeight = new float[cellRows][cellCols];
      cellHasData = new boolean[cellRows][cellCols];

      // The new arrays already hold 0 and false, but clearAccumulators also sets every weight to
      // 1e-40.
      clearAccumulators();
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Accumulation with search radius 0, so each sample touches only its own node.
   */
  public void initializeDefault() throws Exception {
    try {
      initialize(0);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Drops only the interpolation arrays; grid and the regression arrays stay. initialize must run
   * again before samples are added.
   */
  public void releaseCellArrays() {

    try {
      sumValues = null;
      sumWeights = null;
      hasData = null;
      cellSum = null;
      cellWeight = null;
      cellHasData = null;
      cellValue = null;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Empties node and cell accumulators without reallocating; weights start at 1e-40 so sumValues /
   * sumWeights is 0, not NaN, for an untouched node.
   */
  public void clearAccumulators() throws Exception {

    try {
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; col++) {
          hasData[row][col] = false;
          sumValues[row][col] = 0.f;
          sumWeights[row][col] = 1.e-40f;
        }
      }
      for (int row = 0; row < cellRows; ++row) {
        for (int col = 0; col < cellCols; ++col) {
          cellHasData[row][col] = false;
          cellSum[row][col] = 0.f;
          cellWeight[row][col] = 1.e-40f;
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  protected int searchRadius = 0;

  /**
   * Negative radii become 0.
   */
  public void setSearchRadius(int radius) {
    searchRadius = Math.max(radius, 0);
  }

  /**
   * Adds value * weight and weight to every node in the square of half-width cellRadius around
   * (row, column), after clamping that centre into the grid, and marks those nodes as having data.
   * Example: row 0 with cellRadius 2 covers rows 0..2 only, so samples near an edge reach fewer
   * nodes.
   */
  public void addWeightedSample(int row, int column, int cellRadius, float value, float weight) throws Exception {

    try {
      // row & column are the location of the measurement converted to grid indices

      // clip the indices to the boundaries of the grid
      row = Math.min(Math.max(0, row), inlineCount - 1);
      int min = row;
      int max = row;

      column = Math.min(Math.max(0, column), crosslineCount - 1);
      int jMin = column;
      int jMax = column;

      min = Math.max(0, min - cellRadius);
      max = Math.min(inlineCount - 1, max + cellRadius);
      jMin = Math.max(0, jMin - cellRadius);
      jMax = Math.min(crosslineCount - 1, jMax + cellRadius);

      for (int r = min; r <= max; r ++) {
        for (int c = jMin; c <= jMax; c ++) {
          sumValues[r][c] += value * weight;
          sumWeights[r][c] += weight;
          hasData[r][c] = true;
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Turns a world position into row and column through locate and spreads the sample over
   * searchRadius, as set by initialize or setSearchRadius; the clamping in addWeightedSample moves
   * off-grid points onto an edge node.
   */
  public void addSample(double x, double y, float value, float weight) throws Exception {

    try {
      // where x & y are in world coordinates
      locate(x, y);

      addWeightedSample((inlineIndex - inlineMin)  /  inlineStep,
                        (crosslineIndex - crosslineMin)  /  crosslineStep,
                        searchRadius, value, weight);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * cellOverlap is passed on as the smoothing radius, with no nodes locked.
   */
  public void computeGrid(int cellOverlap) throws Exception {

    try {
      computeGridFromSamples(cellOverlap, false);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /** Computes the grid from the samples added since the last reset. */
  public void interpolate(int smoothRadius, boolean clear) throws Exception {
    computeGridFromSamples(smoothRadius, clear);
  }

  /**
   * Turns accumulated samples into grid values: nodes with data get their weighted average, cells
   * average their nodes and empty cells are filled outward from filled ones, empty nodes take
   * their cell's value limited by the data range, and smoothGrid then blends the result using
   * sumWeights as density. Throws when no node has data. sumValues serves as smoothGrid's copy
   * buffer, so it no longer holds the sums afterwards.
   */
  public void computeGridFromSamples(int smoothRadius, boolean clear) throws Exception {

    try {
      // first, compute the values at the cell centers
      float minCellWeight = Float.MAX_VALUE;

      int numValid = 0;
      boolean valid[][] = new boolean[cellRows][cellCols];
      float actualMaxVal = Float.MIN_VALUE, actualMinVal = Float.MAX_VALUE;

      // Cell (row, col) spans node rows row * cellSize to row * cellSize + cellSize - 1, clipped
      // to the grid; a cell past the last node covers none and keeps no data.
      for (int row = 0; row < cellRows; ++row) {
        for (int col = 0; col < cellCols; ++col) {
          cellHasData[row][col] = false;
          cellSum[row][col] = 0.f;
          cellWeight[row][col] = 1.e-40f;
          int minX = row * cellSize;
          int maxX = minX + cellSize - 1;
          minX = Math.max(0, minX);
          maxX = Math.min(inlineCount - 1, maxX);

          int minY = col * cellSize;
          int maxY = minY + cellSize - 1;
          minY = Math.max(0, minY);
          maxY = Math.min(crosslineCount - 1, maxY);

          for (int i = minX; i <= maxX; i ++) {
            for (int j = minY; j <= maxY; j ++) {
              if (hasData[i][j]) {
                cellHasData[row][col] = true;

                float wt = sumWeights[i][j];

                // sample * wt gives back sumValues, so cellSum totals the nodes' sumValues and
                // cellValue is their weight-weighted mean.
                float sample = sumValues[i][j] / wt;

                cellSum[row][col] += sample * wt;
                cellWeight[row][col] += wt;
                // numValid counts nodes with data, not cells.
                ++numValid;
              }
            }
          }
          valid[row][col] = false;
          if (cellHasData[row][col]) {
            valid[row][col] = true;

            minCellWeight = Math.min(minCellWeight, cellWeight[row][col]);

            cellValue[row][col] = cellSum[row][col]
                /
                cellWeight[row][col];
          }
        } // end for each col
      } // end for each row

      if (numValid < 1)
        throw new Exception("numValid < 1");

      // simple fixed weights, function of only the loop separation
      for (int x = 0; x < weights.length; ++x) {
        weights[x] = 1.f + 1000.f / (1.f + x * x);
      }

      // transform cell weights to fill in the holes
      for (int row = 0; row < cellRows; row ++) {
        for (int col = 0; col < cellCols; col ++) {
          if (!cellHasData[row][col]) {
            cellWeight[row][col] = 0.f;
          }
          else {
            cellWeight[row][col] = 1.f;
          }
        }
      }

      // weights of valid values = 1.f
      // weights of interpolated gaps = 0.f to 1.f

      boolean doneFilling = false;

      // Each pass first flags empty cells that touch a filled cell, then fills the flagged ones,
      // so the filled region grows by one ring of cells per pass; the loop ends on a pass that
      // finds no empty cell.
      while (!doneFilling) {
        doneFilling = true;

        // mark the empty cells that have at least one filled neighbor
        for (int row = 0; row < cellRows; row ++) {
          for (int col = 0; col < cellCols; col ++) {
            // cellSum now serves as a flag: 1 means leave alone, 0 means an empty cell with at
            // least one filled cell in its 3 by 3 block.
            cellSum[row][col] = 1.f;
            if (cellWeight[row][col] < 0.05f) {
              doneFilling = false;
              // still has unfilled holes
              int i1 = Math.max(row - 1, 0);
              int i2 = Math.min(row + 1, cellRows - 1);
              int j1 = Math.max(col - 1, 0);
              int j2 = Math.min(col + 1, cellCols - 1);

              int numFilledNbrs = 0;
              for (int i = i1; i <= i2; i ++) {
                for (int j = j1; j <= j2; j ++) {
                  if (cellWeight[i][j] > 0.05f)
                    ++numFilledNbrs;
                }
              }
              if (numFilledNbrs >= 1) {
                cellSum[row][col] = 0.f;
              }
            }
          }
        }

        for (int row = 0; row < cellRows; ++row) {
          for (int col = 0; col < cellCols; ++col) {
            if (cellSum[row][col] < 0.05f) {
              doneFilling = false;

              int i1 = Math.max(row - 1, 0);
              int i2 = Math.min(row + 1, cellRows - 1);
              int j1 = Math.max(col - 1, 0);
              int j2 = Math.min(col + 1, cellCols - 1);

              float interpolation = 0.f;
              float sumW = 0.f;

              for (int i = i1; i <= i2; ++i) {
                for (int j = j1; j <= j2; ++j) {
                  // A flagged cell filled earlier in this pass already has weight 0.1 and counts
                  // as a neighbour here, so filled values depend on scan order.
                  float WW = cellWeight[i][j];
                  if (WW > 0.05f) {
                    interpolation += WW * cellValue[i][j];
                    sumW += WW;
                  }
                }
              }
              if ( (sumW - 0.f) > 0.05f) {
                cellValue[row][col] = interpolation / sumW;
                // 0.1 is above the 0.05 line, so the cell counts as filled in later passes, yet it
                // weighs a tenth as much as a cell with data.
                cellWeight[row][col] = 0.1f;
              }
            } // end if cell was empty
          } // end for each col
        } // end for each row
      } // end while cells are !doneFilling

      // Smallest accumulated weight among nodes with data; empty nodes later get half of it as
      // their density for smoothing.
      float minWeightEx = Float.MAX_VALUE;

      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          if (hasData[row][col]) {
            minWeightEx = Math.min(minWeightEx, sumWeights[row][col]);
          }
        }
      }

      boolean havePoint[][] = new boolean[inlineCount][crosslineCount];

      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          if (hasData[row][col]) {
            havePoint[row][col] = true;
            // The 1e-40 starting weight adds nothing visible to the divisor.
            grid[row][col] = sumValues[row][col] / sumWeights[row][col];

            actualMaxVal = Math.max(actualMaxVal, grid[row][col]);
            actualMinVal = Math.min(actualMinVal, grid[row][col]);
          }
        }
      }

      // fill the points without data from the cell values
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          if (!hasData[row][col]) {
            // Example: node (23, 7) with cellSize 10 reads cell (2, 0).
            int i = row / cellSize;
            int j = col / cellSize;

            grid[row][col] = cellValue[i][j];
            // enforce limits on grid
            grid[row][col] = Math.min(grid[row][col], actualMaxVal);
            grid[row][col] = Math.max(grid[row][col], actualMinVal);
            // Half the smallest data weight makes filled nodes count less than any node with data
            // when smoothGrid uses sumWeights as density.
            sumWeights[row][col] = 0.5f * minWeightEx;
          }
        }
      }

      // havePoint marks nodes with data, so with clear they keep their averages and only filled
      // nodes are smoothed; without it every node is smoothed.
      if (clear) {
        smoothGrid(havePoint, grid, sumWeights, sumValues, smoothRadius, inlineCount, crosslineCount);
      }
      else {
        smoothGrid(null, grid, sumWeights, sumValues, smoothRadius, inlineCount, crosslineCount);
      }

    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Replaces each unlocked node of inGrid with an average over the square of half-width radius,
   * weighted by 1 / (1 + Manhattan distance) and, when densityGrid is given, by the neighbour's
   * density. output first receives a copy of inGrid and all reads come from it, so results do not
   * depend on scan order and output ends as the unsmoothed copy. Results are clamped to the bounds
   * found in the copy loop.
   */
  protected void smoothGrid(boolean[][] haveData,
                            float[][] inGrid,
                            float[][] densityGrid,
                            float output[][],
                            int radius,
                            int sizeI, int sizeJ) throws Exception {
    try {
      for (int x = 0; x < weights.length; ++x) {
        // simple decremental weights for smoothing
        weights[x] = 1.f / (1.f + x);
      }

      float minGridVal = Float.MAX_VALUE;
      float maxGridVal = Float.MIN_VALUE;
      for (int row = 0; row < sizeI; ++row) {
        for (int col = 0; col < sizeJ; ++col) {
          output[row][col] = inGrid[row][col];
          minGridVal = Math.min(minGridVal, inGrid[row][col]);
          maxGridVal = Math.max(maxGridVal, inGrid[row][col]);
        }
      }

      for (int row = 0; row < sizeI; ++row) {
        for (int col = 0; col < sizeJ; ++col) {
          boolean isLocked = false;
          if (haveData != null) {
            isLocked = haveData[row][col];
          }

          // don't modify any values where valid data was around
          if (!isLocked) {

            int i1 = Math.max(row - radius, 0);
            int i2 = Math.min(row + radius, sizeI - 1);
            int j1 = Math.max(col - radius, 0);
            int j2 = Math.min(col + radius, sizeJ - 1);

            float interpolation = 0;
            float sumW = 1.e-40f;

            for (int i = i1; i <= i2; i ++) {
              for (int j = j1; j <= j2; j ++) {
                // Example: with radius 1 an inner node weighs 1 for itself, 1/2 for its four edge
                // neighbours and 1/3 for its four corners; distances past the end of weights use
                // its last entry.
                int distIndex = Math.abs(row - i) + Math.abs(col - j);
                if (distIndex >= weights.length)
                  distIndex = weights.length - 1;
                float w = weights[distIndex];
                // smooth (no densityGrid) adds the damping to the node's own weight.
                if (distIndex == 0 && densityGrid == null)
                  w += damping;
                if (densityGrid != null)
                  w *= densityGrid[i][j];

                interpolation += w * output[i][j];
                sumW += w;
              }
            }
            inGrid[row][col] = interpolation / sumW;
            inGrid[row][col] = Math.min(inGrid[row][col], maxGridVal);
            inGrid[row][col] = Math.max(inGrid[row][col], minGridVal);
          }
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Fills each node whose weight is below weightCutoff from nodes within 6 rows and columns at or
   * above it, each weighted by its weight / (1 + Manhattan distance); a neighbour of weight 4 at
   * distance 1 adds with weight 2. A filled node gets weight 1.01 * weightCutoff, so it serves as
   * a source later in the same pass. Passes repeat until one finds no node below the cutoff.
   */
  protected void fillLowValues(float[][] inGrid,
                               float[][] sumWeights,
                               float weightCutoff,
                               int sizeI, int sizeJ) throws Exception {

    try {
      boolean stillWorking = true;

      while (stillWorking) {
        stillWorking = false;
        for (int row = 0; row < sizeI; ++row) {
          for (int col = 0; col < sizeJ; ++col) {
            if (sumWeights[row][col] < weightCutoff) {
              stillWorking = true;
              int i1 = Math.max(0, row - 6);
              int i2 = Math.min(sizeI - 1, row + 6);
              int j1 = Math.max(0, col - 6);
              int j2 = Math.min(sizeJ - 1, col + 6);
              int count = 0;
              float totalWeight = 0.f;
              float sum = 0.f;
              for (int i = i1; i <= i2; ++i) {
                for (int j = j1; j <= j2; ++j) {
                  if (sumWeights[i][j] >= weightCutoff) {
                    ++count;
                    double dist = Math.abs(i - row) + Math.abs(j - col);
                    double w = sumWeights[i][j] / (1. + dist);
                    totalWeight += (float) w;
                    sum += (float) w * inGrid[i][j];
                  }
                } // end for j
              } // end for i
              if (count > 0) {
                sumWeights[row][col] = 1.01f * weightCutoff;
                inGrid[row][col] = sum / totalWeight;
              }
            } // end if low value at row, col
          }
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Drops every regression array; allocateRegressionArrays must run before addRegressionSample,
   * addSamples or fitPlanes are used again.
   */
  public void clearRegressionArrays() {

    try {
      slopeX = null;
      intercept = null;

      count = null;
      sumW = null;
      sumWXY = null;
      sumWY = null;
      totalWeight = null;
      fitValid = null;
      sumWX = null;
      sumWX2 = null;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Resets fits and sums in place on arrays already allocated; the sums start at 1e-40 rather than
   * 0.
   */
  public void clearRegressionArraysAndCounts() throws Exception {

    try {
      maxCount = 0;

      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; col++) {
          fitValid[row][col] = false;
          slopeX[row][col] = 0.f;
          intercept[row][col] = 0.f;

          count[row][col] = 1.e-40f;
          sumW[row][col] = 1.e-40f;
          sumWX[row][col] = 1.e-40f;
          sumWX2[row][col] = 1.e-40f;
          sumWXY[row][col] = 1.e-40f;
          sumWY[row][col] = 1.e-40f;
          totalWeight[row][col] = 1.e-40f;
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Allocates every regression array for the current grid shape and resets them; call it after the
   * shape is set and before adding regression samples.
   */
  public void allocateRegressionArrays() throws Exception {

    try {
      maxCount = 0;

      count = new float[inlineCount][crosslineCount];
      sumW = new float[inlineCount][crosslineCount];
      sumWX = new float[inlineCount][crosslineCount];
      sumWX2 = new float[inlineCount][crosslineCount];
      sumWXY = new float[inlineCount][crosslineCount];
      sumWY = new float[inlineCount][crosslineCount];
      totalWeight = new float[inlineCount][crosslineCount];
      slopeX = new float[inlineCount][crosslineCount];
      intercept = new float[inlineCount][crosslineCount];
      fitValid = new boolean[inlineCount][crosslineCount];

      clearRegressionArraysAndCounts();

    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Adds one (value, position) pair with its weight to the regression sums of every node in the
   * square of half-width cellRadius around the clamped (row, column), so nearby nodes share
   * samples. count rises by 1 per sample whatever the weight.
   */
  public void addRegressionSample(int row, int column, int cellRadius, float value, float position, float weight)
      throws Exception {

    try {

      // clip the indices to the boundaries of the grid
      row = Math.min(Math.max(0, row), inlineCount - 1);
      int min = row;
      int max = row;

      column = Math.min(Math.max(0, column), crosslineCount - 1);
      int jMin = column;
      int jMax = column;

      min = Math.max(0, min - cellRadius);
      max = Math.min(inlineCount - 1, max + cellRadius);
      jMin = Math.max(0, jMin - cellRadius);
      jMax = Math.min(crosslineCount - 1, jMax + cellRadius);

      for (int r = min; r <= max; r ++) {
        for (int c = jMin; c <= jMax; c ++) {
          count[r][c] += 1.0f;
          // count starts at 1e-40, so after n samples the cast to int reads n.
          maxCount = Math.max(maxCount, (int) count[r][c]);
          sumW[r][c] += weight;
          sumWX[r][c] += weight * value;
          sumWX2[r][c] += weight * value * value;
          sumWXY[r][c] += weight * value * position;
          sumWY[r][c] += weight * position;
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Locates a world position and spreads the sample over defaultRadius, not searchRadius.
   */
  public void addRegressionSampleAt(double x, double y, float value, float position, float weight) throws Exception {
    try {
      // where x & y are the location of the measurement
      locate(x, y);

      addRegressionSample((inlineIndex - inlineMin)  /  inlineStep,
                          (crosslineIndex - crosslineMin)  /  crosslineStep,
                          defaultRadius, value, position, weight);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Fits position = intercept + slopeX * value by weighted least squares at each node with at
   * least 6 samples, fills unfitted nodes from fitted ones within 6 rows and columns, optionally
   * clamps both coefficients around their weighted means with zmax as the percentage, and smooths
   * both over a 7 by 7 window. Throws when no node can be fitted. sumWX and sumWY end holding the
   * smoothed coefficients instead of sums.
   */
  public void fitPlanes(double zmax, boolean filter) throws Exception {

    try {
      int numValid = 0;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; col++) {
          fitValid[row][col] = false;
          totalWeight[row][col] = 0.f;

          // Example: a node with count 5 is skipped however well its sums are conditioned; the
          // cast drops the 1e-40 starting value.
          if ( (int) count[row][col] >= 6) {
            double c0 = sumW[row][col];
            double c1 = sumWX[row][col];
            double c2 = sumWX2[row][col];
            double c3 = sumWXY[row][col];
            double c4 = sumWY[row][col];

            // sumW becomes this node's weight when its fit is spread into holes below.
            totalWeight[row][col] = (float) c0;
            // det is the determinant of the weighted normal equations; it is near 0 when the
            // values at this node barely vary, and such a node stays unfitted.
            double det = c0 * c2 - c1 * c1;
            if (Math.abs(det) > .00001) {
              // non singular
              double a = (c4 * c2 - c1 * c3) / det;
              double b = (c0 * c3 - c1 * c4) / det;
              // The slope b goes to slopeX and a to intercept. Example: points (value,
              // position) (0,1), (1,3) and (2,5) with weight 1 give c0=3, c1=3, c2=5, c3=13, c4=9,
              // det=6, a=1 and b=2.
              slopeX[row][col] = (float) b;
              intercept[row][col] = (float) a;
              fitValid[row][col] = true;
              ++numValid;
            }
          }

        }
      }

      if (numValid < 1)
        throw new Exception("numValid < 1");

      boolean filling_holes = true;
      int cellRadius = 6;
      // Each pass gives each unfitted node the totalWeight / (1 + distance) weighted mean of
      // fitted nodes within 6 rows and columns. fitValid changes during the pass, so a node filled
      // earlier can feed later nodes in the same pass; the loop ends on a pass that finds no
      // unfitted node.
      while (filling_holes) {
        filling_holes = false;
        for (int row = 0; row < inlineCount; ++row) {
          for (int col = 0; col < crosslineCount; ++col) {
            if (!fitValid[row][col]) {
              // no plane fit here, look for neighbors
              filling_holes = true;
              int minX = Math.max(0, row - cellRadius);
              int maxX = Math.min(inlineCount - 1, row + cellRadius);
              int minY = Math.max(0, col - cellRadius);
              int maxY = Math.min(crosslineCount - 1, col + cellRadius);

              // contribution factored by weight
              int num_neighbors = 0;
              float interp_wt = 1.e-40f;
              float intX = 0.f;
              float intY = 0.f;

              for (int i = minX; i <= maxX; i ++) {
                for (int j = minY; j <= maxY; j ++) {
                  if (fitValid[i][j]) {
                    // an interpolation point where we have plane fit
                    ++num_neighbors;
                    double dist = Math.abs(i - row) + Math.abs(j - col);
                    double tw = totalWeight[i][j] / (1. + dist);
                    interp_wt += (float) tw;
                    intX += (float) tw * slopeX[i][j];
                    intY += (float) tw * intercept[i][j];
                  }
                }
              }
              if (num_neighbors > 0) {
                fitValid[row][col] = true;
                totalWeight[row][col] = 0.01f; // small threshold
                slopeX[row][col] = intX / interp_wt;
                intercept[row][col] = intY / interp_wt;
              }
            } // end if no fit at center of hole
          } // end for each col
        } // end for each row
      } // end while filling holes

      // With filter, each coefficient is clamped to within zmax percent of |mean| around its
      // totalWeight-weighted mean, the low side capped at 99 percent.
      if (filter) {
        clampToDeviation(slopeX, totalWeight, zmax, zmax);
        clampToDeviation(intercept, totalWeight, zmax, zmax);
      }

      // Final 7 by 7 smoothing of both coefficients, with weights 1 / (1 + Manhattan distance).
      // Results go to sumWX and sumWY, so every node reads the unsmoothed slopeX and intercept and
      // the result does not depend on scan order.
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          int min = 3;
          int minX = Math.max(0, row - min);
          int maxX = Math.min(inlineCount - 1, row + min);
          int minY = Math.max(0, col - min);
          int maxY = Math.min(crosslineCount - 1, col + min);

          // SlopeIntercept
          int num_neighbors = 0;
          float interp_wt = 1.e-40f;
          float slopeInt = 0.f;
          float intX = 0.f;
          float intY = 0.f;

          for (int i = minX; i <= maxX; i ++) {
            for (int j = minY; j <= maxY; j ++) {
              ++num_neighbors;
              // dist holds the weight 1 / (1 + Manhattan distance), not the distance; a neighbour
              // at distance 2 gets 1/3.
              double dist = 1.0f / (1. + (Math.abs(i - row) + Math.abs(j - col)));
              interp_wt += (float) dist;
              intX += (float) dist * slopeX[i][j];
              intY += (float) dist * intercept[i][j];
            }
          }
          slopeInt = intX / interp_wt;
          sumWX[row][col] = slopeInt;

          slopeInt = intY / interp_wt;
          sumWY[row][col] = slopeInt;
        } // end for each col
      } // end for each row

      // Copied back only after every node is smoothed.
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          slopeX[row][col] = sumWX[row][col];
          intercept[row][col] = sumWY[row][col];
        }
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  public int getRowCount() {
    return inlineCount;
  }

  public int getColumnCount() {
    return crosslineCount;
  }

  public int getMinInline() {
    return inlineMin;
  }

  public int getMaxInline() {
    return inlineMax;
  }

  public int getMinCrossline() {
    return crosslineMin;
  }

  public int getMaxCrossline() {
    return crosslineMax;
  }

  /**
   * Example: row 3 with inlineMin 100 and inlineStep 2 gives inline 106.
   */
  public int toInline(int row) {
    return inlineMin + (row * inlineStep);
  }

  public int toCrossline(int col) {
    return crosslineMin + (col * crosslineStep);
  }

  /**
   * World x of a node through getX on its inline and crossline numbers; rows and columns outside
   * the grid are accepted, and writeCoordinates and getExtents rely on that.
   */
  public double getXCoordinate(int row, int col) {
    return getX(toInline(row), toCrossline(col));
  }

  public double getYCoordinate(int row, int col) {
    return getY(toInline(row), toCrossline(col));
  }

  /**
   * Returns the field itself, so a caller's writes change this grid.
   */
  public float[][] getGrid() {
    return grid;
  }

  public float[][] getValues() {
    return grid;
  }

  /**
   * One-node lookup, the same as valueAt(x, y).
   */
  public float sampleAt(double x, double y) throws Exception {
    return valueAt(x, y);
  }

  /** Row and column of the node nearest the last position given to locateCell. */
  public int cellRow, cellColumn;

  /**
   * Example: inline 95 with inlineMin 100 and step 5 gives -1, which clamps to cellRow 0.
   */
  public void locateCell(double x, double y) throws Exception {
    locate(x, y);
    cellRow = Math.min(Math.max((inlineIndex - inlineMin) / inlineStep, 0), inlineCount - 1);
    cellColumn = Math.min(Math.max((crosslineIndex - crosslineMin) / crosslineStep, 0), crosslineCount - 1);
  }

  /** Starts a new accumulation of samples; the geometry is kept. */
  @Override
  public void clear() {
    // Reallocates the accumulators with search radius 0 and leaves grid untouched; failures are
    // logged, not thrown.
    try {
      initializeDefault();
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  public void printSummary() {
    try {
      // Width and height are node counts times cell sizes, in the project's length unit.
      double width_m = (inlineCount * cellWidth);
      double height_m = (crosslineCount * cellHeight);

      double area_m2 = width_m * height_m;

      String area = "";
      // With feet the divisor turns square feet into square miles; otherwise square metres become
      // square kilometres.
      if (RefractionProject.getInstance().usesFeet()) {
        // imperial
        area = Double.toString(area_m2 / 2.78784E7) + " square miles";
      }
      else {
        // standard
        area = Double.toString(area_m2 / 1.E6) + " square km";
      }

      System.out.println("Grid3D dumpInfo   " + area);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /** Where the grid was last loaded from or saved to; commit writes it back there. */
  protected String path;

  /**
   * Reads the header fields in exactly the order saveGrid writes them, then rows * columns 4-byte
   * floats, row by row. A wrong magic number or version stops the load; errors are logged and not
   * thrown, so fields read before the failure keep their new values.
   */
  @Override
  public void load(String path) {
    try {
      this.path = path;
      RandomAccessFile reader = new RandomAccessFile(path, "r");
      int READMAGIC = reader.readInt();
      if (READMAGIC != 1000923)
        throw new Exception("1000923 != magic");

      int READVERSION = reader.readInt();
      if (READVERSION != 1000)
        throw new Exception("bad version");

      sourceInlineStep = reader.readInt();
      sourceCrosslineStep = reader.readInt();
      inlineStep = reader.readInt();
      crosslineStep = reader.readInt();
      originX = reader.readDouble();
      originY = reader.readDouble();
      cellWidth = reader.readDouble();
      cellHeight = reader.readDouble();
      angle = reader.readDouble();
      inlineMax = reader.readInt();
      inlineMin = reader.readInt();
      inlineCount = reader.readInt();
      crosslineMax = reader.readInt();
      crosslineMin = reader.readInt();
      crosslineCount = reader.readInt();

      grid = new float[inlineCount][crosslineCount];
      // weights is sized here as in initGrid, since smoothing and gridding index it.
      weights = new float[10 + crosslineCount + inlineCount];

      // Example: 200 by 300 nodes take 240000 bytes after the header.
      int byteCount = inlineCount * crosslineCount * 4;
      ByteBuffer floatBytes = BufferFactory.allocate(0, byteCount);
      floatBytes.rewind();
      reader.read(floatBytes.array(), 0, byteCount);
      floatBytes.rewind();
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; ++col) {
          grid[row][col] = floatBytes.getFloat();
        }
      }

      recompute(false);

      reader.close();
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /** Writes the grid back to the file it was loaded from or saved to. */
  public void commit() {
    // path is set by load and save.
    save(path);
  }

  /** Starts a new accumulation of samples spread over cellOverlap nodes; the values stay until it is gridded. */
  public void reset(int cellOverlap) throws Exception {
    initialize(cellOverlap);
  }

  @Override
  public void save(String path) {

    try {
      // Recorded first so commit writes back to this file.
      this.path = path;
      saveGrid(path, grid);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Writes magic number, version, geometry and index ranges, then outGrid row by row; the field
   * order must match load. outGrid is walked with this grid's counts, so it must be at least rows
   * by columns.
   */
  public void saveGrid(String path, float[][] outGrid) {
    try {
      RandomAccessFile writer = new RandomAccessFile(path, "rw");
      int WRITEMAGIC = 1000923;
      int WRITEVERSION = 1000;
      writer.writeInt(WRITEMAGIC);
      writer.writeInt(WRITEVERSION);
      if (WRITEVERSION == 1000) {
        writer.writeInt(sourceInlineStep);
        writer.writeInt(sourceCrosslineStep);
        writer.writeInt(inlineStep);
        writer.writeInt(crosslineStep);
        writer.writeDouble(originX);
        writer.writeDouble(originY);
        writer.writeDouble(cellWidth);
        writer.writeDouble(cellHeight);
        writer.writeDouble(angle);
        writer.writeInt(inlineMax);
        writer.writeInt(inlineMin);
        writer.writeInt(inlineCount);
        writer.writeInt(crosslineMax);
        writer.writeInt(crosslineMin);
        writer.writeInt(crosslineCount);
        int byteCount = inlineCount * crosslineCount * 4;
        ByteBuffer floatBytes = BufferFactory.allocate(0, byteCount);
        floatBytes.rewind();
        for (int row = 0; row < inlineCount; ++row) {
          for (int col = 0; col < crosslineCount; ++col) {
            floatBytes.putFloat(outGrid[row][col]);
          }
        }
        floatBytes.rewind();
        writer.write(floatBytes.array(), 0, byteCount);
      }
      writer.close();
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Derives node counts from the index ranges and steps and allocates a zero-filled grid and the
   * weights table; throws when a maximum is below its minimum, and a zero step throws
   * ArithmeticException from the integer division.
   */
  public void initGrid() throws Exception {
    try {
      if (crosslineMax < crosslineMin) {
        throw new Exception("CrosslineMax < CrosslineMin");
      }
      if (inlineMax < inlineMin) {
        throw new Exception("InlineMax < InlineMin");
      }
      // Counts are one more than the index span divided by the step. Example: min 100, max 199 and
      // step 1 give 100.
      crosslineCount = 1 + (crosslineMax - crosslineMin) / crosslineStep;
      inlineCount = 1 + (inlineMax - inlineMin) / inlineStep;

      grid = new float[inlineCount][crosslineCount];

      weights = new float[10 + inlineCount + crosslineCount];
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * isVisible reports this flag, and paint clears it at the end of a successful paint.
   */
  public boolean dirty = true;

  @Override
  public boolean isVisible(int pass) {
    return dirty;
  }

  @Override
  public void preparePaint(PaintContext paintContext) {
  }

  @Override
  public int getLayer(int pass) {
    return 0;
  }

  public Color gridLineColor = Color.lightGray;

  /**
   * Draws on pass 0 only: each valid node whose value the colour scale contains is filled as a
   * parallelogram cell centred on the node, then optional grid lines follow the cell borders.
   * World points go through the view's x and y scale and offset to screen pixels.
   */
  @Override
  public void paint(PaintContext paintContext, int pass) {
    try {
      if (crosslineCount < 1 || inlineCount < 1) {
        return;
      }
      if (paintContext.pass != 0) {
        return;
      }

      if (grid == null) {
        return;
      }

      // Starting half a step before the first node puts each node at its cell's centre. Example:
      // inlineMin 100 and step 2 start the first cell at inline 99.
      double inline0 = inlineMin - 0.5 * inlineStep;
      double crossline0 = crosslineMin - 0.5 * crosslineStep;
      double x0 = getX(inline0, crossline0);
      double y0 = getY(inline0, crossline0);

      // Get a local variable for the grid movement in inlines
      double DX_I = cosAngle * cellWidth; // dxdi cns
      double DY_I = sinAngle * cellWidth; // dydi sns

      // Get a local variable for the grid movement in crosslines
      double DX_X = -sinAngle * cellHeight; // dxdx -sns
      double DY_X = cosAngle * cellHeight; // dydx cns

      ColorScale colorScale = paintContext.colorScale;
      ViewTransform viewTransform = paintContext.transform;
      Graphics2D graphics2D = paintContext.graphics;

      double xScale = viewTransform.getXScale();
      double xOffset = viewTransform.getXOffset();

      double yScale = viewTransform.getYScale();
      double yOffset = viewTransform.getYOffset();

      // The mask is used only when its shape matches grid; otherwise every node is drawn.
      boolean hasValidArray = false;
      if (valid != null) {
        hasValidArray = ( (valid.length == grid.length)
                         && (valid[0].length == grid[0].length));
      }

      double x;
      double y;
      int[] xs = new int[4];
      int[] ys = new int[4];

      if (fillCells) {
        for (int row = 0; row < inlineCount; ++row) {
          for (int col = 0; col < crosslineCount; ++col) {

            boolean valid = true;
            if (hasValidArray) {
              valid = this.valid[row][col];
            }
            if (valid) {
              // Values outside the colour scale are left undrawn.
              if (colorScale.contains(grid[row][col])) {
                graphics2D.setColor(colorScale.getColor(grid[row][col]));
                // Corners go round the cell: start, one row on, one row and one column on, one
                // column on.
                x = x0 + row * DX_I + col * DX_X;
                y = y0 + row * DY_I + col * DY_X;
                xs[0] = (int) (xScale * x + xOffset);
                ys[0] = (int) (yScale * y + yOffset);
                xs[1] = (int) (xScale * (x + DX_I) + xOffset);
                ys[1] = (int) (yScale * (y + DY_I) + yOffset);
                xs[2] = (int) (xScale * (x + DX_I + DX_X) + xOffset);
                ys[2] = (int) (yScale * (y + DY_I + DY_X) + yOffset);
                xs[3] = (int) (xScale * (x + DX_X) + xOffset);
                ys[3] = (int) (yScale * (y + DY_X) + yOffset);
                graphics2D.fillPolygon(xs, ys, 4);
              }
            }
          }
        }
      }

      if (drawGridLines) {
        graphics2D.setColor(gridLineColor);
        // inlineCount + 1 lines bound the rows, each spanning all columns; the next loop does the
        // same for columns.
        for (int row = 0; row <= inlineCount; ++row) {
          x = x0 + row * DX_I;
          y = y0 + row * DY_I;
          graphics2D.drawLine(
              (int) (xScale * x + xOffset),
              (int) (yScale * y + yOffset),
              (int) (xScale * (x + crosslineCount * DX_X) + xOffset),
              (int) (yScale * (y + crosslineCount * DY_X) + yOffset)
              );
        }
        for (int col = 0; col <= crosslineCount; ++col) {
          x = x0 + col * DX_X;
          y = y0 + col * DY_X;
          graphics2D.drawLine(
              (int) (xScale * x + xOffset),
              (int) (yScale * y + yOffset),
              (int) (xScale * (x + inlineCount * DX_I) + xOffset),
              (int) (yScale * (y + inlineCount * DY_I) + yOffset)
              );
        }
      }
      dirty = false; // don't repaint until grid has changed
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Includes the world positions of the four corner nodes moved out by one node on each side, so
   * the reported extent holds a margin around the grid; the extents are not reset first.
   */
  @Override
  public void writeCoordinates(Extent xExtent, Extent yExtent, int pass) {
    try {
      if (crosslineCount < 1 || inlineCount < 1) {
        return;
      }
      if (grid == null) {
        return;
      }

      final int radius = 1;

      double x, y;

      x = getXCoordinate(-radius, -radius);
      y = getYCoordinate(-radius, -radius);
      xExtent.include(x);
      yExtent.include(y);
      x = getXCoordinate(-radius, crosslineCount + radius - 1);
      y = getYCoordinate(-radius, crosslineCount + radius - 1);
      xExtent.include(x);
      yExtent.include(y);
      x = getXCoordinate(inlineCount + radius - 1, -radius);
      y = getYCoordinate(inlineCount + radius - 1, -radius);
      xExtent.include(x);
      yExtent.include(y);
      x = getXCoordinate(inlineCount + radius - 1, crosslineCount + radius - 1);
      y = getYCoordinate(inlineCount + radius - 1, crosslineCount + radius - 1);
      xExtent.include(x);
      yExtent.include(y);
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Inverted sense: true means minValue and maxValue must be rescanned, false means they hold a
   * usable cached range. computeRange and writeValues set it false after a scan, and refresh sets
   * it true.
   */
  public boolean rangeValid = true;

  /** After the values change, the next writeValues scans the grid again for its range. */
  public void refresh() {
    rangeValid = true;
  }

  public float minValue;
  public float maxValue;

  /**
   * Adds this grid's value range to extent, over valid nodes only when the mask matches the grid's
   * shape. A cached range is reused while rangeValid is false; otherwise the grid is scanned and
   * the range cached.
   */
  @Override
  public void writeValues(Extent extent, int pass) {

    try {
      // if the range is not valid and the previously computed range seems OK more or less
      //   return that range
      if (!rangeValid
          && (minValue <= maxValue)) {
        // put the saved value range inside here
        extent.include(minValue);
        extent.include(maxValue);
        return;
      }

      // set the range valid flag to true and continue
      rangeValid = true;

      if (grid == null) {
        return;
      }

      boolean hasValidArray = false;
      if (valid != null) {
        hasValidArray = ( (valid.length == grid.length)
                         && (valid[0].length == grid[0].length));
      }

      // If no node counts, the sentinels stay crossed (1e20 above -1e20) and the extent is left
      // unchanged.
      minValue = 1.E+20f;
      maxValue = -1.E+20f;
      for (int row = 0; row < inlineCount; ++row) {
        for (int col = 0; col < crosslineCount; col++) {
          boolean valid = true;
          if (hasValidArray) {
            valid = this.valid[row][col];
          }
          if (valid) {
            minValue = Math.min(minValue, grid[row][col]);
            maxValue = Math.max(maxValue, grid[row][col]);
          }
        }
      }
      if (minValue <= maxValue) {
        rangeValid = false;
        extent.include(minValue);
        extent.include(maxValue);
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * @return the defaultRadius
   */
  public int getDefaultRadius() {
    return defaultRadius;
  }

  /**
   * Merges per-node accumulators keyed by packed row and column into the regression sums, skipping
   * keys off the grid; sum1 to sum5 go to sumW, sumWX, sumWX2, sumWXY and sumWY. The regression
   * arrays must be allocated first, and fitPlanes resets the fitValid set here and judges validity
   * from count.
   */
  public void addSamples(Map<Long, CellAccumulator> samples) throws Exception {

    try {
      for (Long key: samples.keySet()) {
        CellAccumulator sample = samples.get(key);
        int row = CellAccumulator.unpackRow(key.longValue());
        int column = CellAccumulator.unpackColumn(key);

        if (row < 0 || row >= inlineCount || column < 0 || column >= crosslineCount) {
          continue;
        }

        fitValid[row][column] = true;
        count[row][column] += (float) sample.count;
        sumW[row][column] += sample.sum1;
        sumWX[row][column] += sample.sum2;
        sumWX2[row][column] += sample.sum3;
        sumWXY[row][column] += sample.sum4;
        sumWY[row][column] += sample.sum5;

        maxCount = Math.max(maxCount, (int) count[row][column]);
      }
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Drops every array including grid; paint, writeValues and computeRange then return early, and
   * initGrid or load must run before other use.
   */
  public void releaseArrays() {

    try {
      grid = null;
      weights = null;

      sumValues = null;
      sumWeights = null;
      hasData = null;

      cellSum = null;
      cellValue = null;
      cellWeight = null;
      cellHasData = null;

      count = null;
      sumW = null;
      sumWX = null;
      sumWX2 = null;
      sumWXY = null;
      sumWY = null;
      totalWeight = null;
      fitValid = null;
      slopeX = null;
      intercept = null;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Return the inline index for the given x and y coordinates.
   * @param x The x coordinate
   * @param y The y coordinate
   * @return The inline index
   * @throws Exception
   */
  public int getRowIndex(double x, double y) throws Exception {
    try {
      locate(x, y);
      // This is the inline number itself, not a row of grid; valueAt turns it into a row with
      // (inlineIndex - inlineMin) / inlineStep.
      return inlineIndex;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Return the crossline index for the given x and y coordinates.
   * @param x The x coordinates.
   * @param y The y coordinate.
   * @return The crossline index.
   * @throws Exception
   */
  public int getColumnIndex(double x, double y) throws Exception {
    try {
      locate(x, y);
      // This is the crossline number itself, not a column of grid.
      return crosslineIndex;
    }
    catch (Exception e) {
      ErrorLogger.log(e);
      throw e;
    }
  }

  /**
   * Sets extentX and extentY to the world X and Y range of the grid's cells, widened by margin
   * cells on each side.
   */
  public void getExtents(Extent extentX, Extent extentY, int margin) {
    extentX.reset();
    extentY.reset();
    // Example: margin 1 on 10 rows uses rows -1 and 10, one node beyond each edge.
    for (int row : new int[] { -margin, inlineCount - 1 + margin }) {
      for (int col : new int[] { -margin, crosslineCount - 1 + margin }) {
        extentX.include(getXCoordinate(row, col));
        extentY.include(getYCoordinate(row, col));
      }
    }
  }
}
