/*
 * Updates a 3D tomography model from first-break picks by repeated travel-time fitting across
 * worker threads. run2 scans the pick session twice. The first pass counts the picks that pass the
 * filters, and the second writes them into one disk-backed TraceTask bucket per thread. Each
 * iteration copies the main model's node values into every task's model, runs one TraceThread per
 * task, polls until all finish, then merges the task models back and rescales and saves the
 * result. A final extra iteration only measures residuals, which become per-shot and per-receiver
 * statistics and, optionally, back-pick times written to the pick session. Tasks read the action's
 * aborted, updateBackPicks, offsetCorner, baseTime and distanceScale fields, and they share the
 * project's shot and receiver tables.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.Filters.AzimuthFilter;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.database.Database;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * This action updates the 3D tomography model.
 */

public class Action_Eikonal_DiskBased extends ActionBase {

    /**
     * Constructor sets the default text In the action.
     */
    public Action_Eikonal_DiskBased() {
        super();

        // This action works from the pick session and its own temporary trace tables, so it does
        // not request a trace table from ActionBase.
        finished = true;
        errorText = "3D Eikonal model update";
        needsTraceTable = false;
        bufferSize = 512;

        // Use log by default
        logged = true;
        verbose = false;


    }

    /**
     * Number of TraceTask buckets and threads. It must be at least 1, because run2 divides the
     * valid pick count by it to size each bucket.
     */
    public int numThreads = 2;
    /**
     * run2 adds one to this field before iterating. With the default 10, iterations 1 to 10 update
     * the model and iteration 11 only computes residuals.
     */
    public int iterations = 10;
    /**
     * A pick is kept only if its horizontal offset is strictly between minOffset and maxOffset. A
     * quarter of maxOffset is also the distance beyond which decimation applies.
     */
    public double maxOffset = 12000.0d;
    public double minOffset = 0.0d;
    /**
     * Sets the confidence weight 100 * (c / (c + offset))^2. With c = 1000, an offset of 0 gives
     * about 100, an offset of 1000 gives 25, and an offset of 3000 gives 6.25.
     */
    public double offsetCorner = 1000.0;
    public int smoothRadius = 3;
    public boolean computeResiduals = false;
    /**
     * Name of the pick-session column that holds the pick times used for fitting.
     */
    public String pickVersion = "FBP_User";
    /**
     * Added to every pick before the minimum pick test of 20 in run2, so a bias can push a pick
     * across that limit.
     */
    public double pickBias = 0.0d;
    public TomoModel model;
    /**
     * When checkAngle is set, each shot-to-receiver azimuth must be accepted by an AzimuthFilter
     * configured from angleStart and angleTolerance (radians, given atan2).
     */
    public boolean checkAngle = false;
    public double angleStart = 0.0d;
    public double angleTolerance = Math.PI / 4d;
    /**
     * run2 turns this off when the pick session has no FBP_Back3 column, so the rest of the run
     * never reads that column's index.
     */
    public boolean updateBackPicks = false;

    // back pick estimate parameters
    public double distanceScale = 20000d;
    public double baseTime = 200d;

    // decimation 
    public boolean decimate = false;
    public int decimationFactor = 1;

    // uphole data
    public boolean useUphole = false;
    /**
     * Table read in full from the geometry database when useUphole is set. The four column names
     * pick its coordinates, elevation and velocity.
     */
    public String tableName = "";
    public String upholeXColumn = "";
    public String upholeYColumn = "";
    public String upholeElevationColumn = "";
    public String upholeVelocityColumn = "";

    /*
     * This class handles the processing of the picks for each trace
     */
    protected class TraceTask {

        public TomoModel model;
        public ModelColumn tracer;
        public int traceId;
        public long processedCount = 0;
        public DataTable shotTable;
        public int shotEasting;
        public int shotNorthing;
        public int shotElevation;
        /**
         * -9999 marks a table without a PointDepth column; run then uses a depth of zero.
         */
        public int shotDepth = -9999;
        public DataTable receiverTable;
        public int receiverEasting;
        public int receiverNorthing;
        public int receiverElevation;
        public int receiverDepth = -9999;
        public TraceTable traceTable;
        /**
         * Rows gather here and go to traceTable in batches, so the disk table is not appended to
         * once per pick.
         */
        public DataTable buffer;
        public String tracePath;
        /**
         * Big and Small hold a pick-session row index split at 1000000, so a long row number fits
         * in two int columns.
         */
        public int bigColumn;
        public int smallColumn;
        public int shotColumn;
        public int receiverColumn;
        public int pickColumn;
        /**
         * Holds the integer back-pick time that run writes for each pick when updateBackPicks is
         * set.
         */
        public int hybridColumn;

