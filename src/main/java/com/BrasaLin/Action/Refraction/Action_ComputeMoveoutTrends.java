/*
 * Estimates a smoothed pick-time-versus-offset trend for each square map cell of first-break picks
 * and saves the result to the project's velocity picker. run2 clamps the cell spacing and offset
 * bin size, then scanPicks counts picks per cell and prepareBins sizes the bins and decides which
 * cells have enough picks. After that it makes five fitTrends passes over the pick table, each one
 * re-weighting picks by their distance from the trend of the previous pass. The cell grid, the
 * sigmas array and each cell's trend are shared state, so the calls must come in this order.
 */
package com.BrasaLin.Action.Refraction;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.VelocityPicker;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class Action_ComputeMoveoutTrends extends ActionBase {
    /**
     * Per-cell state: pick statistics gathered by scanPicks and per-offset-bin accumulators used
     * by fitTrends. The arrays are null until allocate runs in prepareBins, so reset and
     * computeTrend must not be called before that.
     */
    protected class TrendCell {
        public double originX;
        public double originY;
        public int pickCount = 0;
        public double maxOffset = 0;
        public double maxPickTime = 0;
        /**
         * Set in prepareBins from the pick count; only valid cells accumulate bins in fitTrends
         * and are exported in run2.
         */
        public boolean valid = false;

        public double[] trend;                              // Weighted average pick time in each bin
        public double[] weightedSum;                        // Accumulation of results
        public double[] weightSum;
        public int[] binCount;                              // number of results in each bin
        
        public void allocate(int count) {
            trend = new double[count];                      // Weighted average pick time in each bin
            weightedSum = new double[count];                // Accumulation of results
            weightSum = new double[count];
            binCount = new int[count];                      // number of results in each bin
        }
            
        /**
         * Takes the weighted mean of each bin with more than 20 picks and clamps it so it never
         * falls below the previous qualifying bin, which keeps the trend non-decreasing with
         * offset. For example, means 400, 380, 520 become 400, 400, 520. Bins with 20 or fewer
         * picks keep the value from the previous pass, or 0 on the first pass.
         */
        public void computeTrend() {
            double max = 0;
            for (int n = 0; n < trend.length; n++) {
                if (binCount[n] > 20) {
                    trend[n] = weightedSum[n] / weightSum[n];

                    trend[n] = Math.max(trend[n], max);
                    max = trend[n];
                }
            }
        }

        /**
         * The trend array is left alone, so the previous pass's line stays the reference for the
         * next pass's weights. weightSum starts at a tiny positive value rather than 0, which
         * keeps the divisor nonzero.
         */
        public void reset() {
            for (int n = 0; n < trend.length; n++) {
                binCount[n] = 0;                      // number of results in each bin
                weightedSum[n] = 0;
                weightSum[n] = 1.0E-40;
            }
        }

    }
    
    /**
     * Keys are rounded indices from cellAt, so each cell is centred on a multiple of spacing.
     */
    protected SpatialGrid<TrendCell> cells = new SpatialGrid<>();        // 2D grid of cells, indexed by position / spacing
    
    protected String pickVersion = "";
    /**
     * Overwritten in run2 by the clamped "Spacing" parameter before any cell is created.
     */
    protected double spacing = 5000.0;
    protected double binSize = 1000.0;
    /**
     * One scale per offset bin, sized in prepareBins and rewritten by run2 before every fitTrends
     * pass.
     */
    protected double[] sigmas;

    public Action_ComputeMoveoutTrends() {
        finished = true;
        errorText = "Compute moveout trend lines";
        needsTraceTable = true;
        bufferSize = 512;
    }

    /**
     * Returns the cell nearest to the point and creates it on first use. For example, with spacing
     * 1000 an easting of 2499 maps to index 2 (origin 2000), and 2500 rounds up to index 3. On any
     * exception it logs the error and returns null.
     */
    protected TrendCell cellAt(double easting, double northing) {
        try {
            int i = (int)Math.round(easting / spacing);
            int j = (int)Math.round(northing / spacing);
            if (cells.contains(i,j))
                return cells.get(i,j);
            TrendCell cell = new TrendCell();
            cell.originX = spacing * i;
            cell.originY = spacing * j;
            cells.put(cell,i,j);
            return cell;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    
    /**
     * First pass over every pick row: it creates cells and records the pick count, largest offset
     * and largest pick time for each one. A pick time of zero or less is treated as no pick and
     * skipped.
     */
    protected boolean scanPicks(ProgressListener window) {
        try {
            window.setMessage("Preliminary scan");
            
            PickDataStore.PickDataSession db = RefractionProject.getInstance().getPickStore().getPickSession();
            com.PecosCore.Data.store.tables.TableFile traces = traceTable.traces;

            int pick_col_index = db.getColumnIndex(pickVersion);
            for (long trace = 0; trace < db.getRowCount(); trace ++) {
                float pickTime = db.getFloat(trace, pick_col_index);
                if (pickTime > 0) {
                    double x = traces.getInt(trace, traceTable.xColumn);
                    double y = traces.getInt(trace, traceTable.yColumn);
                    double offset = traces.getFloat(trace, traceTable.offsetColumn);
                    
                    TrendCell cell = cellAt(x, y);
                    cell.pickCount ++;
                    cell.maxOffset = Math.max(cell.maxOffset, offset);
                    cell.maxPickTime = Math.max(cell.maxPickTime, pickTime);
                }
                
                // Progress is reported only every 100000 rows to keep the loop cheap.
                if (trace % 100000 == 0)
                    window.setProgress(100 * (double)trace / db.getRowCount());
            }
            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
    /**
     * One robust re-weighting pass. It clears the bins, adds every pick of a valid cell to the bin
     * for its offset with a weight based on its distance from the current trend, and then
     * recomputes each trend. It relies on prepareBins having allocated the bins and on run2 having
     * filled sigmas.
     */
    protected boolean fitTrends(ProgressListener window) {
        try {
            PickDataStore.PickDataSession db = RefractionProject.getInstance().getPickStore().getPickSession();
            com.PecosCore.Data.store.tables.TableFile traces = traceTable.traces;

            int pick_col_index = db.getColumnIndex(pickVersion);

            // 1. Reset cell bins to start out fresh
            ArrayList<TrendCell> _cells = cells.values();
            for (TrendCell cell : _cells)
                cell.reset();

            // 2. Assign picks to bins (O(N) process)
            for (long trace = 0; trace < db.getRowCount(); trace ++) {
                float pickTime = db.getFloat(trace, pick_col_index);
                if (pickTime > 0) {
                    double x = traces.getInt(trace, traceTable.xColumn);
                    double y = traces.getInt(trace, traceTable.yColumn);
                    double offset = traces.getFloat(trace, traceTable.offsetColumn);
                    
                    TrendCell cell = cellAt(x, y);  // automatically allocated if not present
                    // If cell is valid, add bin results to accumulators
                    if (cell.valid) {
                        // Truncating division; for example, offset 2750 with binSize 1000 goes to
                        // bin 2.
                        int n = (int)(offset / binSize);
                        double z = Math.abs(pickTime - cell.trend[n]) / sigmas[n];   // deviations in sigmas from mean line
                        // A Cauchy-style weight: a pick on the trend (z = 0) counts 1, one sigma
                        // away counts 0.5, and three sigmas away counts 0.1.
                        double weight = 1.0 / (1.0 + z * z);
                        cell.binCount[n] ++;
                        cell.weightedSum[n] += weight * pickTime;
                        cell.weightSum[n] += weight;
                    }

                    // Automatically update max offset and amplitude
                    cell.pickCount ++;
                    cell.maxOffset = Math.max(cell.maxOffset, offset);
                    cell.maxPickTime = Math.max(cell.maxPickTime, pickTime);
                }
                
                if (trace % 100000 == 0)
                    window.setProgress(100 * (double)trace / db.getRowCount());
            }

            // 3. Compute trends
            for (TrendCell cell : _cells)
                cell.computeTrend();

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
    
    
    /**
     * Uses the scan statistics to check that there is enough data, marks well-populated cells
     * valid and gives every cell bins of the same size.
     */
    protected boolean prepareBins() {
        try {
            
            double maxOffset = 0.0;
            double maxPickTime = 0.0;
            int maxPickCount = 0;
            ArrayList<TrendCell> _cells = cells.values();

            for (TrendCell cell : _cells) {
                maxOffset = Math.max(maxOffset, cell.maxOffset);
                maxPickTime = Math.max(maxPickTime, cell.maxPickTime);
                maxPickCount = Math.max(maxPickCount, cell.pickCount);
                
                System.out.println(String.format("(%d %d) %d  %d  %d", (int)cell.originX, (int)cell.originY, cell.pickCount, (int)cell.maxOffset, (int)cell.maxPickTime));
            }
                
            // The busiest cell must hold at least 3000 picks, or the action fails.
            if (maxPickCount < 3000) {
                name = "Not enough valid picks";
                failed = true;
                return false;
            }
            
            // Require "enough" picks in a cell
            int requiredPickCount = Math.max(3000, maxPickCount / 3);
            // The extra bins leave room for the largest offset's truncated index. For example,
            // maxOffset 4500 with binSize 1000 gives 6 bins, and that offset lands in bin 4.
            int binCount = 2 + (int)(maxOffset / binSize);
            
            for (TrendCell cell : _cells) {
                cell.valid = cell.pickCount >= requiredPickCount;
                cell.allocate(binCount);                        // works or not, our empty bins should be the correct size
            }
            
            sigmas = new double[binCount];          // Per-bin deviation scale for down-weighting outlying picks

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }
    
    @Override
    public boolean run2(ProgressListener window) {
        try {
            // Reads the pick column name and the requested cell spacing, then clamps them
            // according to survey scale.
            pickVersion = parameters.getString("PickVersion", "FBP_User");
            spacing = parameters.getDouble("Spacing", 1000.0);

            RefractionProject project = RefractionProject.getInstance();
            
            // Large-scale surveys keep spacing within 1000 to 10000 with 1000-unit offset bins.
            // Others keep it within 200 to 3000 with 300-unit bins.
            if (project.isLargeScale()) {
                spacing = Math.max(spacing, 1000);
                spacing = Math.min(spacing, 10000);
                binSize = 1000.0;
            }
            else {
                spacing = Math.max(spacing, 200);
                spacing = Math.min(spacing, 3000);
                binSize = 300.0;
            }

            if (!scanPicks(window))
                return false;
            if (!prepareBins())
                return false;
            
            // Each pass re-fits against the trend produced by the pass before it.
            final int itrc = 5;   // itrc = iteration count
            for (int itr = 1; itr <= itrc; itr ++) {
                window.setMessage(String.format("Iteration %d of %d", itr, itrc));
                // On the first pass trends are still 0, so z is about pickTime / 1e7. A 500 pick
                // gives a weight of almost exactly 1, which makes that pass a plain mean.
                if (itr == 1) {
                    // First iteration uses completely independent trend lines
                    for (int n = 0; n < sigmas.length; n++)
                        sigmas[n] = 10000000;   // effectively unweighted on the first pass
                }
                else {
                    // Sigma grows with offset; its range shrinks with each iteration
                    double slope = 500.0 / itr;
                    // Sigma rises linearly across the bins and shrinks with each iteration. For
                    // example, with 10 bins on iteration 2 (slope 250), bin 0 gets 55 and bin 9
                    // gets 280; on iteration 5 (slope 100) they get 40 and 130.
                    for (int n = 0; n < sigmas.length; n++)
                        sigmas[n] = 30 + slope * (n + 1) / sigmas.length;
                }
                if (!fitTrends(window))
                    return false;
            }
            
            // Save results to the velocity picker object
            VelocityPicker velocityPicker = project.getVelocityPicker();
            // Earlier locations are removed, so the saved file holds only this run's cells.
            velocityPicker.clear();
            
            // Scratch arrays reused for every cell; only the first count entries are filled and
            // passed on.
            float[] offsets = new float[sigmas.length];
            float[] velocity = new float[sigmas.length];
            for (TrendCell cell : cells.values()) {
                if (cell.valid) {     // Enough picks in this cell
                    // Export needs more than 30 picks per bin, a stricter test than the 20 used by
                    // computeTrend.
                    int count = 0;
                    for (int n = 0; n < sigmas.length; n++)
                        if (cell.binCount[n] > 30) {
                            // Each bin is reported at its centre; for example, bin 2 with binSize
                            // 300 gives offset 750. The velocity array receives the cell's trend
                            // value.
                            offsets[count] = (n + 0.5f) * (float)binSize;
                            velocity[count] = (float)cell.trend[n];
                            count ++;
                        }
                    if (count > 0) {
                        // The location is added first, then its picked values are set, for each
                        // exported cell.
                        velocityPicker.addLocation(cell.originX, cell.originY);
                        velocityPicker.setPickedVelocities(count, offsets, velocity);
                    }
                }
            }

            velocityPicker.save(project.getVelocityPickerFile());
            
            // Notify listeners that the moveout trends changed
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.MoveoutTrendModified, null, null);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
        
        return true;
    }
}
