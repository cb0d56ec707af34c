/*
 * Refines refractor velocities over several passes by reducing the misfit between corrected pick
 * times and the times the model predicts. Each pass recomputes the uphole and model corrections
 * and resets the per-source and per-receiver accumulators. It then sums error-weighted moments of
 * a slowness estimate against offset from every valid pick. After curvature correction, each
 * branch's velocities are written to the shared work grid, interpolated, clipped, damped and
 * smoothed, then read back into both models. The average error of the pass sets the weighting
 * scale for the next one.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.RegionType;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.survey.RefractionProject;

import java.util.Hashtable;

/**
 * Gradient method for constraining refractor velocities by minimizing pick
 * error.
 *
 */

public class Action_DelayTime_VelocityGradient extends ActionBase {
    /**
     * The clip tables are filled for branches 1 to 9, with clipping off and limits of 11 and
     * 111111.
     */
    public Action_DelayTime_VelocityGradient() {
        finished = true;
        errorText = "Refractor velocity gradient analysis ";
        needsTraceTable = true;
        bufferSize = 512;
        logged = false;
        verbose = true;
        for (int branch = 1; branch < 10; branch++) {
            clipEnabled.put(branch, false);
            clipMin.put(branch, 11.0);
            clipMax.put(branch, 111111.0);
        }
    }

    /**
     * When set, the smoothing radius for each branch comes from its maximum distance, and
     * interpolation uses 2 instead of 1.
     */
    public boolean useAdaptiveRadius = true;
    public int radius = 1;
    public double maxRadius = 1000;
    /**
     * Passed to the work grid before each smoothing.
     */
    public float damping = 30;
    public boolean useFixedError = false;
    /**
     * When useFixedError is set, this replaces the adaptive eps at the start of every iteration.
     */
    public double fixedError = 200;
    public Hashtable<Integer, Boolean> clipEnabled = new Hashtable<Integer, Boolean>();
    public Hashtable<Integer, Double> clipMin = new Hashtable<Integer, Double>();
    public Hashtable<Integer, Double> clipMax = new Hashtable<Integer, Double>();

