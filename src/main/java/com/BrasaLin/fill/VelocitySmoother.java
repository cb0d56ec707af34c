/*
 * Smooths a 3D velocity volume stored as [x][y][depth] arrays and writes the results back into the
 * velocity and weights arrays it was given. One of the two setup methods must run first. It binds
 * the arrays and allocates coarse grids in which each cell covers cellSize by cellSize fine
 * columns at every depth. smoothMultiGrid runs a fixed sequence of steps: it averages weighted
 * data into the coarse grid, extrapolates weak coarse cells sideways and then up and down, smooths
 * the coarse grid, blends it with the fine data, and then smooths each depth plane. smooth instead
 * passes each depth level through a 2D gridder. The coarse arrays and their snapshots in
 * coarseSmoothed and coarseWeightsCopy carry state from one step to the next, so the step order
 * matters.
 */
package com.BrasaLin.fill;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.grid2.WeightedGrid2D;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * Smooths a 3D velocity grid in place. Holes are filled by building a coarse
 * grid and extrapolating it from cells with enough weight, after which each
 * depth level gets a planar weighted smoothing.
 */
public class VelocitySmoother {
    /**
     * Fine grid sizes along x, y and depth, set by either setup method and used as loop bounds
     * everywhere.
     */
    protected int sizeX = 0;
    protected int sizeY = 0;
    protected int sizeZ = 0;
    /**
     * Read as input data and overwritten with the final smoothed result.
     */
    protected float[][][] velocity;
    /**
     * Overwritten by smooth with the data weights, and by smoothMultiGrid with the blended
     * coarse-plus-fine weights that drive planar smoothing.
     */
    protected float[][][] weights;
    /**
     * Blended fine grid built in smoothMultiGrid; the planar pass reads only this, so writing into
     * velocity cannot disturb neighbouring sums.
     */
    protected float[][][] smoothedVelocity;
    /**
     * Per-node data weights; they are only read, never written, here.
     */
    protected float[][][] dataWeights;
    protected float[][] surface;
    /**
     * Weighted-average velocity and total weight for each coarse cell and depth level.
     */
    protected float[][][] coarseValues;
    protected float[][][] coarseWeights;
    /**
     * Holds the output of smoothCoarse and also serves as the value snapshot taken by
     * copyCoarseToWork.
     */
    protected float[][][] coarseSmoothed;
    /**
     * Weight snapshot, so that one extrapolation pass reads only weights from before that pass.
     */
    protected float[][][] coarseWeightsCopy;
    /**
     * Columns that feed coarse cells, and that get planar smoothing unless alwaysSmooth is set;
     * only setupFromModel assigns it.
     */
    protected boolean[][] validMask;

    protected int cellSize;
    /**
     * Derived as 1 + size / cellSize; for example sizeX 100 with cellSize 8 gives 13 cells, and
     * the last one covers x 96 to 99.
     */
    protected int coarseNx;
    protected int coarseNy;
    /**
     * Weight a coarse cell needs to count as having data; smoothMultiGrid resets it to a value
     * between 5 and 10.
     */
    protected float minWeight = 10;
    /**
     * Largest coarse weight found by initCoarseModel; below 1.5 smoothMultiGrid gives up.
     */
    protected float maxCoarseWeight = 0;
    protected float averageCoarseWeight = 1;
    protected float averageDataWeight = 9;
    protected int iterations = 1;
    /**
     * When this is 1, vertical extrapolation uses a 2% step per level instead of 0.5%.
     */
    protected int currentIter = 1;

    /**
     * Each weight is 10 / (2 + d) for an offset of d cells: 5 at d 0, about 3.33 at d 1 and 2.5 at
     * d 2. The array is one longer than the larger coarse dimension, so any clamped offset fits.
     */
    protected float[] kernelWeights; // spatial in x and y
    /**
     * Band of depth levels where some coarse cell has weight of at least 1, found by
     * findDepthRange.
     */
    protected int minDepthIndex = 0;
    protected int maxDepthIndex = 0;

