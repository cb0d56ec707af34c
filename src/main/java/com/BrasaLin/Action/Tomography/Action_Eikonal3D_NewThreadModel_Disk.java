/*
 * Runs a batched 3D eikonal tomography update that refines a shared TomoModel from first-break
 * picks. run2 filters the project's picks by shot and receiver status, pick size, azimuth and
 * offset, with optional decimation. It splits the accepted picks across TraceWorkers, each
 * buffering its share to its own disk-backed TraceTable. Each iteration starts one WorkerThread
 * per worker to ray-trace every pick and update the model along the ray, then smooths and commits
 * the update between iterations. One extra final pass only measures per-shot and per-receiver
 * residuals and can write offset-based hybrid picks back to the pick session.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Filters.AzimuthFilter;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

// This one uses thread-local buffering to disk...

public class Action_Eikonal3D_NewThreadModel_Disk extends ActionBase {
  
  /**
   * Sets the base-class options: no trace table is needed, logging is on, and errorText holds the
   * action's label.
   */
  public Action_Eikonal3D_NewThreadModel_Disk() {
    super();
    super.finished = true;
    super.errorText = "3D Eikonal model update";
    needsTraceTable = false;
    bufferSize = 512;
    logged = true;
    verbose = false;
  }

  /**
   * Number of TraceWorkers, and so of temporary trace files and threads per iteration; run2
   * divides the pick count by it, so it must be at least 1.
   */
  public int threadCount = 1;
  /**
   * Count of model-updating iterations; run2 adds one more pass that only computes residuals.
   */
  public int iterations = 10;
  /**
   * Picks are kept only when minOffset < offset < maxOffset, both strict; maxOffset / 4 is also
   * the offset where decimation starts.
   */
  public double maxOffset = 12000.0;
  public double minOffset = 0.0;
  /**
   * Offset at which a pick's ray-update weight drops to a quarter of the zero-offset weight (see
   * runSolver).
   */
  public double offsetCorner = 1000.0;
  /**
   * Smoothing step count used from iteration 6 onward; earlier iterations use fixed counts.
   */
  public int smoothRadius = 3;
  
  public boolean resetModel = false;
  /**
   * Name of the pick-session column read as pick times; pickShift is added to each value before
   * the minimum-pick test.
   */
  public String pickVersion = "FBP_User";
  public double pickShift = 0.0;
  
  //---------------------------------------------------------------------------------------
  
  protected class TraceWorker {
    
    /**
     * Holds one thread's share of the picks. addPick buffers them and spills them to a per-worker
     * TraceTable, flush closes it, and runSolver then traces every stored pick through the shared
     * model with this worker's own grid.
     */
    public TraceWorker(int traceId, TomoModel model, int bufferRowCount, String tempDir) {
      try {
        // The file name carries the worker id, so no two workers write to the same temporary trace
        // file.
        traceName = FileUtils.combine(tempDir, "Trace" + Integer.toString(traceId));
        // Big and Small hold the pick-session row index split into two ints, Hybrid is filled only
        // by runSolver when writeBack is on, and Shot and Receiver hold table row indexes rather
        // than ids.
        bigColumn     = buffer.addColumn("Big", DataType.Int);
        smallColumn   = buffer.addColumn("Small", DataType.Int);
        pickColumn    = buffer.addColumn("Pick", DataType.Float);
        hybridColumn  = buffer.addColumn("Hybrid", DataType.Int);
        shotColumn    = buffer.addColumn("Shot", DataType.Int);
        receiverColumn = buffer.addColumn("Receiver", DataType.Int);
        
        trace = new TraceTable(traceName, "Trace", buffer, 1);
        
        this.traceId = traceId;
        this.model = model;
        
        // The grid is private to this worker, while the TomoModel is the one instance passed to
        // every worker.
        grid = model.createGrid();
        RefractionProject project = RefractionProject.getInstance();
        DataTable receiverTable   = project.getReceiverTable();
        DataTable sourceTable     = project.getShotTable();
        // The arrays are indexed by shot or receiver table row, the same indexes that addPick
        // stores. A missing column becomes all zeros; for example, a table without PointDepth
        // gives depth 0 for every point.
        sourceEasting = loadColumn(sourceTable, "Easting", 0.0);
        sourceNorthing = loadColumn(sourceTable, "Northing", 0.0);
        sourceElevation = loadColumn(sourceTable, "Elevation", 0.0);
        sourceDepth = loadColumn(sourceTable, "PointDepth", 0.0);
        receiverEasting = loadColumn(receiverTable, "Easting", 0.0);
        receiverNorthing = loadColumn(receiverTable, "Northing", 0.0);
        receiverElevation = loadColumn(receiverTable, "Elevation", 0.0);
        receiverDepth = loadColumn(receiverTable, "PointDepth", 0.0);
        
      }catch (Exception ex) {
        // If setup fails, the remaining fields stay null and later calls log their own exceptions.
        ErrorLogger.log(ex);
      }
    }
    
    /**
     * Returns one value per table row, using alternate for every row when the column is absent, or
     * null if reading the table throws.
     */
    protected double[] loadColumn(DataTable table, String name, double alternate) {
      try {
        int rowCount = table.getRowCount();
        double[] data = new double[rowCount];
        Arrays.fill(data, alternate);
        
        if (table.hasColumn(name)) {
          int column = table.getColumnIndex(name);
          for (int row=0; row<rowCount; row++) {
            data[row] = table.getDouble(row, column);
          }
        }
        
        return data;
      }catch (Exception ex) {
        ErrorLogger.log(ex);
        return null;
      }
    }
    
    
    
    /**
     * Appends one accepted pick to the in-memory buffer; rows reach disk only when the buffer
     * grows past its threshold or when flush is called.
     */
    public void addPick(float pickValue, int sourceIndex, int receiverIndex, long traceIndex) {
      try {
        // Split the trace index into two int columns...
        long big = traceIndex / 1000000L;
        long small = traceIndex - big * 1000000L;
        int row = buffer.addRow();
        buffer.setInt(row, bigColumn,      (int)big);
        buffer.setInt(row, smallColumn,    (int)small);
        buffer.setInt(row, shotColumn,     sourceIndex);
        buffer.setInt(row, receiverColumn, receiverIndex);
        buffer.setFloat(row, pickColumn, pickValue);
       
        // Once more than 50,000 rows are held, they are appended to the trace and the buffer is
        // emptied, so memory per worker stays bounded.
        if (buffer.getRowCount() > 50000) {
          trace.append(buffer);
          buffer.clear(false);
        }
       
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    /**
     * Writes any rows still buffered and closes the trace; run2 calls it once a worker has
     * received all its picks, before any runSolver pass reads the trace.
     */
    public void flush() {
      try {
        if (buffer.getRowCount() > 0) {
          trace.append(buffer);
          buffer.clear(true);
        }
        trace.close((Logger)null);
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    
    
    
    /**
     * Adds one error to the accumulator for id, creating the accumulator on first use, so each id
     * gets exactly one entry.
     */
    protected void accumulateError(SpatialGrid<TomoModel.Accumulator> entryGrid, int id, float error) {
      try {
        if (!entryGrid.contains(id)) {
          entryGrid.put(new TomoModel.Accumulator(id), id);
        }
        entryGrid.get(id).add(error);
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    /**
     * Adds count, primarySum and secondarySum of each temp entry into target. Entries absent from target are
     * created first.
     */
    public void mergeUpdates(SpatialGrid<TomoModel.Accumulator> target, SpatialGrid<TomoModel.Accumulator> temp) {
      // Entries are summed rather than replaced, so several workers reporting the same shot or
      // receiver row add into one total.
      try {
        ArrayList<TomoModel.Accumulator> entryList = temp.values();
        for (TomoModel.Accumulator entry: entryList) {
          int id = entry.id;
          if (!target.contains(id)) {
            target.put(new TomoModel.Accumulator(id), id);
          }
          TomoModel.Accumulator targetEntry = target.get(id);
          targetEntry.count += entry.count;
          targetEntry.secondarySum += entry.secondarySum;
          targetEntry.primarySum += entry.primarySum;
        }
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    /**
     * Makes one pass over this worker's stored picks for the current iteration. It ray-traces each
     * pick, feeds the misfit back to the model before the final pass, and on the final pass
     * collects per-shot and per-receiver errors.
     */
    public void runSolver() {
      try {
        shotUpdates.clear();
        receiverUpdates.clear();
        
        // smoothMode is 2 in every iteration, and filterWeight drops from 0.5 to 0.4 from
        // iteration 4 on.
        int smoothMode = 2; 
        if (iteration>=4) smoothMode=2;
        if (iteration>=6) smoothMode=2;
        float filterWeight = 0.5F;
        if (iteration>=4) filterWeight=0.4F;
        
        averageError = 0.0;
        errorSum = 0.0;
        // errorCount starts just above zero and then rises by one per pick, so averageError is the
        // mean absolute error of the picks handled so far.
        errorCount = 1.0E-10;
        
        // Picks closer than three model cells skip ray tracing; for example, with 25 m cells, any
        // offset under 75 m.
        double cornerDistance = model.getCellSize() * 3.0;
        
        for (long k=0; k<trace.size(); k++) {
          // An abort ends the pass early; the partial averageError and residuals stay as computed
          // so far.
          if (Action_Eikonal3D_NewThreadModel_Disk.this.aborted) break; // Pop out on user abort...
          // processedCount is never reset, so it counts picks over all iterations, which matches
          // run2's totalSteps of picks × iterations.
          processedCount++;
          
          int sourceIndex   = trace.getInt(k, shotColumn);
          int receiverIndex = trace.getInt(k, receiverColumn);
          float pickValue   = trace.getFloat(k, pickColumn);
          
          double sx = sourceEasting[sourceIndex];
          double sy = sourceNorthing[sourceIndex];
          double sh = sourceElevation[sourceIndex];
          double sz = sourceDepth[sourceIndex];
          
          double gx = receiverEasting[receiverIndex];
          double gy = receiverNorthing[receiverIndex];
          double gh = receiverElevation[receiverIndex];
          double gz = receiverDepth[receiverIndex];
          
          double xd = sx - gx;
          double yd = sy - gy;
          // Adding 0.01 before the square root keeps offset at 0.1 or more even when shot and
          // receiver coincide.
          double offset = Math.sqrt(xd * xd + yd * yd + 0.01);
          
          // Weight by offset to assign more value to shorter offsets...
          double weight = offsetCorner / (offsetCorner + offset);
          // With offsetCorner 1000, an offset of 1000 gives weight 0.5 and offsetWeight 25, and an
          // offset of 9000 gives weight 0.1 and offsetWeight 1. The floor of 0.01 stops far picks
          // from dropping to zero weight.
          double offsetWeight = Math.max(100.0 * weight * weight, 0.01);
          
          double error = 0.0;
          if (offset < cornerDistance) {
            // Short offsets skip the ray tracing...
            error = model.travelTime - pickValue;
          }else {
            // Get the first-arrival travel-time for the shot to receiver...
            model.setupGrid(grid, sx, sy, gx, gy);
            // The source starts at its elevation minus its point depth, and the receiver solve
            // uses its own elevation minus depth.
            grid.initialize((float)(sh - sz));
            grid.solveReceiver((float)(gh - gz), pickValue);
            
            error = grid.travelTime - pickValue;
            
            // The final pass (iteration equal to totalIterations) only measures the model, and a
            // ray with no nodes gives no update.
            if ((iteration < totalIterations) && grid.nodeCount > 0) {
              model.updateAlongRay(grid, pickValue, (float)offsetWeight, smoothMode, filterWeight);
            }
          }
          
          // Residuals are keyed by table row index; run2 later converts them to ShotID and
          // ReceiverID values.
          if (iteration == totalIterations) {
            accumulateError(shotUpdates,     sourceIndex  , (float)error);
            accumulateError(receiverUpdates, receiverIndex, (float)error);
          }
          
          if (writeBack) {
            // The hybrid time is a straight-line time plus this pick's misfit; for example, shift
            // 200, offset 2000 and velocity 20000 give 200 + 100 + error, truncated to an int. It
            // is rewritten each pass, so the final pass's value is the one kept.
            double newPick = writeBackShift + 1000.0 * offset / writeBackVelocity + error;
            trace.setInt(k, hybridColumn, (int)(newPick));
          }
          
          double absError = Math.abs(error);
          errorSum += absError;
          errorCount += 1.0;
          averageError = errorSum / errorCount;
        }
        
        // Prints one line per worker at the end of each pass.
        String msg = String.format("ID = %d      Average error = %f", traceId, averageError);
        System.out.println(msg);
       
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    
    public int traceId;
    public long processedCount = 0;
    public double averageError;
    public double errorSum;
    public double errorCount;
    
    public int hybridColumn;
    public int bigColumn;  //Big part of the trace index
    public int smallColumn; //Small part of the trace index
    public int shotColumn;
    public int receiverColumn;
    public int pickColumn;
    
    public double[] sourceEasting;
    public double[] sourceNorthing;
    public double[] sourceElevation;
    public double[] sourceDepth;
    
    public double[] receiverEasting;
    public double[] receiverNorthing;
    public double[] receiverElevation;
    public double[] receiverDepth;
    
    
    
    public int iteration;
    public int totalIterations;
    
    /**
     * Per-row residual accumulators for the final pass; runSolver clears them at the start of
     * every pass, so only the last pass's values remain.
     */
    public SpatialGrid<TomoModel.Accumulator> shotUpdates = new SpatialGrid<TomoModel.Accumulator>();
    public SpatialGrid<TomoModel.Accumulator> receiverUpdates = new SpatialGrid<TomoModel.Accumulator>();
    
    public String traceName;
    public TraceTable trace;
    
    /**
     * In-memory staging table whose columns are created in the constructor and whose rows are
     * appended to trace in batches.
     */
    public DataTable buffer = new MemoryDataTable();
    public TomoModel model;
    public ModelColumn grid;
    
  }
  
  /**
   * Runs a single runSolver pass for one worker; run2 creates new threads every iteration because
   * a Java Thread cannot be started twice.
   */
  protected class WorkerThread extends Thread {
    
    public WorkerThread(TraceWorker worker) {
      this.worker = worker;
    }
    @Override
    public void run() {
      try {
        worker.runSolver();
      }catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }
    
    protected TraceWorker worker;
  }
  
  //---------------------------------------------------------------------------------------
  
  public boolean useAzimuth = false;
  /**
   * Passed to the AzimuthFilter, which is applied only when useAzimuth is true.
   */
  public double centerX = 0.0;
  public double angle = Math.PI / 4.0;
  
  /**
   * Hybrid write-back needs a FBP_Back3 column in the pick session; run2 turns it off otherwise
   * and raises velocity and shift to at least 100.
   */
  public boolean writeBack = false;
  public double writeBackVelocity = 20000;
  public double writeBackShift = 200;
  
  /**
   * Decimation applies only when decimationFactor is at least 2; otherwise every pick that passes
   * the filters is kept.
   */
  public boolean decimate = false;
  public int decimationFactor = 1;
  
  /**
   * Names the geometry-database table and columns used to build uphole velocity and elevation
   * grids in the model.
   */
  public boolean useUphole = false;
  public String tableName = "";
  public String upholeXColumn = "";
  public String upholeYColumn = "";
  public String upholeElevationColumn = "";
  public String upholeVelocityColumn = "";
  
  //---------------------------------------------------------------------------------------
  
  public TomoModel model;
  
  /**
   * Loads and partitions the picks, runs iterations + 1 solver passes over the worker threads,
   * then stores residuals and optional hybrid picks. It returns false on an early abort or an
   * exception, and true otherwise, including an abort during the iterations.
   */
  @Override
  public boolean run2(ProgressListener observer) {
    try {
      boolean success = true;
      RefractionProject project = RefractionProject.getInstance();
      
      long startTime = System.currentTimeMillis();
      
      // The whole uphole table is read; any failure prints the stack trace and turns uphole
      // handling off for the rest of the run.
      if (useUphole) {
        try {
          Database database = project.getGeometryDatabase();
          String sql = String.format("SELECT * FROM %s", tableName);
          DataTable table = database.queryTable(tableName, sql, 1000000);
          model.loadUpholeColumn("UpholeVelocity", table, upholeXColumn, upholeYColumn, upholeVelocityColumn);
          model.loadUpholeColumn("UpholeElevation", table, upholeXColumn, upholeYColumn, upholeElevationColumn);
        }catch (Exception ex) {
          ex.printStackTrace();
          useUphole = false;
        }
      }

      // The added pass is the residual-only one, so iterations 1..iterations-1 update the model
      // and the last only measures it.
      iterations++;
      
      PickDataSession pickSession = project.getPickStore().getSession();
      int shotColumn = pickSession.getColumnIndex("ShotID");
      int receiverColumn = pickSession.getColumnIndex("ReceiverID");
      int pickColumn = pickSession.getColumnIndex(pickVersion);
      int killedColumn = pickSession.getColumnIndex("Killed");
      
      double chunkSize = iterations * pickSession.size();
      double pickCount = 0.0;
      
      DataTable sourceTable = project.getShotTable();
      IdFilter sourceFilter = project.getShotFilter();
      
      int eastingColumn = sourceTable.getColumnIndex("Easting");
      int northingColumn = sourceTable.getColumnIndex("Northing");
      int elevationColumn = sourceTable.getColumnIndex("Elevation");
      int killedCol = sourceTable.getColumnIndex("Killed");
      
      // -9999 marks a missing PointDepth column; the depth is then taken as 0 when computing
      // offsets.
      int pointDepthColumn = -9999;
      
      if (sourceTable.hasColumn("PointDepth")) {
        pointDepthColumn = sourceTable.getColumnIndex("PointDepth");
      }
      
      DataTable receiverTable = project.getReceiverTable();
      IdFilter receiverFilter = project.getReceiverFilter();
      
      int receiverEastingColumn = receiverTable.getColumnIndex("Easting");
      int receiverNorthingColumn = receiverTable.getColumnIndex("Northing");
      int receiverElevationColumn = receiverTable.getColumnIndex("Elevation");
      int receiverKilled = receiverTable.getColumnIndex("Killed");
      
      
      // Prepare the azimuth filter...
      AzimuthFilter azimuthFilt = new AzimuthFilter();
      // The filter is configured whether or not useAzimuth is set, but it is consulted only when
      // useAzimuth is true.
      azimuthFilt.configure(centerX, angle, true);
     
      writeBack = writeBack && pickSession.hasColumn("FBP_Back3");
      writeBackVelocity = Math.max(writeBackVelocity, 100.0);
      // For example, a shift of 50 becomes 100 and a velocity of 20 becomes 100.
      writeBackShift = Math.max(writeBackShift, 100.0);
      int backColumn = -9999;
      
      if (writeBack) {
        backColumn = pickSession.getColumnIndex("FBP_Back3");
      }
      
      //---------------------------------------------------------------
      
      // Data for worker threads...
      ArrayList<TraceWorker> threadData = new ArrayList<TraceWorker>();
      
      decimate = decimate && decimationFactor >= 2;
      
      // Copy the active pick data to thread-local storage...
      long maximumPicksAllowed = 2000000000L;
      int totalPickCount = 0;
      int validPickCount = 0;
      int currentWorker = 0;
      TraceWorker worker = null;
      int numWorkerPicks = 0;
      int maxPicksPerThread = 0;
      
      // Offsets from maxOffset / 4 upward are decimated; with the default 12000, that means picks
      // at 3000 or more.
      double decimationCutover = maxOffset / 4.0;
      
      // We go through everything twice...
      // 1. For determination of pick count.
      //
      // 2. For loading of the actual picks to
      //    the thread-local data.
      for (int zz=0; zz<=1; zz++) {
        // Both passes apply the same filters and restart the decimation counter, so pass 1 accepts
        // exactly the picks counted in pass 0.
        totalPickCount = 0;
        int decimateCounter = 0;
        
        if (zz==0) {
          observer.setMessage(String.format("Counting valid picks..."));
        }
        
        if (zz==1) {
          observer.setMessage(String.format("Preparing thread data..."));
        }

        for (long k=0; k<pickSession.size() && !Action_Eikonal3D_NewThreadModel_Disk.this.aborted; k++) {
          
          // In the first pass every pick's back column is set to -9999, so picks that are filtered
          // out or not traced keep that marker after write-back.
          if ((backColumn >= 0) && (zz==0)) {
            pickSession.setFloat(k, backColumn, -9999.0F);
          }
          
          // Get the shot and receiver id...
          int shotId = pickSession.getInt(k, shotColumn);
          int receiverId = pickSession.getInt(k, receiverColumn);
          int killed = pickSession.getInt(k, killedColumn);
          
          // Must have both source and receiver...
          if (!sourceFilter.contains(shotId)) continue;
          if (!receiverFilter.contains(receiverId)) continue;
          
          // Shot and receiver ids are turned into table row indexes; these rows index the
          // coordinate arrays and the killed flags.
          int sourceIndex = sourceFilter.getRow(shotId);
          int receiverIndex = receiverFilter.getRow(receiverId);
          
          float pickValue = pickSession.getFloat(k, pickColumn) + (float)pickShift; 
          // The negated comparison also rejects NaN picks; shifted picks below 10 are skipped.
          if (!(pickValue >= 10.0F)) continue;
          if (killed != 0) continue;
          if(sourceTable.getBoolean(sourceIndex, killedCol)) continue;
          if(receiverTable.getBoolean(receiverIndex, receiverKilled)) continue;
          
          // Compute offset...
          double sx = sourceTable.getDouble(sourceIndex, eastingColumn);
          double sy = sourceTable.getDouble(sourceIndex, northingColumn);
          double sh = sourceTable.getDouble(sourceIndex, elevationColumn);
          double sz = 0; 
          if (pointDepthColumn >= 0) sz = sourceTable.getDouble(sourceIndex, pointDepthColumn);
          
          double gx = receiverTable.getDouble(receiverIndex, receiverEastingColumn);
          double gy = receiverTable.getDouble(receiverIndex, receiverNorthingColumn);
          double gh = receiverTable.getDouble(receiverIndex, receiverElevationColumn);
          
          double xd = sx - gx;
          double yd = sy - gy;
          double offset = Math.sqrt(xd * xd + yd * yd + 0.01);
          
          boolean azimuthOk = true;
          // offset is always at least 0.1, so the azimuth test runs whenever useAzimuth is true;
          // the angle is of the shot-minus-receiver vector.
          if (useAzimuth && offset > 0.0) {
            double currentAz = Math.atan2(yd, xd);
            azimuthOk = azimuthFilt.accepts(currentAz);
          }
          if (!azimuthOk) continue;
          
          // Check the offset...
          if (!(offset > minOffset && offset < maxOffset)) continue;
          
          boolean pickAccepted = false;
          
          // Among far picks only, every decimationFactor-th one is kept; for example, with factor
          // 3 the 1st, 4th, 7th and so on far picks are kept.
          if (decimate && !(offset < decimationCutover)) {
            if (decimateCounter % decimationFactor == 0) {
              pickAccepted = zz==1;
              if (zz==0) totalPickCount++;
            }
            decimateCounter++;
          }else {
            pickAccepted = zz==1;
            if (zz==0) totalPickCount++;
          }
          
          // Accept this pick into the current thread data...
          if (pickAccepted) {
            worker.addPick(pickValue, sourceIndex, receiverIndex, k);
            numWorkerPicks++;
            
            // When a worker reaches its quota it is flushed and filling moves to the next worker;
            // the last worker is never advanced past.
            if (numWorkerPicks >= maxPicksPerThread) {
              worker.flush();
              currentWorker++;
              if (currentWorker < threadCount) {
                worker = threadData.get(currentWorker);
              }
              numWorkerPicks = 0;
            }
            
            totalPickCount++;
          }
          
        }
        
        // The last worker used never hits its quota, so it is flushed here.
        if ((zz==1) && (numWorkerPicks >= 1)) {
          worker.flush();
        }

        // After counting, each worker's quota is 20 + total / threadCount; for example, 1,000,000
        // picks over 4 threads gives 250,020, so the first three fill up and the fourth gets the
        // remaining 249,940.
        if (zz==0) {
          // Distribute to different worker threads...
          maxPicksPerThread = 20 + totalPickCount / threadCount;
          for (int k=0; k<threadCount; k++) {
            threadData.add(new TraceWorker(k, model, maxPicksPerThread, getTempPath()));
          }
          currentWorker = 0;
          worker = threadData.get(currentWorker);
        }
        
      }
      
      // Returning here leaves the temporary trace files as written and the model untouched.
      if (Action_Eikonal3D_NewThreadModel_Disk.this.aborted) return false;
      
      System.gc();   
      System.gc();
      if (Action_Eikonal3D_NewThreadModel_Disk.this.aborted) return false;
      
      
      // The extra 1 keeps the progress divisor above zero when no pick was accepted.
      long totalSteps = 1L + (long)totalPickCount * (long)iterations;
      
      if (model.getLog() != null) {
        model.getLog().writeHeader("Begin batch update");
        model.getLog().writeLine("Minimum offset = " + Double.toString(minOffset));
        model.getLog().writeLine("Maximum offset = " + Double.toString(maxOffset));
        model.getLog().writeLine("Offset corner = "  + Double.toString(offsetCorner));
        model.getLog().writeLine("Num threads = "    + Integer.toString(threadCount));
        model.getLog().writeLine("Smooth radius = "  + Integer.toString(smoothRadius));
        model.getLog().writeLine("Pick version = "   + pickVersion);
        
        if (decimate && decimationFactor > 1) {
          model.getLog().writeLine("Decimation = " + Integer.toString(decimationFactor));
        }else {
          model.getLog().writeLine("Picks not decimated");
        }
      }
      
      // Now we actually do something...
      
      SpatialGrid<TomoModel.Accumulator> receiverTotal = new SpatialGrid<TomoModel.Accumulator>();
      SpatialGrid<TomoModel.Accumulator> sourceTotal = new SpatialGrid<TomoModel.Accumulator>();
    
      // An abort stops further iterations, but the current one finishes its model steps before the
      // loop checks again.
      for (int z=1; z<=iterations && !Action_Eikonal3D_NewThreadModel_Disk.this.aborted; z++) {
        observer.setMessage(String.format("Working on iteration %d of %d", z, iterations));
        
        if (z==iterations) {
          observer.setMessage(String.format("Compute residuals: iteration %d of %d", z, iterations));
        }
        model.beginIteration();
        
        long startTime2 = System.currentTimeMillis();
        
        // Workers read these to tell update passes from the final residual pass.
        for (TraceWorker tg: threadData) {
          tg.iteration = z;
          tg.totalIterations = iterations;
        }
        
        if (z < iterations) {
          model.beginIteration();
          
          // The border percentage shrinks by 10 per iteration down to 10; for example, iteration 1
          // gives 90 and iteration 5 gives 50.
          model.borderPercent = 100.0F - 10.0F * z;
          model.borderPercent = Math.max(model.borderPercent, 10.0F);
          
          if (useUphole) {
            model.applyUphole("UpholeElevation", "UpholeVelocity");
          }
        }
        
        ArrayList<WorkerThread> workers = new ArrayList<WorkerThread>();
        
        for (TraceWorker tg: threadData) {
          WorkerThread workerThread = new WorkerThread(tg);
          workers.add(workerThread);
        }
        // All threads run runSolver at the same time against the same TomoModel, each with its own
        // trace and grid.
        for (WorkerThread tg: workers) {
          tg.start();
        }
        for (WorkerThread tg: workers) {
          if (!tg.isAlive()) {
            System.out.println("THREAD NOT ALIVE!?!?!?");
          }
        }
        
        boolean running = true;
        
        // Polls every 100 ms until every worker thread has ended, and reports progress at most
        // about once a second.
        while (running) {
          running = false;
          
          for (WorkerThread tg: workers) {
            running = running || tg.isAlive();
          }
          
          if (running) {
            Thread.sleep(100);
          }
          
          long currentTime = System.currentTimeMillis();
          if (currentTime - startTime2 > 1000L) {
            long count = 0L;
            for (TraceWorker tg: threadData) {
              count += tg.processedCount;
            }
            // Progress is the combined processedCount over all workers against picks × iterations,
            // as a percentage.
            observer.setProgress(100.0 * count / totalSteps);
            startTime2 = currentTime;
          }
        }
        
        if (z < iterations) {
          
          if (!Action_Eikonal3D_NewThreadModel_Disk.this.aborted) {
            
            // The update gets tighter over time: iteration 1 allows scale 0.96 to 1.04, 10
            // smoothing steps and velocity limit 20; iterations 2 to 5 allow 0.985 to 1.015, 8
            // steps and limit 15; from 6 on, 0.995 to 1.005, smoothMode 0, smoothRadius steps and
            // limit 10.
            int smoothSteps = 10;
            int smoothMode = 1;
            
            float scaleLimitA = 1.04F;
            float scaleLimitB = 0.96F;
            float smoothWeight = 0.5F;
            float velocityLimit = 20.0F;
            
            if (z >= 2) {
              scaleLimitA = 1.015F;
              scaleLimitB = 0.985F;
              smoothSteps = 8;
              velocityLimit = 15.0F;
            }
            
            if (z >= 6) {
              scaleLimitA = 1.005F;
              scaleLimitB = 0.995F;
              smoothWeight = 0.5F;
              smoothMode = 0;
              smoothSteps = smoothRadius;
              velocityLimit = 10.0F;
            }
            
            if (z < iterations) {
              model.applyUpdate(smoothSteps, smoothMode, scaleLimitA, scaleLimitB, smoothWeight, iterations, z, velocityLimit);
    
            }
            // With resetModel set, the update is followed by applyUpdate with the model's maximum
            // reflector.
            if (resetModel) {
              model.applyUpdate(model.getMaxReflector());
            }
          }
          
          // In the first two iterations the model is also scaled by 1.01 after the update.
          if (z <= 2) {
            model.scale(1.01F);
          }
          
          if (useUphole) {
            model.applyUphole("UpholeElevation", "UpholeVelocity");
          }
          
          //If not last iteration...
          model.refresh();
          
        } 
        
        // The logged error is the plain mean of the per-worker averages, so each worker counts
        // equally whatever its pick count.
        double errorSum = 0.0;
        for (TraceWorker wt: threadData) {
          errorSum += wt.averageError;
        }
        if (model.getLog() != null) {
          String message = String.format("Iter %d, error = %f", z, errorSum / threadData.size());
          model.getLog().writeLine(message);
        }
        
        // This refresh and commit run after every iteration, including the final residual pass.
        model.refresh();
        model.applyUpdate(model.getMaxReflector());
        
        if (model.getLog() != null) model.getLog().flush();
        
      } // End of iterative solver...

      // Residuals are merged only when the run was not aborted; merging happens here, after every
      // thread has ended, so no worker is still writing its grids.
      model.endBatch();
      if (!aborted) {
        for (TraceWorker wt: threadData) {
          wt.mergeUpdates(receiverTotal, wt.receiverUpdates);
          wt.mergeUpdates(sourceTotal, wt.shotUpdates);
        }
        // The totals are keyed by table row; remapKeys changes them in place to ShotID and
        // ReceiverID values with mean errors.
        model.shotResiduals = remapKeys(sourceTable,   "ShotID",     sourceTotal);
        model.receiverResiduals = remapKeys(receiverTable, "ReceiverID", receiverTotal);
        model.applyUpdate(model.getMaxReflector());  // Commit final model to stable.
        model.complete();
      }
      
      // Write out the hybrid picks...
      if (!aborted && writeBack) {
        // Every trace row of every worker is copied back; rows whose pick was never traced keep
        // the -9999 set during counting.
        try {
          for (int i=0; i<threadData.size(); i++) {
            worker = threadData.get(i);
            for (long k=0; k<worker.trace.size(); k++) {
              int hybrid = worker.trace.getInt(k, worker.hybridColumn);
              long big = worker.trace.getInt(k, worker.bigColumn);
              long small = worker.trace.getInt(k, worker.smallColumn);
              // This rebuilds the pick-session row from its two parts; for example, big 12 and
              // small 345,678 give row 12,345,678.
              long id = big * 1000000L + small;
              
              pickSession.setFloat(id, backColumn, hybrid);
            }
          }
          pickSession.commit(); // Commit to disk...
        }catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      
      if (model.getLog() != null) {
        if (!aborted) {
          model.getLog().writeLine("End batch update");
          long endTime = System.currentTimeMillis();
          // Elapsed milliseconds are converted to whole seconds before formatting.
          String totalTime = NumberFormatter.formatSeconds((int)(endTime - startTime)/1000);
          model.getLog().writeLine("Total time = "+ totalTime);
        }else {
          model.getLog().writeLine("Batch update HALTED");
        }
        model.getLog().flush();
      }
      
      
      // success is never set to false, so any run that reaches this line returns true, even after
      // an abort during the iterations.
      return success;
    }catch (Exception ex) {
      ErrorLogger.log(ex);
      return false;
    }
  }
  
  /**
   * Changes each entry in rawData in place. The id becomes the key column value, both sums become
   * means, and average takes the primarySum mean.
   */
  protected SpatialGrid<TomoModel.Accumulator> remapKeys(DataTable items, 
                                                   String keyName, 
                                                   SpatialGrid<TomoModel.Accumulator> rawData)
  {
    // Each entry's id is taken to be a row index into items; after the key is looked up, that
    // entry object is stored under the new id, so rawData's entries are changed too. On an
    // exception null is returned.
    try {
      SpatialGrid<TomoModel.Accumulator> newData = new SpatialGrid<TomoModel.Accumulator>();
     
      int keyCol = items.getColumnIndex(keyName);
      
      ArrayList<TomoModel.Accumulator> entries = rawData.values();
      for (TomoModel.Accumulator e: entries) {
        e.id = items.getInt(e.id, keyCol);
        e.primarySum /= (double)e.count;
        e.secondarySum /= (double)e.count;
        e.average = e.primarySum;
        newData.put(e, e.id);
      }
      
      return newData;
    }catch (Exception ex) {
      ErrorLogger.log(ex);
      return null;
    }
  }
}