        /**
         * Constructor for task
         */
        public TraceTask(int tid, TomoModel baseModel, int sizeHint, String folder) {
            // Any failure is logged and leaves the later fields unset, because the exception is
            // caught here rather than thrown to run2.
            try {
                buffer = new MemoryDataTable();
                // create a temporary table
                String prefix = "Trace";
                // Each task gets its own file, folder/Trace<tid>, so threads never write the same
                // table.
                tracePath = FileUtils.combine(folder, prefix + Integer.toString(tid));

                // create columns in table
                bigColumn = buffer.addColumn("Big", DataType.Int);
                smallColumn = buffer.addColumn("Small", DataType.Int);
                pickColumn = buffer.addColumn("Pick", DataType.Float);
                hybridColumn = buffer.addColumn("Hybrid", DataType.Int);
                shotColumn = buffer.addColumn("Shot", DataType.Int);
                receiverColumn = buffer.addColumn("Receiver", DataType.Int);

                // The trace table takes its columns from the buffer, so all six columns must be
                // added before this call.
                traceTable = new TraceTable(tracePath, "Trace", buffer, 1);

                traceId = tid;

                // copy model to task
                model = new TomoModel(baseModel);
                tracer = model.createGrid();
                int pickBufferSize = 100 + Math.max(sizeHint, 1000);

                // assign shot and receiver tables
                RefractionProject rp = RefractionProject.getInstance();

                // collect receiver fields
                receiverTable = rp.getReceiverTable();
                // Column indices are looked up once here so run can read coordinates by index for
                // every pick.
                receiverEasting = receiverTable.getColumnIndex("Easting");
                receiverNorthing = receiverTable.getColumnIndex("Northing");
                receiverElevation = receiverTable.getColumnIndex("Elevation");
                // PointDepth is optional. Without it receiverDepth stays -9999 and run subtracts
                // no depth.
                if (receiverTable.hasColumn("PointDepth")) {
                    receiverDepth = receiverTable.getColumnIndex("PointDepth");
                }

                shotTable = rp.getShotTable();
                shotEasting = shotTable.getColumnIndex("Easting");
                shotNorthing = shotTable.getColumnIndex("Northing");
                shotElevation = shotTable.getColumnIndex("Elevation");
                if (shotTable.hasColumn("PointDepth")) {
                    shotDepth = shotTable.getColumnIndex("PointDepth");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Row 12345678 is stored as big 12 and small 345678. The back-pick write-back in run2
         * rebuilds it as big * 1000000 + small. Once the buffer holds more than 50000 rows, they
         * are appended to the disk table and the buffer is cleared.
         */
        public void writeSample(float pick, int shot, int receiver, long rowIndex) {
            try {
                long big = rowIndex / 1000000L;
                long small = rowIndex - big * 1000000L;
                int r = buffer.addRow();
                buffer.setInt(r, bigColumn, (int) big);
                buffer.setInt(r, smallColumn, (int) small);
                buffer.setInt(r, shotColumn, shot);
                buffer.setInt(r, receiverColumn, receiver);
                buffer.setFloat(r, pickColumn, pick);

                // flush buffer when we have a lot of values 
                if (buffer.getRowCount() > 50000) {
                    traceTable.append(buffer);
                    buffer.clear(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Appends any rows still buffered, then closes the trace table. run2 calls this once per
         * bucket, when it fills or after the last pick.
         */
        public void flush() {
            try {
                // write values to table
                if (buffer.getRowCount() > 0) {
                    traceTable.append(buffer);
                    buffer.clear(true);
                }
                // close the table
                traceTable.close((Logger) null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * error statistics for shots and receivers
         */
        public SpatialGrid<TomoModel.Accumulator> shotStats = new SpatialGrid<TomoModel.Accumulator>();
        public SpatialGrid<TomoModel.Accumulator> receiverStats = new SpatialGrid<TomoModel.Accumulator>();
        /**
         * run2 sets iteration and totalIterations before starting the threads. run compares them
         * to decide whether to update the model or only measure residuals.
         */
        public int iteration;
        public int totalIterations;
        public double sumAbsResidual;
        public double meanResidual;
        /**
         * Starts just above zero and counts the picks processed this run. meanResidual is the
         * running mean absolute residual that run2 averages across tasks for the log.
         */
        public double residualCount;

        /**
         * Creates the accumulator for an id the first time it is seen, then adds the value to it.
         */
        protected void addPickValue(SpatialGrid<TomoModel.Accumulator> sgTomo, int gid, float value) {
            try {
                if (!sgTomo.contains(gid)) {
                    sgTomo.put(new TomoModel.Accumulator(gid), gid);
                }
                sgTomo.get(gid).add(value);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Adds each source entry's count and both sums into the target entry with the same id,
         * creating it if needed. run2 uses this to fold every task's grid into one combined grid.
         */
        public void mergeStats(SpatialGrid<TomoModel.Accumulator> target, SpatialGrid<TomoModel.Accumulator> source) {
            try {
                for (TomoModel.Accumulator bs : source.values()) {
                    int id = bs.id;
                    if (!target.contains(id)) {
                        target.put(new TomoModel.Accumulator(id), id);
                    }
                    TomoModel.Accumulator as = target.get(id);
                    as.count += bs.count;
                    as.secondarySum += bs.secondarySum;
                    as.primarySum += bs.primarySum;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Run a trace task. Task object that performs trace data processing.
         *
         */
        public void run() {
            // Reads every pick stored in this task's trace table, computes its predicted travel
            // time and residual, and updates the task's model unless this is the final iteration.
            try {
                // Cleared on every run, so only picks from the final iteration remain in the
                // statistics.
                shotStats.clear();
                receiverStats.clear();
                System.out.println("run started for ID = " + traceId);
                // This local shadows the action's smoothRadius field and is the radius passed to
                // updateAlongRay.
                int smoothRadius = 2;
                if (iteration >= 4) {
                    smoothRadius = 2;
                }
                if (iteration >= 6) {
                    smoothRadius = 2;
                }
                // Step size for updateAlongRay: 0.5 for iterations 1 to 3, then 0.4.
                float lr = 0.5f;
                if (iteration >= 4) {
                    lr = 0.4f;
                }

                // clear error statistics
                meanResidual = 0;
                sumAbsResidual = 0;
                residualCount = 1e-10;

                // collect trace-specific parameters
                double maxLineSegmentLength = 5.0d * model.getCellSize();

                // iterate through valid picks
                for (long i = 0; i < traceTable.getRowCount(); i++) {
                    // Checked for every pick, so a halt stops partway through the bucket.
                    if (aborted) {
                        break;
                    }
                    ++processedCount;
                    // shot and receiver were stored as table rows, not IDs, so they index
                    // shotTable and receiverTable directly.
                    int shot = traceTable.getInt(i, shotColumn);
                    int receiver = traceTable.getInt(i, receiverColumn);
                    float pick = traceTable.getFloat(i, pickColumn);

                    double sx = shotTable.getDouble(shot, shotEasting);
                    double sy = shotTable.getDouble(shot, shotNorthing);
                    double sz = shotTable.getDouble(shot, shotElevation);
                    double sDepth = 0;

                    // Source height is elevation minus PointDepth when that column exists.
                    if (shotDepth >= 0) {
                        sDepth = shotTable.getDouble(shot, shotDepth);
                    }

                    // compute receiver vector
                    double gx = receiverTable.getDouble(receiver, receiverEasting);
                    double gy = receiverTable.getDouble(receiver, receiverNorthing);
                    double gz = receiverTable.getDouble(receiver, receiverElevation);
                    double gDepth = 0;

                    if (receiverDepth >= 0) {
                        gDepth = receiverTable.getDouble(receiver, receiverDepth);
                    }

                    // compute shot/receiver separation
                    double dx = sx - gx;
                    double dy = sy - gy;
                    // Adding 0.01 under the root gives the offset a floor of 0.1, so a coincident
                    // shot and receiver still have a nonzero distance.
                    double offset = Math.sqrt(dx * dx + dy * dy + 0.01);

                    // compute pick confidence
                    double rho = offsetCorner / (offsetCorner + offset);
                    double confidence = 100d * rho * rho;
                    // Keeps a positive weight at very large offsets. With offsetCorner 1000, an
                    // offset of about 99000 reaches the 0.01 floor.
                    confidence = Math.max(confidence, 0.01);

                    double weight = 0d;
                    double residualTime = 0d;
                    if (offset < maxLineSegmentLength) {

                        // let traveltime calculator compute residual
                        model.computeTravelTime(sx, sy, sz - sDepth, gx, gy, gz - gDepth);
                        residualTime = model.travelTime - pick;
                        // totalIterations is the last loop index, so that pass leaves the model
                        // unchanged and only yields residuals.
                        if (iteration < totalIterations) {
                            model.updateStraightRay(pick, (float) confidence);
                        }
                    } else {

                        // create a traversal and get residual
                        model.setupGrid(tracer, sx, sy, gx, gy);

                        // add depth to nodes
                        tracer.initialize((float) (sz - sDepth));
                        tracer.solveReceiver((float) (gz - gDepth), pick);
                        residualTime = tracer.travelTime - pick;

                        if (iteration < totalIterations) {
                            // let traversal update model
                            if (tracer.nodeCount > 0) {
                                model.updateAlongRay(tracer, pick, (float) confidence, smoothRadius, lr);
                            }
                        }
                    }

                    // process stats
                    if (iteration == totalIterations) {
                        addPickValue(shotStats, shot, (float) residualTime);
                        addPickValue(receiverStats, receiver, (float) residualTime);
                    }

                    // update hybrid value
                    if (updateBackPicks) {
                        // The residual is in milliseconds and is truncated to an int when stored.
                        // For example, 400.7 becomes 400.
                        double arrivalTime = baseTime + 1000.0d * offset / distanceScale + residualTime;
                        traceTable.setInt(i, hybridColumn, (int) arrivalTime);
                    }

                    double absResidual = Math.abs(residualTime);
                    sumAbsResidual += absResidual;
                    ++residualCount;
                    // Recomputed after each pick, so a halted run still leaves a mean over the
                    // picks it reached.
                    meanResidual = sumAbsResidual / residualCount;

                }	// end loop over picks
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            System.out.println("run finished for ID = " + traceId);
        }

    }

    /**
     * thread to run trace project task
     */
    protected class TraceThread extends Thread {

        protected TraceTask task = null;

        public TraceThread(TraceTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Throw back a spacial grid indexed based on the given column in the given
     * table. The spacial grid provided is indexed to some other table row.
     *
     */
    protected SpatialGrid<TomoModel.Accumulator> remapIndex(DataTable table, String fieldName, SpatialGrid<TomoModel.Accumulator> sg) {
        // Changes the given stats in place. Each entry's id, a table row, is replaced by that row's
        // value in the named column, and its sums become means. Returns null if anything fails.
        try {
            SpatialGrid<TomoModel.Accumulator> newSG = new SpatialGrid<TomoModel.Accumulator>();
            int column = table.getColumnIndex(fieldName);

            for (TomoModel.Accumulator pickStat : sg.values()) {
                // map row number to unique ID
                pickStat.id = table.getInt(pickStat.id, column);

                // convert sum to average error
                pickStat.primarySum /= pickStat.count;
                pickStat.secondarySum /= pickStat.count;
                pickStat.average = pickStat.primarySum;

                newSG.put(pickStat, pickStat.id);

            }
            return newSG;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Run the batch model update.
     *
     * @param progress
     *            progress display
     *
     * @return true if the update ran, false if it was halted or failed.
     */
    @Override
    public boolean run2(ProgressListener progress) {

        try {

            // get the project
            RefractionProject rp = RefractionProject.getInstance();

            // Used only for the total time written to the log at the end.
            long startTime = System.currentTimeMillis();

            // load uphole velocities info curve if required..
            if (useUphole) {
                try {
                    Database db = rp.getGeometryDatabase();
                    // Every column of the table is read, up to the 1000000-row limit passed to
                    // queryTable.
                    String sql = String.format("SELECT * FROM %s", tableName);

                    DataTable data = db.queryTable(tableName, sql, 1000000);
                    model.loadUpholeColumn("UpholeVelocity", data, upholeXColumn, upholeYColumn, upholeVelocityColumn);
                    model.loadUpholeColumn("UpholeElevation", data, upholeXColumn, upholeYColumn, upholeElevationColumn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    useUphole = false;
                }
            }

            // This changes the field itself, so each call to run2 adds another iteration.
            iterations++;

            // get the pick session
            PickDataSession pds = rp.getPickStore().getSession();

            int shotCol = pds.getColumnIndex("ShotID");
            int receiverCol = pds.getColumnIndex("ReceiverID");
            int pickCol = pds.getColumnIndex(pickVersion);
            int killedCol = pds.getColumnIndex("Killed");

            double totalOps = iterations * pds.getRowCount();
            double npicks = 0d;

            // get shot fields
            DataTable shotTable = rp.getShotTable();
            // The filters map shot and receiver IDs to table rows. A pick whose ID is not in a
            // filter is skipped.
            IdFilter shShotFilter = rp.getShotFilter();
            int shEasting = shotTable.getColumnIndex("Easting");
            int shNorthing = shotTable.getColumnIndex("Northing");
            int shElevation = shotTable.getColumnIndex("Elevation");
            int shKilled = shotTable.getColumnIndex("Killed");
            int shDepth = -9999;

            if (shotTable.hasColumn("PointDepth")) {
                shDepth = shotTable.getColumnIndex("PointDepth");
            }

            // get receiver fields
            DataTable receiverTable = rp.getReceiverTable();
            IdFilter recFilter = rp.getReceiverFilter();

            int grEasting = receiverTable.getColumnIndex("Easting");
            int grNorthing = receiverTable.getColumnIndex("Northing");
            int grElevation = receiverTable.getColumnIndex("Elevation");
            int grKilled = receiverTable.getColumnIndex("Killed");

            // update angle filter
            AzimuthFilter angleFilter = new AzimuthFilter();
            angleFilter.configure(angleStart, angleTolerance, true);

            // check that back pick column exists
            updateBackPicks = updateBackPicks && pds.hasColumn("FBP_Back3");
            distanceScale = Math.max(distanceScale, 100.0d);
            baseTime = Math.max(baseTime, 100.0d);

            // -9999 means no back-pick column, which also skips the per-row wipe below.
            int pickBackColumn = -9999;
            if (updateBackPicks) {
                pickBackColumn = pds.getColumnIndex("FBP_Back3");
            }

            progress.setMessage(String.format("Counting valid picks"));


            // count valid picks
            int validCount = 0;
            int skipCount = 0;
            decimate = decimate && decimationFactor >= 2;

            // break picks into different buckets, one for each threads
            long min2b = 2000000000l;
            ArrayList<TraceTask> taskList = new ArrayList<TraceTask>();
            TraceTask task = null;
            // wc is the current bucket, wSize is the capacity of each bucket, and wr counts the
            // picks written to the current bucket.
            int wc = 0;
            int wSize = 0;
            int wr = 0;

            // With the default maxOffset of 12000, picks beyond 3000 are the ones that decimation
            // thins.
            double offsetThreshold = maxOffset / 4;

            // Pass 0 only counts accepted picks so buckets can be sized. Pass 1 writes them. The
            // task list exists only after pass 0, so the write step must not run in pass 0.
            for (int pass = 0; pass <= 1; pass++) {
                validCount = 0;
                for (long r = 0; r < pds.getRowCount(); r++) {
                    if (aborted) {
                        break;
                    }
                    // Every back-pick value is reset to -9999 first, so picks that are later
                    // filtered out end up with -9999.
                    if (pickBackColumn >= 0) {
                        // wipe out back pick column
                        pds.setFloat(r, pickBackColumn, -9999f);
                    }

                    int shot = pds.getInt(r, shotCol);
                    int receiver = pds.getInt(r, receiverCol);
                    int killed = pds.getInt(r, killedCol);

                    // skip shot/receiver out of range
                    if (!shShotFilter.contains(shot) || !recFilter.contains(receiver)) {
                        continue;
                    }
                    int shotRow = shShotFilter.getRow(shot);
                    int receiverRow = recFilter.getRow(receiver);

                    float pick = pds.getFloat(r, pickCol);
                    pick += (float) pickBias;

                    // Picks below 20 after the bias are rejected, as are killed picks and picks
                    // from killed shots or receivers.
                    if (pick < 20.0f || killed != 0 || shotTable.getBoolean(shotRow, shKilled) || receiverTable.getBoolean(receiverRow, grKilled)) {
                        continue;
                    }


                    // compute shot vector
                    double sx = shotTable.getDouble(shotRow, shEasting);
                    double sy = shotTable.getDouble(shotRow, shNorthing);
                    double sz = shotTable.getDouble(shotRow, shElevation);
                    double sDepth = 0;
                    if (shDepth >= 0) {
                        sDepth = shotTable.getDouble(shotRow, shDepth);
                    }

                    // compute receiver vector
                    double gx = receiverTable.getDouble(receiverRow, grEasting);
                    double gy = receiverTable.getDouble(receiverRow, grNorthing);
                    double gz = receiverTable.getDouble(receiverRow, grElevation);

                    // compute shot/receiver separation
                    double dx = sx - gx;
                    double dy = sy - gy;

                    // Only the horizontal distance counts. The elevation difference is left out of
                    // the offset used for filtering and weighting.
                    double offset = Math.sqrt(dx * dx + dy * dy + 0.01);
                    boolean checkOK = true;
                    if (checkAngle && offset > 0.0) {
                        double angle = Math.atan2(dy, dx);
                        checkOK = angleFilter.accepts(angle);
                    }

                    // skip bad traces
                    if (!checkOK || offset <= minOffset || offset >= maxOffset) {
                        continue;
                    }


                    boolean keep = false;
                    // Near picks are always kept. Far picks are kept when the running skipCount is
                    // a multiple of decimationFactor: with a factor of 3, counts 0, 3, 6 and so
                    // on.
                    if (!decimate || offset < offsetThreshold) {
                        keep = pass == 1;
                        if (pass == 0) {
                            ++validCount;
                        }
                    } else {
                        if (skipCount % decimationFactor == 0) {
                            keep = pass == 1;
                            if (pass == 0) {
                                ++validCount;
                            }
                        }
                        skipCount++;
                    }

                    // if we go this far, save value for multi-threading
                    if (keep) {
                        // The pick goes to the current bucket under its shot row, receiver row and
                        // session row. When the bucket reaches wSize, it is flushed and writing
                        // moves to the next task.
                        task.writeSample(pick, shotRow, receiverRow, r);
                        if (++wr >= wSize) {
                            task.flush();
                            ++wc;
                            if (wc < numThreads) {
                                task = taskList.get(wc);
                            }
                            wr = 0;
                        }
                        ++validCount;       // just a check...
                    }
                }

                // Flushes the last, partly filled bucket. Full buckets were already flushed inside
                // the loop.
                if (pass == 1 && wr >= 1) {
                    task.flush();
                }

                // check if we need to create the taskList 
                if (pass == 0) {
                    // The extra 20 per bucket makes the total capacity larger than the count. With
                    // 1000 picks and 2 threads, wSize is 520, so task 0 takes 520 picks and task 1
                    // the rest.
                    wSize = 20 + validCount / numThreads;
                    for (int t = 0; t < numThreads; t++) {
                        taskList.add(new TraceTask(t, model, wSize, getTempPath()));
                    }
                    wc = 0;
                    task = taskList.get(wc);
                }
            }

            if (aborted) {
                return false;
            }

            System.gc();
            System.gc();

            if (aborted) {
                return false;
            }

            // update number of picks loaded
            long pickOps = 1 + (long) validCount * (long) iterations;

            if (model.getLog() != null) {
                model.getLog().writeHeader("Begin batch update");
                model.getLog().writeLine("Minimum offset = " + Double.toString(minOffset));
                model.getLog().writeLine("Maximum offset = " + Double.toString(maxOffset));
                model.getLog().writeLine("Offset corner = " + Double.toString(offsetCorner));
                model.getLog().writeLine("Num threads = " + Integer.toString(numThreads));
                model.getLog().writeLine("Smooth radius = " + Integer.toString(smoothRadius));
                model.getLog().writeLine("Pick version = " + pickVersion);
                if (decimate && decimationFactor > 1) {
                    model.getLog().writeLine("Decimation = " + Integer.toString(decimationFactor));
                } else {
                    model.getLog().writeLine("Picks not decimated");
                }
            }

            SpatialGrid<TomoModel.Accumulator> shotStats = new SpatialGrid<TomoModel.Accumulator>();
            SpatialGrid<TomoModel.Accumulator> receiverStats = new SpatialGrid<TomoModel.Accumulator>();

            // Iterations run from 1 up to the incremented count. The last one computes residuals
            // without changing node values.
            for (int thisIter = 1; thisIter <= iterations; thisIter++) {
                if (aborted) {
                    break;
                }
                progress.setMessage(String.format("Working on iteration %d of %d", thisIter, iterations));
                if (thisIter == iterations) {
                    progress.setMessage(String.format("Compute residuals: iteration %d of %d",
                            thisIter, iterations));
                }

                long lastUpdate = System.currentTimeMillis();

                // run reads these fields, so they must be set before the threads start.
                for (TraceTask thisTask : taskList) {
                    thisTask.iteration = thisIter;
                    thisTask.totalIterations = iterations;
                }
                if (thisIter < iterations) {
                    model.beginIteration();

                    // Border percent drops by 10 each iteration and stops at 10. Iteration 1 gives
                    // 90, iteration 5 gives 50, and iteration 9 onward gives 10.
                    model.borderPercent = 100.0f - 10 * thisIter;
                    model.borderPercent = Math.max(model.borderPercent, 10.0f);

                    if (useUphole) {
                        model.applyUphole("UpholeElevation", "UpholeVelocity");
                    }
                    // pass model on to the threads
                    for (TraceTask thisTask : taskList) {
                        thisTask.model.setNodeValues(model.getNodeValues());
                        thisTask.model.beginIteration();
                        thisTask.model.borderPercent = model.borderPercent;
                    }
                } else {
                    // On the final iteration, tasks need only the current node values to measure
                    // residuals.
                    for (TraceTask thisTask : taskList) {
                        thisTask.model.setNodeValues(model.getNodeValues());
                    }
                }
                // New threads are built each iteration because a Java Thread cannot be started
                // twice.
                ArrayList<TraceThread> threadList = new ArrayList<TraceThread>();
                for (TraceTask thisTask : taskList) {
                    threadList.add(new TraceThread(thisTask));
                }

                // run threads
                for (TraceThread thread : threadList) {
                    thread.start();
                }
                System.out.println("Threads started...");
                // Diagnostic output only; a thread that finishes before this check is also
                // reported.
                for (TraceThread thread : threadList) {
                    if (!thread.isAlive()) {
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                    }
                }

                // wait for threads to finish
                boolean anyAlive = true;
                // Polls every 100 ms until no thread is alive. Progress is pushed at most once per
                // second.
                while (anyAlive) {
                    anyAlive = false;
                    for (TraceThread thread : threadList) {
                        anyAlive = anyAlive || thread.isAlive();
                    }
                    if (anyAlive) {
                        Thread.sleep(100);
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate > 1000) {
                        // update the progress bar
                        long sum = 0;
                        // processedCount grows over all iterations, so the sum is measured against
                        // pickOps, which also covers every iteration.
                        for (TraceTask thisTask : taskList) {
                            sum += thisTask.processedCount;
                        }
                        progress.setProgress(100.0d * (double) (sum) / (double) (pickOps));
                        lastUpdate = now;
                    }
                }
                System.out.println("Threads finished");


                // update the model
                if (thisIter < iterations) {
                    // iterate through threads to get model params
                    for (TraceTask thisTask : taskList) {
                        // Every task's model is merged into the main model before the update below
                        // uses it.
                        thisTask.model.mergeInto(model);
                    }

                    if (!aborted) {
                        // parameters for smoothing and tolerance level
                        float upperScale = 1.04f;
                        float lowerScale = 0.96f;
                        float lr = 0.5f;
                        int orad = 10;
                        int bs = 1;
                        float tolerance = 20.0f;
                        if (thisIter >= 2) {
                            tolerance = 15.0f;
                            upperScale = 1.015f;
                            lowerScale = 0.985f;
                            orad = 8;
                        }

                        if (thisIter >= 6) {
                            lr = 0.5f;
                            upperScale = 1.005f;
                            lowerScale = 0.995f;
                            orad = smoothRadius;
                            bs = 0;
                            tolerance = 10.0f;
                        }

                        if (thisIter < iterations) {
                            model.applyUpdate(orad, bs, upperScale, lowerScale, lr,
                                    iterations, thisIter, tolerance);
                        }

                        // When requested, pick errors are recomputed against the maximum reflector
                        // after the update.
                        if (computeResiduals) {
                            // recompute pick errors
                            model.applyUpdate(model.getMaxReflector());
                        }
                    }
                    // With 11 iterations, iteration 1 scales by about 1.0137 and iteration 10 by
                    // about 1.0023, so the factor shrinks toward 1 over the run.
                    float damp = 1.015f - thisIter * 0.013999939f / iterations;
                    model.scale(damp);

                    // Uphole values are applied again after scaling and before the model is saved.
                    if (useUphole) {
                        model.applyUphole("UpholeElevation", "UpholeVelocity");
                    }
                    model.save(model.getName());

                } // end of iterative processing

                // write error to log
                double ave = 0.0;
                // Each task's mean absolute residual counts equally, whatever its pick count.
                for (TraceTask thisTask : taskList) {
                    ave += thisTask.meanResidual;
                }
                if (model.getLog() != null) {
                    String text = String.format("Iter %d, error = %f",
                            thisIter, ave / (double) (taskList.size()));
                    model.getLog().writeLine(text);
                }

                // The model is saved and pick errors recomputed on every iteration, including the
                // residual-only one.
                model.save(model.getName());
                model.applyUpdate(model.getMaxReflector());
                if (model.getLog() != null) {
                    model.getLog().flush();
                }

            }
            // Also reached after a halt breaks out of the loop, so the batch is always ended once
            // iterations stop.
            model.endBatch();

            // compute shot and receiver stats
            if (!aborted) {
                // Combines every task's row-keyed statistics, then remapIndex changes the keys to
                // shot and receiver IDs and the sums to means.
                for (TraceTask thisTask : taskList) {
                    thisTask.mergeStats(receiverStats, thisTask.receiverStats);
                    thisTask.mergeStats(shotStats, thisTask.shotStats);
                }

                // rebase shot, receiver stats to use row id instad of uniqueid
                model.shotResiduals = remapIndex(shotTable, "ShotID", shotStats);
                model.receiverResiduals = remapIndex(receiverTable, "ReceiverID", receiverStats);

                // compute residuals for all picks
                model.applyUpdate(model.getMaxReflector());

                // update tomo table
                model.complete();
            }

            if (!aborted) {
                // Rebuilds each session row from Big and Small and stores its back-pick time.
                // Picks never written to a bucket keep the -9999 set during scanning.
                if (updateBackPicks) {
                    try {
                        // write out resultant back picks from all threads to memory
                        for (int i = 0; i < taskList.size(); i++) {
                            // get the task
                            TraceTask thisTask = taskList.get(i);

                            // write values from task to table
                            for (long r = 0; r < thisTask.traceTable.getRowCount(); r++) {
                                int time = thisTask.traceTable.getInt(r, thisTask.hybridColumn);

                                long big = thisTask.traceTable.getInt(r, thisTask.bigColumn);
                                long small = thisTask.traceTable.getInt(r, thisTask.smallColumn);
                                long rowIndex = big * 1000000l + small;
                                pds.setFloat(rowIndex, pickBackColumn, (float) time);
                            }
                        }

                        // write back pick curve to datastore
                        pds.save();
                    } catch (Exception ex) {
                        // A failure here is printed and does not change the result of run2.
                        ex.printStackTrace();
                    }
                }
            }

            if (model.getLog() != null) {

                if (!aborted) {
                    // write summary in log
                    model.getLog().writeLine("End batch update");

                    // Elapsed milliseconds are truncated to whole seconds before formatting.
                    int millis = (int) (System.currentTimeMillis() - startTime);
                    int seconds = millis / 1000;
                    String txt = NumberFormatter.formatSeconds(seconds);
                    model.getLog().writeLine("Total time = " + txt);
                } else {
                    model.getLog().writeLine("Batch update HALTED");
                }

                model.getLog().flush();
            }
        } catch (Exception ex) {
            // Any exception not handled above is logged, and run2 returns false.
            ErrorLogger.log(ex);
            return false;
        }

        return true;
    }

}
