/*
 * Gathers per-shot and per-receiver statistics from the pick store: fold (traces seen), usable
 * pick count, and minimum and maximum source-receiver offset. These are written as columns into
 * the shot and receiver tables and saved. run2 makes one pass over the pick rows and fills two
 * SpatialGrid maps keyed by point ID; writeStats then copies each map into its table, receivers
 * first and shots second. The maps are instance fields created once and never cleared, so calling
 * run2 twice on the same object adds onto the earlier counts.
 */
package com.BrasaLin.Action.Picking;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

public class Action_PickCount extends ActionBase 
{
    /**
     * Accumulator for one shot or receiver point. minOffset starts at 1e20 so that the first
     * addOffset replaces it. A point whose traces all fail the killed-point test keeps 1e20 and
     * 0.0, and writeStats writes those values as they are.
     */
    protected class PickStats 
    {
        /**
         * key holds the point ID. run2 raises traceCount directly rather than through a method.
         */
        public int key, pickCount = 0, traceCount = 0;
        public double maxOffset = 0.0, minOffset = 1e20;
        
        public PickStats(int key) {
            this.key = key;
        }
        /**
         * Keeps the running range; offsets 250, 100 and 400 give minOffset 100 and maxOffset 400.
         */
        public void addOffset(double offset) {
            if (offset < minOffset) minOffset = offset;
            if (offset > maxOffset) maxOffset = offset;
        }
        public void incrementPickCount() {
            pickCount++;
        }
    }
   
    /**
     * Both grids are filled through put(value, key), with the point ID as key.
     */
    protected SpatialGrid<PickStats> shotStats = new SpatialGrid<>();
    protected SpatialGrid<PickStats> receiverStats = new SpatialGrid<>();

    public Action_PickCount()
    {
        finished = true;
        errorText = "Shot/receiver fold, first break pick counts";
        needsTraceTable = false;
        bufferSize = 512;
        logged = true;
    }

    /**
     * The ID column is looked up as the table name plus "ID", so a table named "Shot" needs a
     * "ShotID" column. Rows with no stats are written as zeros, including MinOffset. The four
     * column names passed to updateColumn must match the ones added above. Exceptions are logged
     * and rethrown, so run2 returns false.
     */
    protected void writeStats(SpatialGrid<PickStats> statGrid, DataTable pointTable)
    {
        try {
            int idCol = pointTable.getColumnIndex(pointTable.getName() + "ID");
            // Each addColumn result is the index used by the set calls below; the four names must
            // match the saveColumn names at the end.
            int pickCountCol = pointTable.addColumn("PickCount", DataType.Int);
            int foldCol = pointTable.addColumn("Fold", DataType.Int);
            int minOffsetCol = pointTable.addColumn("MinOffset", DataType.Double);
            int maxOffsetCol = pointTable.addColumn("MaxOffset", DataType.Double);

            for (int i = 0; i < pointTable.getRowCount(); i++) {
                int id = pointTable.getInt(i, idCol);
                int pickCount = 0, traceCount = 0;
                double minOffset = 0, maxOffset = 0;

                // A point that is in the table but was never reached in run2 falls through to the
                // zero defaults.
                if (statGrid.contains(id)) {
                    pickCount = statGrid.get(id).pickCount;
                    traceCount = statGrid.get(id).traceCount;
                    minOffset = statGrid.get(id).minOffset;
                    maxOffset = statGrid.get(id).maxOffset;
                }

                pointTable.setInt(i, pickCountCol, pickCount);
                pointTable.setInt(i, foldCol, traceCount);
                pointTable.setDouble(i, minOffsetCol, minOffset);
                pointTable.setDouble(i, maxOffsetCol, maxOffset);
            }
            // Columns are saved only after every row has been set, and one column at a time.
            RefractionProject project = RefractionProject.getInstance();
            project.getGeometryDatabase().saveColumn(pointTable, "PickCount");
            project.getGeometryDatabase().saveColumn(pointTable, "Fold");
            project.getGeometryDatabase().saveColumn(pointTable, "MinOffset");
            project.getGeometryDatabase().saveColumn(pointTable, "MaxOffset");

        } catch (Exception e1) {
            ErrorLogger.log(e1);
            throw new RuntimeException(e1.getMessage(), e1);
        }
    }

