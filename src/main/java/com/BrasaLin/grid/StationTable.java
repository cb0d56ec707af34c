/*
 * Keeps a station table's columns in plain arrays indexed by row, filled either by allocate or
 * from a DataTable whose required id, Northing, Easting and Elevation columns are read and whose
 * optional columns default to zero or false. Per-branch values (velocity, dt, anisotropy, uphole
 * and water-bottom corrections) live in separate [row][branch] arrays that stay null until
 * loadTables fills them. loadTables, copyDt and copyVelocities all match caller rows to table rows
 * by trace id through rowIndexOf, which builds its id-to-row lookup on first use. computeDt,
 * enforceMonotonic, addDtShift and the clear methods then read or edit the loaded branch arrays in
 * place.
 */
package com.BrasaLin.grid;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;

/**
 * StationTable
 * Stores the data of a station table in arrays for quick lookup of
 * various grid values such as velocity, dt, etc...
 */
public class StationTable
{
  /**
   * Number of rows, set only by allocate; it sizes every per-row array and the first dimension of
   * each branch array.
   */
  int rowCount;
  double[] easting, northing, elevation;
  float[] pointDepth;
  boolean[] killed;
  int[] traceIds;

  /**
   * Indexed [row][branch] with maxBranch + 1 entries per row; allocated only by loadTables, so
   * every branch getter, setter and edit method needs loadTables to have run first.
   */
  float[][] velocity, dtValues, anisAzimuth, anisMagnitude;
  public float[][] upholeCorrection, waterBottomCorrection;

  float[] upholeTime, waterDepth;

  /**
   * Highest branch index in use, so valid branches run from 0 to maxBranch inclusive.
   */
  int maxBranch;

  /**
   * Lookup from trace id to row index, built on the first rowIndexOf call and discarded by
   * allocate so it is rebuilt for the new ids.
   */
  transient int[] idIndex;

  public int getMaxBranch()
  {
    return maxBranch;
  }

  public float[][] getVelocity()
  {
    return velocity;
  }

  public float[][] getDt()
  {
    return dtValues;
  }

  public float[] getPointDepth()
  {
    return pointDepth;
  }

  public float[] getUpholeTime()
  {
    return upholeTime;
  }

  public float[] getWaterDepth()
  {
    return waterDepth;
  }

  public double[] getEasting()
  {
    return easting;
  }

  public double[] getNorthing()
  {
    return northing;
  }

  public boolean[] getKilled()
  {
    return killed;
  }

  public int[] getTraceIds()
  {
    return traceIds;
  }

  public StationTable()
  {
    rowCount = 0;
    easting = null;
    northing = null;
    elevation = null;
    pointDepth = null;
    killed = null;
    traceIds = null;
    velocity = null;
    dtValues = null;
    anisAzimuth = null;
    anisMagnitude = null;
    upholeCorrection = null;
    waterBottomCorrection = null;

    upholeTime = null;
    waterDepth = null;

    maxBranch = 0;

    idIndex = null;
  }

  /**
   * Creates zeroed per-row arrays for size rows; the branch arrays remain null until loadTables.
   */
  public StationTable(int size)
  {
    maxBranch = 0;
    idIndex = null;

    allocate(size);
  }

  /**
   * Replaces every per-row array with a new zeroed one but leaves the branch arrays and maxBranch
   * as they were.
   */
  final void allocate(int size)
  {
    rowCount = size;
    easting = new double[size];
    northing = new double[size];
    elevation = new double[size];
    pointDepth = new float[size];
    traceIds = new int[size];
    killed = new boolean[size];
    idIndex = null;

    upholeTime = new float[size];
    waterDepth = new float[size];
  }

