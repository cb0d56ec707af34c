/*
 * Fills a DataSet with up to nTraces pick traces whose source-receiver midpoint lies strictly
 * within maxDist of a point, keeping those with the shortest source-receiver offsets. It scans
 * every pick row, finds the shot and receiver rows through the project id filters, skips killed
 * entities, and keeps a fixed-size candidate array. The chosen ordinals are then read into the
 * DataSet, and headers are attached. Exceptions are logged.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.Column_Long;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;

public class NearestTraceSelector {
    
    /**
     * The DataSet is cleared first, so a search that finds nothing leaves it empty; with nTraces
     * zero nothing is ever kept.
     */
    public static void selectNearest(DataSet regionToFill, double posX, double posY, double maxDist, int nTraces) {
        try {
            regionToFill.clear(false);
            RefractionProject proj = RefractionProject.getInstance();
            // A squared radius avoids one square root per pick; because the test is dist2 >=
            // maxDist2, a midpoint exactly at maxDist is excluded.
            double maxDist2 = maxDist * maxDist;
            int nFound = 0;
            long[] traceOrdinals = new long[nTraces];
            double[] traceOffsets = new double[nTraces];
            PickDataSession picks = proj.getPickStore().getSession();
            int sourceIdKey = picks.columnIndex("ShotID");
            int gxgIdKey = picks.columnIndex("ReceiverID");
            DataTable shotTable =  proj.getShotTable();
            IdFilter shotIndex = proj.getShotFilter();
            int shotkillKey = shotTable.getColumnIndex("Killed");
            int sxKey = shotTable.getColumnIndex("Easting");
            int syKey = shotTable.getColumnIndex("Northing");
            DataTable gxgTable = proj.getReceiverTable();
            IdFilter gxgIndex = proj.getReceiverFilter();
            int gxgkillKey = gxgTable.getColumnIndex("Killed");
            int gxKey = gxgTable.getColumnIndex("Easting");
            int gyKey = gxgTable.getColumnIndex("Northing");
            for (long pickOrdinal = 0; pickOrdinal < picks.rowCount(); pickOrdinal = pickOrdinal + 1) {
                int shotId = picks.getInt(pickOrdinal, sourceIdKey);
                int gxgId = picks.getInt(pickOrdinal, gxgIdKey);
                int shotrow = shotIndex.getRow(shotId);
                int gxgrow = gxgIndex.getRow(gxgId);
                boolean shotKilled = shotTable.getBoolean(shotrow, shotkillKey);
                shotKilled = shotKilled | gxgTable.getBoolean(gxgrow, gxgkillKey);
                if (shotKilled) {continue;}
                double sx = shotTable.getDouble(shotrow, sxKey);
                double sy = shotTable.getDouble(shotrow, syKey);
                double gx = gxgTable.getDouble(gxgrow, gxKey);
                double gy = gxgTable.getDouble(gxgrow, gyKey);
                // Midpoint relative to the query point. For example, shot (0,0), receiver (100,0)
                // and point (40,0) give (10,0) and dist2 = 100.
                double midx = 0.5 * (sx + gx);
                double midy = 0.5 * (sy + gy);
                midx = midx - posX;
                midy = midy - posY;
                double dist2 = midx * midx + midy * midy;
                if (dist2 >= maxDist2) {continue;}
                double dx = gx - sx;
                double dy = gy - sy;
                // Candidates are ranked by this source-receiver offset, not by midpoint distance.
                double dist = Math.sqrt(dx*dx + dy*dy);
                if (nFound < nTraces) {
                    traceOrdinals[nFound] = pickOrdinal;
                    traceOffsets[nFound] = dist;
                    ++nFound;
                    continue;
                }
                // Replace longest distance
                int maxpos = 0;
                double maxval = 0;
                for (int i = 0; i < nTraces; ++i) {
                    if (traceOffsets[i] > maxval) {
                        maxpos = i;
                        maxval = traceOffsets[i];
                    }
                }            
                if (dist < maxval) {
                    traceOffsets[maxpos] = dist;
                    traceOrdinals[maxpos] = pickOrdinal;
                }
            }

            if (nFound <1 ) {return;}
            Column_Long column = new Column_Long();
            for (int i = 0; i < nFound; ++i) {
                column.set(i, traceOrdinals[i]);
            }            
            // Only the first nFound entries are read, in slot order rather than sorted by offset.
            picks.readTraces(regionToFill, column, nFound);
            proj.attachHeaders(regionToFill, true, true);
            proj.attachHeaders(regionToFill, false, false);            
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
