/*
 * Runs a multithreaded, iterative update of a 3D travel-time model from first-break picks. run2
 * scans the pick store twice: first it counts the picks that survive the kill, offset, azimuth and
 * decimation filters, then it hands those same picks to PickWorker objects sized from that count.
 * Each iteration starts one WorkerThread per worker, and every worker traces its picks through the
 * shared TomoModel, by straight ray at short offsets and by its own eikonal grid otherwise,
 * feeding the misfit back into the model. Between iterations the model is damped, smoothed and
 * refreshed. A last residual-only pass gathers per-shot and per-receiver errors and optional
 * corrected back picks.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.geometry.AngleRange;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.database.Database;

import java.util.ArrayList;
import java.util.Arrays;

public class Action_Eikonal3D_NewThreadModel extends ActionBase {
    public Action_Eikonal3D_NewThreadModel() {
        finished = true;
        errorText = "3D Eikonal model update";
        needsTraceTable = false;
        bufferSize = 512;
        logged = true;
        verbose = false;
    }

    /**
     * Number of PickWorker objects, and so of threads started each iteration, that run2 creates;
     * it also divides the valid pick count when the workers are sized.
     */
    public int threadCount = 2;
    /**
     * Holds one thread's share of picks and runs them against the shared model in solve. pickCount
     * keeps rising across iterations and drives the progress bar, while meanError, errorSum and
     * errorCount are reset at the start of each solve.
     */
    protected class PickWorker {
        public TomoModel model;
        public ModelColumn grid;
        public int threadId;
        public long pickCount = 0;
        public double meanError;
        public double errorSum;
        public double errorCount;

        // Pick model times...
        public int count = 0;
        /**
         * Parallel arrays where entry i of each describes the same pick. pickIndices holds the
         * trace row in the pick store so back picks can be written back to it; the shot and
         * receiver indices are table rows that index the coordinate arrays directly.
         */
        public long[] pickIndices;
        public int[] shotIndices;
        public int[] receiverIndices;
        public float[] pickTimes;
        public short[] backPickTimes;
        /**
         * Copies of the shot and receiver table columns, one entry per table row, filled by
         * readColumn; each worker holds its own copy.
         */
        public double[] sourceEasting;
        public double[] sourceNorthing;
        public double[] sourceElevation;
        public double[] sourceDepth;
        public double[] receiverEasting;
        public double[] receiverNorthing;
        public double[] receiverElevation;
        public double[] receiverDepth;
        /**
         * Residual totals keyed by shot or receiver table row, filled only on the final residual
         * pass and cleared at the start of every solve.
         */
        public SpatialGrid<TomoModel.Residual> shotSums = new SpatialGrid();
        public SpatialGrid<TomoModel.Residual> receiverSums = new SpatialGrid();

        /**
         * Set by run2 before each solve: the model is updated only while iteration <
         * maxIterations, and residual sums are collected only when the two are equal.
         */
        public int iteration;
        public int maxIterations;
        /**
         * Each worker gets its own grid from model.createGrid(), so the long-offset eikonal solves
         * of different threads use separate grids while the model itself is shared. Exceptions are
         * logged and leave the worker only partly built.
         */
        public PickWorker(int ID, TomoModel g, int count) {
            try {
                threadId = ID;
                model = g;
                grid = model.createGrid();
                // The count argument is only a hint: capacity is 100 plus the larger of count and
                // 1000, so it is never below 1100. For example, a hint of 5020 gives 5120 slots.
                count = 100 + Math.max(count, 1000);

                // Allocate space for picks ...
                shotIndices = new int[count];
                receiverIndices = new int[count];
                pickIndices = new long[count];
                backPickTimes = new short[count];
                pickTimes = new float[count];
                RefractionProject p = RefractionProject.getInstance();
                DataTable receivers = p.getReceiverTable();
                DataTable shots = p.getShotTable();
                sourceEasting = readColumn(shots,"Easting", 0);
                sourceNorthing = readColumn(shots,"Northing", 0);
                sourceElevation = readColumn(shots,"Elevation", 0);
                sourceDepth = readColumn(shots,"PointDepth", 0);
                receiverEasting = readColumn(receivers,"Easting", 0);
                receiverNorthing = readColumn(receivers,"Northing", 0);
                receiverElevation = readColumn(receivers,"Elevation", 0);
                receiverDepth = readColumn(receivers,"PointDepth", 0);
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Returns one double per table row, filled with value where the column is absent, so
         * callers can index by row either way; on any exception it logs and returns null.
         */
        protected double[] readColumn(DataTable table, String column, double value) {
            try {
                int count = table.getRowCount();
                double[] data = new double[count];
                Arrays.fill(data, value);
                if (table.hasColumn(column)) {
                    int col = table.getColumnIndex(column);
                    for (int i=0;i<count;i++) {
                        data[i]  = table.getDouble(i, col);
                    }
                }
                return data;
            }
            catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }
        /**
         * Appends one pick at slot count. Once the arrays are full the pick is dropped without
         * notice, so callers compare count with capacity after each call to move on to the next
         * worker.
         */
        public void addPick(float pick, int shotIndex, int recvIndex, long dataIndex) {
            try {
                if (count >= shotIndices.length)
                    return;
                pickIndices[count] = dataIndex;
                pickTimes[count] = pick;
                receiverIndices[count] = recvIndex;
                shotIndices[count] = shotIndex;
                ++count;
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Creates the Residual for index on first use and then adds error to it, so each shot or
         * receiver row keeps one running total however many picks reference it.
         */
        protected void accumulate(SpatialGrid<TomoModel.Residual> sums, int index, float error) {
            try {
                if (!sums.contains(index))
                    sums.put(new TomoModel.Residual(index), index);
                TomoModel.Residual sum = sums.get(index);
                sum.add(error);

            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Adds count, sum and squareSum from source into target, creating target entries as
         * needed. The source is left unchanged.
         */
        public void mergeSums(SpatialGrid<TomoModel.Residual> target, SpatialGrid<TomoModel.Residual> source) {
            try {
                ArrayList<TomoModel.Residual> list = source.values();
                for (TomoModel.Residual oValue:list) {
                    int index = oValue.id;
                    if (!target.contains(index))
                        target.put(new TomoModel.Residual(index), index);
                    TomoModel.Residual myValue = target.get(index);
                    myValue.count += oValue.count;
                    myValue.squareSum += oValue.squareSum;
                    myValue.sum += oValue.sum;
                }

            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        /**
         * Traces every stored pick through the model, stopping early if aborted is set. Before the
         * final iteration each traced time is fed back as a model update. The residual, travel
         * time minus pick, then feeds the error sums, back picks and meanError.
         */
        public void solve() {
            try {
                shotSums.clear();
                receiverSums.clear();
                System.out.println("run started for ID = " + threadId);
                // From iteration 4 on, ray refinement uses two passes instead of three and a
                // factor of 0.3 instead of 0.5.
                int refinePasses = 3;
                if (iteration >= 4)
                    refinePasses = 2;
                float refineFactor = 0.5f;
                if (iteration >= 4)
                    refineFactor = 0.3f;
                meanError = 0;
                double offsetRadius = 0;
                errorSum = 0;
                errorCount = 1e-10;
                double residual = 0;
                // Offsets shorter than three model cells take the straight-ray path below instead
                // of the eikonal grid.
                double limit = 3 * model.getCellSize();
                // Loop through all picks assigned to this worker
                for (int i=0;i<count && !aborted;i++) {
                    ++pickCount;

                    // Here's the pick...
                    int shotIndex = shotIndices[i];
                    int recvIndex = receiverIndices[i];
                    float pick = pickTimes[i];
                    double sx = sourceEasting[shotIndex];
                    double sy = sourceNorthing[shotIndex];
                    double sz = sourceElevation[shotIndex];
                    double sd = sourceDepth[shotIndex];
                    double gx = receiverEasting[recvIndex];
                    double gy = receiverNorthing[recvIndex];
                    double gz = receiverElevation[recvIndex];
                    double gd = receiverDepth[recvIndex];

                    // Determine the current offset distance and closeness factor...
                    double dx = sx - gx;
                    double dy = sy - gy;
                    // The 0.01 under the root keeps the radius at least 0.1, even for a zero
                    // offset.
                    offsetRadius = Math.sqrt(dx * dx + dy * dy + 0.01);
                    // Weight is 100 times the square of offsetCorner/(offsetCorner+offset),
                    // floored at 0.01. With offsetCorner 1000: offset 0 gives about 100, offset
                    // 1000 gives 0.5 squared times 100 = 25, offset 9000 gives 1, and very long
                    // offsets fall to the 0.01 floor.
                    double weight = offsetCorner / (offsetCorner + offsetRadius);
                    weight *= 100 * weight;
                    weight = Math.max(weight, 0.01);
                    double travelTime;
                    if (offsetRadius < limit) {
                        // Source and receiver heights passed to the model are elevation minus
                        // point depth at both ends.
                        model.computeTravelTime(sx, sy, sz - sd, gx, gy, gz - gd);
                        travelTime = model.travelTime;
                        if (iteration < maxIterations)
                            model.updateStraightRay(pick, (float) weight);
                    } else {
                        // For long offsets, this worker's grid is placed between shot and
                        // receiver, started at the source height and solved to the receiver;
                        // updateAlongRay runs only if the solve produced nodes.
                        model.setupGrid(grid, sx, sy, gx, gy);
                        grid.initialize((float) (sz - sd));
                        grid.solveReceiver((float) (gz - gd), pick);
                        travelTime = grid.travelTime;
                        if (iteration < maxIterations && grid.nodeCount > 0)
                            model.updateAlongRay(grid, pick, (float) weight, refinePasses, refineFactor);
                    }

                    // Compute the pick residual from the current model...
                    residual = travelTime - pick;

                    // Accumulate error sums at shot and geophone locations...
                    if (iteration == maxIterations) {
                        accumulate(shotSums, shotIndex, (float) residual);
                        accumulate(receiverSums, recvIndex, (float) residual);
                    }

                    // Store a corrected time for the back pick column...
                    if (useBackPicks) {
                        // Example: baseDelay 200, offset 2000, backPickVelocity 20000 gives 300 plus the
                        // residual. The short cast drops the fraction.
                        double newPick = baseDelay + 1000f * offsetRadius / backPickVelocity + residual;
                        backPickTimes[i] = (short) newPick;
                    }
                    // Use pick residual to compute mean error...
                    double err = Math.abs(residual);
                    errorSum += err;
                    errorCount += 1;
                    meanError = errorSum / errorCount;
                }
            }
            catch (Exception e) {
               ErrorLogger.log(e);
            }
            System.out.println("run finished for ID = " + threadId);
        }
    }

    // Here is a thread created to execute a PickWorker's solve() method...
    protected class WorkerThread extends Thread {
        protected PickWorker worker;
        public WorkerThread(PickWorker e) {
            worker = e;
        }

        /**
         * Any exception from solve is logged here, so the thread still ends and the wait loop in
         * run2 sees it as finished.
         */
        @Override
        public void run() {
            try {
                worker.solve();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    /**
     * Number of model-updating iterations requested. run2 adds one to this field for a final
     * residual-only pass, so each call to run2 raises it again.
     */
    public int iterations = 10;

    /**
     * Picks whose horizontal offset is not strictly between minOffset and maxOffset are skipped
     * during the pick scan.
     */
    public double maxOffset = 12000;
    public double minOffset = 0;
    /**
     * Offset at which the pick weight in solve has fallen to a quarter of its zero-offset value.
     */
    public double offsetCorner = 1000;
    /**
     * Smoothing radius passed to applyUpdate from iteration 4 on; earlier iterations use 10 and
     * then 8.
     */
    public int smoothRadius = 3;
    /**
     * When set, each updating iteration also calls applyUpdate with the model's maximum reflector.
     */
    public boolean saveResiduals = false;
    /**
     * Pick store column read for the times; pickShift is added to every pick before any filtering.
     */
    public String pickColumn = "FBP_User";
    public double pickShift = 0;
    public TomoModel model;

    /**
     * With checkAzimuth set, only picks whose shot-minus-receiver atan2 azimuth falls in the
     * AngleRange built from azimuthStart and azimuthStep are kept.
     */
    public boolean checkAzimuth = false;
    public double azimuthStart = 0;
    public double azimuthStep = Math.PI/4;

    /**
     * Back picks are written only when the pick store has an FBP_Back3 column; run2 clears
     * useBackPicks otherwise and floors backPickVelocity and baseDelay at 100.
     */
    public boolean useBackPicks = false;
    public double backPickVelocity = 20000;
    public double baseDelay = 200;
    /**
     * Decimation keeps one in every decimation picks that pass the other filters; run2 switches it
     * off when decimation is below 2.
     */
    public boolean decimate = false;
    public int decimation = 1;

    /**
     * Uphole settings: tableName names a geometry database table whose columns give uphole
     * position, elevation and velocity, loaded into the model before iterating.
     */
    public boolean useUphole = false;
    public String tableName = "";
    public String upholeXColumn = "";
    public String upholeYColumn = "";
    public String elevationColumn = "";
    public String velocityColumn = "";

    /**
     * Builds a new grid keyed by the value of column at each entry's row, and returns null if
     * anything throws. Example: an entry for row 5 with count 4 and sum 8 ends up keyed by row 5's
     * ID, with sum and mean both 2.
     */
    protected SpatialGrid<TomoModel.Residual> remapIndices(DataTable table, String column, SpatialGrid<TomoModel.Residual> source) {
        try {
            SpatialGrid result = new SpatialGrid();
            int xIndex = table.getColumnIndex(column);
            ArrayList<TomoModel.Residual> list = source.values();
            for (TomoModel.Residual pt:list) {
                // Changes the source entries in place. After this, sum and squareSum hold
                // per-point means rather than totals.
                pt.id = table.getInt(pt.id, xIndex);
                pt.sum /= pt.count;
                pt.squareSum /= pt.count;
                pt.mean = pt.sum;
                result.put(pt, pt.id);
            }
            return result;
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Loads the data, runs the iterations and writes the results. Returns false when an exception
     * escapes or the pick scan is aborted, and true otherwise.
     */
    @Override
    public boolean run2(ProgressListener listener) {
        try {
            // Load uphole table?
            RefractionProject p = RefractionProject.getInstance();
            long start = System.currentTimeMillis();
            // A failure to load the uphole table only prints the stack trace and turns useUphole
            // off, so the run continues without uphole control.
            if (useUphole)
            try {
                Database db = p.getGeometryDatabase();
                String sql = String.format("SELECT * FROM %s", tableName);
                DataTable dt = db.queryTable(tableName, sql, 1000000);
                model.loadUpholeColumn("UpholeVelocity", dt, upholeXColumn, upholeYColumn, velocityColumn);
                model.loadUpholeColumn("UpholeElevation", dt, upholeXColumn, upholeYColumn, elevationColumn);
            } catch (Exception ex) {
                ex.printStackTrace();
                useUphole = false;
            }
            // The added iteration is the final pass in which workers only measure residuals;
            // iterations 1 to iterations-1 update the model. With the default of 10 this gives 11
            // passes, 10 of them updating.
            ++iterations;

            //Get the database info
            PickDataStore.PickDataSession pd = p.getPickStore().openSession();
            int ssIndex = pd.getColumnIndex("ShotID");
            int gIndex = pd.getColumnIndex("ReceiverID");
            int tIndex = pd.getColumnIndex(pickColumn);
            int killedIndex = pd.getColumnIndex("Killed");

            // Provisional value; it is recomputed from the valid pick count before iterating.
            double totalWork = iterations * pd.getTraceCount();
            double pickCount = 0;
            // Start shot list...
            DataTable shots = p.getShotTable();
            IdFilter ssFilter = p.getShotFilter();
            int ssXIndex = shots.getColumnIndex("Easting");
            int ssYIndex = shots.getColumnIndex("Northing");
            int ssZIndex = shots.getColumnIndex("Elevation");
            int ssKill = shots.getColumnIndex("Killed");
            // -9999 marks a missing PointDepth column, and shot depth is then taken as 0 during
            // the scan.
            int ssDIndex = -9999;
            if (shots.hasColumn("PointDepth"))
                ssDIndex = shots.getColumnIndex("PointDepth");

            // Start geophones...
            DataTable geophones = p.getReceiverTable();
            IdFilter gFilter = p.getReceiverFilter();
            int gXIndex = geophones.getColumnIndex("Easting");
            int gYIndex = geophones.getColumnIndex("Northing");
            int gZIndex = geophones.getColumnIndex("Elevation");
            int gKill = geophones.getColumnIndex("Killed");

            // Now check azimuth thresholds...
            AngleRange azimuthRange = new AngleRange();
            azimuthRange.set(azimuthStart, azimuthStep, true);

            // Are we using backpick delays?
            useBackPicks = useBackPicks && pd.hasColumn("FBP_Back3");
            // Floors of 100 keep backPickVelocity away from zero as a divisor and keep the base delay
            // from going too small.
            backPickVelocity = Math.max(backPickVelocity, 100.0);
            baseDelay = Math.max(baseDelay, 100.0);
            // tcb stays negative without back picks, which also skips the clearing step in the
            // pick scan.
            int tcb = -9999;
            if (useBackPicks)
                tcb = pd.getColumnIndex("FBP_Back3");

            long workLimit = 2000000000;
            int validPickCount  = 0;
            int workerId = 0;
            int pickIndex = 0;
            PickWorker worker = null;
            ArrayList<PickWorker> workers = new ArrayList<PickWorker>();
            decimate = (decimate && decimation >=2);
            int decCounter = 0;
            // Two scans over the pick store: pass 0 counts accepted picks so the workers can be
            // sized, and pass 1 hands the same picks out. Filtering and decimation depend only on
            // the data and on decCounter, which is reset each pass, so both passes accept the same
            // traces.
            for (int pass = 0; pass <= 1; pass++) {

                decCounter = 0;
                validPickCount = 0;
                if (pass == 0)
                    listener.setMessage(String.format("Counting valid picks..."));
                if (pass == 1)
                    listener.setMessage(String.format("Preparing thread data..."));
                for (long x = 0; x < pd.getTraceCount() && !aborted; x++) {
                    // On the counting pass every trace's back pick is first set to -9999, so
                    // traces that are filtered out keep that marker after the final write-back.
                    if (tcb >= 0 && pass == 0) {
                        pd.setFloat(x, tcb, -9999);
                    }
                    int k = pd.getInt(x, killedIndex);
                    // Shot and receiver IDs are turned into table rows through the filters; these
                    // rows later index the coordinate arrays in PickWorker.
                    int shotIndex = ssFilter.getRow(pd.getInt(x, ssIndex));
                    int recvIndex = gFilter.getRow(pd.getInt(x, gIndex));
                    float v = pd.getFloat(x, tIndex);
                    // The shift is applied before the v < 10 test, so a nonzero shift moves picks
                    // into or out of the accepted set.
                    v += (float) pickShift;

                    // Ignore unwanted & invalid picks...
                    if (v < 10 || k != 0 || shots.getBoolean(shotIndex, ssKill) || geophones.getBoolean(recvIndex, gKill))
                        continue;

                    // Check XYZ location...
                    double sx = shots.getDouble(shotIndex, ssXIndex);
                    double sy = shots.getDouble(shotIndex, ssYIndex);
                    double sz = shots.getDouble(shotIndex, ssZIndex);
                    double sd = 0;
                    if (ssDIndex >= 0)
                        sd = shots.getDouble(shotIndex, ssDIndex);

                    // Get geophone coords...
                    double gx = geophones.getDouble(recvIndex, gXIndex);
                    double gy = geophones.getDouble(recvIndex, gYIndex);
                    double gz = geophones.getDouble(recvIndex, gZIndex);

                    // Is its azimuth wanted?
                    double ddx = sx - gx;
                    double ddy = sy - gy;
                    // The 0.01 keeps dps at least 0.1, so the dps > 0 test always passes and a
                    // zero minOffset never rejects a pick.
                    double dps = Math.sqrt(ddx*ddx + ddy*ddy + 0.01);
                    boolean wanted = true;
                    if (checkAzimuth && dps > 0) {
                        double azimuth = Math.atan2(ddy, ddx);
                        wanted = azimuthRange.contains(azimuth);
                    }

                    // Offset range ok?
                    if (!wanted || dps <= minOffset || dps >= maxOffset)
                        continue;

                    // Now process the pick, is decimation wanted?
                    boolean trace = false;
                    // Without decimation every accepted pick counts. With it, decCounter advances
                    // on each accepted pick and only every decimation-th one, starting with the
                    // first, is kept; for decimation 3 that is the first, fourth, seventh and so
                    // on.
                    if (!decimate) {
                        trace = (pass == 1);
                        if (pass == 0)
                            ++validPickCount;
                    } else {
                        if (decCounter % decimation == 0) {
                            trace = (pass == 1);
                            if (pass == 0)
                                ++validPickCount;
                        }
                        ++decCounter;
                    }
                    // Accept the pick - if wanted...
                    if (trace) {
                        // worker is set at the end of pass 0, so it is non-null whenever trace is
                        // true. When the current worker fills, the next one takes over; after the
                        // last one fills, worker stays on it and addPick drops further picks.
                        worker.addPick(v, shotIndex, recvIndex, x);
                        if (worker.count >= worker.shotIndices.length) {
                            ++workerId;
                            if (workerId < threadCount)
                                worker = workers.get(workerId);
                        }
                        // On pass 1 this counts picks handed out, including any dropped by a full
                        // last worker, and that count sizes totalWork.
                        ++validPickCount;
                    }
                }

                // Size the workers from the number of valid picks.
                if (pass == 0) {
                    // Example: 10000 valid picks on 2 threads gives 5020 here, which the
                    // PickWorker constructor raises to 5120 slots. The first worker then takes
                    // 5120 picks and the second takes the remaining 4880.
                    int maxPicks = 20 + validPickCount / threadCount;
                    // Create workers...
                    for (int t = 0; t < threadCount; t++) {
                        PickWorker pw = new PickWorker(t, model, maxPicks);
                        workers.add(pw);
                    }
                    workerId = 0;
                    worker = workers.get(workerId);
                }
            }
            if (aborted)
                return false;
            System.gc();
            System.gc();
            if (aborted)
                return false;

            // The added 1 keeps the progress divisor nonzero when no picks were accepted. Workers'
            // pickCount runs on across iterations, so progress spans all passes.
            totalWork = 1 + (long) validPickCount * iterations;
            if (model.getLog() != null) {
                model.getLog().writeHeader("Begin batch update");
                model.getLog().writeLine("Minimum offset = " + Double.toString(minOffset));
                model.getLog().writeLine("Maximum offset = " + Double.toString(maxOffset));
                model.getLog().writeLine("Offset corner = " + Double.toString(offsetCorner));
                model.getLog().writeLine("Num threads = " + Integer.toString(this.threadCount));
                model.getLog().writeLine("Smooth radius = " + Integer.toString(this.smoothRadius));
                model.getLog().writeLine("Pick version = " + pickColumn);
                if (decimate && decimation > 1)
                    model.getLog().writeLine("Decimation = " + Integer.toString(decimation));
                else
                    model.getLog().writeLine("Picks not decimated");
            }

            // Begin iterative processing of the model...
            SpatialGrid sSourceError = new SpatialGrid();
            SpatialGrid sReceiverError = new SpatialGrid();
            for (int iter = 1; iter <= iterations && !aborted; iter++) {
                listener.setMessage(String.format("Working on iteration %d of %d", iter, iterations));
                if (iter == iterations)
                    listener.setMessage(String.format("Compute residuals: iteration %d of %d", iter, iterations));
                long now = System.currentTimeMillis();
                long delta = now;

                // Setup iterations for each worker & fire workers off
                for (PickWorker worker1:workers) {
                    worker1.iteration = iter;
                    worker1.maxIterations = iterations;
                }
                // Only updating iterations prepare the model. borderPercent drops by 10 per
                // iteration from 90 with a floor of 10, so iteration 3 uses 70 and iteration 9
                // onward uses 10.
                if (iter < iterations) {
                    model.beginIteration();
                    model.borderPercent = 100 - 10 * iter;
                    model.borderPercent = Math.max(model.borderPercent, 10);
                    if (useUphole)
                        model.applyUphole("UpholeElevation", "UpholeVelocity");
                }

                // Create the test threads...
                ArrayList<WorkerThread> threads = new ArrayList<WorkerThread>();
                // New threads are built each iteration because a Java Thread can be started only
                // once; the PickWorker objects and their picks are reused.
                for (PickWorker base: workers) {
                    // Create a worker thread...
                    WorkerThread test = new WorkerThread(base);
                    threads.add(test);
                }
                for (WorkerThread test:threads)
                    test.start();

                System.out.println("Threads started...");
                for (WorkerThread test:threads) {
                    if (!test.isAlive())
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                }

                // Wait for threads to finish ...
                boolean running = true;
                // Polls every 100 ms until no thread is alive, and at most once a second reports
                // progress from the workers' summed pickCount.
                while (running) {
                    running = false;
                    for (WorkerThread test:threads)
                        running = running || test.isAlive();
                    if (running)
                        Thread.sleep(100);

                    now = System.currentTimeMillis();
                    if (now - delta > 1000) {
                        long totalPicks = 0;
                        for (PickWorker worker1:workers) {
                            totalPicks += worker1.pickCount;
                        }
                        double progress = 100.0 * totalPicks / totalWork;
                        listener.setProgress(progress);
                        delta = now;
                    }
                }
                System.out.println("Threads finished");

                // Between updating iterations, applyUpdate follows a schedule. Iteration 1 allows
                // changes from 0.96 to 1.04 with radius 10, one sweep and weight factor 0.5.
                // Iterations 2 and 3 narrow the limits to 0.985 to 1.015 with radius 8. From
                // iteration 4 the limits are 0.995 to 1.005, the weight factor is 0.25, sweeps
                // drop to 0 and smoothRadius is used.
                if (iter < iterations) {
                    if (!aborted) {
                        float maxChange = (float) 1.04;
                        float minChange = 0.96f;
                        float weightFactor = 0.5f;
                        int radius = 10;
                        int sweeps = 1;
                        float minSlow = 10;
                        if (iter >= 2) {
                            minChange = 0.985f;
                            maxChange = (float) 1.015;
                            radius = 8;
                        }
                        if (iter >= 4) {
                            weightFactor = 0.25f;
                            minChange = 0.995f;
                            maxChange = (float) 1.005;
                            radius = smoothRadius;
                            sweeps = 0;
                        }
                        if (iter < iterations)
                            model.applyUpdate(radius, sweeps, maxChange, minChange, weightFactor, iterations, iter, minSlow);
                        if (saveResiduals)
                            model.applyUpdate(model.getMaxReflector());
                    }
                    // The first two iterations also scale the whole model by 1.01, and uphole
                    // control is reapplied after the update.
                    if (iter <= 2)
                        model.scale((float) 1.01);
                    if (useUphole)
                        model.applyUphole("UpholeElevation", "UpholeVelocity");
                    model.refresh();
                }
                // Report iteration error maybe...
                double errorSum = 0;
                // The logged error is the plain average of the workers' mean absolute residuals,
                // so each worker counts equally whatever its pick count.
                for (PickWorker worker1:workers) {
                    errorSum += worker1.meanError;
                }
                if (model.getLog() != null) {
                    String line = String.format("Iter %d, error = %f",
                            iter, errorSum / workers.size());
                    model.getLog().writeLine(line);
                }
                model.refresh();
            }
            model.endBatch();

                // Residual sums are merged only after all iterations, and each worker's sums hold
                // only the final pass because solve clears them at its start.
                if (!aborted) {
                    for (PickWorker worker1:workers) {
                        // Receiver sums merge into sReceiverError and shot sums into sSourceError.
                        // Both are keyed by table row index.
                        worker1.mergeSums(sReceiverError, worker1.receiverSums);
                        worker1.mergeSums(sSourceError, worker1.shotSums);
                    }

                    // Remap the merged worker accumulators to point IDs ...
                    // Row indices become ID column values here, and the totals become means.
                    model.shotResiduals = remapIndices(shots, "ShotID", sSourceError);
                    model.receiverResiduals = remapIndices(geophones, "ReceiverID", sReceiverError);
                    model.applyUpdate(model.getMaxReflector());
                    model.complete();
                }
            // Copy back corrected pick times if wanted?
            if (!aborted && useBackPicks) {
                // Back picks from the final pass are written as whole-number floats to the trace
                // rows recorded in pickIndices and then saved once; a failure here is only printed
                // and does not change the return value.
                try {
                    for (int ww = 0; ww < workers.size(); ww++) {
                        PickWorker worker1 = workers.get(ww);
                        for (int pick = 0; pick < worker1.count; pick++)
                            pd.setFloat(worker1.pickIndices[pick], tcb, (float) worker1.backPickTimes[pick]);
                    }
                    pd.save();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (model.getLog() != null)  {
                if (!aborted) {
                    model.getLog().writeLine("End batch update");
                    // The millisecond difference is cast to int before dividing, giving whole
                    // seconds.
                    long runTime = (int) (System.currentTimeMillis() - start) / 1000;
                    String text = NumberFormatter.formatSeconds((int)runTime);
                    model.getLog().writeLine("Total time = " + text);

                }
                else
                    model.getLog().writeLine("Batch update HALTED");
                model.getLog().flush();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        return true;
    }

}
