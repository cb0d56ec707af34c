/*
 * Writes a text matrix of picks with one block per shot. createHeaderWriter opens outputPath and
 * writes a fixed block of star comment lines. run2 then writes, for each shot in SSPN order, a D
 * line with its line number and SSPN, followed by one V line per channel from ChannelMin to
 * ChannelMax in the project settings. Each V line carries the value of the pickColumnName column
 * for the trace on that channel. The line stays empty when there is no such trace, the trace is
 * killed, or the value is -9998 or less.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class Action_ExportSeisupMatrix extends ActionBase {

    public Action_ExportSeisupMatrix() {
        finished = true;
        errorText = "Export SeisUP matrix file";
        needsTraceTable = false;
        bufferSize = 512;
    }

    /**
     * Name of the pick-store column whose value each V line prints; it is also echoed in the
     * header.
     */
    public String pickColumnName = "";
    public String outputPath = "";

    @Override
    protected void onAfterLoad() {
    }

    protected BufferedWriter createHeaderWriter() {
        try {

            String date = new Date().toString();
            // The '3-14' range matches traceFormat: 'V', a space and a 12-wide field fill columns
            // 3 to 14.
            String sn = String.format("* %s   3-14", this.pickColumnName);
            BufferedWriter writer = new BufferedWriter(new FileWriter(this.outputPath));

            writer.write("****************************************");
            writer.newLine();
            writer.write("*             Ridgeline export");
            writer.newLine();
            writer.write("*      " + date);
            writer.newLine();
            writer.write("*");
            writer.newLine();
            writer.write("* AREA  ?????           LINE  ????????? ");
            writer.newLine();
            writer.write("* NAME  Picks_01        TYPE  AFS1B ");
            writer.newLine();
            writer.write("*");
            writer.newLine();
            writer.write("*");
            writer.newLine();
            writer.write("* DIMENSIONS            COLUMNS ");
            writer.newLine();
            writer.write("* SLIN                   3 - 10");
            writer.newLine();
            writer.write("* SSPN                  12 - 19");
            writer.newLine();
            writer.write("*");
            writer.newLine();
            writer.write("* VECTORS               COLUMNS");
            writer.newLine();
            writer.write(sn);
            writer.newLine();
            writer.write("*");
            writer.newLine();
            writer.write("****************************************");
            writer.newLine();

            return writer;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Returns null on failure; run2 then fails on its first write, and its own catch
            // reports the error.
            return null;
        }
    }

    protected String shotLineFormat = "D %8d %8d";
    protected String traceFormat = "V %12s";
    protected String traceFormatAlt = "V %12s";
    protected String emptyFormat = "V";

    @Override
    public boolean run2(ProgressListener listener) {
        try {

            final String shotQuery = "SELECT * FROM SHOT ORDER BY SSPN";
            RefractionProject project = RefractionProject.getInstance();

            // Both the Channel column and the pick column must exist in the pick store before the
            // output file is created.
            if (!project.getPickStore().getSession().hasColumn("Channel")) {
                failed = true;
                name = "Channel not presnt";
                return false;
            }
            if (!project.getPickStore().getSession().hasColumn(pickColumnName)) {
                failed = true;
                name = "Channel not presnt";
                return false;
            }

            int channelCol = project.getPickStore().getSession().columnIndex(this.pickColumnName);
            DataType channelType = project.getPickStore().getSession().columnType(channelCol);
            boolean intChannel = false;
            if (channelType == DataType.Int || channelType == DataType.Short)
                intChannel = true;

            // When neither setting is present, both default to -99999, which fails the check below
            // because min is not less than max.
            int channelMin = project.getProjectSettings().getInt("ChannelMin", -99999);
            int channelMax = project.getProjectSettings().getInt("ChannelMax", -99999);

            if (channelMin >= channelMax) {
                failed = true;
                name = "bad channels";
                return false;
            }

            int sspnCol;
            int lineNumberCol;
            int pointNumberCol;

            // Shots come from the geometry database in SSPN order, with at most 2000000 rows.
            DataTable shots = project.getGeometryDatabase().queryTable("Shot", shotQuery, 2000000);

            sspnCol = shots.getColumnIndex("SSPN");
            lineNumberCol = shots.getColumnIndex("LineNumber");
            pointNumberCol = shots.getColumnIndex("PointNumber");

            int shotIdCol = shots.getColumnIndex("ShotID");
            int shotID;

            DataSet shotTraces = new DataSet();
            BufferedWriter writer = createHeaderWriter();

            int lineNumber;
            int pointNumber;
            int sspn;

            for (int i = 0; i < shots.getRowCount(); i++) {

                sspn = shots.getInt(i, sspnCol);
                lineNumber = shots.getInt(i, lineNumberCol);
                pointNumber = shots.getInt(i, pointNumberCol);
                shotID = shots.getInt(i, shotIdCol);

                // The trace set is cleared and refilled with the picks whose ShotID lies in the
                // range shotID to shotID, which is this one shot.
                shotTraces.reset(false);
                project.getPickStore().loadTraces(shotTraces, "ShotID", shotID, shotID);

                // A fresh channel map is built for each shot, so channels from an earlier shot
                // cannot match.
                IdFilter ch = new IdFilter();

                int channelTCol = shotTraces.getHeader().getFieldIndex("Trace", "Channel");
                int channelCol2 = shotTraces.getHeader().getFieldIndex("Trace", this.pickColumnName);

                // get the killed column and respect trace killed info
                int killedCol = -9999;
                // -9999 marks a missing Killed field, in which case no trace is treated as killed.
                if (shotTraces.getHeader().hasField("Trace", "Killed"))
                    killedCol = shotTraces.getHeader().getFieldIndex("Trace", "Killed");

                int ci;
                boolean foundTrace;
                int cv = 0;

                writer.write(String.format(shotLineFormat, lineNumber, sspn));
                writer.newLine();

                // map each trace's channel number to its index in the shot
                for (int j = 0; j < shotTraces.getTraceCount(); j++) {
                    ch.put(shotTraces.getTrace(j).getRow().getInt(channelTCol), j);
                }

                // Every channel in the range gets exactly one line, so each block has ChannelMax -
                // ChannelMin + 1 V lines after its D line. With channels 1 to 4, traces on 1, 2
                // and 4, and channel 2 killed, the block is a value, two empty V lines, then a
                // value.
                for (int j = channelMin; j <= channelMax; j++) {

                    foundTrace = false;
                    if (ch.contains(j)) {

                        boolean killed = false;
                        ci = ch.getRow(j);
                        Trace trace = shotTraces.getTrace(ci);
                        if (killedCol >= 0)
                            killed = trace.getRow().getBoolean(killedCol);

                        if (!killed) {

                            cv = shotTraces.getTrace(ci).getRow().getInt(channelCol2);
                            // Values of -9998 or less are treated as missing and give an empty V
                            // line.
                            if (cv > -9998) {
                                writer.write(String.format(this.traceFormat, Integer.toString(cv)));
                                writer.newLine();
                                foundTrace = true;
                            }
                        }
                    }


                    if (!foundTrace) {
                        writer.write(String.format(this.emptyFormat));
                        writer.newLine();
                    }
                }

                // Progress uses the row index before the shot is counted, so at the last shot it
                // reports (n-1)/n.
                listener.setProgress(100.0 * i / shots.getRowCount());

            }

            writer.close();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            this.name = ex.getMessage();
            failed = true;
            return false;
        }

        return true;
    }
}