    @Override
    public boolean run2(ProgressListener progressListener) {
        try {
            RefractionProject project = RefractionProject.getInstance();
            com.PecosCore.Data.tables.traces.TraceTable table = traceTable.traces;

            // Setup parameters
            int iterations = Math.min(Math.max(parameters.getInt("IterationCount", 1), 1), 10);
            boolean includeAnisotropy = parameters.getBoolean("IncludeAnisotropy", false);
            boolean includeDip = parameters.getBoolean("IncludeDip", false);
            boolean flipFlop = parameters.getBoolean("AllowFlipFlop", false);

            // The radius is maxRadius divided by the inline bin size, clamped to between 1 and
            // 300. For example, 1000 / 25.1 truncates to 39.
            radius = (int) (maxRadius / (0.1 + traceTable.workGrid.getInlineBinSize()));
            radius = Math.max(radius, 1);
            radius = Math.min(radius, 300);

            float reg0 = 20;
            float reg1 = 5;
            float reg = reg0 - (reg0 - reg1) / (1 - iterations);
            long traceCount = table.size();
            // This total spans all iterations, so the progress percentage runs once across the
            // whole run.
            double totalPicks = 1.0 * iterations * traceCount;
            double totalYet = 0.0;
            // eps is the error scale for the weights. It starts at 100, and later iterations
            // derive it from the previous average error.
            float eps = 100;
            float err1 = 0;

            traceTable.receivers.resetAccumulators(false);
            traceTable.sources.resetAccumulators(false);

            // Begin iterations
            for (int iter = 1; iter <= iterations; iter++) {
                // The corrections are recomputed at the start of every iteration because the
                // previous iteration changed the velocities.
                UpholeCorrector.UpholeMode upholeMode = project.getUpholeMethod();
                this.traceTable.sources.computeUpholeValues(upholeMode);
                traceTable.sources.computeModelValues(project.getWaterBottomMethod());
                this.traceTable.receivers.computeModelValues(project.getWaterBottomMethod());

                progressListener.setMessage(String.format("Iteration %d of %d", iter, iterations));

                // Initialize arrays
                double wTot = 1e-10;
                double errTot = 0.0;
                traceTable.receivers.resetAccumulators(false);
                traceTable.sources.resetAccumulators(false);

                // Iterate over all picks
                if (useFixedError)
                    eps = 0 + (float) fixedError;

                for (long pick = 0; pick < traceCount; pick++) {
                    totalYet += 1;
                    float offset = table.getFloat(pick, traceTable.offsetColumn);
                    float azimuth = table.getFloat(pick, traceTable.azimuthColumn);
                    float dt = table.getFloat(pick, traceTable.timeColumn);
                    int layer = table.getInt(pick, traceTable.layerColumn);
                    // A pick counts only if it is not killed, its layer is between 1 and
                    // layerCount, and its time is at least 1 and under 6000.
                    if (table.getInt(pick, traceTable.killedColumn) == 0) {
                        if (layer >= 1 && layer <= traceTable.layerCount)
                            if (dt < 6000)
                                if (dt >= 1) {
                                    int riS = table.getInt(pick, traceTable.sourceColumn);
                                    int riR = table.getInt(pick, traceTable.receiverColumn);
                                    // offsetTime is the time to cross the offset at the mean of the source
                                    // and receiver velocities. For example, offset 2000 with 1900
                                    // and 2100 gives 1000.
                                    float offsetTime = 1000 * offset / (0.5f * (traceTable.sources.getVelocity(layer, riS) + traceTable.receivers.getVelocity(layer, riR)));

                                    // Negative delay times are clamped to zero before the misfit
                                    // is formed.
                                    float ts = Math.max(traceTable.sources.getAdjustedDelayTime(layer, riS, azimuth, includeAnisotropy, includeDip), 0);
                                    float tr = Math.max(traceTable.receivers.getAdjustedDelayTime(layer, riR, azimuth, includeAnisotropy, includeDip), 0);
                                    // The corrected pick time adds the source uphole correction
                                    // and the model values of both the source and the receiver to
                                    // the raw time.
                                    float tc = dt + traceTable.sources.upholeCorrections[riS][layer] + traceTable.sources.modelValues[riS][layer]
                                            + traceTable.receivers.modelValues[riR][layer];

                                    // e is the misfit between the corrected pick time and the
                                    // predicted time, which is both delays plus offsetTime.
                                    float e = Math.abs(tc - ts - tr - offsetTime);

                                    // With eps 100, an error of 50 gives a weight of 0.667, and
                                    // the squared weight 0.444 scales every moment.
                                    float w = eps / (eps + e); // weight as a function of error
                                    float w2 = w * w;

                                    float alpha = tc - tr - ts;
                                    // Only picks with more than 20 time units left after removing
                                    // both delays add moments. Every valid pick still counts
                                    // toward the average error.
                                    if (alpha > 20) {
                                        // For example, offsetTime 1000 and alpha 980 give a slowness
                                        // estimate of 0.02.
                                        float slowness = .001f * (offsetTime - alpha); // estimate slowness
                                        // The moments are weighted sums for a line of slowness
                                        // against offset: A is sum(w2), B sum(w2 x), C sum(w2 x²),
                                        // D sum(w2 x s) and E sum(w2 s). The same sums go to the
                                        // pick's source and to its receiver.
                                        traceTable.sources.momentE[riS][layer] += w2 * slowness;
                                        traceTable.sources.momentD[riS][layer] += w2 * offset * slowness;
                                        traceTable.sources.momentC[riS][layer] += w2 * offset * offset;
                                        traceTable.sources.momentB[riS][layer] += w2 * offset; // sum(x)
                                        traceTable.sources.momentA[riS][layer] += w2; // sum(1)
                                        traceTable.sources.errorSums[riS][layer] += e;
                                        traceTable.sources.weights[riS][layer] += 1;

                                        traceTable.receivers.momentE[riR][layer] += w2 * slowness;
                                        traceTable.receivers.momentD[riR][layer] += w2 * offset * slowness;
                                        traceTable.receivers.momentC[riR][layer] += w2 * offset * offset;
                                        traceTable.receivers.momentB[riR][layer] += w2 * offset; // sum(x)
                                        traceTable.receivers.momentA[riR][layer] += w2; // sum(1)

                                        traceTable.receivers.errorSums[riR][layer] += e;
                                        traceTable.receivers.weights[riR][layer] += 1;
                                    } // end alpha > 20
                                    wTot += 1.0;
                                    errTot += e;
                                }
                    }
                    // Progress is reported every 50000 picks, starting at pick 0, with the running
                    // average error of the current iteration.
                    if (pick % 50000 == 0) {
                        float avgErr = (float) (errTot / wTot);
                        progressListener.setMessage(
                                String.format("Trace %d of %d, average error = %f", pick, table.size(), avgErr));
                        double pct = 100 * totalYet / totalPicks;
                        progressListener.setProgress(pct);
                    }
                }

                // The curvature correction runs only after every pick has been accumulated.
                traceTable.sources.applyCurvatureCorrection();
                traceTable.receivers.applyCurvatureCorrection();

                // Update and smooth velocities
                for (int branch=1; branch<=traceTable.layerCount; branch++) {
                    // The single work grid is reused for each branch. It is cleared and filled
                    // from both models, then interpolated, clipped, damped and smoothed before the
                    // values are read back.
                    Grid3D grid = traceTable.workGrid;
                    grid.fill(0);
                    grid.clear();
                    traceTable.sources.writeVelocityGrid(grid, branch);
                    traceTable.receivers.writeVelocityGrid(grid, branch);


                    int radius_i = this.radius;
                    if (useAdaptiveRadius) {
                        // For example, maxDistance 300 and bin size 25 give 2 + 2·12 = 26, which
                        // stays within the range of 4 to 40.
                        radius_i = Math.min(40, Math.max(4, 2 + 2 * (int) (traceTable.maxDistance[branch] / grid.getInlineBinSize())));
                        grid.interpolate(2, true);
                    } else {
                        grid.interpolate(1, true);
                    }

                    if (clipEnabled.get(branch))
                        grid.clampInRegion(
                                clipMin.get(branch).floatValue(),
                                clipMax.get(branch).floatValue(),
                                RegionType.NotUsed, null);
                    grid.setDamping(damping);

                    System.out.println("Action_DelayTime_VelocityGradient radius = " + Integer.toString(radius_i));
                    grid.smooth(radius_i);

                    traceTable.sources.interpolateVelocity(grid, branch);
                    traceTable.receivers.interpolateVelocity(grid,  branch);
                }

                err1 = (float) (errTot / wTot);
                // The next eps is three times the average error, clamped to between 10 and 150. An
                // error of 12 gives 36, and an error of 2 gives 10.
                eps = Math.min(Math.max(3 * err1, 10), 150);
                traceTable.sources.enforceMinimumVelocitySpacing();
                traceTable.receivers.enforceMinimumVelocitySpacing();
            } // end of one iteration
            // The write flags are set only after the last iteration.
            traceTable.sources.writeVelocities = true;
            traceTable.receivers.writeVelocities = true;
            traceTable.sources.writeFlags = true;
            traceTable.receivers.writeFlags = true;
            traceTable.sources.writeExtras = true;
            traceTable.receivers.writeExtras = true;

            // Log that we changed the velocity model
            MessageLog log = project.getDelayTimeModel().getHistory();
            log.addHeading("Refractor velocity update error gradient method");
            // The logged error is the average from the final iteration.
            log.addLine(String.format("Average pick error = %f", err1));
            log.commit();

            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorText = e.getMessage();
            failed = true;
            return false;
        }
    }
}
