/*
 * Predicts travel times for shot-receiver picks against a tomography model and feeds the misfit
 * back into the model, split into tasks that SweepThread can run at the same time. Each SweepTask
 * holds its picks and a model grid built from a shared source. sweep takes each pick in turn: it
 * traces a straight ray when the two points are close and solves a wavefront grid between them
 * otherwise. Before finalIteration it updates the model along the ray; on finalIteration it only
 * records residuals per shot and per receiver. mergeUpdates adds these records together, and
 * rekeyUpdates turns them into averages keyed by a table column.
 */
package com.BrasaLin.Action.Tomography;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.survey.tomo.TomoModel;

public class Action_Eikonal3D_SimpleThreads
        extends
        com.BrasaLin.Action.ActionBase
{

    /**
     * Sets flags and sizes inherited from ActionBase; no tasks or threads are created here.
     */
    public Action_Eikonal3D_SimpleThreads()
    {
        super();
        this.finished = true;
        this.errorText = "3D Eikonal model update";
        this.needsTraceTable = false;
        bufferSize = 512;
        logged = true;
        this.verbose = false;
    }

    public int threadCount = 2;
    public int iterationCount = 10;
    public double maxTravelTime = 12000;
    public double startTime = 0;
    public double referenceDistance = 1000;
    /**
     * sweep does not read this field; it declares its own pass count, which depends only on the
     * iteration number.
     */
    public int passCount = 3;
    public boolean useFastSweep = false;
    public String pickColumn = "FBP_User";
    public double offsetValue = 0;
    public TomoModel grid;
    public boolean useRayTracing = false;
    public double residualSum = 0;
    public double apertureAngle = Math.PI / 4;
    public boolean writeTravelTimes = false;
    public double velocityScale = 20000.0;
    public double baseOffset = 200;
    public boolean useSmoothing = false;
    public int outputMode = 1;
    public boolean verbose2 = false;
    public String inputPath = "", label = "", modelName = "", tag = "",
            comment = "";

    protected class SweepTask
    {
        /**
         * Column indices are looked up once here so that sweep can read coordinates by index. Add
         * picks with addPoint and set iteration and finalIteration before calling sweep.
         */
        public SweepTask(int taskId, TomoModel sourceGrid, int pickCount)
        {
            try
            {
                this.taskId = taskId;
                // build our own TomoModel here
                this.model = new TomoModel(sourceGrid);
                // The wavefront grid comes from this task's model and is reset for each
                // long-offset pick in sweep.
                this.wavefront = model.createGrid();
                // Arrays hold at least 1100 entries and grow with pickCount beyond 1000, e.g.
                // pickCount 500 gives 1100 and 5000 gives 5100; addPoint stops accepting points
                // once they are full.
                int size = 100 + Math.max(pickCount, 1000);
                this.shotIndices = new int[size];
                this.receiverIndices = new int[size];
                this.times = new long[size];
                this.outputValues = new short[size];
                this.values = new float[size];
                // Every task reads the same shot and receiver tables from the project instance.
                RefractionProject project = RefractionProject.getInstance();
                this.receiverTable = project.getReceiverTable();
                this.receiverEastingCol = receiverTable.getColumnIndex("Easting");
                this.receiverNorthingCol = receiverTable.getColumnIndex("Northing");
                this.receiverElevationCol = receiverTable.getColumnIndex("Elevation");
                this.shotTable = project.getShotTable();
                this.shotEastingCol = shotTable.getColumnIndex("Easting");
                this.shotNorthingCol = shotTable.getColumnIndex("Northing");
                this.shotElevationCol = shotTable.getColumnIndex("Elevation");
                // Without a PointDepth column, shotDepthCol keeps its initial -9999, and sweep
                // then uses a depth of zero.
                if (this.shotTable.hasColumn("PointDepth"))
                    this.shotDepthCol = shotTable.getColumnIndex("PointDepth");
            }
            catch (Exception e)
            {
                // If any lookup fails, the error is logged and the task is left partly built.
                ErrorLogger.log(e);
            }
        }  //SweepTask()

        public int taskId;
        /**
         * Counts picks processed over every sweep call and is never reset.
         */
        public long stepCount = 0;

        public int shotEastingCol, shotNorthingCol, shotElevationCol,
                shotDepthCol = -9999;
        public int receiverEastingCol, receiverNorthingCol, receiverElevationCol;

        public TomoModel model;
        public ModelColumn wavefront;
        public DataTable receiverTable, shotTable;
        public long[] times;
        public short[] outputValues;
        public int[] shotIndices, receiverIndices;
        public float[] values;
        public int pointCount = 0;

        /**
         * The four arrays stay aligned because pointCount advances only on the last store. sweep
         * reads value as the pick time.
         */
        public void addPoint(float value, int shotIndex, int receiverIndex,
                             long time)
        {
            try
            {
                // When the arrays are full, further points are dropped without notice, so the
                // constructor's pickCount must cover every pick assigned to this task.
                if (this.pointCount >= this.shotIndices.length)
                    return;
                this.times[pointCount] = time;
                this.values[pointCount] = value;
                this.receiverIndices[pointCount] = receiverIndex;
                this.shotIndices[pointCount++] = shotIndex;
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }  //addPoint()

        /**
         * Keyed by shot-table row index, the same as receiverUpdates by receiver row. sweep clears
         * both at the start and fills them only on the final iteration.
         */
        public SpatialGrid<TomoModel.Accumulator> shotUpdates = new SpatialGrid();
        public SpatialGrid<TomoModel.Accumulator> receiverUpdates = new SpatialGrid();

        public int iteration, finalIteration;
        /**
         * meanChange is the running mean of absolute residuals; sweep resets all three values.
         */
        public double totalChange, meanChange;
        public double changeCount;

        /**
         * Creates the accumulator for nodeId on first use, so repeated calls for one node gather
         * into a single entry.
         */
        protected void addUpdate(SpatialGrid<TomoModel.Accumulator> updates,
                                 int nodeId, float change)
        {
            try
            {
                if (!updates.contains(nodeId))
                {
                    TomoModel.Accumulator newUpdate = new TomoModel.Accumulator(nodeId);
                    updates.put(newUpdate, nodeId);
                }
                TomoModel.Accumulator update = updates.get(nodeId);
                update.add(change);
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }

        /**
         * Adds counts and both sums from input into target, node by node. For example, counts 2
         * and 3 with primary sums 10 and 5 become count 5 and sum 15, which rekeyUpdates later
         * averages to 3. average is not touched here.
         */
        public void mergeUpdates(SpatialGrid<TomoModel.Accumulator> target,
                                 SpatialGrid<TomoModel.Accumulator> input)
        {
            try
            {
                for (TomoModel.Accumulator u : input.values())
                {
                    int nodeId = u.id;
                    if (!target.contains(nodeId))
                    {
                        TomoModel.Accumulator newUpdate = new TomoModel.Accumulator(nodeId);
                        target.put(newUpdate, nodeId);
                    }
                    TomoModel.Accumulator update = target.get(nodeId);
                    update.count += u.count;
                    update.secondarySum += u.secondarySum;
                    update.primarySum += u.primarySum;
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }  //mergeUpdates()

        public void sweep()
        {
            try
            {
                shotUpdates.clear();
                receiverUpdates.clear();
                System.out.println("run started for ID = " + this.taskId);
                // 3 passes with blend 0.5 up to iteration 3, then 2 passes with blend 0.3 from
                // iteration 4.
                int passCount = 3;
                if (this.iteration >= 4) passCount = 2;
                float blendFactor = 0.5f;
                if (this.iteration >= 4) blendFactor = .3f;
                this.meanChange = 0.0;
                this.totalChange = 0.0;
                // The tiny start keeps the division below from being zero over zero. With no
                // picks, meanChange stays 0.
                this.changeCount = 1e-10;
                // Horizontal distances under five cells take the straight-ray path; longer ones
                // use the wavefront grid.
                double limit = 5 * model.getCellSize();

                for (int i = 0; i < this.pointCount && !aborted; i++)
                {
                    this.stepCount++;
                    int shotIndex = this.shotIndices[i];
                    int receiverIndex = this.receiverIndices[i];
                    float pickTime = this.values[i];

                    double x1 = shotTable.getDouble(shotIndex, shotEastingCol);
                    double y1 = shotTable.getDouble(shotIndex,
                            this.shotNorthingCol);
                    double z1 = shotTable.getDouble(shotIndex,
                            this.shotElevationCol);
                    double depth = 0.0;
                    if (this.shotDepthCol >= 0)
                        depth = shotTable.getDouble(shotIndex,
                                this.shotDepthCol);
                    double x2 = this.receiverTable.getDouble(receiverIndex,
                            this.receiverEastingCol);
                    double y2 = this.receiverTable.getDouble(receiverIndex,
                            this.receiverNorthingCol);
                    double z2 = this.receiverTable.getDouble(receiverIndex,
                            this.receiverElevationCol);
                    double h = x1 - x2;
                    double v = y1 - y2;
                    // The added .01 keeps h above zero: a receiver directly above the shot gives h
                    // = 0.1.
                    h = Math.sqrt(h * h + v * v + .01);
                    // distance decay
                    double weight = referenceDistance / (referenceDistance + h);
                    // With referenceDistance 1000, h = 1000 gives a ratio of 0.5 and a weight of
                    // 25, and h near 0 gives almost 100. The 0.01 floor applies once h exceeds 99
                    // times referenceDistance.
                    weight = 100 * weight * weight;
                    weight = Math.max(weight, 0.01);

                    double travelTime;
                    if (h < limit)
                    {

                        // The source point is lowered by the shot depth; the result is read back
                        // from model.travelTime.
                        model.computeTravelTime(x1, y1, z1 - depth, x2, y2,
                                z2);
                        travelTime = model.travelTime;
                        if (iteration < finalIteration)
                            model.updateStraightRay(pickTime, (float) weight);
                    }
                    else
                    {
                        // The grid is laid out between the shot and the receiver, started at the
                        // source elevation and solved up to the receiver elevation.
                        model.setupGrid(wavefront, x1, y1, x2, y2);
                        // adjust pick by source elevation
                        wavefront.initialize((float) (z1 - depth));
                        wavefront.solveReceiver((float) z2, pickTime);
                        // An empty solved path gives no model update, but its travelTime still
                        // sets the residual.
                        if (iteration < finalIteration)
                            if (wavefront.nodeCount > 0)
                                model.updateAlongRay(wavefront, pickTime,
                                        (float) weight, passCount,
                                        blendFactor);
                        travelTime = wavefront.travelTime;
                    }

                    // A positive residual means the predicted time is later than the pick.
                    // Accumulators receive the signed value; the running mean uses its absolute
                    // value.
                    double change = travelTime - pickTime;
                    // Per-shot and per-receiver residuals are gathered only on the final iteration,
                    // after the model has stopped changing.
                    if (iteration == finalIteration)
                    {
                        addUpdate(shotUpdates, shotIndex, (float) change);
                        addUpdate(receiverUpdates, receiverIndex, (float) change);
                    }

                    if (writeTravelTimes)
                    {
                        // debugging
                        double predicted = baseOffset + h * 1000 / velocityScale + change;
                        // For example, baseOffset 200, h 1000 and velocityScale 20000 give 200 +
                        // 50 + change. The short cast truncates any fraction toward zero.
                        this.outputValues[i] = (short) (predicted);
                    }

                    change = Math.abs(change);
                    this.totalChange += change;
                    this.changeCount++;
                    this.meanChange = totalChange / changeCount;

                }  //for

            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            System.out.println("run finished for ID = " + this.taskId);
        }  //sweep()

    }  //class SweepTask

    /**
     * Runs one task's sweep on its own thread; exceptions are logged rather than passed to the
     * caller.
     */
    protected class SweepThread extends Thread
    {
        public SweepThread(SweepTask sweepTask)
        {
            this.task = sweepTask;
        }

        protected SweepTask task;

        @Override
        public void run()
        {
            try
            {
                this.task.sweep();
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }  //run()

    }  //class SweepThread

    // replaces each update's row index by the key column's value and averages its sums
    protected SpatialGrid<TomoModel.Accumulator> rekeyUpdates(
            DataTable table, String keyName, SpatialGrid<TomoModel.Accumulator> updates)
    {
        try
        {
            SpatialGrid<TomoModel.Accumulator> rekeys = new SpatialGrid();
            int keyCol = table.getColumnIndex(keyName);
            for (TomoModel.Accumulator u : updates.values())
            {
                // Each accumulator is changed in place, so the input grid's entries are changed
                // too. A second call would divide the sums again and use the new key as a row
                // index.
                u.id = table.getInt(u.id, keyCol);
                // For example, count 4 with primarySum 2.0 leaves primarySum and average at 0.5.
                u.primarySum /= u.count;
                u.secondarySum /= u.count;
                u.average = u.primarySum;
                rekeys.put(u, u.id);
            }
            return rekeys;
        }
        catch (Exception e)
        {
            // Callers receive null when the key lookup or the division fails.
            ErrorLogger.log(e);
            return null;
        }
    }  //rekeyUpdates()

    /**
     * Returns false at once; the progress listener is not used.
     */
    @Override
    public boolean run2(ProgressListener progressListener)
    {

        return false;
    }
}  //class Action_Eikonal3D_SimpleThreads
