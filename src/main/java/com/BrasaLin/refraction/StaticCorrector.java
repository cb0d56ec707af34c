package com.BrasaLin.refraction;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Ensemble.EnsembleHeaderIndexes;
import com.BrasaLin.survey.RefractionProject;

/**
 * Estimates residual statics and geometry errors from delay time residuals.
 */
public class StaticCorrector {

    /**
     * Singleton implementation - there can be one instance of this class per process.
     */

    protected static StaticCorrector instance = null;

    /**
     * Singleton implementation - call this method to access the object.
     */

    public static StaticCorrector getInstance() {
        // Created on the first call and reused by every later call. The sum arrays and header
        // indexes are fields of this one object, so every caller shares them.
        try {
            if (instance == null) instance = new StaticCorrector();
            return instance;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Singleton implementation - there can be one instance of this class per process.
     */

    protected StaticCorrector() {}


    /**
     * Weighted sums of the residuals, per traveltime branch.
     */

    protected double[] sumWeighted = new double[10];

    /**
     * Sums of the weights, per traveltime branch.
     */

    protected double[] weightSum = new double[10];

    /**
     * Scalar for robust estimation.
     */

    protected float misfitScale = 50.0f;

    /**
     * Header indexes used by the static corrector.
     */

    protected EnsembleHeaderIndexes headerIndex = new EnsembleHeaderIndexes();

    /**
     * SolveReceiverGeometry.
     * Solve geometry for an ensemble.
     * @param writeDatabase trueif database should be updated.
     * @param writeEnsemble trueif ensemble headers should be updated.
     * @param ens Input ensemble.
     */

    protected void solveReceiverGeometry(boolean writeDatabase, boolean writeEnsemble, DataSet ens) {
        // Shifts the receiver position of every trace by the mean receiver motion, pass after
        // pass. It stops when a pass moves 0.5 or less, or after six passes. It then records the
        // error against the header position of trace 0.
        try {
            RefractionProject proj = RefractionProject.getInstance();
            DelayTimeAnalysis ana = proj.getDelayTimeModel();
            int iterateMore = 1;
            int iterateCount = 0;

            DataSet.Location loc = ens.getLocation();
            // Starts false, so an exception before the first pass finishes leaves the location
            // unsolved.
            loc.solved = false;
            loc.locationId = EnsembleUtil.getReceiverId(ens);

            while (iterateMore != 0 && iterateCount < 6) {

                //  Build the delay time model.

                if (iterateCount == 0 || proj.rebuildModel) {
                    // The model is built on the first pass only, unless the project's rebuildModel
                    // flag asks for a rebuild on every pass.
                    ana.getBranches().updateTraceBranches(ens);
                }

                //  Estimate the statics and then calculate the
                //  delay time residuals.

                estimateResidualStatics(ens, false,true);
                // The static estimate just above, with isShot false, refills
                // receiverCorrections before the residuals are taken. Initial motions are stored
                // only on the first pass.
                computeResiduals(ens, (iterateCount == 0));

                //  Compute the average model motion, using all traces in
                //  the ensemble.

                double avgMotionReceiverX = 0.0;
                double avgMotionReceiverY = 0.0;
                // Starting at 1e-20 keeps the divisions below finite when no trace contributes.
                // The mean is then 0, so the loop stops after this pass.
                double motionReceiverWeight = 1e-20;

                for (int k = 0; k < ens.size(); k++) {
                    Trace t = ens.getTrace(k);
                    Trace.TracePoint p = t.getPoint();

                    // Dead traces and traces with no branch are left out of the mean.
                    if (t.isLive() && p.refractor >= 1) {
                        motionReceiverWeight += 1.0;
                        avgMotionReceiverX += p.receiverMotionX;
                        avgMotionReceiverY += p.receiverMotionY;
                    }
                }

                // True once at least one trace contributed, since each adds 1.0 to a start of
                // 1e-20.
                loc.solved = (motionReceiverWeight > 0.5);

                avgMotionReceiverX /= motionReceiverWeight;
                avgMotionReceiverY /= motionReceiverWeight;

                //  Keep going if the average model motion is more than 0.5.
                //  Don't allow more than 6 iterations.

                double distanceMoved = Math.sqrt(avgMotionReceiverX * avgMotionReceiverX +
                        avgMotionReceiverY * avgMotionReceiverY);
                // The threshold is in coordinate units. For example, a mean motion of (0.3, 0.4)
                // moves exactly 0.5 and ends the iteration.
                iterateMore = (distanceMoved > 0.50) ? 1 : 0;

                //  Apply the model motion.

                for (int k = 0; k < ens.size(); k++) {
                    Trace t = ens.getTrace(k);
                    Trace.TracePoint p = t.getPoint();

                    // Every trace gets the same shift, dead traces included.
                    p.receiverX += avgMotionReceiverX;
                    p.receiverY += avgMotionReceiverY;
                }

                iterateCount += 1;
            }

            Trace t = ens.getTrace(0);
            Trace.TracePoint p = t.getPoint();
            // The error is the moved point position of trace 0 minus that trace's header position.
            loc.originalX = ens.getTrace(0).getRow().getDouble(headerIndex.receiverEasting);
            loc.originalY = ens.getTrace(0).getRow().getDouble(headerIndex.receiverNorthing);
            loc.errorX = p.receiverX - loc.originalX;
            loc.errorY = p.receiverY - loc.originalY;

            // The errors are stored on the location even when it is unsolved. Headers and tables
            // are written only for a solved location.
            if (!loc.solved) return;

            // For example, an error of (3, 4) gives sqrt(25.01), about 5.001. A zero error gives
            // 0.1 rather than 0.
            double geomErr_Dist = Math.sqrt(loc.errorX * loc.errorX + loc.errorY * loc.errorY + 0.01);   //small constant for stability
            // In radians, measured from +X toward +Y, in the range -pi to pi.
            double geomErr_Az = Math.atan2(loc.errorY, loc.errorX);

            if (writeEnsemble) {
                // Narrowed to float for the ensemble headers. The database gets the double.
                EnsembleUtil.setHeader(ens, "Receiver", "GeomErr_Dist", (float) geomErr_Dist);
                EnsembleUtil.setHeader(ens, "Receiver", "GeomErr_Az", (float) geomErr_Az);
            }

            //  Update the receiver table.

            if (writeDatabase) {


                //  Update the GeomErr columns in the table.


                DataTable tbl = proj.getReceiverTable();

                geomErr_Dist = Math.sqrt(loc.errorX * loc.errorX + loc.errorY * loc.errorY + 0.01);  //small constant for stability
                geomErr_Az = Math.atan2(loc.errorY, loc.errorX);

                //  Zero out the columns that are calculated in this routine when they are new;
                //  other receivers keep their stored errors.

                if (!proj.getGeometryDatabase().hasColumn("Receiver", "GeomErr_Dist"))
                    proj.getGeometryDatabase().fillColumn("Receiver", "GeomErr_Dist", 0.0);
                if (!proj.getGeometryDatabase().hasColumn("Receiver", "GeomErr_Az"))
                    proj.getGeometryDatabase().fillColumn("Receiver", "GeomErr_Az", 0.0);

                proj.getGeometryDatabase().updateDoubleRow("Receiver", "GeomErr_Dist", loc.locationId, geomErr_Dist);
                proj.getGeometryDatabase().updateDoubleRow("Receiver", "GeomErr_Az", loc.locationId, geomErr_Az);

                //  Make sure that the required columns exist in the table.
                //  Be sure to use Double variables rather than Single.

                if (!tbl.hasColumn("GeomErr_Dist")) {
                    // The columns are created as Double before their indexes are looked up below.
                    tbl.addColumn("GeomErr_Dist", DataType.Double);
                }
                if (!tbl.hasColumn("GeomErr_Az")) {
                    tbl.addColumn("GeomErr_Az", DataType.Double);
                }
                int geomErr_Dist_col = tbl.getColumnIndex("GeomErr_Dist");
                int geomErr_Az_col = tbl.getColumnIndex("GeomErr_Az");

                //  Store the geometry error in the table row of this location.

                int line = proj.getReceiverFilter().getRow(loc.locationId);
                tbl.setValue(line, geomErr_Az_col, geomErr_Az);
                tbl.setValue(line, geomErr_Dist_col, geomErr_Dist);

            }


        }
        catch (Exception ex) {
            // Exceptions are logged and swallowed, so the location, the headers and the tables may
            // be left partly updated.
            ErrorLogger.log(ex);
        }
    }

    /**
     * SolveShotGeometry.
     * Solve geometry for an ensemble.
     * @param writeDatabase trueif database should be updated.
     * @param writeEnsemble trueif ensemble headers should be updated.
     * @param ens Input ensemble.
     */

    protected void solveShotGeometry(boolean writeDatabase, boolean writeEnsemble, DataSet ens) {
        // The same iteration as solveReceiverGeometry, applied to the shot position, shot motion
        // and shot header coordinates.
        try {
            RefractionProject proj = RefractionProject.getInstance();
            DelayTimeAnalysis ana = proj.getDelayTimeModel();
            int iterateMore = 1;
            int iterateCount = 0;

            DataSet.Location loc = ens.getLocation();
            loc.solved = false;
            loc.locationId = EnsembleUtil.getShotId(ens);

            while (iterateMore != 0 && iterateCount < 6) {

                //  Build the delay time model.

                if (iterateCount == 0 || proj.rebuildModel) {
                    ana.getBranches().updateTraceBranches(ens);
                }

                //  Estimate the statics and then calculate the
                //  delay time residuals.

                estimateResidualStatics(ens, true, false);
                // The static estimate just above, with isShot true, refills shotCorrections
                // before the residuals are taken.
                computeResiduals(ens, (iterateCount == 0));

                //  Compute the average model motion, using all traces in
                //  the ensemble.

                double avgMotionShotX = 0.0;
                double avgMotionShotY = 0.0;
                double motionShotWeight = 1e-20;

                for (int k = 0; k < ens.size(); k++) {
                    Trace t = ens.getTrace(k);
                    Trace.TracePoint p = t.getPoint();

                    if (t.isLive() && p.refractor >= 1) {
                        motionShotWeight += 1.0;
                        avgMotionShotX += p.shotMotionX;
                        avgMotionShotY += p.shotMotionY;
                    }
                }

                loc.solved = (motionShotWeight > 0.5);

                avgMotionShotX /= motionShotWeight;
                avgMotionShotY /= motionShotWeight;

                //  Keep going if the average model motion is more than 0.5.
                //  Don't allow more than 6 iterations.

                double distanceMoved = Math.sqrt(avgMotionShotX * avgMotionShotX +
                        avgMotionShotY * avgMotionShotY);
                iterateMore = (distanceMoved > 0.50) ? 1 : 0;

                //  Apply the model motion.

                for (int k = 0; k < ens.size(); k++) {
                    Trace t = ens.getTrace(k);
                    Trace.TracePoint p = t.getPoint();

                    p.shotX += avgMotionShotX;
                    p.shotY += avgMotionShotY;
                }

                iterateCount += 1;
            }

            Trace t = ens.getTrace(0);
            Trace.TracePoint p = t.getPoint();
            loc.originalX = ens.getTrace(0).getRow().getDouble(headerIndex.shotEasting);
            loc.originalY = ens.getTrace(0).getRow().getDouble(headerIndex.shotNorthing);
            loc.errorX = p.shotX - loc.originalX;
            loc.errorY = p.shotY - loc.originalY;


            // The errors are stored even when unsolved. Nothing is written unless the location is
            // solved.
            if (!loc.solved) return;

            double geomErr_Dist = Math.sqrt(loc.errorX * loc.errorX + loc.errorY * loc.errorY + 0.01);
            double geomErr_Az = Math.atan2(loc.errorY, loc.errorX);

            if (writeEnsemble) {
                EnsembleUtil.setHeader(ens, "Shot", "GeomErr_Dist", (float) geomErr_Dist);
                EnsembleUtil.setHeader(ens, "Shot", "GeomErr_Az", (float) geomErr_Az);
            }

            //  Update the shot table.

            if (writeDatabase) {


                //  Update the GeomErr columns in the table.

                DataTable tbl = proj.getShotTable();

                //  Zero out the columns that are calculated in this routine when they are new;
                //  other shots keep their stored errors.

                if (!proj.getGeometryDatabase().hasColumn("Shot", "GeomErr_Dist"))
                    proj.getGeometryDatabase().fillColumn("Shot", "GeomErr_Dist", 0.0);
                if (!proj.getGeometryDatabase().hasColumn("Shot", "GeomErr_Az"))
                    proj.getGeometryDatabase().fillColumn("Shot", "GeomErr_Az", 0.0);

                proj.getGeometryDatabase().updateDoubleRow("Shot", "GeomErr_Dist", loc.locationId, geomErr_Dist);
                proj.getGeometryDatabase().updateDoubleRow("Shot", "GeomErr_Az", loc.locationId, geomErr_Az);

                //  Make sure that the required columns exist in the table.
                //  Be sure to use Double variables rather than Single.

                if (!tbl.hasColumn("GeomErr_Dist")) {
                    tbl.addColumn("GeomErr_Dist", DataType.Double);
                }
                if (!tbl.hasColumn("GeomErr_Az")) {
                    tbl.addColumn("GeomErr_Az", DataType.Double);
                }
                int geomErr_Dist_col = tbl.getColumnIndex("GeomErr_Dist");
                int geomErr_Az_col = tbl.getColumnIndex("GeomErr_Az");

                //  Store the geometry error in the table row of this location.

                int line = proj.getShotFilter().getRow(loc.locationId);
                tbl.setValue(line, geomErr_Az_col, geomErr_Az);
                tbl.setValue(line, geomErr_Dist_col, geomErr_Dist);

            }


        }
        catch (Exception ex) {
            // Logged and swallowed, as in solveReceiverGeometry.
            ErrorLogger.log(ex);
        }
    }

    /**
     * CorrectGeometry.  Use delay times to correct geometry errors.
     * Find the shot and receiver locations for the ensemble, as a consistent set.
     *
     * @param writeDatabase       TRUE if database should be updated.
     * @param writeEnsemble       TRUE if ensemble headers should be updated.
     * @param in                  Input ensemble.
     * @param pickColumnName Name of the trace header holding the picked traveltimes.
     */

    public void correctGeometry(boolean writeDatabase, boolean writeEnsemble, DataSet in, String pickColumnName) {
        // Loads the header coordinates, the pick time and the per-branch corrections into each
        // trace point. It then solves the shot, and after that the receiver, on the same trace
        // points.
        try {
            long then = System.currentTimeMillis();

            //  Find header indexes.

            headerIndex.loadHeaderIndexes(in);

            //  Should this trace have a geometry error computed?

            if (!in.getHeaders().hasColumn("Trace", pickColumnName))
                return;

            // From here on the pick column exists. Its index is kept in headerIndex.missingValue
            // and read as each trace's pick time.
            headerIndex.missingValue = in.getHeaders().columnIndex("Trace", pickColumnName);

            //  Get traveltime information from this ensemble.

            for (int i = 0; i < in.size(); i++) {
                Trace t = in.getTrace(i);
                DataRow inRow = t.getRow();
                Trace.TracePoint p = t.getPoint();

                // The point is reset before its fields are filled from the header row.
                p.reset();

                p.shotX = inRow.getDouble(headerIndex.shotEasting);
                p.shotY = inRow.getDouble(headerIndex.shotNorthing);
                p.receiverX = inRow.getDouble(headerIndex.receiverEasting);
                p.receiverY = inRow.getDouble(headerIndex.receiverNorthing);
                p.pickTime = inRow.getFloat(headerIndex.missingValue);


                //  Get the near surface layer terms.

                for (int k = 0; k < 10; k++) {
                    // A negative column index means that branch has no correction column, so its
                    // correction is 0. Branch slots run from 0 to 9.
                    if (headerIndex.receiverEastingsByIndex[k] >= 0) {
                        p.receiverCorrections[k] = inRow.getFloat(headerIndex.receiverEastingsByIndex[k]);
                    } else {
                        p.receiverCorrections[k] = 0.0f;
                    }

                    if (headerIndex.shotEastingsByIndex[k] >= 0) {
                        p.shotCorrections[k] = inRow.getFloat(headerIndex.shotEastingsByIndex[k]);
                    } else {
                        p.shotCorrections[k] = 0.0f;
                    }
                }

                // Committed only after every field of the point has been set.
                p.commit();

            }

            //  Solve shot geometry if the input traces contain any shots.

            if (EnsembleUtil.getShotId(in) >= 1) {
                // An id of 0 or below means the ensemble has no shot, so that solve is skipped.
                solveShotGeometry(writeDatabase, writeEnsemble, in);
            }

            //  Solve receiver geometry if the input traces contain any receivers.

            if (EnsembleUtil.getReceiverId(in) >= 1) {
                // Runs after the shot solve, on trace points that solve has already changed.
                solveReceiverGeometry(writeDatabase, writeEnsemble, in);
            }

            long now = System.currentTimeMillis();
            long diff = now - then;

        }
        catch (Exception ex) {
            ErrorLogger.log(ex);

        }
    }


    /**
     * ComputeResiduals computes the traveltime residuals and from them the
     * shot and receiver motion of each trace.
     *
     * @param storeInitialMotion   True to also store the motion as the initial motion.
     * @param ens                  Input ensemble.
     * @return The number of traces used.
     */

    protected int computeResiduals(DataSet ens, boolean storeInitialMotion) {
        // Returns 0 for a null ensemble, when there is no branch in the model, or on an exception.
        try {
            RefractionProject proj = RefractionProject.getInstance();
            DelayTimeAnalysis ana = proj.getDelayTimeModel();
            int count = 0;

            if (ens == null) {
                return count;
            }

            //  Do we have a delay time model?  If not so no more processing
            //  is needed.
            if (ana.getBranches().getBranchCount() < 1) {
                return count;
            }

            //  Get the uphole time information.

            UpholeCorrector ucor = UpholeCorrector.getInstance();
            // The uphole and water-bottom corrections are written to the headers first, so their
            // columns exist before their indexes are read.
            ucor.applyUpholeCorrection(ens);
            int uholecol = ens.getHeaders().columnIndex("Shot", "UpholeCorrection");

            //  Get the water depth correction time information.

            WaterBottomCorrection wtrCorrector = WaterBottomCorrection.getInstance();
            wtrCorrector.apply(ens);
            int waterDepthCorrectionCol = ens.getHeaders().columnIndex("Trace", "WaterBottomCorrection");

            // Statics are updated only after both corrections are in the headers.
            ens.updateHeaders();


            //  Step through each trace in the ensemble and compute the statics.

            for (int i = 0; i < ens.size(); i++) {
                Trace t = ens.getTrace(i);
                DataRow inRow = t.getRow();
                Trace.TracePoint p = t.getPoint();
                p.reset();

                // Zeroed before the skip test, so skipped traces keep zero initial motion on the
                // first pass.
                if (storeInitialMotion) {
                    p.initialShotMotionX = 0.0;
                    p.initialShotMotionY = 0.0;
                    p.initialReceiverMotionX = 0.0;
                    p.initialReceiverMotionY = 0.0;
                }

                int branchIndex = p.refractor;
                float missingDelay = p.pickTime;

                //  Don't include traces that have no traveltime branch or
                //  missing travel time.

                if (branchIndex < 1 || missingDelay <= 0.1f) continue;

                // Only traces on branch 1 or higher with a pick above 0.1 reach here.
                double sx = p.shotX;
                double sy = p.shotY;
                double gx = p.receiverX;
                double gy = p.receiverY;
                double dx = gx - sx;
                double dy = gy - sy;

                //  Straight-line distance from shot to receiver; the small
                //  constant keeps it from being zero.

                float raypathLength = (float) Math.sqrt(dx * dx + dy * dy + 1.0e-40);
                // The velocity columns are chosen by branch index, so the branch must be a valid
                // index into these column arrays.
                float shotNearSurfaceVelocity = ens.getTrace(i).getRow().getFloat(ens.shotVelocityColumns[branchIndex]);
                float receiverNearSurfaceVelocity = ens.getTrace(i).getRow().getFloat(ens.receiverVelocityColumns[branchIndex]);
                float avgNearSurfaceVelocity = 0.5f * (shotNearSurfaceVelocity + receiverNearSurfaceVelocity);
                // For example, a distance of 1500 at an average velocity of 3000 gives 500. The
                // factor 1000 turns seconds into milliseconds.
                float predictedTraveltime = 1000.0f * raypathLength / avgNearSurfaceVelocity;

                //  Calculate the residual between the corrected picked traveltime
                //  and the predicted traveltime.

                float shotNearSurfaceLayerCorrection = p.shotCorrections[branchIndex];
                float receiverNearSurfaceLayerCorrection = p.receiverCorrections[branchIndex];
                float waterLayerCorrection = ens.getTrace(i).getRow().getFloat(waterDepthCorrectionCol);
                float upholeComponent = ens.getTrace(i).getRow().getFloat(uholecol);

                // From here on predictedTraveltime holds the residual, not the prediction. It is
                // the observed time with uphole and water corrections, minus the model time and
                // both layer corrections.
                predictedTraveltime = p.pickTime + upholeComponent + waterLayerCorrection
                        - (predictedTraveltime + shotNearSurfaceLayerCorrection + receiverNearSurfaceLayerCorrection);

                //  Calculate the shot and receiver motion.

                float azimuth = inRow.getFloat(headerIndex.azimuth);
                // Residual times 0.001 times velocity is a distance. For example, 10 ms at 2000
                // gives 20.
                double rr = 0.001 * predictedTraveltime * shotNearSurfaceVelocity;
                // The shot moves against the azimuth and the receiver along it, each by a distance
                // scaled by its own velocity. Math.cos takes radians, so the azimuth header is
                // used as radians.
                p.shotMotionX = 0.0 - rr * Math.cos(azimuth);
                p.shotMotionY = 0.0 - rr * Math.sin(azimuth);

                rr = 0.001 * predictedTraveltime * receiverNearSurfaceVelocity;
                p.receiverMotionX = rr * Math.cos(azimuth);
                p.receiverMotionY = rr * Math.sin(azimuth);

                if (storeInitialMotion) {
                    p.initialShotMotionX = p.shotMotionX;
                    p.initialShotMotionY = p.shotMotionY;
                    p.initialReceiverMotionX = p.receiverMotionX;
                    p.initialReceiverMotionY = p.receiverMotionY;
                }

                // Counts only the traces that passed the branch and pick test.
                count += 1;
            }

            return count;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // On an exception the count is 0, even if some motions were already written.
            return 0;
        }
    }


    /**
     * EstimateResidualStatics.  Uses traveltime information in the blocks to
     * compute the residual statics.
     *
     * @param isShot          True when estimating shot statics.
     *                        False to estimate receiver statics.
     * @param useNearSurfaceL Not used.
     * @param ens             Input ensemble.
     * @return Zero.
     */

    protected int estimateResidualStatics(DataSet ens, boolean isShot, boolean useNearSurfaceL) {
        // Takes, for each branch, a robust weighted mean of the one-side residual over the whole
        // ensemble. It then writes that same mean into every trace.
        try {
            boolean estimateReceivers = (!isShot) ? true : false;
            RefractionProject proj = RefractionProject.getInstance();
            DelayTimeAnalysis ana = proj.getDelayTimeModel();

            int count = 0;

            if (ens == null) {
                return count;
            }

            //  Do we have a delay time model?  If not so no more processing
            //  is needed.

            if (ana.getBranches().getBranchCount() < 1) {
                return count;
            }

            //  Reset the weighted sums.

            for (int i = 0; i < sumWeighted.length; i++) {
                sumWeighted[i] = 0.0;
                // Starting at 1e-40 prevents division by zero. A branch with no traces gets 0 /
                // 1e-40 = 0.
                weightSum[i] = 1.0e-40;
            }

            //  Get the uphole time information.

            UpholeCorrector ucor = UpholeCorrector.getInstance();
            // The corrections are written to the headers before their column indexes are read, as
            // in computeResiduals.
            ucor.applyUpholeCorrection(ens);
            int uholecol = ens.getHeaders().columnIndex("Shot", "UpholeCorrection");

            WaterBottomCorrection wtrcor = WaterBottomCorrection.getInstance();
            wtrcor.apply(ens);
            int waterDepthCorrectionCol = ens.getHeaders().columnIndex("Trace", "WaterBottomCorrection");

            ens.updateHeaders();

            //  Step through each trace in the ensemble and compute the
            //  statics.

            for (int i = 0; i < ens.size(); i++) {
                Trace.TracePoint p = ens.getTrace(i).getPoint();
                DataRow inRow = ens.getTrace(i).getRow();

                int branchIndex = p.refractor;
                float missingDelay = p.pickTime;

                //  Don't include traces that have no traveltime branch or
                //  missing travel time.

                if (branchIndex < 1 || missingDelay <= 0.1f) {
                    continue;
                }

                double sx = p.shotX;
                double sy = p.shotY;
                double gx = p.receiverX;
                double gy = p.receiverY;
                double dx = gx - sx;
                double dy = gy - sy;

                //  Straight-line distance from shot to receiver.

                double raypathLength = Math.sqrt(dx * dx + dy * dy + 1.0e-40);
                float receiverNearSurfaceVelocity = inRow.getFloat(ens.receiverVelocityColumns[branchIndex]);
                float shotNearSurfaceVelocity = inRow.getFloat(ens.shotVelocityColumns[branchIndex]);
                float avgNearSurfaceVelocity = 0.5f * (receiverNearSurfaceVelocity + shotNearSurfaceVelocity);
                // The same straight-line prediction as in computeResiduals.
                float predictedTraveltime = 1000.0f * (float) raypathLength / avgNearSurfaceVelocity;

                //  Calculate the corrected picked traveltime.
                float shotNearSurfaceLayerCorrection = p.shotCorrections[branchIndex];
                float receiverNearSurfaceLayerCorrection = p.receiverCorrections[branchIndex];
                float waterLayerCorrection = ens.getTrace(i).getRow().getFloat(waterDepthCorrectionCol);
                float upholeComponent = ens.getTrace(i).getRow().getFloat(uholecol);

                // The observed time includes the uphole and water-bottom corrections.
                float observedTraveltime = p.pickTime + upholeComponent + waterLayerCorrection;
                float residual = observedTraveltime
                        - (predictedTraveltime + shotNearSurfaceLayerCorrection + receiverNearSurfaceLayerCorrection);

                //  Use weights of 1 / (1 + r^2) to reduce the influence of
                //  remote points.

                //  Calculate the weight.

                float relativeMisfit = Math.abs(residual) / misfitScale;
                // With misfitScale 50, a residual of 0 gets weight 1, a residual of 50 gets 0.5,
                // and a residual of 150 gets 0.1.
                double robustWeight = 1.0 / (1.0 + relativeMisfit * relativeMisfit);

                //  The correction for one side is what is left after removing
                //  the predicted traveltime and the other side's correction.

                float modelResid = 0.0f;
                // With isShot true only the receiver correction is removed, and the means are
                // written into shotCorrections below. With false, the shot correction is removed
                // and receiverCorrections is filled.
                if (isShot) {
                    modelResid = observedTraveltime - predictedTraveltime - receiverNearSurfaceLayerCorrection;
                }
                else {
                    modelResid = observedTraveltime - predictedTraveltime - shotNearSurfaceLayerCorrection;
                }

                // Negative values are clamped to zero before averaging, so early picks add weight
                // but no delay.
                modelResid = Math.max(modelResid, 0.0F);

                // A branch of 10 or more indexes past these arrays. The exception is caught below
                // and 0 is returned.
                sumWeighted[branchIndex] = sumWeighted[branchIndex] + modelResid * robustWeight;
                weightSum[branchIndex] = weightSum[branchIndex] + robustWeight;

            }

            //  We now cycle through the traces again applying the near
            //  surface delays to the shot and receiver static columns
            //  depending on the setting of isShot.

            for (int i = 0; i < ens.size(); i++) {
                Trace.TracePoint p = ens.getTrace(i).getPoint();
                if (isShot) {
                    //  We are estimating the shot statics

                    for (int j = 0; j < sumWeighted.length; ++j) {
                        // Every trace receives the same per-branch means, and branches with no
                        // traces get 0.
                        p.shotCorrections[j] = (float) (sumWeighted[j] / weightSum[j]);
                        p.shotCorrections[j] = Math.max(p.shotCorrections[j], 0.0F);                          //limit to positive.
                    }
                }
                else {
                    //  We must be estimating receiver statics.
                    for (int j = 0; j < sumWeighted.length; ++j) {

                        p.receiverCorrections[j] = (float) (sumWeighted[j] / weightSum[j]);
                        p.receiverCorrections[j] = Math.max(p.receiverCorrections[j], 0.0F);                          //limit to positive.
                    }
                }
            }

            // count is never incremented here, so this always returns 0.
            return count;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return 0;
        }
    }
}