    protected ProgressListener monitor;

    /**
     * Binds the model's arrays to the fields and sizes the coarse work arrays. Any exception is
     * printed and swallowed, so setup can be left part done.
     */
    public void setupFromModel(ModelGrid model, int requestedCellSize, int iters) {
        try {
            iterations = iters;
            // Cell size has a floor of 3; a request of 1 gives 3.
            cellSize = Math.max(3, requestedCellSize);
            sizeX = model.getInlineCount();
            sizeY = model.getCrosslineCount();
            sizeZ = model.getDepthCount();
            this.validMask = model.getValidMask();
            this.surface = model.getSurface();
            this.velocity = model.getSmoothing();
            this.weights = model.getSmoothingWeights();
            smoothedVelocity = new float[model.getInlineCount()][model.getCrosslineCount()][model.getDepthCount()];
            this.dataWeights = model.getDataWeights();
            coarseNx = 1 + (sizeX / cellSize);
            coarseNy = 1 + (sizeY / cellSize);
            coarseValues = new float[coarseNx][coarseNy][sizeZ];
            coarseWeights = new float[coarseNx][coarseNy][sizeZ];
            coarseSmoothed = new float[coarseNx][coarseNy][sizeZ];
            coarseWeightsCopy = new float[coarseNx][coarseNy][sizeZ];
            // Kernel length is max(coarseNx, coarseNy) + 1; for 13 by 9 coarse cells that gives 14
            // entries.
            int maxDim = Math.max(coarseNx + 1, coarseNy + 1);
            kernelWeights = new float[maxDim];
            for (int idx = 0; idx < maxDim; idx++) {
                kernelWeights[idx] = 10.0F / (2 + idx);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same setup as setupFromModel but from caller arrays; validMask is not assigned here, and the
     * mask-reading steps need it.
     */
    public void setupFromArrays(
            int sizeX,
            int sizeY,
            int sizeZ,
            float[][] surface,
            float[][][] velocity,
            float[][][] weights,
            float[][][] dataWeights,
            int requestedCellSize,
            int iterations
    ) {
        try {
            this.iterations = iterations;
            cellSize = Math.max(3, requestedCellSize);
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.surface = surface;
            this.velocity = velocity;
            this.weights = weights;
            smoothedVelocity = new float[sizeX][sizeY][sizeZ];
            this.dataWeights = dataWeights;
            coarseNx = 1 + (this.sizeX / cellSize);
            coarseNy = 1 + (this.sizeY / cellSize);
            coarseValues = new float[coarseNx][coarseNy][this.sizeZ];
            coarseWeights = new float[coarseNx][coarseNy][this.sizeZ];
            coarseSmoothed = new float[coarseNx][coarseNy][this.sizeZ];
            coarseWeightsCopy = new float[coarseNx][coarseNy][this.sizeZ];
            int maxDim = Math.max(coarseNx + 1, coarseNy + 1);
            kernelWeights = new float[maxDim];
            for (int idx = 0; idx < maxDim; idx++) {
                kernelWeights[idx] = 10.0F / (2.0F + idx);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards progress text to the listener when one is set, and swallows its exceptions so
     * reporting cannot stop a smoothing run.
     */
    protected void logMessage(String message) {
        try {
            if (monitor != null) {
                monitor.setMessage(message);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Smooth the selected velocities.
     */
    public void smooth(ProgressListener listener, int radius, double decay, int spread, float weightBoost, int iter, boolean forceIncreasing, boolean alwaysSmooth) {
        // Runs the 2D gridder once per depth level, with no coarse grid involved.
        try {
            monitor = listener;
            System.out.println("iter " + iter + " of " + iterations);
            System.out.println("always_smooth " + alwaysSmooth);
            currentIter = iter;
            // Fill holes and smooth each depth level with a 2D gridder.
            WeightedGrid2D sampler = new WeightedGrid2D(sizeX, sizeY);
            // For each level, only nodes with a data weight above 0.1 become samples.
            for (int k = 0; k < sizeZ; k++) {
                sampler.reset();
                for (int i = 0; i < sizeX; i++) {
                    for (int j = 0; j < sizeY; j++) {
                        if (dataWeights[i][j][k] > 0.1) {
                            sampler.addSample(i, j, velocity[i][j][k], dataWeights[i][j][k]);
                        }
                    }
                }
                // A level with no samples keeps its velocity and weights unchanged.
                if (sampler.sampleCount < 1) {
                    continue;
                }
                sampler.fillGaps(10, true);
                double[][] smoothed = sampler.smooth(radius, decay, true);
                for (int i = 0; i < sizeX; i++) {
                    for (int j = 0; j < sizeY; j++) {
                        // The gridder's output replaces every node on the level, and the weights
                        // reset to the data weights.
                        velocity[i][j][k] = (float)smoothed[i][j];
                        weights[i][j][k] = dataWeights[i][j][k];
                    }
                }
            }
            // Walking downward in depth, each value is capped at the one above it, so 2000, 2100,
            // 1900 becomes 2000, 2000, 1900.
            if (forceIncreasing) {
                logMessage("Smoothing results - force increasing velocity");
                for (int idx1 = 0; idx1 < sizeX; idx1++) {
                    for (int idx2 = 0; idx2 < sizeY; idx2++) {
                        for (int idx3 = 1; idx3 < sizeZ; idx3++) {
                            if (velocity[idx1][idx2][idx3] > velocity[idx1][idx2][idx3 - 1]) {
                                velocity[idx1][idx2][idx3] = velocity[idx1][idx2][idx3 - 1];
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full multigrid pass. Each early return leaves velocity as it was on entry, although the
     * coarse arrays may already be changed.
     */
    public void smoothMultiGrid(ProgressListener listener, int radius, double decay, int spread, float weightBoost, int iter, boolean forceIncreasing, boolean alwaysSmooth) {
        try {
            monitor = listener;
            System.out.println("iter " + iter + " of " + iterations);
            System.out.println("always_smooth " + alwaysSmooth);
            currentIter = iter;
            logMessage("Smoothing results - initialize coarse model");
            initCoarseModel();
            reportDepthRange("After initCoarse");
            // need at least some coarse grid cells with data
            if (maxCoarseWeight < 1.5f) {
                return;
            }
            // Need at least 5 (min weight).
            minWeight = Math.min(maxCoarseWeight / 5.0f, 10);
            minWeight = Math.max(5.0f, minWeight);
            // Extrapolate out from the coarse valid cells to fill out
            // the available area.
            logMessage("Smoothing results - horizontal extrapolation");
            // A failure here means some weak cells could not be filled within the allowed passes,
            // so the fine grid is not touched.
            if (!extrapolateHorizontal()) {
                return;
            }
            reportDepthRange("After horizontal");
            // Local smoothing of the coarse grid.
            logMessage("Smoothing results - smooth coarse model");
            smoothCoarse(radius, spread);
            reportDepthRange("After smoothCoarse");
            // Now, create the smoothed velocity itself from the smoothed
            // coarse velocity, and include the actual data at each point
            // where it exists so that we do not smooth it out.
            double dataSum = 0.0;
            // Mean data weight over all nodes; the divisor is an int product of the three sizes.
            for (int i = 0; i < sizeX; i++) {
                for (int j = 0; j < sizeY; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        dataSum += dataWeights[i][j][k];
                    }
                }
            }
            averageDataWeight = (float)(dataSum / (sizeX * sizeY * sizeZ));
            // With cellSize 8 this is 64, so one fine node's weight is comparable to a coarse cell
            // summing up to 64 nodes.
            float cellWeightSq = cellSize * cellSize;

            int badCount = 0;
            logMessage("Smoothing results - make sure each node valid...");
            int skipCount = 0;
            for (int i = 0; i < sizeX; i++) {
                for (int j = 0; j < sizeY; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        // Integer division maps a node to its enclosing coarse cell; x 17 with
                        // cellSize 8 falls in coarse column 2.
                        int ic = i / cellSize;
                        int jc = j / cellSize;
                        // coarseValues holds the smoothed coarse grid by now, because smoothCoarse
                        // copied it back.
                        float wt1 = coarseWeights[ic][jc][k];
                        float vel1 = coarseValues[ic][jc][k];
                        // Here we scale the node weight up so that it 
                        // will be in the approximate units as the coarse 
                        // grid weight. Otherwise, the coarse grid rows or 
                        // columns will always take precedence.
                        float wt2 = cellWeightSq * dataWeights[i][j][k];
                        float vel2 = velocity[i][j][k];

                        // badCount tallies nodes with tiny weight and blends that come out near
                        // zero or not finite.
                        if (wt2 < 1.0f) {
                            ++badCount;
                        }

                        // weightBoost splits trust between coarse and fine. For example, wt1 20 at
                        // 2000 and wt2 32 at 2200 with a boost of 0.5 give weights 10 and 16 and
                        // an average of 55200 / 26, about 2123.1. A boost of 1 uses the coarse
                        // value alone.
                        wt1 = weightBoost * wt1;
                        wt2 = (1.0f - weightBoost) * wt2;
                        float avg = (wt1 * vel1 + wt2 * vel2) / (wt1 + wt2);
                        if (Math.abs(avg) < 1.e-5f) {
                            badCount++;
                        }
                        if (Float.isNaN(avg) || Float.isInfinite(avg)) {
                            badCount++;
                        }
                        smoothedVelocity[i][j][k] = avg;
                        // These blended weights replace the input weights and serve as the planar
                        // smoothing weights below.
                        weights[i][j][k] = wt1 + wt2;
                    }
                }
            }
            double[] maxWeights = new double[sizeZ];
            double[] maxDataWeights = new double[sizeZ];
            for (int i = 0; i < sizeX; i++) {
                for (int j = 0; j < sizeY; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        maxWeights[k] = Math.max(maxWeights[k], weights[i][j][k]);
                        maxDataWeights[k] = Math.max(maxDataWeights[k], dataWeights[i][j][k]);
                    }
                }
            }
            // Finally, perform a planar smoothing in each Z level to 
            // smooth out local artifacts while not smoothing out the velocity 
            // with depth.
            logMessage("Smoothing results - planar smoothing");
            // The radius is clamped to 1..10, and kernel[d] works out to decay^(d / radius). With
            // decay 0.5 and radius 4, kernel[4] is 0.5 and kernel[8] is 0.25. The 120 entries
            // exceed any offset used.
            int effectiveRadius = Math.min(Math.max(radius, 1), 10);
            double[] kernel = new double[120];
            double logDecay = -Math.log(decay) / effectiveRadius;
            for (int idx = 0; idx < kernel.length; idx++) {
                kernel[idx] = Math.exp(-logDecay * idx);
            }
            for (int i = 0; i < sizeX; i++) {
                int percent = (int) ((100.0 * (double) i) / (double) sizeX);
                logMessage(String.format("Smoothing results - planar smoothing (%d percent)", percent));
                for (int j = 0; j < sizeY; j++) {
                    // Columns outside the mask keep their input velocity unless alwaysSmooth is
                    // set.
                    if (!alwaysSmooth && !validMask[i][j]) {
                        continue;
                    }
                    for (int k = 0; k < sizeZ; k++) {
                        // The planar half-width is 2 + 2 * radius clamped to 4..12: radius 1 gives
                        // 4, radius 3 gives 8, and radius 5 or more gives 12.
                        int planarRadius = Math.min(Math.max(4, 2 + 2 * effectiveRadius), 12);
                        int minX = Math.max(i - planarRadius, 0);
                        int maxX = Math.min(i + planarRadius, sizeX - 1);
                        int minY = Math.max(j - planarRadius, 0);
                        int maxY = Math.min(j + planarRadius, sizeY - 1);
                        int minZ = Math.max(k - spread, 0);
                        int maxZ = Math.min(k + spread, sizeZ - 1);

                        double weightedSum = 0.0;
                        // The tiny start value and the 1e-6 floor on each weight keep the division
                        // finite even where all weights are zero.
                        double ws = 1.e-20F;
                        for (int i1 = minX; i1 <= maxX; i1++) {
                            for (int j1 = minY; j1 <= maxY; j1++) {
                                // The weight is separable in x and y, scaled by the node's blended
                                // weight, and uses only the same depth level k.
                                float wt = (float) kernel[Math.abs(i1 - i)] * (float) kernel[Math.abs(j1 - j)] * weights[i1][j1][k];
                                wt = Math.max(wt, 1.e-6f);
                                weightedSum += smoothedVelocity[i1][j1][k] * wt;
                                ws += wt;
                            }
                        }
                        // A node whose total weight does not exceed 1 keeps its previous velocity
                        // and is counted in skipCount.
                        if (ws > 1.0) {
                            velocity[i][j][k] = (float) (weightedSum / ws);
                        }
                        else {
                            skipCount++;
                        }
                        if (Math.abs(velocity[i][j][k]) < 1.e-5f) {
                            ++badCount;
                        }
                        if (Float.isNaN(velocity[i][j][k]) || Float.isInfinite(velocity[i][j][k])) {
                            ++badCount;
                        }
                    }
                }
            }
            // Same downward clamp as in smooth, applied after planar smoothing.
            if (forceIncreasing) {
                logMessage("Smoothing results - force increasing velocity");
                for (int idx1 = 0; idx1 < sizeX; idx1++) {
                    for (int idx2 = 0; idx2 < sizeY; idx2++) {
                        for (int idx3 = 1; idx3 < sizeZ; idx3++) {
                            if (velocity[idx1][idx2][idx3] > velocity[idx1][idx2][idx3 - 1]) {
                                velocity[idx1][idx2][idx3] = velocity[idx1][idx2][idx3 - 1];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans each depth level of the coarse grid for the extremes of its weights and values.
     */
    protected void reportDepthRange(String message) {
        try {
            for (int i = 0; i < sizeZ; i++) {
                double min1 = Double.MAX_VALUE;
                double max1 = Double.MIN_VALUE;
                double min2 = Double.MAX_VALUE;
                double max2 = Double.MIN_VALUE;
                for (int xIndex = 0; xIndex < coarseNx; xIndex++) {
                    for (int yIndex = 0; yIndex < coarseNy; yIndex++) {
                        min1 = Math.min(coarseWeights[xIndex][yIndex][i], min1);
                        max1 = Math.max(coarseWeights[xIndex][yIndex][i], max1);
                        min2 = Math.min(coarseValues[xIndex][yIndex][i], min2);
                        max2 = Math.max(coarseValues[xIndex][yIndex][i], max2);
                    }
                }
                double maxVel = 1000.0 / min2;
                double minVel = 1000.0 / max2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Smooth the coarse grid with a weighted average over a horizontal
     * radius and a vertical spread.
     *
     * @param radius Base horizontal radius in coarse cells; cells with low
     * weight use a larger one.
     * @param spread Vertical range in depth levels.
     */
    public void smoothCoarse(int radius, int spread) {
        try {
            // Each depth level k is handled separately, and maxWeight for that level sets how far
            // weak cells reach.
            for (int k = 0; k < sizeZ; k++) {
                double aveWt = 0.0;
                double maxWeight = 0.0;
                for (int ic = 0; ic < coarseNx; ic++) {
                    for (int jc = 0; jc < coarseNy; jc++) {
                        aveWt += coarseWeights[ic][jc][k];
                        maxWeight = Math.max(maxWeight, coarseWeights[ic][jc][k]);
                    }
                }
                for (int i = 0; i < coarseNx; i++) {
                    for (int j = 0; j < coarseNy; j++) {
                        // Weak cells search wider: radius plus maxWeight / weight, capped at 30.
                        // With maxWeight 100, a cell of weight 50 adds 1, while one of weight 2
                        // adds 30.
                        int xyRange = radius + Math.max(Math.min((int) (maxWeight / (0.01 + coarseWeights[i][j][k])), 30), 0);
                        int minX = Math.max(i - xyRange, 0);
                        int maxX = Math.min(i + xyRange, coarseNx - 1);
                        int minY = Math.max(j - xyRange, 0);
                        int maxY = Math.min(j + xyRange, coarseNy - 1);
                        int minZ = Math.max(k - spread, 0);
                        int maxZ = Math.min(k + spread, sizeZ - 1);
                        // The tiny start keeps the division finite when every neighbour weight is
                        // near zero.
                        float ws = 1.e-20F;
                        float avg = 0.0F;
                        for (int i2 = minX; i2 <= maxX; i2++) {
                            float wx = kernelWeights[Math.abs(i2 - i)];
                            for (int j2 = minY; j2 <= maxY; j2++) {
                                float wxy = wx * kernelWeights[Math.abs(j2 - j)];
                                for (int k2 = minZ; k2 <= maxZ; k2++) {
                                    // The depth factor 0.1 / (0.1 + dk) is 1 on the same level,
                                    // about 0.091 one level away and about 0.048 two levels away.
                                    // Multiplying by the coarse weight makes empty cells, at
                                    // 1e-20, count for almost nothing.
                                    float wxyz = wxy * (0.1f / (0.1f + Math.abs(k2 - k)))
                                            * coarseWeights[i2][j2][k2];
                                    avg += wxyz * coarseValues[i2][j2][k2];
                                    ws += wxyz;
                                }
                            }
                        }
                        // Results go to coarseSmoothed rather than coarseValues, so every cell
                        // averages unsmoothed neighbours; they are copied back only after all
                        // levels are done.
                        coarseSmoothed[i][j][k] = avg / ws;
                    }
                }
            }
            // Copy the smoothed array in place of the original values array
            double total = 0.0;
            for (int k = 0; k < sizeZ; k++) {
                for (int i = 0; i < coarseNx; i++) {
                    for (int j = 0; j < coarseNy; j++) {
                        coarseValues[i][j][k] = coarseSmoothed[i][j][k];
                        total += coarseWeights[i][j][k];
                    }
                }
            }
            // coarseWeights are left unchanged by the smoothing; only this mean is updated.
            averageCoarseWeight = (float) (total / (sizeZ * coarseNx * coarseNy));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extrapolate weak coarse cells horizontally from cells with enough
     * weight, widening the search range on each pass, then extrapolate
     * vertically above and below the depth range that has data.
     *
     * @return True if the grid was extrapolated.
     */
    protected boolean extrapolateHorizontal() {
        try {
            // With no coarse cell of weight 1 or more, the range stays inverted at 10000 over 0,
            // and the method returns false.
            findDepthRange();
            if (minDepthIndex > maxDepthIndex) {
                return false;
            }
            boolean keepGoing = true;
            // The search box grows 25, 67, 109 cells on successive passes. The depth reach, passed
            // as iters, is 0 on the first pass, so that pass uses the same level only, then 1,
            // then 2.
            int iradius = 25;
            int numTries = 0;
            int iters = 0;
            while (keepGoing) {
                ++numTries;
                // At most nine passes run; if cells are still unfilled when a tenth would begin,
                // the method returns false.
                if (numTries >= 10) {
                    return false;
                }
                keepGoing = false;
                // The snapshot keeps this pass reading only cells that were strong before it
                // started. Cells filled now get weight 1.01 * minWeight and act as sources from
                // the next pass on.
                copyCoarseToWork();
                for (int k = minDepthIndex; k <= maxDepthIndex; k++) {
                    for (int i = 0; i < coarseNx; i++) {
                        for (int j = 0; j < coarseNy; j++) {
                            if (coarseWeightsCopy[i][j][k] < minWeight) {
                                if (!extrapolateCell(i, j, k, iradius, iters)) {
                                    keepGoing = true;
                                }
                            }
                        }
                    }
                }
                iradius += 42;
                iters++;
            }
            // Plain extrapolation in the vertical direction above and
            // below the depth range that has data.
            copyCoarseToWork();
            logMessage("Now extrapolate vertically");
            for (int j = 0; j < coarseNy; j++) {
                for (int i = 0; i < coarseNx; i++) {
                    // Below the data band, values start from the deepest data level and are scaled
                    // by eps for four levels, then held. For example, 2000 on iteration 1 becomes
                    // 1960, 1920.8, about 1882.4 and about 1844.7, and stays there.
                    float x = coarseSmoothed[i][j][maxDepthIndex];
                    float eps = 1.0F - 0.005F;
                    if (currentIter == 1) {
                        eps = 1 - 0.02f;
                    }
                    int count = 0;
                    for (int k = maxDepthIndex + 1; k < sizeZ; k++) {
                        if (count >= 4) {
                            eps = 1;
                        }
                        x *= eps;
                        coarseValues[i][j][k] = x;
                        count++;
                    }
                    // Above the band the factor is above 1, at 1.005 or 1.02 on iteration 1, for
                    // four levels. Only coarseValues are written, so weights outside the band stay
                    // as they were.
                    x = coarseSmoothed[i][j][minDepthIndex];
                    eps = 1 + 0.005F;
                    if (currentIter == 1) {
                        eps = 1 + 0.02f;
                    }
                    count = 0;
                    for (int k = minDepthIndex - 1; k >= 0; k--) {
                        if (count >= 4) {
                            eps = 1;
                        }
                        x *= eps;
                        coarseValues[i][j][k] = x;
                        count++;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fills one weak cell from the snapshots with the weight-weighted mean of every strong cell in
     * the box, with no falloff by distance. It returns false when the strong neighbours are too
     * light.
     */
    protected boolean extrapolateCell(int i, int j, int k, int iradius, int kradius) {
        try {
            if (coarseWeightsCopy[i][j][k] >= minWeight) {
                return true;
            }
            // Weighted average of the nearby cells that have enough weight.
            float ws = 1.e-10F;
            float avg = 0.0F;
            int minX = Math.max(i - iradius, 0);
            int maxX = Math.min(i + iradius, coarseNx - 1);
            int minY = Math.max(j - iradius, 0);
            int maxY = Math.min(j + iradius, coarseNy - 1);
            int minZ = Math.max(k - kradius, 0);
            int maxZ = Math.min(k + kradius, sizeZ - 1);
            for (int i2 = minX; i2 <= maxX; i2++) {
                for (int j2 = minY; j2 <= maxY; j2++) {
                    for (int k2 = minZ; k2 <= maxZ; k2++) {
                        // Only cells at or above minWeight in the snapshot serve as sources, so
                        // cells filled earlier in the same pass are never used.
                        if (coarseWeightsCopy[i2][j2][k2] >= minWeight) {
                            float wxyz = coarseWeightsCopy[i2][j2][k2];
                            avg += wxyz * coarseSmoothed[i2][j2][k2];
                            ws += wxyz;
                        }
                    }
                }
            }
            // With no qualifying neighbour, ws is just the 1e-10 start, so the cell fails and the
            // caller runs another pass with a larger box.
            if (ws <= minWeight) {
                return false;
            }
            coarseValues[i][j][k] = avg / ws;
            // Setting the weight just above minWeight marks the cell as filled for later passes
            // while keeping its influence modest in smoothCoarse.
            coarseWeights[i][j][k] = 1.01F * minWeight;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Visits each snapshot cell below minWeight and its neighbours within two coarse cells, across
     * all depths, after refreshing the snapshot.
     */
    protected void fillGaps() {
        try {
            copyCoarseToWork();
            for (int i = 0; i < coarseNx; i++) {
                for (int j = 0; j < coarseNy; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        if (coarseWeightsCopy[i][j][k] < minWeight) {
                            float ws = 1.e-10F;
                            float avg = 0.0F;
                            int minX = Math.max(i - 2, 0);
                            int maxX = Math.min(i + 2, coarseNx - 1);
                            int minY = Math.max(j - 2, 0);
                            int maxY = Math.min(j + 2, coarseNy - 1);
                            for (int i2 = minX; i2 <= maxX; i2++) {
                                float wx = 0.5F / (0.5F + Math.abs(i2 - i));
                                for (int j2 = minY; j2 <= maxY; j2++) {
                                    float wy = 0.5F / (0.5F + Math.abs(j2 - j));
                                    for (int k2 = 0; k2 < sizeZ; k2++) {
                                        if (coarseWeightsCopy[i2][j2][k2] > minWeight) {
                                            float wz = 0.5F / (0.5F + Math.abs(k2 - k));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any coarse weight of 1 or more counts here, which is a lower bar than minWeight.
     */
    protected void findDepthRange() {
        try {
            minDepthIndex = 10000;
            maxDepthIndex = 0;
            for (int i = 0; i < coarseNx; i++) {
                for (int j = 0; j < coarseNy; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        if (coarseWeights[i][j][k] >= 1) {
                            minDepthIndex = Math.min(minDepthIndex, k);
                            maxDepthIndex = Math.max(maxDepthIndex, k);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the live coarse values and weights into the snapshot arrays. This overwrites whatever
     * smoothCoarse last stored in coarseSmoothed.
     */
    protected void copyCoarseToWork() {
        try {
            for (int i = 0; i < coarseNx; i++) {
                for (int j = 0; j < coarseNy; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        coarseSmoothed[i][j][k] = coarseValues[i][j][k];
                        coarseWeightsCopy[i][j][k] = coarseWeights[i][j][k];
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds each coarse cell as the data-weighted mean velocity over the masked fine columns it
     * covers, and records the largest cell weight.
     */
    protected void initCoarseModel() {
        try {
            maxCoarseWeight = 0.0f;
            for (int i = 0; i < coarseNx; i++) {
                for (int j = 0; j < coarseNy; j++) {
                    for (int k = 0; k < sizeZ; k++) {
                        // Starting at 1e-20 makes a cell with no data come out as value 0 with
                        // weight 1e-20 rather than dividing by zero.
                        float ws = 1.e-20F;
                        float avg = 0.0F;
                        coarseValues[i][j][k] = 0.0f;
                        coarseWeights[i][j][k] = 1.e-20f;
                        int i1 = i * cellSize;
                        // The last cell is clipped to the grid. With sizeX 10 and cellSize 3 there
                        // are 4 cells, and cell 3 covers only x 9. With sizeX 9, cell 3 covers
                        // nothing and stays empty.
                        int i2 = Math.min(i1 + cellSize - 1, sizeX - 1);
                        int j1 = j * cellSize;
                        int j2 = Math.min(j1 + cellSize - 1, sizeY - 1);
                        for (int i2a = i1; i2a <= i2; i2a++) {
                            for (int j2a = j1; j2a <= j2; j2a++) {
                                if (validMask[i2a][j2a]) {
                                    float wt = dataWeights[i2a][j2a][k];
                                    avg += wt * velocity[i2a][j2a][k];
                                    ws += wt;
                                }
                            }
                        }
                        coarseValues[i][j][k] = avg / ws;
                        coarseWeights[i][j][k] = ws;
                        maxCoarseWeight = Math.max(maxCoarseWeight, ws);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
