/*
 * Estimates an azimuthal anisotropy term, an amplitude and a best angle, for each square map cell
 * for one refraction branch, and writes it to the shot and receiver tables. Each of three rounds
 * first runs accumulateErrors, which scores a fan of trial angles per cell by summed absolute
 * residual and narrows the fan around the best one. It then runs accumulateResiduals, which refits
 * each cell's amplitude by least squares along cos 2(azimuth − best angle). Shot and station cells
 * share one grid, so a shot's residual uses the station's current anisotropic delay and the
 * reverse. The fields angleStep, processed and totalWork carry state from one call to the next.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Data.MessageLog;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ColumnNames;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class Action_DelayTime_DelayTimeAnisotropy_Grid extends ActionBase {
    /**
     * Number of trial angles per cell. It also fixes the centre index (angleCount / 2 = 4) used
     * when trial angles are re-centred.
     */
    protected int angleCount = 9;
    /**
     * Starts at pi/9 (20 degrees), the initial spacing of the trial angles. It is shared by all
     * cells and shrinks on every accumulateErrors call.
     */
    protected float angleStep = (float)(Math.PI / angleCount);
    /**
     * Cell size for getCellAt. run2 sets it from the "GridSize" parameter.
     */
    protected double gridSize = 1000.0;            // In meters
    
    /**
     * Anisotropy state for one grid cell, used by both shots and stations that fall inside it.
     */
    protected class AnisotropyCell {
        // primary anisotropy term
        public float amplitude;           // ghatd
        /**
         * Starts at pi/2 and is replaced by the winning trial angle in updateAngles.
         */
        public float bestAngle;
        public float weightSum;
        public float residualSum;         // residual Sum
        public float spread;              // amplitude used for the trial angle predictions
        
        // anisotropy during delay time search
        public float[] errors;            // summed absolute error per trial angle
        public float[] angles;            // trial angles
        public float[] weights;           // per-angle weights
        
        /**
         * The initial trial angles are 0, pi/9, ..., 8pi/9, which cover a half circle. That is
         * enough because the model repeats every pi.
         */
        public AnisotropyCell() {
            amplitude = 0.0f;
            spread = 10.0f;
            bestAngle = (float)(0.5 * Math.PI);
            errors = new float[angleCount];
            weights = new float[angleCount];
            angles = new float[angleCount];
            
            for (int i = 0; i < angleCount; i++)
                angles[i] = (float)(i * Math.PI / angleCount);
            reset();
        }
        
        /**
         * The anisotropic delay for a ray at the given azimuth. It equals +amplitude along
         * bestAngle and −amplitude at 90 degrees from it, and it repeats every pi.
         */
        public float predict(float azimuth) {
            return amplitude * (float)Math.cos(2 * (bestAngle - azimuth));
        }
        
        /**
         * Clears the per-round sums. weightSum starts slightly above zero so that a cell with no
         * traces gets an amplitude estimate of 0 instead of NaN.
         */
        public void reset() {
            weightSum = 1.0e-20f;
            residualSum = 0.0f;
            for (int n = 0; n < errors.length; n++) {
                errors[n] = 0;
                weights[n] = 1.0e-40f;
            }
        }
    }
    protected SpatialGrid<AnisotropyCell> cells = new SpatialGrid<>();        // 2D grid of cells, indexed by position / gridSize

    /**
     * Returns the cell at integer index (i, j) and creates it with default values if absent.
     * Exceptions are logged and rethrown.
     */
    protected AnisotropyCell getCell(int i, int j) throws Exception {
        try {
            if (!cells.contains(i,j))
                cells.put(new AnisotropyCell(),i, j);
            return cells.get(i,j);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Rounds to the nearest index for non-negative coordinates. For example, with gridSize 600 an
     * easting of 1000 gives 0.5 + 1.667, which truncates to index 2.
     */
    protected AnisotropyCell getCellAt(double easting, double northing) throws Exception {
        try {
            return getCell((int)(0.5 + easting / gridSize), (int)(0.5 + northing / gridSize));
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Upper limit on the stored amplitude, set from the "MaxAnis" parameter.
     */
    protected double maxAnisotropy = 12.0;
    /**
     * Only traces whose layer value equals this branch are used in both passes.
     */
    protected int branch;

    public Action_DelayTime_DelayTimeAnisotropy_Grid() {
        finished = true;
        errorText = "Grid-based delay time anisotropy analysis";
        needsTraceTable = true;
        bufferSize = 512;
        logged = false;
        verbose = true;
    }
        
    /**
     * Refreshes uphole and model statics, then adds up, for every trial angle of the shot and
     * station cells of each usable trace, the absolute difference between the residual delay and
     * that angle's prediction. Afterwards it narrows angleStep and moves every cell's angle fan
     * onto its lowest-error angle.
     */
    protected void accumulateErrors(ProgressListener window) throws Exception {
        try {
            RefractionProject geometry = RefractionProject.getInstance();
            com.PecosCore.Data.tables.traces.TraceTable traces = traceTable.traces;

            UpholeCorrector.UpholeMode interpolation = geometry.getUpholeMethod();

            traceTable.sources.computeUpholeValues(interpolation);
            traceTable.sources.computeModelValues(geometry.getWaterBottomMethod());
            traceTable.receivers.computeModelValues(geometry.getWaterBottomMethod());
            
            // 1. Reset bins to prepare for fitting
            for (AnisotropyCell cell : cells.values())
                cell.reset();

            DataTable shotTable = geometry.getShotTable();
            DataTable stationTable = geometry.getReceiverTable();
            
            int shotxCol = shotTable.getColumnIndex("Easting");
            int shotyCol = shotTable.getColumnIndex("Northing");
            
            int stationxCol = stationTable.getColumnIndex("Easting");
            int stationyCol = stationTable.getColumnIndex("Northing");
            
            // 2. Accumulate errors for each trial angle (O(N) process)
            for (long trace = 0; trace < traces.getRowCount(); trace ++) {
                processed ++;
                
                float offset = traces.getFloat(trace, traceTable.offsetColumn);
                float azimuth = traces.getFloat(trace, traceTable.azimuthColumn);
                float pickTime = traces.getFloat(trace, traceTable.timeColumn);
                int traceBranch = traces.getInt(trace, traceTable.layerColumn);

                // Uses only live traces on the chosen branch with pick times from 0.1 up to, but
                // not including, 4000.
                if (traces.getInt(trace, traceTable.killedColumn) == 0 &&
                    traceBranch == branch &&           // Filter by branch a = 1 or a = 2
                    pickTime >= 0.1f && pickTime < 4000.0f){

                    int shotIndex = traces.getInt(trace, traceTable.sourceColumn);
                    int stationIndex = traces.getInt(trace, traceTable.receiverColumn);
                    double shotx = shotTable.getDouble(shotIndex, shotxCol);
                    double shoty = shotTable.getDouble(shotIndex, shotyCol);
                    double stationx = stationTable.getDouble(stationIndex, stationxCol);
                    double stationy = stationTable.getDouble(stationIndex, stationyCol);

                    // automatically allocated if not present
                    AnisotropyCell shotCell = getCellAt(shotx, shoty);
                    AnisotropyCell stationCell = getCellAt(stationx, stationy);

                    // Averages the two ends' velocities for this branch and converts offset into
                    // travel time. For example, offset 2000 at velocity 2000 gives an offsetTerm
                    // of 1000.
                    float hwb = 0.5f * (traceTable.sources.getVelocity(traceBranch, shotIndex) + traceTable.receivers.getVelocity(traceBranch, stationIndex));     // a = 1 or a = 2
                    float offsetTerm = 1000 * offset / hwb;

                    float shotZero = traceTable.sources.getDelayTime(traceBranch, shotIndex);   // RTC(i, a = 1 or a = 2)
                    float stationZero = traceTable.receivers.getDelayTime(traceBranch, stationIndex);   // RTC(i, a = 1 or a = 2)
                    // These are the delays plus the current anisotropy prediction. Each end's
                    // residual subtracts the other end's anisotropic delay, so only this end's
                    // unknowns are left.
                    float shotAorient = shotZero + shotCell.predict(azimuth);
                    float stationAorient = stationZero + stationCell.predict(azimuth);

                    // Total traveltime: pick time plus the static terms
                    float t = pickTime + traceTable.sources.upholeCorrections[shotIndex][traceBranch] + traceTable.sources.modelValues[shotIndex][traceBranch] + traceTable.receivers.modelValues[stationIndex][traceBranch];

                    // Compute shot residual
                    float det = Math.max(0.0f, t - offsetTerm -  stationAorient );          // Only positive delay times allowable
                    
                      // And compute error in each direction for this cell
                      for (int n = 0; n < angleCount; n++) {
                          // Each trial angle is scored with the cell's spread as amplitude, so a
                          // zero spread makes every angle score the same.
                          double terr = Math.abs(det - (shotZero + shotCell.spread * Math.cos(2 * (azimuth - shotCell.angles[n]))));
                          shotCell.errors[n] += (float)terr;
                      }

                      // The station residual is clamped at zero like the shot residual, this time
                      // subtracting the shot's anisotropic delay.
                      det = Math.max(0.0f, t - offsetTerm - shotAorient);
                        
                      // Compute station residual
                      for (int n = 0; n < angleCount; n++) {
                          double terr = Math.abs(det - (stationZero + stationCell.spread * Math.cos(2 * (azimuth - stationCell.angles[n]))));
                          stationCell.errors[n] += (float)terr;
                      }
                }
                
                if (processed % 50000 == 0)
                    window.setProgress(100.0 * processed / totalWork);
            }
            
            // 3. Update angles
            int nhaf = angleCount / 2;        // For example, 5 / 2 = 2, int divide
            // With nhaf = 4, each call multiplies the step by 0.3. The first call gives 0.419 / 4,
            // about 0.105 rad (6 degrees), the second about 1.8 degrees, and the third about 0.54
            // degrees.
            angleStep = 1.2f * angleStep / nhaf;
            for (AnisotropyCell cell : cells.values())
                updateAngles(cell);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Uses the best angles chosen by accumulateErrors and fits each cell's amplitude by least
     * squares, then applies a damped update. Unlike accumulateErrors, it skips shots and stations
     * flagged as killed and sets no upper limit on pick time.
     */
    protected void accumulateResiduals(ProgressListener window) throws Exception {
        try {
            RefractionProject geometry = RefractionProject.getInstance();
            com.PecosCore.Data.tables.traces.TraceTable traces = traceTable.traces;

            UpholeCorrector.UpholeMode interpolation = geometry.getUpholeMethod();

            traceTable.sources.computeUpholeValues(interpolation);
            
            // 1. Reset bins to prepare for fitting
            for (AnisotropyCell cell : cells.values())
                cell.reset();

            DataTable shotTable = geometry.getShotTable();
            DataTable stationTable = geometry.getReceiverTable();
            
            int shotxCol = shotTable.getColumnIndex("Easting");
            int shotyCol = shotTable.getColumnIndex("Northing");
            
            int stationxCol = stationTable.getColumnIndex("Easting");
            int stationyCol = stationTable.getColumnIndex("Northing");
            
            int shotKilledCol = shotTable.getColumnIndex("Killed");
            int receiverKilledCol = stationTable.getColumnIndex("Killed");
            
            // 2. Accumulate residuals for each cell (O(N) process)
            for (long trace = 0; trace < traces.getRowCount(); trace ++) {
                processed ++;
                
                float offset = traces.getFloat(trace, traceTable.offsetColumn);
                float azimuth = traces.getFloat(trace, traceTable.azimuthColumn);
                float pickTime = traces.getFloat(trace, traceTable.timeColumn);
                int traceBranch = traces.getInt(trace, traceTable.layerColumn);
                int killed = traces.getInt(trace, traceTable.killedColumn);

                int shotIndex = traces.getInt(trace, traceTable.sourceColumn);
                int stationIndex = traces.getInt(trace, traceTable.receiverColumn);
                
                // A killed shot or station removes the trace, even when the trace itself is live.
                if (shotTable.getBoolean(shotIndex, shotKilledCol))
                    killed = 1;
                if (stationTable.getBoolean(stationIndex, receiverKilledCol))
                    killed = 1;
                
                if (killed == 0 &&
                    traceBranch == branch &&           // Filter by branch a = 1 or a = 2
                    pickTime >= 0.1f) {

                    double shotx = shotTable.getDouble(shotIndex, shotxCol);
                    double shoty = shotTable.getDouble(shotIndex, shotyCol);
                    double stationx = stationTable.getDouble(stationIndex, stationxCol);
                    double stationy = stationTable.getDouble(stationIndex, stationyCol);

                    // automatically allocated if not present
                    AnisotropyCell shotCell = getCellAt(shotx, shoty);
                    AnisotropyCell stationCell = getCellAt(stationx, stationy);

                    float hwb = 0.5f * (traceTable.sources.getVelocity(traceBranch, shotIndex) + traceTable.receivers.getVelocity(traceBranch, stationIndex));     // a = 1 or a = 2
                    float offsetTerm = 1000 * offset / hwb;

                    float shotZero = traceTable.sources.getDelayTime(traceBranch, shotIndex);   // RTC(i, a = 1 or a = 2)
                    float stationZero = traceTable.receivers.getDelayTime(traceBranch, stationIndex);   // RTC(i, a = 1 or a = 2)
                    float shotAorient = shotZero + shotCell.predict(azimuth);
                    float stationAorient = stationZero + stationCell.predict(azimuth);

                    // Total traveltime: pick time plus the shot static
                    float t = pickTime + traceTable.sources.upholeCorrections[shotIndex][traceBranch];

                    // Compute shot residual
                    float det = Math.max(0.0f, t - offsetTerm -  stationAorient );
                    // This is the regressor for the amplitude. The residual sums project (delay −
                    // isotropic delay) onto cos 2(azimuth − bestAngle).
                    float cosG = (float)Math.cos(2 * (azimuth - shotCell.bestAngle));

                    // After the loop, residualSum / weightSum is the least-squares amplitude for
                    // the model zero + A·cosG.
                    shotCell.weightSum += cosG * cosG;
                    shotCell.residualSum += cosG * (det - shotZero);
                        
                    det = Math.max(0.0f, t - offsetTerm - shotAorient);
                    cosG = (float)Math.cos(2 * (azimuth - stationCell.bestAngle));
                    stationCell.weightSum += cosG * cosG;
                    stationCell.residualSum += cosG * (det - stationZero); 
                }
                
                if (processed % 50000 == 0)
                    window.setProgress(100.0 * processed / totalWork);
            }
            
            // 3. Update amplitude for each cell
            for (AnisotropyCell cell : cells.values()) {
                // The amplitude moves halfway toward the new estimate and is kept non-negative.
                // For example, an old value of 4 with a new estimate of 10 gives 7. A cell with no
                // traces gets an estimate of 0, so its amplitude halves.
                float amp_new = cell.residualSum / cell.weightSum;
                float amp_old = cell.amplitude;
                amp_old += 0.5f * (amp_new - amp_old);
                amp_old = Math.max(0, amp_old);
                    
                cell.amplitude = amp_old;
                // spread takes the value before the cap, so the next angle scoring can use an
                // amplitude above maxAnisotropy. For example, an update to 17 gives spread 17 but
                // amplitude 12.
                cell.spread = cell.amplitude;

                cell.amplitude = (float)Math.min(maxAnisotropy, cell.amplitude);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Picks the trial angle with the smallest summed error and rebuilds the fan symmetrically
     * around it, using the current shared angleStep. Errors are cleared for the next round.
     */
    protected void updateAngles(AnisotropyCell cell) {
        try {
            // 1. Find direction with least error
            int isw = 0;
            float tlse = cell.errors[0];
            // The strict comparison keeps the earliest angle on ties, so a cell with all-zero
            // errors takes angles[0].
            for (int n = 0; n < angleCount; n++) {
                if (cell.errors[n] < tlse) {
                    tlse = cell.errors[n];
                    isw = n;
                }
            }
        
            // 2. Distribute angle guesses around most probable
            cell.bestAngle = cell.angles[isw];
            int nhaf = angleCount / 2;        // For example, 5 / 2 = 2, int divide
            // With nhaf = 4 the fan spans bestAngle − 4·angleStep to bestAngle + 4·angleStep. For
            // example, a step of 0.105 gives about ±0.42 rad.
            for (int n = 0; n < angleCount; n++) {
                // It's center plus its location from center times a scaling
                cell.angles[n] = cell.bestAngle + angleStep * (n - nhaf);
                cell.errors[n] = 0.0f;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Progress counters. Every trace row visited by either pass increments processed.
     */
    protected long totalWork = 0, processed = 0;

    @Override
    public boolean run2(ProgressListener window) {
        try {
            RefractionProject geometry = RefractionProject.getInstance();
            if (geometry.isLargeScale())
                gridSize = 1000.0;
            else
                gridSize = 400.0;
            
            // This parameter value, default 600, is the grid size actually used for cells.
            gridSize = parameters.getDouble("GridSize", 600.0);
            com.PecosCore.Data.tables.traces.TraceTable traces = traceTable.traces;
            maxAnisotropy = parameters.getDouble("MaxAnis", 12.0);
            branch = parameters.getInt("Branch", 1);
            
            errorText = "Anisotropy analysis, branch " + (Integer.toString(branch));

            // Angles on both tables are cleared before the new fit.
            traceTable.receivers.clearAngles();
            traceTable.sources.clearAngles();

            parameters.getString("PickVersion", "FBP_User");
            // Fails early if the trace table has no "FBP_User" column.
            if (!traces.hasColumn("FBP_User")) {
                name = "First-break picks not present (pickVersion column)";
                failed = true;
                return false;
            }
            
            int threeIterations = 3;
            // Two passes over every row in each of three rounds. This matches the number of
            // processed increments, so progress reaches 100 at the end.
            totalWork = 2 * threeIterations * traces.getRowCount();
            // Angles are updated before amplitudes in each round, so each amplitude fit uses the
            // newly chosen angles.
            for (int iteration = 0; iteration < threeIterations; iteration++) {
                accumulateErrors(window);
                accumulateResiduals(window);
            }

            // Finally get to write out amplitude and direction
            writeAnisotropy(geometry.getReceiverTable());
            writeAnisotropy(geometry.getShotTable());

            // Write to the log
            MessageLog log = geometry.getDelayTimeModel().getHistory();
            String string = "Delay time anisotropy term computed";
            log.addLine(string);
            log.commit();

            // Finish with some garbage collection
            System.gc();
            System.gc();
            System.gc();

        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
        
        return true;
    }
    
    /**
     * Copies the angle and amplitude of each row's cell into the branch-specific columns, then
     * saves those two columns to the geometry database. Errors are logged and not rethrown.
     */
    protected void writeAnisotropy(DataTable table) {
        try {
            String angleColumnName = ColumnNames.anisotropyAngleColumn(branch);
            String amplitudeColumnName = ColumnNames.anisotropyAmplitudeColumn(branch);  // ghatd(i, a)

            int xcol = table.getColumnIndex("Easting");
            int ycol = table.getColumnIndex("Northing");
            
            int acol = table.getColumnIndex(angleColumnName);      // Angle
            int ghatdcol = table.getColumnIndex(amplitudeColumnName);    // Amplitude
            
            for (int n = 0; n < table.getRowCount(); n++) {
                double easting = table.getDouble(n, xcol);
                double northing = table.getDouble(n, ycol);

                // A row in a cell that received no traces gets a new cell with default values:
                // angle pi/2 and amplitude 0.
                AnisotropyCell cell = getCellAt(easting, northing);
                
                // Constrain anisotropy angles to [0, pi]
                while (cell.bestAngle < 0)
                    cell.bestAngle += Math.PI;
                // The wrap changes the cell's stored angle in place, so later rows in the same
                // cell find it already in range. For example, −0.3 becomes about 2.84.
                while (cell.bestAngle > Math.PI)
                    cell.bestAngle -= Math.PI;
                
                table.setDouble(n, acol, (double)cell.bestAngle);
                table.setDouble(n, ghatdcol, (double)cell.amplitude);
            }
            
            // Only these two columns are saved back; other table columns stay as they are.
            RefractionProject.getInstance().getGeometryDatabase().saveColumn(table, angleColumnName);
            RefractionProject.getInstance().getGeometryDatabase().saveColumn(table, amplitudeColumnName);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
