/*
 * Runs a multithreaded tomography inversion that refines a velocity model from first-break picks.
 * The picks are read in two passes. The first pass counts the valid picks. The second splits them
 * into equal disk-backed shares, one per ModelTracer. Each iteration starts one TraceWorker thread
 * per tracer. The tracers trace rays against one of up to five copies of the model, and the copies
 * are then merged and smoothed into the main model. A final extra iteration only measures
 * residuals per shot and receiver. It can also write predicted and hybrid times back into the pick
 * store.
 */
package com.BrasaLin.Action.Tomography.VNS;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.geometry.AngleRange;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.graphics.GridMath;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;
import com.BrasaLin.survey.tomo.fill.ModelColumn;
import com.BrasaLin.curve.UpholeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class Action_TomoVNS_NewThreadModel_Disk extends ActionBase {

    /**
     * Sets the inherited action flags and the text used when reporting errors; all inversion
     * settings are the public fields below and are read when run2 starts.
     */
    public Action_TomoVNS_NewThreadModel_Disk() {
        finished = true;
        errorText = "VNS tomography model update";
        needsTraceTable = false;
        bufferSize = 512;
        logged = true;
        verbose = false;
    };

    /// <Summary>
    /// number of model_tracer instances created for multithreading
    /// </Summary>
    public int numThreads = 2;

    /// <Summary>
    /// If set, the updated model is constrained by the model's base nodes
    /// after each iteration
    /// </Summary>
    public boolean applyConstraint = false;

    /// <Summary>
    /// Number of iterations to run tomography for. Default = 10.
    /// </Summary>
    public int iterations = 10;

    /// <Summary>
    /// Current iteration being worked on
    /// </Summary>
    public int currentIteration = 1;


    /// <Summary>
    /// Average error per ray of the last iteration
    /// </Summary>
    public double averageError = 0;

    /// <Summary>
    /// Use velocity limits on output velocities. Limits are <see cref="minVelocity"/>
    /// and <see cref="maxVelocity"/>
    /// </Summary>
    public boolean useVelocityLimits = false;

    /// <Summary>
    /// Maximum velocity value.
    /// Only used if <see cref="useVelocityLimits"/> is true
    /// </Summary>
    public double maxVelocity = 19000;  // nominal 19000

    /// <summary>
    /// Minimum velocity value.
    /// Only used if <see cref="useVelocityLimits"/> is true
    /// </summary>
    public double minVelocity = 2500;  // nominal 2500

    /// <summary>
    /// Offsets greater than this will be ignored/skipped.
    /// </summary>
    public double maxOffset = 12000;  // nominal 12000

    /// <summary>
    /// Offsets less than this will be ignored/skipped.
    /// </summary>
    public double minOffset = 0;

    /// <summary>
    /// Offset distance at which an offset has reduced weight
    /// </summary>
    public double offsetCorner = 1000;

    /// <summary>
    /// vertical smoothing
    /// </summary>
    public int verticalSmoothRadius = 0;

    /// <summary>
    /// horizontal smoothing
    /// </summary>
    public int horizontalSmoothRadius = 3;   // nominal 3

    /// <summary>
    /// Smoothing weight at maximum smoothing radius
    /// </summary>
    public double weightAtMaxRadius = 0.2;   // nominal 0.2

    /// <summary>
    /// Set to true if velocity calibration should be done
    /// </summary>
    public boolean recalibrateModel = false;

    /// <summary>
    /// Name of the pick column to use.
    /// Defaults to "FBP_User"
    /// </summary>
    public String pickVersion = "FBP_User";

    /// <summary>
    /// An amount added to each pick as it is input
    /// </summary>
    public double pickValueOffset = 0;

    /// <summary>
    /// If true, velocity inversions are allowed in the output model
    /// </summary>
    public boolean allowVelocityInversions = false;

    /// <summary>
    /// Model that will be saved to
    /// </summary>
    public ModelGrid model;

    /// <summary>
    /// If true, use weighting based on ray path depth.
    /// </summary>
    public boolean rayPathDepthWeighting = false;

    /// <summary>
    /// If true, use weighting based on ray path depth squared.
    /// </summary>
    public boolean rayPathDepthSquaredWeighting = false;

    /// <summary>
    /// If true, only use a ray-path at azimuths between <see cref="minAngle"/> and
    /// <see cref="maxAngle"/>
    /// </summary>
    public boolean limitAngle = false;

    /// <summary>
    /// Rays with azimuths less than this angle will be excluded. Not used
    /// if <see cref="limitAngle"/> is false.
    /// </summary>
    public double minAngle = 0;

    /// <summary>
    /// Rays with azimuths greater than this angle will be excluded. Not used
    /// if <see cref="limitAngle"/> is false.
    /// </summary>
    public double maxAngle = 0.7853981633974483;

    /// <summary>
    /// If <see cref="usePickField"/> is true, the working pick field with this name will be updated
    /// with the predicted times.
    /// </summary>
    public String pickFieldName = "";

    /// <summary>
    /// If set, <see cref="pickFieldName"/> must also be set.
    /// </summary>
    public boolean usePickField = false;

    /// <summary>
    /// Write hybrid times to FBP_Back3 in working pick version
    /// </summary>
    public boolean writeBackProjection = false;

    /// <summary>
    /// Reference velocity used to calculate hybrid times
    /// </summary>
    public double referenceVelocity = 20000;


    /// <summary>
    /// Base time added to hybrid time computed from offset and referenceVelocity
    /// </summary>
    public double baseTime = 200;

    /// <summary>
    /// If true, picks beyond the near-offset threshold are decimated
    /// </summary>
    public boolean decimatePicks = false;


    /// <summary>
    /// Decimation factor, an integer >= 2 when decimating.
    /// </summary>
    public int decimationFactor = 1;   // ray tracing will use only one of every n_decim picks.

    /// <summary>
    /// If true, the new smoothing/interpolation is used.
    /// </summary>
    public boolean newSmoothing = false;

    /// <summary>
    /// If true, uphole velocity structure is read from table with <see cref="tableName"/>
    /// with columns <see cref="upholeXColumn"/>, <see cref="upholeYColumn"/>,
    /// <see cref="upholeElevationColumn"/> and <see cref="upholeVelocityColumn"/>
    /// </summary>
    public boolean upholeFromVelocityTable = false;


    /// <summary>
    /// If true, uphole velocity structure is read from model with <see cref="velocityModelName"/>
    /// </summary>
    public boolean upholeFromModel = false;

    /// <summary>
    /// Name of the table from which to read uphole velocities. Used only if <see cref="upholeFromVelocityTable"/>
    /// is true.
    /// </summary>
    public String tableName = "";

    /// <summary>
    /// Name of the velocity model from which to read uphole velocities. Used only if <see cref="upholeFromModel"/>
    /// is true.
    /// </summary>
    public String velocityModelName = "";

    /**
     * Column names in the table named by tableName: X, Y and velocity feed the "UpholeVelocity"
     * grid, and X, Y and elevation feed the "UpholeElevation" grid; used only when
     * upholeFromVelocityTable is true.
     */
    public String upholeXColumn = "";
    public String upholeYColumn = "";
    public String upholeElevationColumn = "";
    public String upholeVelocityColumn = "";

    /// <summary>
    /// Set to true if final velocity grid is to be scaled (stretched)
    /// or compressed to match a designed range of velocities
    /// </summary>
    public boolean applyScaling = false;

    /// <summary>
    /// Min velocity to scale to. Used only if <see cref="applyScaling"/> is true.
    /// </summary>
    public double scaleMin = 100;

    /// <summary>
    /// Max velocity to scale to. Used only if <see cref="applyScaling"/> is true.
    /// </summary>
    public double scaleMax = 100;

    /// <summary>
    /// Accuracy level of the forward ray tracing, clamped to 2-5
    /// </summary>
    public int forwardAccuracy = 2;

    /// <summary>
    /// Used if working with a table stored dataset other than the current
    /// </summary>
    public RefractionProject dataset = null;

    /// <summary>
    /// A top-level class designed to trace rays.
    /// </summary>
    protected class ModelTracer {

        /**
         * Each tracer owns one disk table of picks and a ModelColumn on its assigned model. Station
         * coordinate arrays are indexed by table row.
         */
        public ModelGrid model;
        /**
         * Ray-tracing column built from this tracer's model; setupGrid re-positions it for each
         * source-receiver pair before it solves a travel time.
         */
        public ModelColumn tracer;
        public int threadIndex;
        /**
         * Cumulative over all iterations and never reset, so run2 can divide the sum over tracers
         * by actual_count * iterations to show overall progress.
         */
        public long traceCount = 0;
        public double[] sourceEasting;
        public double[] sourceNorthing;
        public double[] sourceElevation;
        public double[] sourceDepth;
        public double[] receiverEasting;
        public double[] receiverNorthing;
        public double[] receiverElevation;
        public double[] receiverDepth;
        /**
         * Residual sums keyed by shot or receiver table row, cleared at the start of every
         * traceRays call and filled only during the final iteration.
         */
        public SpatialGrid<ModelGrid.Residual> shotResiduals = new SpatialGrid<ModelGrid.Residual>();
        public SpatialGrid<ModelGrid.Residual> receiverResiduals = new SpatialGrid<ModelGrid.Residual>();

        /**
         * Disk table holding this tracer's share of the picks; its Predict and Hybrid columns are
         * overwritten on every iteration.
         */
        public TraceTable traceTable;
        /**
         * In-memory buffer of pending rows, appended to traceTable whenever it passes 50000 rows
         * and again at flushTable.
         */
        public DataTable outputTable = new MemoryDataTable();
        public String traceTableName;
        /**
         * Column indices, shared by outputTable and traceTable because the trace table is created
         * from outputTable's layout.
         */
        public int bigColumn, smallColumn, shotColumn, receiverColumn, pickColumn,
                hybridColumn, predictColumn;

        /**
         * Copied in by run2 before each iteration's threads start; traceRays uses them to pick its
         * update schedule and to tell whether this is the residual-only final pass.
         */
        public int currentIteration;
        public int totalIterations;

        /**
         * Running error statistics for the current iteration; run2 averages meanError across
         * tracers after the threads finish.
         */
        public double sumAbsError, meanError, rayCount;

        public ModelTracer(int thread, ModelGrid new_model, long size_estimate, int ray_trace_accuracy,
                String table_base) {

            try {
                // Each thread gets its own file "Trace<n>" under the temporary folder, so workers
                // never share a disk table.
                traceTableName = FileUtils.combine(table_base, "Trace" + Integer.toString(thread));
                bigColumn = outputTable.addColumn("Big", DataType.Int);
                smallColumn = outputTable.addColumn("Small", DataType.Int);
                pickColumn = outputTable.addColumn("Pick", DataType.Float);
                hybridColumn = outputTable.addColumn("Hybrid", DataType.Int);
                predictColumn = outputTable.addColumn("Predict", DataType.Int);
                shotColumn = outputTable.addColumn("Shot", DataType.Int);
                receiverColumn = outputTable.addColumn("Receiver", DataType.Int);
                traceTable = new TraceTable(traceTableName, "Trace", outputTable, 1);

                this.threadIndex = thread;
                this.model = new_model;
                int highNum = 2;
                // Clamps the accuracy to 2..5; for example a requested 1 becomes 2 and a requested
                // 7 becomes 5.
                int lowNum = Math.max(highNum, ray_trace_accuracy);
                lowNum = Math.min(lowNum, 5);
                tracer = model.createGrid(); tracer.setAccuracy(lowNum);
                RefractionProject data;
                // Station coordinates come from the explicit dataset when one is set, otherwise
                // from the current project, matching getDataset().
                if (dataset == null) {
                    data = RefractionProject.getInstance();
                } else {
                    data = dataset;
                }
                DataTable receivers = data.getReceiverTable();
                DataTable sources = data.getShotTable();
                // Coordinates are indexed by shot or receiver table row, which is the index stored
                // in each trace record, so traceRays can look them up without a search.
                this.sourceEasting = readColumn(sources, "Easting", 0);
                this.sourceNorthing = readColumn(sources, "Northing", 0);
                this.sourceElevation = readColumn(sources, "Elevation", 0);
                this.sourceDepth = readColumn(sources, "PointDepth", 0);
                this.receiverEasting = readColumn(receivers, "Easting", 0);
                this.receiverNorthing = readColumn(receivers, "Northing", 0);
                this.receiverElevation = readColumn(receivers, "Elevation", 0);
                this.receiverDepth = readColumn(receivers, "PointDepth", 0);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Returns one value per table row. Rows keep default_value when the column is absent, for
         * example a missing PointDepth gives depth 0 everywhere. Returns null if reading fails.
         */
        protected final double[] readColumn(DataTable table, String column_name, double default_value) {
            try {
                int goodRows = table.getRowCount();
                double[] data = new double[goodRows];
                Arrays.fill(data, default_value);
                if (table.hasColumn(column_name)) {
                    int columnNo = table.getColumnIndex(column_name);
                    for (int i = 0; i < goodRows; i++) {
                        data[i] = table.getDouble(i, columnNo);
                    }
                }
                return data;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        /**
         * Stores one pick and its shot and receiver table rows. The pick-store row index is split
         * into two int columns so indices beyond the int range survive; for example 2,345,678,901
         * becomes big 2345 and small 678901, and run2 rebuilds it as small + big * 1000000.
         */
        public void writeTraceRecord(float pick, int shotColumnIndex, int receiverColumnIndex, long rowIndex) {
            try {
                long big = rowIndex / 1000000;
                long small = rowIndex - (big * 1000000);
                int outputRowIndex = outputTable.addRow();
                outputTable.setInt(outputRowIndex, bigColumn, (int) big);
                outputTable.setInt(outputRowIndex, smallColumn, (int) small);
                outputTable.setInt(outputRowIndex, shotColumn, shotColumnIndex);
                outputTable.setInt(outputRowIndex, receiverColumn, receiverColumnIndex);
                outputTable.setFloat(outputRowIndex, pickColumn, pick);
                // Spills the buffer to disk once it exceeds 50000 rows, which bounds memory while
                // pass 1 streams millions of picks.
                if (outputTable.getRowCount() > 50000) {
                    traceTable.append(outputTable);
                    outputTable.clear(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Writes any buffered rows and closes the disk table; run2 calls it once per tracer, when
         * that tracer's quota is reached or after the last pick.
         */
        public void flushTable() {
            try {
                if (outputTable.getRowCount() > 0) {
                    traceTable.append(outputTable);
                    outputTable.clear(true);
                }
                traceTable.close((Logger) null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Creates the Residual for a station the first time it is seen, then adds this ray's
         * residual to it.
         */
        protected void accumulateResidual(SpatialGrid<ModelGrid.Residual> queue, int index, float residual) {
            try {
                if (!queue.contains(index)) {
                    queue.put(new ModelGrid.Residual(index), index);
                }
                ModelGrid.Residual this_b = queue.get(index);
                this_b.add(residual);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Adds count, sum and squareSum of every source entry into the target, creating target
         * entries as needed; averages are formed later in remapResiduals.
         */
        public void mergeResiduals(SpatialGrid<ModelGrid.Residual> target_queue, SpatialGrid<ModelGrid.Residual> source_queue) {
            try {
                ArrayList<ModelGrid.Residual> source_residuals = source_queue.values();
                for (ModelGrid.Residual source_b : source_residuals) {
                    int id = source_b.id;
                    if (!target_queue.contains(id)) {
                        target_queue.put(new ModelGrid.Residual(id), id);
                    }
                    ModelGrid.Residual target_b = target_queue.get(id);
                    target_b.count += source_b.count;
                    target_b.squareSum += source_b.squareSum;
                    target_b.sum += source_b.sum;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        ///  <summary>
        ///  Executed in worker threads by <see cref="run2(ProgressListener)"/> to
        ///  do ray tracing and update of the model
        ///  </summary>
        public void traceRays() {

            double w;
            boolean obscured;
            double distSq;

            try {

                // Clearing here means only the last call's residuals survive, and that call is the
                // final, residual-only iteration.
                shotResiduals.clear();
                receiverResiduals.clear();

                // Slowness mode is 1 through iteration 5 and 0 from iteration 6 on; the ">= 4"
                // branch leaves it at 1.
                int model_slowness = 1;
                if (currentIteration >= 4) {
                    model_slowness = 1;
                }
                if (currentIteration >= 6) {
                    model_slowness = 0;
                }

                // x_ratio is 0.5 for iterations 1 to 3 and 0.4 from iteration 4 on.
                float x_ratio = (float) 0.5;
                if (currentIteration >= 4) {
                    x_ratio = (float) 0.4;
                }

                // mean error is integrated as we go

                meanError = 0;
                // rayCount starts just above zero so meanError never divides by zero, even for a
                // tracer that holds no picks.
                sumAbsError = 0;
                rayCount = 0.0000000001;
                double residual;

                // rays shorter than this use the model's near-offset time
                double opthresh = 3 * model.getCellSize();

                // main ray tracing loop
                for (long i = 0; i < traceTable.getRowCount() && !aborted; i++) {

                    traceCount++;
                    int shotRow = traceTable.getInt(i, shotColumn);
                    int receiverRow = traceTable.getInt(i, receiverColumn);

                    float pickValue = traceTable.getFloat(i, pickColumn);
                    double sourceEasting = this.sourceEasting[shotRow];
                    double sourceNorthing = this.sourceNorthing[shotRow];
                    double sourceElevation = this.sourceElevation[shotRow];
                    double sourceDepth = this.sourceDepth[shotRow];
                    double receiverEasting = this.receiverEasting[receiverRow];
                    double receiverNorthing = this.receiverNorthing[receiverRow];
                    double receiverElevation = this.receiverElevation[receiverRow];
                    double receiverDepth = this.receiverDepth[receiverRow];

                    // Negative point depths are treated as surface sources or receivers; elevation
                    // minus depth gives the buried position passed to the tracer.
                    if (sourceDepth < 0) {
                        sourceDepth = 0;
                    }
                    if (receiverDepth < 0) {
                        receiverDepth = 0;
                    }

                    distSq = ((sourceEasting - receiverEasting) * (sourceEasting - receiverEasting));
                    distSq += ((sourceNorthing - receiverNorthing) * (sourceNorthing - receiverNorthing));
                    // Horizontal offset only; the added 0.01 keeps it positive for coincident
                    // stations.
                    double distance = Math.sqrt(distSq + 0.01);  // +0.01 keeps the distance above zero
                    // Weight falls with offset and is floored at 0.01; with offsetCorner 1000,
                    // offset 0 gives about 100, offset 1000 gives 50 and offset 9000 gives 10.
                    w = Math.max(offsetCorner * 100 / (offsetCorner + distance), 0.01);

                    // Rays shorter than three model cells are not traced. Their predicted time is
                    // the model's nearOffsetTime, and they never update the model.
                    obscured = (distance < opthresh);

                    if (obscured) {
                        residual = model.nearOffsetTime - pickValue;
                        double sample_t = model.nearOffsetTime;
                        traceTable.setInt(i, predictColumn, (int) sample_t);
                    } else {

                        model.setupGrid(tracer, sourceEasting, sourceNorthing, receiverEasting, receiverNorthing);

                        tracer.setSourceElevation((float) (sourceElevation - sourceDepth));
                        tracer.solveReceiver((float) (receiverElevation - receiverDepth), pickValue);
                        // Residual is predicted minus picked, so a positive value means the model
                        // arrives late and is too slow along this ray.
                        residual = tracer.travelTime - pickValue;
                        // Predicted time is truncated to whole units before storage; run2 later
                        // copies it to the chosen pick field.
                        traceTable.setInt(i, predictColumn, (int) tracer.travelTime);

                        // The model is updated on every pass except the last one, and only for
                        // rays with at least three nodes.
                        if (currentIteration < totalIterations && tracer.nodeCount >= 3) {

                            if (rayPathDepthWeighting || rayPathDepthSquaredWeighting) {
                                model.updateAlongRayWeighted(tracer, pickValue,
                                        rayPathDepthWeighting, rayPathDepthSquaredWeighting,
                                        model_slowness, x_ratio);
                            } else {
                                model.updateAlongRay(tracer, pickValue, (float) w, model_slowness, x_ratio);
                            }

                        }

                    }

                    // Shot and receiver residual statistics are gathered only in the last
                    // iteration, after the final model update.
                    if (currentIteration == totalIterations) {
                        accumulateResidual(shotResiduals, shotRow, (float) residual);
                        accumulateResidual(receiverResiduals, receiverRow, (float) residual);
                    }

                    if (writeBackProjection) {
                        // Hybrid time is baseTime plus straight-line time at referenceVelocity
                        // plus the residual; for example baseTime 200, offset 5000 and velocity
                        // 20000 give 200 + 250 + residual.
                        double hybridTime = baseTime + (1000 * distance / referenceVelocity) + residual;
                        traceTable.setInt(i, hybridColumn, (int) hybridTime);
                    }

                    // Absolute errors include near-offset rays, so they count in the iteration's
                    // reported average.
                    double abs_error = Math.abs(residual);
                    sumAbsError += abs_error;
                    rayCount += 1.0;
                    meanError = sumAbsError / rayCount;

                }

                String s = String.format("ID = %d      Average error = %f", threadIndex, meanError);
                System.out.println(s);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Iteration threads are recreated each pass because a Thread can only be started once; each
     * one runs a single tracer's traceRays.
     */
    protected class TraceWorker extends Thread {

        protected ModelTracer task;

        public TraceWorker(ModelTracer task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.traceRays();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Turns row-keyed residual sums into per-station averages keyed by the ID in idField. The
     * Residual objects are changed in place: sum and squareSum become means, and mean copies the
     * average sum.
     */
    protected SpatialGrid<ModelGrid.Residual> remapResiduals(DataTable table, String idField, SpatialGrid<ModelGrid.Residual> residuals) {
        try {
            SpatialGrid<ModelGrid.Residual> mapped = new SpatialGrid<ModelGrid.Residual>();
            int idColumn = table.getColumnIndex(idField);
            for (ModelGrid.Residual res : residuals.values()) {
                res.id = table.getInt(res.id, idColumn);
                res.sum /= res.count;
                res.squareSum /= res.count;
                res.mean = res.sum;
                mapped.put(res, res.id);
            }
            return mapped;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * The explicit dataset takes priority over the current project; every table and store in run2
     * comes from here.
     */
    protected RefractionProject getDataset() {
        if (dataset != null) {
            return dataset;
        }
        return RefractionProject.getInstance();
    }

    ///  <Summary>
    ///  Main loop of the Variable Node Tomography (VNS). Picks are split over
    ///  tracer threads, rays are traced in each iteration and the velocity model
    ///  is updated throughout the process.
    ///  </Summary>
    ///  <Param name="progress">The registered listener to receive progress
    ///  value and text updates.</Param>
    ///  <Returns>False on any error.</Returns>
    @Override
    public boolean run2(ProgressListener progress) {

        try {

            long startTime = System.currentTimeMillis();

            // Uphole velocities from a named model are resampled from depth 0.5 to the model's
            // deepest node depth. Any failure only disables this option.
            if (upholeFromModel) {
                try {
                    UpholeModel upMod = getDataset().getUpholeModel(velocityModelName);
                    float[] nodeV = model.getDepths();
                    upMod.interpolateVelocities(0.5, nodeV[nodeV.length - 1]);
                    model.setUpholeModel(upMod);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    upholeFromModel = false;
                }
            }

            // A model-based uphole overrides the table-based one, and either source disables
            // scaling to a velocity range.
            if (upholeFromModel) {
                upholeFromVelocityTable = false;
                applyScaling = false;
            }

            if (upholeFromVelocityTable) {
                try {
                    Database connection = getDataset().getGeometryDatabase();
                    String query = String.format("SELECT * FROM %s", tableName);
                    // The whole table is read, with the row limit set at one million.
                    DataTable table = connection.queryTable(tableName, query, 1000000);
                    model.loadUpholeGrid("UpholeVelocity", table, upholeXColumn, upholeYColumn, upholeVelocityColumn);
                    model.loadUpholeGrid("UpholeElevation", table, upholeXColumn, upholeYColumn, upholeElevationColumn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    upholeFromVelocityTable = false;
                }
            }

            if (upholeFromVelocityTable) {
                applyScaling = false;
            }

            // One extra iteration is appended. For example, iterations = 10 gives 10 passes that
            // update the model and an 11th that only computes residuals and predicted times.
            iterations = iterations + 1;

            PickDataSession picks = getDataset().getPickStore().getSession();
            int shotIdColumn = picks.getColumnIndex("ShotID");
            int receiverIdColumn = picks.getColumnIndex("ReceiverID");
            int pickVersionColumn = picks.getColumnIndex(pickVersion);
            int killedColumn = picks.getColumnIndex("Killed");

            DataTable shotTable = getDataset().getShotTable();
            IdFilter shotFilter = getDataset().getShotFilter();
            int shotEastingColumn = shotTable.getColumnIndex("Easting");
            int shotNortingColumn = shotTable.getColumnIndex("Northing");
            int shotElevationColumn = shotTable.getColumnIndex("Elevation");
            int shotKilledColumn = shotTable.getColumnIndex("Killed");
            // -9999 marks a shot table without point depths; pick selection then uses depth 0.
            int depth_col = -9999;
            if (shotTable.hasColumn("PointDepth")) {
                depth_col = shotTable.getColumnIndex("PointDepth");
            }

            DataTable receiverTable = getDataset().getReceiverTable();
            IdFilter receiverFilter = getDataset().getReceiverFilter();
            int receiverEastingColumn = receiverTable.getColumnIndex("Easting");
            int receiverNortingColumn = receiverTable.getColumnIndex("Northing");
            int receiverElevationColumn = receiverTable.getColumnIndex("Elevation");
            int receiverKilledColumn = receiverTable.getColumnIndex("Killed");

            // Model sizing assumes five 4-byte values per node, and one third of the JVM's maximum
            // heap is budgeted for model copies.
            model.resetCounts(false);

            long model_bytes = 4 * 5 * (long) model.getInlineCount() * (long) model.getCrosslineCount() * (long) model.getDepthCount();
            long jvm_bytes = Runtime.getRuntime().maxMemory();

            long bytes_available = jvm_bytes / 3;

            // For example, a 200 x 200 x 100 grid needs 80,000,000 bytes. A 4 GiB heap then allows
            // about 17 copies, which the clamp reduces to 5. The result is always between 1 and 5.
            long max_models_allowed = bytes_available / model_bytes;
            int model_count = (int) max_models_allowed;
            model_count = Math.max(model_count, 1);
            model_count = Math.min(model_count, 5);  // avoid potential overkill

            String text = String.format("Model memory: %d", model_bytes / (1024 * 1024));
            System.out.println(text);
            text = String.format("JVM memory: %d", jvm_bytes / (1024 * 1024));
            System.out.println(text);
            text = String.format("max_models_allowed: %d", max_models_allowed);
            System.out.println(text);
            text = String.format("model_count: %d", model_count);
            System.out.println(text);

            // Index 0 is the main model itself, and the rest are duplicates; threads update their
            // own copy, and the copies are merged back into index 0 after each iteration.
            ArrayList<ModelGrid> models = new ArrayList<ModelGrid>();
            models.add(model);
            for (int i = 1; i < model_count; i++) {
                ModelGrid addn = model.duplicate();
                models.add(addn);
            }

            // Threads are raised to a multiple of model_count so every model gets the same number
            // of tracers; for example 4 threads and 3 models become 6 threads.
            numThreads = Math.max(numThreads, 2);  // always at least 2
            numThreads = Math.max(numThreads, model_count); // and at least as many as models
            if (model_count >= 2) {
                while (numThreads % model_count != 0) {
                    numThreads++;  // make numThreads a multiple of model_count
                }
            }

            AngleRange offset_azimuth_dir = new AngleRange();
            offset_azimuth_dir.set(minAngle, maxAngle, true);

            // Back projection is dropped silently when the pick store has no FBP_Back3 column, and
            // the pick field is dropped when its column is missing.
            writeBackProjection = writeBackProjection && picks.hasColumn("FBP_Back3");

            // Reference velocity and base time are floored at 100 before any hybrid time is
            // computed.
            referenceVelocity = Math.max(referenceVelocity, 100);
            baseTime = Math.max(baseTime, 100);

            int pickFieldColumn = -9999;   // column of the pick field to be written
            int back3Column = -9999;
            if (usePickField && picks.hasColumn(pickFieldName)) {
                pickFieldColumn = picks.getColumnIndex(pickFieldName);
            } else {
                usePickField = false;
            }

            if (writeBackProjection) {
                back3Column = picks.getColumnIndex("FBP_Back3");
            }

            ArrayList<ModelTracer> tracers = new ArrayList<ModelTracer>();
            float[][][] base_nodes = null;
            // The starting node values are copied only when a constraint is requested and the
            // model has constraint nodes; each update iteration then blends toward them.
            float[][][] base_model = model.getConstraintNodes();
            if (applyConstraint && base_model != null) {
                base_nodes = GridMath.copy(model.getNodeValues());
            }

            // Decimating picks makes ray tracing faster.
            decimatePicks = decimatePicks && (decimationFactor >= 2);

            if (picks.getRowCount() > 2000000000L) {
                System.err.println("!!!   WARNING: ATTEMPTING TO RUN OVER 2 BILLION TRACES IN VNS WITH AUTOMATIC DECIMATION DISABLED !!!");
            }

            long actual_count = 0L;
            long to_run = 0L;
            long pickCount = 0;
            int activeThread = 0;
            ModelTracer tracer = null;
            long quota = 0;
            long linesDone = 0;

            // picks at offsets below this are never decimated
            double opthresh2 = maxOffset / 4;

            reportProgress(0, "Creating threads and pick info");

            // Pass 0 counts usable picks, clears FBP_Back3, and then builds the tracers. Pass 1
            // repeats the same tests and writes each kept pick to the active tracer. Both passes
            // must select exactly the same picks, or the quotas will not match.
            for (int pass = 0; pass <= 1; pass++) {

                actual_count = 0;
                linesDone = 0;

                if (pass == 0) {
                    progress.setMessage(String.format("Counting valid picks..."));
                }

                if (pass == 1) {
                    progress.setMessage(String.format("Preparing thread data..."));
                }

                for (long i = 0; i < picks.getRowCount() && !aborted; i++) {

                    if (back3Column >= 0 && pass == 0) {
                        picks.setFloat(i, back3Column, -9999.0f);
                    }

                    int shot_id = picks.getInt(i, shotIdColumn);
                    int receiver_id = picks.getInt(i, receiverIdColumn);
                    int killed = picks.getInt(i, killedColumn);

                    // Picks whose shot or receiver is outside the active station filters are
                    // skipped before any table lookup.
                    if (!shotFilter.contains(shot_id) || !receiverFilter.contains(receiver_id)) {
                        continue;
                    }

                    int shot_index = shotFilter.getRow(shot_id);
                    int receiver_index = receiverFilter.getRow(receiver_id);

                    float pick_time = picks.getFloat(i, pickVersionColumn) + (float) pickValueOffset;

                    // A pick is rejected when its adjusted time is below 2, or when the pick, its
                    // shot or its receiver is marked killed.
                    if (pick_time < 2 || killed != 0 || shotTable.getBoolean(shot_index, shotKilledColumn)
                            || receiverTable.getBoolean(receiver_index, receiverKilledColumn)) {
                        // pick not valid
                        continue;
                    }

                    double sxi = shotTable.getDouble(shot_index, shotEastingColumn);
                    double syi = shotTable.getDouble(shot_index, shotNortingColumn);
                    double szi = shotTable.getDouble(shot_index, shotElevationColumn);
                    double shot_depth = 0;
                    if (depth_col >= 0) {
                        shot_depth = shotTable.getDouble(shot_index, depth_col);
                    }

                    double rxi = receiverTable.getDouble(receiver_index, receiverEastingColumn);
                    double ryi = receiverTable.getDouble(receiver_index, receiverNortingColumn);
                    double rzi = receiverTable.getDouble(receiver_index, receiverElevationColumn);

                    double dx = sxi - rxi;
                    double dy = syi - ryi;
                    // The added 0.01 makes the offset positive, so the azimuth test always runs
                    // when limitAngle is set.
                    double offset_test = Math.sqrt((dx * dx) + (dy * dy) + 0.01);

                    boolean angle_ok = true;

                    if (limitAngle && offset_test > 0) {
                        double azimuth = Math.atan2(dy, dx);
                        angle_ok = offset_azimuth_dir.contains(azimuth);
                    }

                    // Both offset limits are strict, so a pick exactly at minOffset or maxOffset
                    // is excluded.
                    boolean proceed = angle_ok && offset_test > minOffset && offset_test < maxOffset;

                    if (proceed) {
                        boolean fill_table = false;
                        // Only picks at or beyond maxOffset / 4 are decimated, counted by their
                        // own counter linesDone. With factor 3, far picks 0, 3, 6 and so on are
                        // kept. Because linesDone is reset for each pass, both passes keep the
                        // same ones.
                        if (decimatePicks && !(offset_test < opthresh2)) {
                            // decimate picks beyond the near-offset threshold
                            long decimShift = linesDone % decimationFactor;
                            if (decimShift == 0) {
                                fill_table = pass == 1;
                                if (pass == 0) {
                                    actual_count++;
                                }
                            }
                            linesDone++;
                        } else {
                            // near-offset or undecimated pick, always use it
                            fill_table = pass == 1;
                            if (pass == 0) {
                                actual_count++;
                            }
                        }

                        if (fill_table) {
                            tracer.writeTraceRecord(pick_time, shot_index, receiver_index, i);
                            pickCount++;
                            // When a tracer reaches its quota, its table is closed and filling
                            // moves on to the next tracer.
                            if (pickCount >= quota) {
                                tracer.flushTable();
                                activeThread++;
                                if (activeThread < numThreads) {
                                    tracer = tracers.get(activeThread);
                                }
                                pickCount = 0;
                            }
                            actual_count++;
                        }
                    }

                } // end of lines

                // Closes the last tracer unless it was already closed by hitting its quota
                // exactly.
                if (pass == 1 && pickCount >= 1) {
                    tracer.flushTable();
                }

                if (pass == 0) {
                    // Quota per tracer is the count divided by threads plus 20. For example, 1000
                    // picks and 4 threads give 270, so three tracers get 270 and the last gets
                    // 190.
                    quota = 20 + (actual_count / numThreads);
                    // Consecutive threads share a model; with 6 threads and 3 models, threads 0
                    // and 1 use model 0, 2 and 3 use model 1, and 4 and 5 use model 2.
                    int thread_mod = numThreads / model_count;
                    for (int i = 0; i < numThreads; i++) {
                        int model_index = i / thread_mod;
                        System.out.println("thread " + i + "   model_index " + model_index + " of " + model_count);
                        tracers.add(new ModelTracer(i, models.get(model_index), quota, forwardAccuracy, getTempPath()));
                    }
                    activeThread = 0;
                    tracer = tracers.get(activeThread);
                }

            } // end of pass

            if (aborted) {
                return false;
            }

            System.gc();
            System.gc();

            if (aborted) {
                return false;
            }

            // Total expected ray traces over all iterations is the denominator for the progress
            // bar; the added 1 keeps it non-zero when no picks qualify.
            to_run = actual_count * iterations;
            to_run++;  // avoid divide by zero potential when 0 rays exist

            if (model.getLog() != null) {
                model.getLog().writeHeader("Begin batch update");
                model.getLog().writeLine("Ray path depth weighting  = " + Boolean.toString(rayPathDepthWeighting));
                model.getLog().writeLine("Ray path depth-squared weighting = " + Boolean.toString(rayPathDepthSquaredWeighting));
                model.getLog().writeLine("Using new smoothing/interpolation = " + Boolean.toString(newSmoothing));
                model.getLog().writeLine("Minimum offset = " + Double.toString(minOffset));
                model.getLog().writeLine("Maximum offset = " + Double.toString(maxOffset));
                model.getLog().writeLine("Offset corner = " + Double.toString(offsetCorner));
                model.getLog().writeLine("Num threads = " + Integer.toString(numThreads));
                model.getLog().writeLine("Horizontal smooth radius = " + Integer.toString(horizontalSmoothRadius));
                model.getLog().writeLine("Weight at max radius = " + Double.toString(weightAtMaxRadius));
                model.getLog().writeLine("Vertical smooth radius = " + Integer.toString(verticalSmoothRadius));
                model.getLog().writeLine("Weight at max radius = " + Double.toString(weightAtMaxRadius));
                model.getLog().writeLine("Horizontal weight at max radius = " + Double.toString(weightAtMaxRadius));
                model.getLog().writeLine("Forward propagation accuracy = " + Integer.toString(forwardAccuracy));
                model.getLog().writeLine("Horizontal smooth radius = " + Integer.toString(horizontalSmoothRadius));
                model.getLog().writeLine("Allow velocity inversions = " + Boolean.toString(allowVelocityInversions));
                model.getLog().writeLine("Weight at max radius = " + Double.toString(weightAtMaxRadius));
                model.getLog().writeLine("Pick version = " + pickVersion);
                model.getLog().writeLine("Apply constraint = " + Boolean.toString(applyConstraint));
                if (decimatePicks && decimationFactor > 1) {
                    model.getLog().writeLine("Decimation = " + Integer.toString(decimationFactor));
                } else {
                    model.getLog().writeLine("Picks not decimated");
                }
                if (model.isAnisotropic()) {
                    String s = "Constant VTI used  delta = " + Double.toString(model.getDelta()) + " epsilon = " + Double.toString(model.getEpsilon());
                    model.getLog().writeLine(s);
                } else {
                    model.getLog().writeLine("Constant VTI not used");
                }
            }

            SpatialGrid<ModelGrid.Residual> shotResiduals = new SpatialGrid<ModelGrid.Residual>();
            SpatialGrid<ModelGrid.Residual> receiverResiduals = new SpatialGrid<ModelGrid.Residual>();

            // The loop runs through the appended residual pass, so currentIteration == iterations
            // marks the pass without model updates.
            currentIteration = 1;
            while (currentIteration <= iterations && !aborted) {

                String s = String.format("Working on iteration %d of %d", currentIteration, iterations);
                progress.setMessage(s);

                if (currentIteration == iterations) {
                    s = String.format("Compute residuals: iteration %d of %d", currentIteration, iterations);
                    progress.setMessage(s);
                }

                double percentDue = (double) (currentIteration - 1) / (double) iterations;

                s = String.format("Working on iteration %d of %d", currentIteration, iterations);
                reportProgress(percentDue, s);

                model.beginIteration();

                long lastUpdate = System.currentTimeMillis();
                // Tracers read these values inside traceRays, so they must be set before the
                // threads start.
                for (ModelTracer task : tracers) {
                    task.currentIteration = currentIteration;
                    task.totalIterations = iterations;
                }

                if (currentIteration < iterations) {

                    // Every copy starts the iteration from the main model's node values.
                    float[][][] node_values = models.get(0).getNodeValues();

                    for (ModelGrid mod : models) {
                        mod.resetCounts(false);
                        mod.beginIteration();
                        // Damping falls by 10 per iteration with a floor of 10; for example
                        // iteration 3 gives 70 and iteration 9 or later gives 10. The floor is
                        // taken from the main model, which is the first in the list and so already
                        // set.
                        mod.dampingPercent = 100 - (10 * currentIteration);
                        mod.dampingPercent = Math.max(model.dampingPercent, 10);
                        mod.setNodeValues(node_values);
                    }

                    if (upholeFromVelocityTable) {
                        model.applyUpholeGrids("UpholeElevation", "UpholeVelocity");
                    }

                    if (upholeFromModel) {
                        model.applyUpholeModel();
                    }

                }

                // With 11 passes this is iteration 7. From that iteration on, all tracers use
                // accuracy 3 if a lower accuracy was requested; higher requests are left
                // unchanged.
                int lastAccuracy = 2 * iterations / 3;

                if (currentIteration == lastAccuracy && forwardAccuracy < 3) {
                    for (ModelTracer t : tracers) {
                        t.tracer.setAccuracy(3);
                    }
                }

                ArrayList<TraceWorker> workers = new ArrayList<TraceWorker>();
                for (ModelTracer t : tracers) {
                    workers.add(new TraceWorker(t));
                }

                for (TraceWorker w : workers) {
                    w.start();
                }

                // Checked immediately after start, so a thread that has already finished also
                // prints this warning.
                for (TraceWorker w : workers) {
                    if (!w.isAlive()) {
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                    }
                }

                boolean busy = true;

                // Polls every 100 ms until all workers have ended, refreshing progress at most
                // once per second from the tracers' cumulative trace counts.
                while (busy) {

                    busy = false;

                    for (TraceWorker w : workers) {
                        busy = busy || w.isAlive();
                    }

                    if (busy) {
                        Thread.sleep(100);
                    }

                    long now = System.currentTimeMillis();
                    if (now - lastUpdate > 1000) {
                        long totalDone = 0;
                        for (ModelTracer t : tracers) {
                            totalDone += t.traceCount;
                        }
                        double value = 100 * (double) totalDone / (double) to_run;
                        progress.setProgress(value);
                        lastUpdate = now;
                    }

                }

                // Folds the updates from every duplicate into the main model before smoothing.
                for (int j = 1; j < models.size(); j++) {
                    models.get(0).merge(models.get(j));
                }

                if (currentIteration < iterations) {

                    if (!aborted) {

                        // Smoothing tightens over time. Iteration 1 allows ratios 0.96 to 1.04,
                        // radius 6 and limit 30. Iterations 2 to 5 allow 0.985 to 1.015, radius 6
                        // and limit 25. From iteration 6 on, ratios narrow to 0.995 to 1.005 with
                        // the user's horizontal radius, limit 15 and cap 0.05.
                        float hiRatio = 1.04f;
                        float lowRatio = 0.96f;
                        float limitPerctCap = 0.5f;
                        int radius = 6;
                        int zSmooth = verticalSmoothRadius;

                        // Initial iterations use at least some vertical smoothing.
                        if (currentIteration <= iterations / 3) {
                            zSmooth = Math.max(verticalSmoothRadius, 1);
                        }

                        float limitPerct = 30;
                        if (currentIteration >= 2) {
                            hiRatio = 1.015f;
                            lowRatio = 0.985f;
                            radius = 6;
                            limitPerct = 25;
                        }

                        if (currentIteration >= 6) {
                            limitPerctCap = 0.05f;
                            hiRatio = 1.005f;
                            lowRatio = 0.995f;
                            radius = horizontalSmoothRadius;
                            limitPerct = 15;
                        }

                        // The limit on grid change is switched off when velocity inversions are
                        // allowed.
                        boolean limitGridChange = true;
                        if (allowVelocityInversions) {
                            limitGridChange = false;
                        }

                        if (currentIteration < iterations) {
                            model.smoothUpdate(progress, radius, weightAtMaxRadius, zSmooth, hiRatio, lowRatio,
                                    limitPerctCap, iterations, currentIteration, limitPerct, limitGridChange, newSmoothing);
                            if (useVelocityLimits) {
                                model.clampVelocities(minVelocity, maxVelocity);
                            }
                        }

                        if (recalibrateModel) {
                            model.updateFrom(model.getNodeValues());
                        }
                    }

                    // For the first four iterations, the whole model is raised by about 1 percent.
                    if (currentIteration <= 4) {
                        model.scaleVelocities(1.0099999904632568);
                    }

                    // Uphole structure is re-imposed after smoothing so updates do not overwrite
                    // the near-surface velocities.
                    if (upholeFromVelocityTable) {
                        model.applyUpholeGrids("UpholeElevation", "UpholeVelocity");
                    }

                    if (upholeFromModel) {
                        model.applyUpholeModel();
                    }

                    model.applyUpdates();

                    if (applyScaling) {
                        model.scaleToRange((float) scaleMin, (float) scaleMax);
                    }

                    // The base_model nodes steer a blend of the updated nodes toward the copy
                    // taken before the first iteration.
                    if (base_nodes != null) {
                        float[][][] results = model.getNodeValues();
                        GridMath.blend(base_nodes, results, base_model);
                    }

                }

                // Plain average of each tracer's mean, not weighted by its ray count; a tracer
                // holding no picks contributes 0.
                double mean_error = 0;
                for (ModelTracer t : tracers) {
                    mean_error += t.meanError;
                }

                averageError = mean_error / tracers.size();

                s = String.format("Iter %d, error = %f", currentIteration, averageError);
                progress.setMessage(s);

                if (model.getLog() != null) {
                    model.getLog().writeLine(s);
                }

                // Runs every pass, including the residual-only one, so the main model is synced
                // from its node values before the next iteration copies them out.
                model.applyUpdates();
                model.updateFrom(model.getNodeValues());

                if (model.getLog() != null) {
                    model.getLog().flush();
                }

                currentIteration++;

            }

            model.endBatch();

            // Only final-iteration residuals exist in the tracers. They are merged across threads,
            // then converted from table rows to station IDs and averages.
            if (!aborted) {
                for (ModelTracer t : tracers) {
                    t.mergeResiduals(receiverResiduals, t.receiverResiduals);
                    t.mergeResiduals(shotResiduals, t.shotResiduals);
                }
                model.shotResiduals = remapResiduals(shotTable, "ShotID", shotResiduals);
                model.receiverResiduals = remapResiduals(receiverTable, "ReceiverID", receiverResiduals);
                model.updateFrom(model.getNodeValues());
                model.finishBatch();
            }

            // Each stored predicted time goes back to its original pick row, rebuilt from the big
            // and small columns.
            if (!aborted && usePickField) {
                try {
                    for (int i = 0; i < tracers.size(); i++) {
                        ModelTracer tracer1 = tracers.get(i);
                        for (long j = 0; j < tracer1.traceTable.getRowCount(); j++) {
                            int predicted = tracer1.traceTable.getInt(j, tracer1.predictColumn);
                            long big = tracer1.traceTable.getInt(j, tracer1.bigColumn);
                            long small = tracer1.traceTable.getInt(j, tracer1.smallColumn);
                            long index = small + (big * 1000000);
                            picks.setFloat(index, pickFieldColumn, (float) predicted);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Hybrid times are written the same way; only this block flushes the pick store, so
            // FBP_Back3 values cleared in pass 0 are replaced here.
            if (!aborted && writeBackProjection) {
                try {

                    for (int i = 0; i < tracers.size(); i++) {
                        ModelTracer t = tracers.get(i);
                        for (long r = 0; r < t.traceTable.getRowCount(); r++) {
                            int backProjection = t.traceTable.getInt(r, t.hybridColumn);
                            long b = t.traceTable.getInt(r, t.bigColumn);
                            long k = t.traceTable.getInt(r, t.smallColumn);
                            long row = k + (b * 1000000);
                            picks.setFloat(row, back3Column, (float) backProjection);
                        }
                    }

                    picks.flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (model.getLog() != null) {
                if (!aborted) {
                    model.getLog().writeLine("End batch update");
                    // Elapsed time is logged in whole seconds.
                    String totalTime = NumberFormatter.formatSeconds((int) (System.currentTimeMillis() - startTime) / 1000);
                    model.getLog().writeLine("Total time = " + totalTime);
                } else {
                    model.getLog().writeLine("Batch update HALTED");
                }
                model.getLog().flush();
            }

            // Returns true even when aborted partway; false is returned only when an exception
            // escapes the main body.
            return true;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }

    }

}
