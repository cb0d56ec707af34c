/*
 * Derives trace header values for a DataSet from project geometry: CDP coordinates from 2D bin
 * numbers or from inline and crossline, midpoints from shot and receiver coordinates, and trace
 * polarity from shot, receiver and flag values. Each method first checks that its source headers
 * exist and returns early without change if any are missing. It then uses ensure to create the
 * output headers it writes and loops over every trace. The boolean methods return false on null
 * input, missing headers or a logged exception; updatePolarity returns silently in those early
 * cases and rethrows exceptions after logging.
 */
package com.BrasaLin.survey;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.grid.Grid;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.grid2.GridDefinition2;

public class TraceHeaderCalculator {
    
    /**
     * 2D projects take the bin-number path; others take the inline and crossline path.
     */
    public static boolean updateCoordinates(DataSet data) {
        try {
        RefractionProject proj = RefractionProject.getInstance();
        if (proj.is2D()) {
            return updateFromBin2D(data);
        }
        else {
            return updateFromInlineCrossline(data);
        }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    
    /**
     * Needs a Trace Bin2D header; grid cellX and cellY turn each bin number into the CdpX and CdpY
     * written to the trace.
     */
    public static boolean updateFromBin2D(DataSet data) {
        try {
        RefractionProject proj = RefractionProject.getInstance();
        if (data == null) {return false;}
        if (data.getHeaders().has("Trace", "Bin2D") == false) {return false;}
        int cdpxKey = data.getHeaders().ensure("Trace", "CdpX", DataType.Double);
        int cdpyKey = data.getHeaders().ensure("Trace", "CdpY", DataType.Double);
        int bin2dKey = data.getHeaders().indexOf("Trace", "Bin2D");
        GridDefinition2 grid = proj.getGridDefinition();
        for (int i = 0; i < data.size(); ++i) {
            Trace trace = data.getTrace(i);
            int bin2d = trace.getHeader().getInt(bin2dKey);
            double x = grid.cellX(bin2d);
            double y = grid.cellY(bin2d);
            trace.getHeader().setDouble(cdpxKey, x);
            trace.getHeader().setDouble(cdpyKey, y);
        }
        return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    
    /**
     * Needs both Inline and Crossline headers; the project grid maps each pair to the CdpX and
     * CdpY written to the trace.
     */
    public static boolean updateFromInlineCrossline(DataSet data) {
        try {
        RefractionProject proj = RefractionProject.getInstance();
        if (data == null) {return false;}
        if (data.getHeaders().has("Trace", "Inline") == false) {return false;}
        if (data.getHeaders().has("Trace", "Crossline") == false) {return false;}
        int midxKey = data.getHeaders().ensure("Trace", "MidX", DataType.Double);
        int midyKey = data.getHeaders().ensure("Trace", "MidY", DataType.Double);
        int cdpxKey = data.getHeaders().ensure("Trace", "CdpX", DataType.Double);
        int cdpyKey = data.getHeaders().ensure("Trace", "CdpY", DataType.Double);
        int inlineKey = data.getHeaders().indexOf("Trace", "Inline");
        int crosslineKey = data.getHeaders().indexOf("Trace", "Crossline");
        Grid grid = proj.getGrid();
        for (int i = 0; i < data.size(); ++i) {
            Trace trace = data.getTrace(i);
            int inline = trace.getHeader().getInt(inlineKey);
            int crossline = trace.getHeader().getInt(crosslineKey);
            double x = grid.getX(inline, crossline);
            double y = grid.getY(inline, crossline);
            trace.getHeader().setDouble(cdpxKey, x);
            trace.getHeader().setDouble(cdpyKey, y);
        }
        return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    
    /**
     * All four shot and receiver Easting and Northing headers must be present. For example, shot
     * (1000, 2000) and receiver (1400, 2600) give MidX 1200 and MidY 2300.
     */
    public static boolean updateMidpoints(DataSet data) {
        try {
        RefractionProject proj = RefractionProject.getInstance();
        if (data == null) {return false;}
        if (data.getHeaders().has("Shot", "Easting") == false) {return false;}
        if (data.getHeaders().has("Shot", "Northing") == false) {return false;}
        if (data.getHeaders().has("Receiver", "Easting") == false) {return false;}
        if (data.getHeaders().has("Receiver", "Northing") == false) {return false;}

        int midxKey = data.getHeaders().ensure("Trace", "MidX", DataType.Double);
        int midyKey = data.getHeaders().ensure("Trace", "MidY", DataType.Double);
        int sxKey = data.getHeaders().indexOf("Shot", "Easting");
        int syKey = data.getHeaders().indexOf("Shot", "Northing");
        int gxKey = data.getHeaders().indexOf("Receiver", "Easting");
        int gyKey = data.getHeaders().indexOf("Receiver", "Northing");
        
        Grid grid = proj.getGrid();
        
        for (int i = 0; i < data.size(); ++i) {
            Trace trace = data.getTrace(i);
            double midx = 0.5 * (trace.getHeader().getDouble(sxKey) + trace.getHeader().getDouble(gxKey));
            double midy = 0.5 * (trace.getHeader().getDouble(syKey) + trace.getHeader().getDouble(gyKey));
            trace.getHeader().setDouble(midxKey, midx);
            trace.getHeader().setDouble(midyKey, midy);
        }
        return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
    
    /**
     * Returns without change when polarity is disabled, data is null, or either entity Polarity
     * header is missing. Otherwise it writes a Trace Polarity header and the attribute polarity
     * for every trace.
     */
    public static void updatePolarity(DataSet data, boolean forceCopy) throws Exception {
        try {
            RefractionProject proj = RefractionProject.getInstance();
            if (!proj.isPolarityEnabled()) return;
            if (data == null) {return;}
            // Check required table-trace linking keys
            if (data.getHeaders().has("Shot", "Polarity") == false) {return;}
            if (data.getHeaders().has("Receiver", "Polarity") == false) {return;}
            int shotPolKey = data.getHeaders().indexOf("Shot", "Polarity");
            int gxgPolKey = data.getHeaders().indexOf("Receiver", "Polarity");
            // -9999 marks the Flags header as absent, so the sign test below is skipped and
            // traceSign stays 1.
            int trcflagKey = -9999; 
            if (data.getHeaders().has("Trace", "Flags")) {
                trcflagKey = data.getHeaders().indexOf("Trace", "Flags");
            }
            // Assign tables and linking keys
            int polarKey = data.getHeaders().ensure("Trace", "Polarity", DataType.Float);
            // With forceCopy, the Shot and Receiver Polarity headers are first refreshed from the
            // project tables, matched through each trace's ShotID and ReceiverID headers. Traces
            // whose ids are not in the filters keep their current header values.
            if (forceCopy == true) {
                // Obtain location tables
                DataTable sourceTable = proj.getShotTable();
                IdFilter sourceIndex = proj.getShotFilter();
                int sourceTableShotIdKey = data.getHeaders().indexOf("Shot", "ShotID");
                int shotPolSourceKey = sourceTable.getColumnIndex("Polarity");
                DataTable receiverTable = proj.getReceiverTable();
                IdFilter receiverIndex = proj.getReceiverFilter();
                int receiverTableReceiverIdKey = data.getHeaders().indexOf("Receiver", "ReceiverID");
                int gxgPolReceiverKey = receiverTable.getColumnIndex("Polarity");
                // Apply entity polarities to traces
                for (int t = 0; t < data.size(); ++t) {
                    Trace trc = data.getTrace(t);
                    int shotid = trc.getHeader().getInt(sourceTableShotIdKey);
                    int gxgid = trc.getHeader().getInt(receiverTableReceiverIdKey);
                    if (sourceIndex.contains(shotid) == false) {continue;}
                    if (receiverIndex.contains(gxgid) == false) {continue;}
                    int shotrow = sourceIndex.getRow(shotid);
                    int gxgrow = receiverIndex.getRow(gxgid);
                    double shotpol = sourceTable.getDouble(shotrow, shotPolSourceKey);
                    trc.getHeader().setDouble(shotPolKey, shotpol);
                    double gxgpol = receiverTable.getDouble(gxgrow, gxgPolReceiverKey);
                    trc.getHeader().setDouble(gxgPolKey, gxgpol);
                }
            }
            // Get trace polarities from table polarities and trace flags
            for (int t = 0; t < data.size(); ++t) {
                Trace trc = data.getTrace(t);
                int traceSign = 1;
                if (trcflagKey >= 0) {
                    // A set flag 1 reverses the trace sign.
                    if (EnsembleUtil.hasFlag(trc, trcflagKey, 1) == true) {
                        traceSign = -1;
                    }
                    else {
                        traceSign = 1;
                    }
                }
                // For example, shot 1, receiver -1 and the flag set give 1 * -1 * -1 = 1, so the
                // attribute is 1. A zero from either entity gives 0, which sets the attribute to
                // -1 while the header stores 0.
                int polar = trc.getHeader().getInt(shotPolKey) * trc.getHeader().getInt(gxgPolKey) * traceSign;
                if (polar > 0) {
                    trc.getAttributes().setPolarity(1);
                }
                else {
                    trc.getAttributes().setPolarity(-1);
                }
                trc.getHeader().setDouble(polarKey, polar);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

}
