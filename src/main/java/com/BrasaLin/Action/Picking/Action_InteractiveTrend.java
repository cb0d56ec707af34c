/*
 * Rebuilds the project's offset grid from user first-break picks. The grid is cleared first. Each
 * pick row is then tested against the pick time window, the shot and receiver filters and the
 * killed flags of both points, and each surviving pick is added at the source-receiver midpoint
 * with its offset truncated to an integer. The grid is refreshed once after the last row. Any
 * exception is logged and run2 returns false, which can leave the grid partly filled.
 */
package com.BrasaLin.Action.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.OffsetGrid;
import com.BrasaLin.survey.RefractionProject;

public class Action_InteractiveTrend extends ActionBase
{
    /**
     * Sets only inherited ActionBase settings; no grid or pick work happens until run2 runs.
     */
    public Action_InteractiveTrend()
    {
        finished = true;
        errorText = "Computing interactive trend";
        needsTraceTable = false;
        bufferSize = 512;
        logged = true;
    }

    @Override
    public boolean run2(ProgressListener listener)
    {
        try {
            RefractionProject project = RefractionProject.getInstance();

            OffsetGrid offsetGrid = project.getOffsetGrid();
            // Cleared before the loop so that values from an earlier run are not mixed with this
            // run's picks.
            offsetGrid.clear();

            PickDataSession pickSession = project.getPickStore().openSession();

            pickSession.getColumnIndex("Inline");
            pickSession.getColumnIndex("Crossline");
            int shotCol = pickSession.getColumnIndex("ShotID");
            int rcvrCol = pickSession.getColumnIndex("ReceiverID");
            int pickCol = pickSession.getColumnIndex("FBP_User");

            DataTable shotTable = project.getShotTable();
            IdFilter shotFilter = project.getShotFilter();
            int shotEastingCol = shotTable.getColumnIndex("Easting");
            int shotNorthingCol = shotTable.getColumnIndex("Northing");
            int shotKilledCol = shotTable.getColumnIndex("Killed");

            DataTable receiverTable = project.getReceiverTable();
            IdFilter receiverFilter = project.getReceiverFilter();
            int rcvrEastingCol = receiverTable.getColumnIndex("Easting");
            int rcvrNorthingCol = receiverTable.getColumnIndex("Northing");
            int rcvrKilledCol = receiverTable.getColumnIndex("Killed");

            for (long i = 0; i < pickSession.getRowCount(); i += 1) {
                int shotID = pickSession.getInt(i, shotCol);
                int rcvrID = pickSession.getInt(i, rcvrCol);
                float pick = pickSession.getFloat(i, pickCol);

                // Progress is reported every 100000 rows as a percentage of all rows; row 300000
                // of 1200000 reports 25.0.
                if (i % 100000 == 0)
                    listener.setProgress(100.0 * (double) i / (double) pickSession.getRowCount());

                // only picks strictly inside the valid time range are used
                if (!(pick > 1 && pick < 30000))
                    continue;

                // The filter checks come before getRow, so getRow is only asked for IDs that the
                // filters hold.
                if (!shotFilter.contains(shotID) || !receiverFilter.contains(rcvrID))
                    continue;

                int srcRow = shotFilter.getRow(shotID);
                int rcvrRow = receiverFilter.getRow(rcvrID);
                double srcE = shotTable.getDouble(srcRow, shotEastingCol);
                double srcN = shotTable.getDouble(srcRow, shotNorthingCol);
                boolean srcKilled = shotTable.getBoolean(srcRow, shotKilledCol);
                double rcvrE = receiverTable.getDouble(rcvrRow, rcvrEastingCol);
                double rcvrN = receiverTable.getDouble(rcvrRow, rcvrNorthingCol);
                boolean rcvrKilled = receiverTable.getBoolean(rcvrRow, rcvrKilledCol);
                if (srcKilled || rcvrKilled)
                    continue;
                double cmpE = 0.5 * (srcE + rcvrE);
                double cmpN = 0.5 * (srcN + rcvrN);
                double dE = rcvrE - srcE;
                double dN = rcvrN - srcN;
                // Source-to-receiver distance, truncated to int. For dE = 3 and dN = 4 this is
                // sqrt(25.001) ≈ 5.0001, stored as 5.
                int offset = (int) Math.sqrt(0.001 + dE * dE + dN * dN);

                // The pick lands at the midpoint of source and receiver. A source at (100, 200)
                // and a receiver at (300, 200) add the pick at (200, 200) with offset 200.
                offsetGrid.addValue(cmpE, cmpN, offset, pick, false);
            }

            // Called once after every value has been added, not once per pick.
            offsetGrid.refreshAll();
            return true;
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }

        return false;
    }
}
