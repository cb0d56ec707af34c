/*
 * Builds a smoothed model of first-break time against offset over a map grid and uses it to shift
 * traces. Picks are binned by the grid node nearest each location and by offset, and each offset
 * bin fits a curve through its picks. valueAt blends the fits of nearby bins within one cell, and
 * weightedAverage blends those cell values by map distance; applyCorrections and estimateVelocity
 * both read that blend. valueAt leaves hasData and weightSum on the cell, and weightedAverage
 * reads them right after each call.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.DataType;
import com.PecosCore.geometry.CellIndex;
import com.PecosCore.model.Model;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.processing.CurveFit;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class OffsetGrid extends ActionBroadcaster implements Model
{
  /**
   * One offset bin: offset is the bin center, and fit holds the picks added to it.
   */
  public static class TimeSample
  {
    public double offset;

    public CurveFit fit = new CurveFit();

    public TimeSample(double offset)
    {
      this.offset = offset;
    }

    public void addPoint(double offset, double firstBreak)
    {
      fit.addPoint(offset, firstBreak);
    }

    public void setTime(double time)
    {
    }
  }

  public static class OffsetCell
  {
    public double x;
    public double y;
    public double binSize = 1000;
    public int index;
    public int level;
    public ArrayList<TimeSample> samples = new ArrayList<TimeSample>();

    public OffsetCell(double x, double y, double maxOffset, double binSize)
    {
      this.x = x;
      this.y = y;
      this.binSize = binSize;
      // Bins are centered at steps of binSize, starting at half a binSize: maxOffset 30000 and
      // binSize 1000 give 30 bins, 500 through 29500.
      for (double offset = 0.5 * this.binSize; offset <= maxOffset; offset += this.binSize) samples.add(new TimeSample(offset));
    }

    public OffsetCell(RandomAccessFile raf) throws Exception
    {
      try
      {
        // The layout read is: magic int, version int, x, y and binSize doubles, a bin count, then
        // one offset double per bin.
        int magic = raf.readInt();
        if (magic != 6647433) throw new Exception("magic != 6647433");

        int version = raf.readInt();
        if (version != 1000) throw new Exception("bad version");

        this.x = raf.readDouble();
        this.y = raf.readDouble();
        this.binSize = raf.readDouble();
        int sampleCount = raf.readInt();
        for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++)
        {
          double offset = raf.readDouble();
          TimeSample s = new TimeSample(offset);
          samples.add(s);
        }
        // Bins read from the stream start with no picks; refresh then solves each fit.
        refresh();
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
        // Rethrown after logging so that the caller knows the cell was not built.
        throw ex;
      }
    }

    public void refresh()
    {
      try
      {
        for (TimeSample s : samples)
        {
          // An exception here stops the solving of the remaining bins in this cell.
          s.fit.solve();
        }
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
      }
    }

    public void saveTo(RandomAccessFile raf)
    {

    }

    /**
     * Side outputs of the most recent valueAt call, read by OffsetGrid.weightedAverage.
     */
    public boolean hasData = false;
    public double weightSum = 0;

    // searches outward from the offset bin for the nearest solved fits on either side
    public double valueAt(double offset) throws Exception
    {
      try
      {
        double value = 0;
        hasData = false;
        weightSum = 0;

        // Truncated division gives the bin that holds the offset, the same index that addValue
        // uses.
        int closestIndex = (int) (offset / binSize);
        boolean done = false;
        // Searches up to four bins away on each side and stops at the first distance where any
        // solved fit exists. At level 0 both branches hit the same bin, which counts it twice
        // without changing the ratio.
        for (int levelIndex = 0; levelIndex < 5 && !done; levelIndex++)
        {
          int levelPlus = closestIndex + levelIndex;
          if (levelPlus >= 0 && levelPlus < samples.size())
          {
            TimeSample s = samples.get(levelPlus);
            if (!s.fit.isSolved()) s.fit.solve();
            if (s.fit.isSolved())
            {
              // The weight is the fit's weight divided by 0.2 plus the bin distance: 5 times at
              // distance 0 and about 0.83 times at distance 1.
              double weight = 1.0 / (0.2 + Math.abs(levelPlus - closestIndex)) * s.fit.weight;
              // Evaluated at the requested offset, not at the bin center.
              double sampleValue = s.fit.evaluate(offset);

              hasData = true;
              value += weight * sampleValue;
              weightSum += weight;
              done = true;
            }
          }

          int levelMinus = closestIndex - levelIndex;
          if (levelMinus >= 0 && levelMinus < samples.size())
          {
            TimeSample s = samples.get(levelMinus);
            if (!s.fit.isSolved()) s.fit.solve();
            if (s.fit.isSolved())
            {
              double weight = 1.0 / (0.2 + Math.abs(levelMinus - closestIndex)) * s.fit.weight;
              double sampleValue = s.fit.evaluate(offset);

              hasData = true;
              value += weight * sampleValue;
              weightSum += weight;
              done = true;
            }
          }
        }

        // Returns 0, with hasData false, when no solved fit lies within four bins.
        if (!hasData) return 0;
        return value / weightSum;
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
        throw ex;
      }
    }

    public void noteValue(double x, double y)
    {
    }

    public void addValue(double offset, double value)
    {
      try
      {
        // Offsets past the last bin are dropped, and non-positive values are ignored.
        int index = (int) (offset / this.binSize);
        if (index >= this.samples.size()) return;
        if (value > 0) this.samples.get(index).addPoint(offset, value);
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
      }
    }
  }

  public double maxOffset = 30000;
  public double binSize = 1000;
  public double gridSpacing = 5000;

  /**
   * Holds the same cells as cellMap, in creation order; weightedAverage iterates this list.
   */
  protected ArrayList<OffsetCell> cells = new ArrayList<OffsetCell>();
  /**
   * Reused lookup key that is mutated on each getCell call; a fresh CellIndex is stored in the
   * map, because a key mutated after insertion would no longer be found.
   */
  protected CellIndex lookupKey = new CellIndex(0);

  public OffsetGrid(double gridSpacing, double maxOffset, double binSize)
  {
    this.maxOffset = maxOffset;
    this.binSize = binSize;
    this.gridSpacing = gridSpacing;
  }

  public HashMap<CellIndex, OffsetCell> cellMap = new HashMap<CellIndex, OffsetCell>();

  public void clear()
  {
    cellMap.clear();
    cells.clear();
  }

  protected OffsetCell getCell(double x, double y)
  {
    try
    {
      // Rounds to the nearest grid node: x 12400 with spacing 5000 gives 2.98, cast to 2, so the
      // cell sits at x 10000. When x/gridSpacing is below -0.5, the cast truncates toward zero.
      int cx = (int) (0.5 + x / gridSpacing);
      int cy = (int) (0.5 + y / gridSpacing);

      lookupKey.set(cx, cy);
      if (!cellMap.containsKey(lookupKey))
      {
        CellIndex key = new CellIndex(cx, cy);
        OffsetCell cell = new OffsetCell(cx * gridSpacing, cy * gridSpacing, maxOffset, binSize);
        cellMap.put(key, cell);
        cells.add(cell);
      }
      return cellMap.get(lookupKey);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    // Reached only after an exception; addValue then fails on the null and logs it.
    return null;
  }

  public void addValue(double cdpX, double cdpY, double offset, double firstBreak, boolean doRefresh)
  {
    try
    {
      OffsetCell cell = getCell(cdpX,cdpY);
      cell.addValue(offset, firstBreak);
      // refresh re-solves every bin of the cell, not only the bin that changed.
      if(doRefresh) cell.refresh();
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  public void refreshAll()
  {
    try
    {
      for(OffsetCell cell : this.cells)
      {
        cell.refresh();
      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  public void applyCorrections(DataSet dataSet, boolean averageShotAndReceiver) throws Exception
  {
    try
    {
      // With no cells or no traces, nothing is shifted and no IMTREND column is added.
      if(cellMap.size()<1) return;
      if(dataSet.getTraceCount()<1) return;
      int shotEasting = dataSet.getHeaderTable().findColumn("Shot", "Easting");
      int shotNorthing = dataSet.getHeaderTable().findColumn("Shot", "Northing");
      int recvEasting = dataSet.getHeaderTable().findColumn("Receiver", "Easting");
      int recvNorthing = dataSet.getHeaderTable().findColumn("Receiver", "Northing");
      int posColumn = dataSet.getHeaderTable().findColumn("Trace", "Offset");
      // IMTREND receives the shift amount applied to each trace.
      int imTrendColumn = dataSet.getHeaderTable().addColumn("Trace", "IMTREND", DataType.Float);

      for (int traceNo = 0; traceNo < dataSet.getTraceCount(); traceNo++)
      {
        Trace trace = dataSet.getTrace(traceNo);
        double offset = trace.getHeaders().getDouble(posColumn);

        double sx = trace.getHeaders().getDouble(shotEasting);
        double sy = trace.getHeaders().getDouble(shotNorthing);
        double gx = trace.getHeaders().getDouble(recvEasting);
        double gy = trace.getHeaders().getDouble(recvNorthing);
        double px = 0.5 * (sx + gx);
        double py = 0.5 * (sy + gy);

        // Midpoint estimate; with averaging on, it is averaged equally with the shot and receiver
        // estimates, so 120, 110 and 130 give 120.
        float correction = this.weightedAverage(px,py,(float)offset,true);
        if(averageShotAndReceiver)
        {
          float correctionS = this.weightedAverage(sx, sy, (float) offset, true);
          float correctionG = this.weightedAverage(gx, gy, (float) offset, true);
          correction = (correction+correctionS+ correctionG)/3.0f;
          trace.getData().shift(-correction);
          trace.getHeaders().setDouble(imTrendColumn, (double) correction);
        }
        else
        {
          trace.getData().shift(-correction);
          trace.getHeaders().setDouble(imTrendColumn, (double) correction);
        }
      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  public void accumulate(DataSet dataSet, boolean averageArrivals) throws Exception
  {
    try
    {
      if (dataSet.getTraceCount() < 1) return;

      int shotEasting = dataSet.getHeaderTable().findColumn("Shot", "Easting");
      int shotNorthing = dataSet.getHeaderTable().findColumn("Shot", "Northing");
      int recvEasting = dataSet.getHeaderTable().findColumn("Receiver", "Easting");
      int recvNorthing = dataSet.getHeaderTable().findColumn("Receiver", "Northing");
      int posColumn = dataSet.getHeaderTable().findColumn("Trace", "Offset");

      int fbpUser = dataSet.getHeaderTable().findColumn("Trace", "FBP_User");
      for (int traceNo = 0; traceNo < dataSet.getTraceCount(); traceNo++)
      {
        Trace trace = dataSet.getTrace(traceNo);
        double firstBreak = trace.getHeaders().getDouble(fbpUser);
        // Written as negated comparisons so that NaN picks are skipped too; only picks strictly
        // between 4 and 20000 are kept.
        if(!(firstBreak > 4)) continue;
        if(!(firstBreak < 20000)) continue;
        double offset = trace.getHeaders().getDouble(posColumn);

        double shotX = trace.getHeaders().getDouble(shotEasting);
        double shotY = trace.getHeaders().getDouble(shotNorthing);
        double recvX = trace.getHeaders().getDouble(recvEasting);
        double recvY = trace.getHeaders().getDouble(recvNorthing);

        double avgX = 0.5*(shotX + recvX);
        double avgY = 0.5*(shotY + recvY);

        // Every pick goes to the midpoint cell; with averageArrivals it also fills the cells at
        // the receiver and the shot, which applyCorrections can sample when it averages.
        addValue(avgX,avgY,offset,firstBreak,true);
        if(averageArrivals)
        {
          addValue(recvX, recvY, offset, firstBreak, true);
          addValue(shotX, shotY, offset, firstBreak, true);
        }
      }
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  public float estimateVelocity(double x, double y, float offset) throws Exception
  {
    try
    {
      // Finite difference over offsets 2% either side: offset 10000 gives 9800 and 10200, and a
      // time difference of 200 gives 1000·400/200 = 2000, clamped to 100..35000.
      float offset1 = Math.max(0.98f*offset,0);
      float offset2 = 1.02f*offset;
      float t1 = this.weightedAverage(x,y,offset1,true);
      float t2 = this.weightedAverage(x,y,offset2,true);
      // Non-increasing time yields 30000; this includes offset 0, where both points coincide.
      if(t2<=t1) return 30000;
      return Math.max(Math.min(1000*(offset2-offset1)/(t2-t1),35000),100);
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  public float weightedAverage(double midpointX, double midpointY, float offset, boolean refresh) throws Exception
  {
    try
    {
      double average = 0;
      // Starts just above zero so that the division stays finite.
      double weightSum = 1e-80;
      int countUsed = 0;
      for (OffsetCell cell : cells)
      {
        // hasData and weightSum, read below, are set by this call, so the two must stay adjacent.
        double value = cell.valueAt(offset);
        if (cell.hasData)
        {
          countUsed += 1;
          // Distance is scaled by 0.001, so a cell 2000 units away has squared distance 4 and
          // weight factor 1/(1+16) = 1/17, times that cell's weightSum. Every cell with data
          // contributes, with no distance cutoff.
          double dx = 0.001 * (midpointX - cell.x);
          double dy = 0.001 * (midpointY - cell.y);
          double distanceSquared = dx * dx + dy * dy;
          double weight = 1.0 / (1 + distanceSquared * distanceSquared) * cell.weightSum;
          average += weight * value;
          weightSum += weight;
        }
      }
      if (countUsed < 1) return 0;
      return (float) (average / weightSum);
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }
}