    @Override
    public boolean run2(ProgressListener listener)
    {
        try {
            RefractionProject project = RefractionProject.getInstance();
            PickDataSession pickSession = project.getPickStore().openSession();

            // -9999 stays as the index when the pick store lacks the column.
            int shotCol = -9999, rcvrCol = -9999;

            if (pickSession.hasColumn("ShotID"))
                shotCol = pickSession.getColumnIndex("ShotID");
            if (pickSession.hasColumn("ReceiverID"))
                rcvrCol = pickSession.getColumnIndex("ReceiverID");

            int pickCol = pickSession.getColumnIndex("FBP_User");
            int killedCol = pickSession.getColumnIndex("Killed");

            DataTable shotTable = project.getShotTable();
            IdFilter shotFilter = project.getShotFilter();
            int shotEastingCol = shotTable.getColumnIndex("Easting");
            int shotNorthingCol = shotTable.getColumnIndex("Northing");
            int shotElevationCol = shotTable.getColumnIndex("Elevation");
            int shotKilledCol = shotTable.getColumnIndex("Killed");
            int shotDepthCol = -9999;

            if (shotTable.hasColumn("PointDepth"))
                shotDepthCol = shotTable.getColumnIndex("PointDepth");

            DataTable receiverTable = project.getReceiverTable();
            IdFilter receiverFilter = project.getReceiverFilter();
            int rcvrEastingCol = receiverTable.getColumnIndex("Easting");
            int rcvrNorthingCol = receiverTable.getColumnIndex("Northing");
            int rcvrElevationCol = receiverTable.getColumnIndex("Elevation");
            int rcvrKilledCol = receiverTable.getColumnIndex("Killed");

            listener.setMessage("First pass");
            // Single pass over all pick rows; rows failing either filter add nothing but still
            // count toward progress.
            for (long i = 0; i < pickSession.getRowCount(); i += 1) {
                int shotID = pickSession.getInt(i, shotCol);
                int rcvrID = pickSession.getInt(i, rcvrCol);

                // Stats entries are created lazily, on a point's first trace that passes both
                // filters.
                if (shotFilter.contains(shotID) && receiverFilter.contains(rcvrID)) {

                    if (!receiverStats.contains(rcvrID))
                        receiverStats.put(new PickStats(rcvrID), rcvrID);

                    if (!shotStats.contains(shotID))
                        shotStats.put(new PickStats(shotID), shotID);

                    // Fold counts every filtered trace, including killed ones and traces with no
                    // pick.
                    shotStats.get(shotID).traceCount += 1;
                    receiverStats.get(rcvrID).traceCount += 1;

                    int srcRow = shotFilter.getRow(shotID);
                    int rcvrRow = receiverFilter.getRow(rcvrID);
                    double srcE = shotTable.getDouble(srcRow, shotEastingCol);
                    double srcN = shotTable.getDouble(srcRow, shotNorthingCol);
                    double rcvrE = receiverTable.getDouble(rcvrRow, rcvrEastingCol);
                    double rcvrN = receiverTable.getDouble(rcvrRow, rcvrNorthingCol);

                    double dE = rcvrE - srcE;
                    double dN = rcvrN - srcN;
                    // Unlike the interactive trend, the offset here is not truncated; dE = 3 and
                    // dN = 4 give 5.0.
                    double offset = Math.sqrt(dE * dE + dN * dN);

                    float pick = pickSession.getFloat(i, pickCol);
                    int killed = pickSession.getInt(i, killedCol);
                    
                    // killed shot or receiver points count toward fold only
                    if (!shotTable.getBoolean(srcRow, shotKilledCol) && !receiverTable.getBoolean(rcvrRow, rcvrKilledCol)) {
                        shotStats.get(shotID).addOffset(offset);
                        receiverStats.get(rcvrID).addOffset(offset);
                        // A pick counts only when its time is at least 1 and the trace's own
                        // Killed value is 0.
                        if ((pick >= 1) && (killed == 0)) {
                            shotStats.get(shotID).incrementPickCount();
                            receiverStats.get(rcvrID).incrementPickCount();
                        }
                    }
                }

                // Dividing by twice the row count makes this pass report at most about 50 percent;
                // row 50000 of 100000 reports 25.0.
                if (i % 50000 == 0)
                    listener.setProgress(100.0 * (double) i / (2.0 * (double) pickSession.getRowCount()));
            }
            // Receivers are written before shots. If the first writeStats throws, the exception
            // reaches the catch below and the shot table is not written.
            writeStats(receiverStats, project.getReceiverTable());
            writeStats(shotStats, project.getShotTable());

            return true;

        } catch (Exception e1) {
            ErrorLogger.log(e1);
            // The exception message is kept in errorText. failed is set only on this failure
            // path.
            errorText = e1.getMessage();
        }

        // Reached only from the catch, because the success path returns true above.
        failed = true;
        return false;
    }
}