  /**
   * Required columns are looked up directly, optional ones only after hasColumn confirms them; any
   * failure is logged and rethrown to the caller.
   */
  public StationTable(DataTable table) throws Exception
  {
    try {
      maxBranch = 0;
      idIndex = null;

      // The id column is named after the table, so a table named "Shot" is read through its
      // "ShotID" column.
      int idColumn = table.getColumnIndex(table.getName() + "ID");
      int northingColumn = table.getColumnIndex("Northing");
      int eastingColumn = table.getColumnIndex("Easting");
      int elevationColumn = table.getColumnIndex("Elevation");

      //optional columns
      int killedColumn = -1, pointDepthColumn = -1, upholeColumn = -1, waterDepthColumn = -1;

      if (table.hasColumn("Killed"))
      {
        killedColumn = table.getColumnIndex("Killed");
      }

      if (table.hasColumn("PointDepth"))
      {
        pointDepthColumn = table.getColumnIndex("PointDepth");
      }

      if (table.hasColumn("UpholeTime"))
      {
        upholeColumn = table.getColumnIndex("UpholeTime");
      }

      if (table.hasColumn("WaterDepth"))
      {
        waterDepthColumn = table.getColumnIndex("WaterDepth");
      }

      // get the row count

      int rows = table.getRowCount();
      allocate(rows);

      for (int i = 0; i < rows; i++)
      {
        int traceId = table.getInt(i, idColumn);
        double easting = table.getDouble(i, eastingColumn);
        double northing = table.getDouble(i, northingColumn);
        double elevation = table.getDouble(i, elevationColumn);

        // These defaults are kept for rows when the matching optional column is absent.
        float pointDepth = 0.0f, upholeTime = 0.0f, waterDepth = 0.0f;
        boolean killed = false;

        if (pointDepthColumn >= 0)
        {
          pointDepth = table.getFloat(i, pointDepthColumn);
        }
        
        if (killedColumn >= 0)
        {
          killed = table.getBoolean(i, killedColumn);
        }
        
        if (upholeColumn >= 0)
        {
          upholeTime = table.getFloat(i, upholeColumn);
        }
        
        if (waterDepthColumn >= 0)
        {
          waterDepth = table.getFloat(i, waterDepthColumn);
        }

        this.easting[i] = easting;
        this.northing[i] = northing;
        this.elevation[i] = elevation;

        this.pointDepth[i] = pointDepth;
        this.upholeTime[i] = upholeTime;
        this.waterDepth[i] = waterDepth;

        this.killed[i] = killed;
        traceIds[i] = traceId;
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  /**
   * Returns the table row holding traceId, or -1 when the id is unknown or lies outside the lookup
   * array.
   */
  public int rowIndexOf(int traceId)
  {
    // The lookup is an array sized by the largest id, filled with -1 and then given each row's
    // index; with ids {5, 2, 7} it has length 8, idIndex[5] = 0, idIndex[2] = 1, idIndex[7] = 2,
    // and every other slot is -1. When an id repeats, the later row overwrites the earlier one.
    if (idIndex == null)
    {
      //build the index from trace id to row index
      int max = 0;
      for (int i = 0; i < rowCount; i++)
      {
        int tid = traceIds[i];

        if (tid >= max)
        {
          max = tid;
        }
      }

      // Adding one makes the largest id itself a valid index into the lookup.
      max++;

      idIndex = new int[max];

      for (int i = 0; i < max; i++)
      {
        idIndex[i] = -1;
      }

      for (int i = 0; i < rowCount; i++)
      {
        int tid = traceIds[i];

        idIndex[tid] = i;
      }
    }

    // Ids beyond the array end return -1 instead of throwing, so callers such as loadTables can
    // report them by id.
    if (traceId >= 0 && traceId < idIndex.length)
    {
      return idIndex[traceId];
    }
    else
    {
      return -1;
    }
  }

  public double getEastingAt(int i)
  {
    return easting[i];
  }

  public void setEastingAt(int i, double value)
  {
    easting[i] = value;
  }

  public double getNorthingAt(int i)
  {
    return northing[i];
  }

  public void setNorthingAt(int i, double value)
  {
    northing[i] = value;
  }

  public double getElevationAt(int i)
  {
    return elevation[i];
  }

  public void setElevationAt(int i, double value)
  {
    elevation[i] = value;
  }

  public float getPointDepthAt(int i)
  {
    return pointDepth[i];
  }

  public void setPointDepthAt(int i, float value)
  {
    pointDepth[i] = value;
  }

  public float getWaterDepthAt(int i)
  {
    return waterDepth[i];
  }

  public void setWaterDepthAt(int i, float value)
  {
    waterDepth[i] = value;
  }

  public float getUpholeTimeAt(int i)
  {
    return upholeTime[i];
  }

  public void setUpholeTimeAt(int i, float value)
  {
    upholeTime[i] = value;
  }

  public int getTraceId(int i)
  {
    return traceIds[i];
  }

  public void setTraceId(int i, int value)
  {
    traceIds[i] = value;
  }

  public boolean isKilledAt(int i)
  {
    return killed[i];
  }

  public void setKilledAt(int i, boolean value)
  {
    killed[i] = value;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  /**
   * Arguments come as branch then row, while storage is [row][branch]; the same swap holds for
   * every branch accessor below.
   */
  public float getVelocityAt(int branchIndex, int traceIndex)
  {
    return velocity[traceIndex][branchIndex];
  }

  public void setVelocityAt(int branchIndex, int traceIndex, float value)
  {
    velocity[traceIndex][branchIndex] = value;
  }

  public float getDtAt(int branchIndex, int traceIndex)
  {
    return dtValues[traceIndex][branchIndex];
  }

  public void setDtAt(int branchIndex, int traceIndex, float value)
  {
    dtValues[traceIndex][branchIndex] = value;
  }

  /**
   * Without anisotropy the stored dt is returned unchanged; with it, dt0 + mag * cos(2 * (azimuth
   * - az)) is returned, so the term repeats every half turn. Angles are in radians as Math.cos
   * expects; for mag 2 the result is dt0 + 2 when azimuth equals az and dt0 - 2 a quarter turn
   * away.
   */
  public float computeDt(int branchIndex, int traceIndex, double azimuth, boolean useAnisotropy, boolean allowVertical)
  {
    if (!useAnisotropy)
    {
      return dtValues[traceIndex][branchIndex];
    }

    float dt0 = dtValues[traceIndex][branchIndex];
    float az = anisAzimuth[traceIndex][branchIndex];
    float mag = anisMagnitude[traceIndex][branchIndex];

    return dt0 + (float) (mag * Math.cos(2.0 * (azimuth - az)));
  }

  /**
   * Input rows are matched to table rows by id, so their order may differ from the table's. The id
   * count must equal rowCount and every id must already exist. Branch arrays are reallocated,
   * zeroed, when still null or when pmaxBranch differs from maxBranch; otherwise they are
   * overwritten in place.
   * Each input row needs at least pmaxBranch + 1 entries.
   */
  public void loadTables(int pmaxBranch, int[] traceIds, float[][] vel, float[][] dt,
          float[][] dtAnisAz, float[][] dtAnisMag, float[][] upholeCorrection,
          float[][] waterBottomCorrection) throws Exception
  {
    // Each input array is checked for null first, so the thrown message names the missing
    // argument.
    try {
      if (traceIds == null) {
        throw new Exception("null ids");
      }

      if (vel == null) {
        throw new Exception("null vel");
      }

      if (dt == null) {
        throw new Exception("null dt");
      }

      if (dtAnisAz == null) {
        throw new Exception("null dtAnisAz");
      }

      if (dtAnisMag == null) {
        throw new Exception("null dtAnisMag");
      }

      if (upholeCorrection == null) {
        throw new Exception("null upholeCorrection");
      }

      if (waterBottomCorrection == null) {
        throw new Exception("null waterBottomCorrection");
      }

      //check array sizes
      int inRowCount = traceIds.length;

      // Every table row must be supplied, since the counts have to match exactly.
      if (inRowCount != rowCount) {
        throw new Exception("row count mismatch : source row count = "
                + Integer.toString(rowCount) + " arg row count = " + Integer.toString(inRowCount));
      }

      if (this.maxBranch != pmaxBranch || velocity == null) {
        //allocate the new branch counts
        this.maxBranch = pmaxBranch;
        
        // All six branch arrays are replaced together, so each stays rowCount by maxBranch + 1.
        velocity = new float[rowCount][this.maxBranch + 1];
        dtValues = new float[rowCount][this.maxBranch + 1];

        anisAzimuth = new float[rowCount][this.maxBranch + 1];
        anisMagnitude = new float[rowCount][this.maxBranch + 1];

        this.upholeCorrection = new float[rowCount][this.maxBranch + 1];
        this.waterBottomCorrection = new float[rowCount][this.maxBranch + 1];
      }

      for (int i = 0; i < inRowCount; i++) {
        int id = traceIds[i];
        // Input row i may sit at any table row; index is where its values are stored.
        int index = rowIndexOf(id);

        if (index < 0) {
          throw new Exception("could not find row index for id " + Integer.toString(id));
        }

        // The bound is inclusive, so each input row must hold pmaxBranch + 1 values.
        for (int branchIndex = 0; branchIndex <= pmaxBranch; branchIndex++) {
          float vel1 = vel[i][branchIndex];
          float dt1 = dt[i][branchIndex];
          float dtAnisAz1 = dtAnisAz[i][branchIndex];
          float dtAnisMag1 = dtAnisMag[i][branchIndex];
          float upholeCorrection1 = upholeCorrection[i][branchIndex];
          float waterBottomCorrection1 = waterBottomCorrection[i][branchIndex];

          velocity[index][branchIndex] = vel1;
          dtValues[index][branchIndex] = dt1;
          anisAzimuth[index][branchIndex] = dtAnisAz1;
          anisMagnitude[index][branchIndex] = dtAnisMag1;
          this.upholeCorrection[index][branchIndex] = upholeCorrection1;
          this.waterBottomCorrection[index][branchIndex] = waterBottomCorrection1;
        }
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  /**
   * Writes the stored dt values back into the caller's rows in the caller's order, matched by id,
   * after checking that branch equals maxBranch and that each caller row's coordinates equal the
   * stored ones. dt[i] must hold branch + 1 entries.
   */
  public void copyDt(int branch, int[] ids, float[][] dt, double eastings[], double northings[]) throws Exception {
    int w = ids.length;

    if (w != rowCount) {
      throw new Exception("row count mismatch : id rows : "
              + Integer.toString(w) + " table rows " + Integer.toString(rowCount));
    }

    if (this.maxBranch != branch) {
      throw new Exception("Max branch error");
    }

    for (int i = 0; i < w; i++) {
      int id = ids[i];
      int index = rowIndexOf(id);

      if (index < 0) {
        throw new Exception("could not find row index for id " + Integer.toString(id));
      }


      double easting1 = eastings[i];
      double northing1 = northings[i];
      double easting2 = this.easting[index];
      double northing2 = this.northing[index];

      // Coordinates are compared with exact double equality, so any rounding difference in the
      // caller's values raises the error.
      if (easting1 != easting2 || northing1 != northing2) {
        throw new Exception("coordinate error dt");
      }

      for (int bi = 0; bi <= branch; bi++) {
        float value = dtValues[index][bi];
        dt[i][bi] = value;
      }
    }
  }

  /**
   * Same id matching, coordinate check and branch rule as copyDt, applied to the velocity array.
   */
  public void copyVelocities(int branch, int[] ids, float[][] vel, double eastings[], double northings[]) throws Exception {
    int w = ids.length;

    if (w != rowCount) {
      throw new Exception("row count mismatch : id rows : "
              + Integer.toString(w) + " table rows " + Integer.toString(rowCount));
    }

    if (this.maxBranch != branch) {
      throw new Exception("Max branch error");
    }

    for (int i = 0; i < w; i++) {
      int id = ids[i];
      int index = rowIndexOf(id);

      if (index < 0) {
        throw new Exception("could not find row index for id " + Integer.toString(id));
      }


      double easting1 = eastings[i];
      double northing1 = northings[i];
      double easting2 = this.easting[index];
      double northing2 = this.northing[index];

      if (easting1 != easting2 || northing1 != northing2) {
        throw new Exception("coordinate error vels");
      }

      for (int bi = 0; bi <= branch; bi++) {
        float value = velocity[index][bi];
        vel[i][bi] = value;
      }
    }
  }

  /**
   * Adds shift to one branch column across every row; index is a branch index, not a row, and the
   * shift is narrowed to float before adding.
   */
  public void addDtShift(int index, double shift) throws Exception
  {
    try {
      for (int i = 0; i < rowCount; i++) {
        dtValues[i][index] = dtValues[i][index] + (float) shift;
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  /**
   * Walks each row from branch 2 upward and raises any dt less than one above the branch before
   * it; branches 0 and 1 are not compared. Because the walk is in increasing order, a raise
   * carries forward: a row with branch 1 to 3 values 10, 10.5, 9 becomes 10, 11, 12, and the
   * method returns true.
   */
  public boolean enforceMonotonic() throws Exception {
    boolean found = false;

    try {
      for (int i = 0; i < rowCount; i++) {
        for (int branch = 2; branch <= maxBranch; branch++) {
          double minDt = dtValues[i][branch - 1];

          if (dtValues[i][branch] < minDt + 1) {
            dtValues[i][branch] = dtValues[i][branch - 1] + 1;
            found = true;
          }
        }
      }

    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }

    return found;
  }

  /**
   * Zeroes branches 0 to maxBranch for every row; the array has to be allocated by loadTables
   * first, otherwise the error is logged and rethrown.
   */
  public void clearWaterBottomCorrection() throws Exception
  {
    try {
      for (int branchIndex = 0; branchIndex <= maxBranch; branchIndex++) {
        for (int i = 0; i < rowCount; i++) {
          waterBottomCorrection[i][branchIndex] = 0.0f;
        }
      }

    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }
  }

  /**
   * Same as clearWaterBottomCorrection, applied to the uphole correction array.
   */
  public void clearUpholeCorrection() throws Exception
  {
    try {
      for (int branchIndex = 0; branchIndex <= maxBranch; branchIndex++) {
        for (int i = 0; i < rowCount; i++) {
          upholeCorrection[i][branchIndex] = 0.0f;
        }
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
      throw ex;
    }
  }
  
}
