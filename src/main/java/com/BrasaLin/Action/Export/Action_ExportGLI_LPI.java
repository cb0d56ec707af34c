/*
 * Writes a plain-text GLI file: a shot line and a receiver line for each survey point that passes
 * the optional exclusion polygon, then a trace line for each pick whose time is positive and whose
 * shot and receiver were both written. writeNodeLines fills shotFilter and receiverFilter as it
 * writes. run2 later checks each pick against those filters, so the node lines must be written
 * first. A second run2 overload instead models first-break times from offset and elevations with
 * two LayerModel instances and writes them into each trace's FBP_User field.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataRow;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.index.IdFilter;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.refraction.LayerModel;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportGLI_LPI extends ActionBase {

    public Action_ExportGLI_LPI() {
        finished = true;
        errorText = "Create GLI file";
        needsTraceTable = false;
        bufferSize = 512;
    }

    @Override
    protected void onAfterLoad() {
    }

    /**
     * writeNodeLines tests points against exclusionPolygon only when this flag is true and a
     * polygon is set; otherwise every row is written.
     */
    public boolean useExclusion = false;
    public ExclusionPolygon exclusionPolygon = null;

    /**
     * Path of the text file that run2(ProgressListener) creates or overwrites.
     */
    public String outputPath;

    public boolean skipEmpty = false;

    /**
     * These three values are used in run2 as the layer velocities, and each travel-time branch
     * divides the offset by one of them.
     */
    public double weatheringVelocity = 3000;
    public double firstRefractorVelocity = 6000;
    public double secondRefractorVelocity = 8000;

    /**
     * elevationDatum and lowerBound set the layer thicknesses in run2(DataSet). The top layer runs
     * from a point's elevation down to the datum, and the second runs from the datum down to
     * lowerBound, which is 600 with the defaults.
     */
    public double elevationDatum = 0;
    public double lowerBound = -600;

    //velocity functions for far/mid/near

    protected LayerModel shotCorrection = new LayerModel();
    /**
     * Both models get the same velocities; only the first layer thickness differs, since it comes
     * from the shot or the receiver elevation of each trace.
     */
    protected LayerModel receiverCorrection = new LayerModel();

    // Computes a modelled first-break time for each trace from its offset and the shot and receiver elevations.
    protected void run2(DataSet data) {
        try {

            // The three velocities and maxBranch are copied in on every call, so changes to the
            // public velocity fields take effect on the next run.
            shotCorrection.maxBranch = 2;
            shotCorrection.velocities[0] = weatheringVelocity;
            shotCorrection.velocities[1] = firstRefractorVelocity;
            shotCorrection.velocities[2] = secondRefractorVelocity;

            receiverCorrection.maxBranch = 2;
            receiverCorrection.velocities[0] = weatheringVelocity;
            receiverCorrection.velocities[1] = firstRefractorVelocity;
            receiverCorrection.velocities[2] = secondRefractorVelocity;

            //get all fields of interest
            int rkil = data.getHeader().getFieldIndex("Receiver", "Killed");
            int rzcol = data.getHeader().getFieldIndex("Receiver", "Elevation");
            int skil = data.getHeader().getFieldIndex("Shot", "Killed");
            int szcol = data.getHeader().getFieldIndex("Shot", "Elevation");
            // Only the offset, the two elevations and FBP_User are read, and FBP_User is
            // overwritten with the result.
            int tt = data.getHeader().getFieldIndex("Trace", "FBP_User");
            int tos = data.getHeader().getFieldIndex("Trace", "Offset");

            float t2;

            float off, sstt1, sstt2, rstt1, rstt2;
            DataRow rr;

            for (int i = 0; i < data.getTraceCount(); i++) {
                rr = data.getTrace(i).getRow();
                off = (float) rr.getDouble(tos);

                // A shot at elevation 120 with a datum of 0 gives a top layer of 120, and the
                // second layer is 0 - (-600) = 600; the delays for branches 1 and 2 are computed
                // from these thicknesses.
                shotCorrection.layerThicknesses[0] = rr.getDouble(szcol) - elevationDatum;
                shotCorrection.layerThicknesses[1] = elevationDatum - lowerBound;//lb
                sstt1 = (float) shotCorrection.computeTotalDelay(1);
                sstt2 = (float) shotCorrection.computeTotalDelay(2);

                receiverCorrection.layerThicknesses[0] = rr.getDouble(rzcol) - elevationDatum;
                receiverCorrection.layerThicknesses[1] = elevationDatum - lowerBound;  //lb
                rstt1 = (float) receiverCorrection.computeTotalDelay(1);
                rstt2 = (float) receiverCorrection.computeTotalDelay(2);

                // The time is the smallest of three branches: direct at weatheringVelocity, and two
                // delayed branches at firstRefractorVelocity and secondRefractorVelocity. With an offset of 1500 and the
                // defaults, the direct branch is 1000 * 1500 / 3000 = 500 and the middle one
                // starts at 250 before delays.
                t2 = Math.min(Math.min(1000 * off / (float) weatheringVelocity, 1000 * off / (float) firstRefractorVelocity + sstt1 + rstt1), 1000 * off / (float) secondRefractorVelocity + sstt2 + rstt2);
                // The modelled time is written into the FBP_User field of the trace's row,
                // replacing its previous value.
                rr.setDouble(tt, t2);
            }

        } catch (Exception ex) {
            // Errors are only logged: traces handled before the failure keep their new times and
            // the rest keep their old ones.
            ErrorLogger.log(ex);
        }
    }

    // Writes one line per shot or receiver and records the written IDs in the filter.
    protected void writeNodeLines(BufferedWriter writer, DataTable table, String recordType, String splitFieldName, IdFilter filter) {

        try {

            // splitFieldName names the ID column, ShotID or ReceiverID, whose value starts each
            // line and keys the filter.
            int spqc = table.getColumnIndex(splitFieldName);
            int skil = table.getColumnIndex("Killed");
            int sxcol = table.getColumnIndex("Easting");
            int sycol = table.getColumnIndex("Northing");
            int szcol = table.getColumnIndex("Elevation");

            int lncol = table.getColumnIndex("LineNumber");
            int ptcol = table.getColumnIndex("PointNumber");
            int pdcol = table.getColumnIndex("PointIndex");

            boolean good = true;
            double x = 0;
            double y = 0;
            int spq, ln, pt, pd;

            int uhcol, depthcol;
            // -9999 marks an optional column that is absent; the output then gets 0 in that field,
            // so every line keeps the same ten fields.
            uhcol = -9999;
            if (table.hasColumn("UpholeTime"))
                uhcol = table.getColumnIndex("UpholeTime");
            depthcol = -9999;
            if (table.hasColumn("PointDepth"))
                depthcol = table.getColumnIndex("PointDepth");

            for (int i = 0; i < table.getRowCount(); i++) {

                spq = table.getInt(i, spqc);
                ln = table.getInt(i, lncol);
                pt = table.getInt(i, ptcol);
                pd = table.getInt(i, pdcol);
                x = table.getDouble(i, sxcol);
                y = table.getDouble(i, sycol);

                good = true;

                // contains is tested with the numeric Easting and Northing, while the line below
                // writes the same columns as strings.
                if (exclusionPolygon != null && useExclusion) {
                    good = exclusionPolygon.contains(x, y);
                }

                if (good) {
                    // The ID is mapped to its row for every written point; run2 only checks
                    // whether an ID is present to decide which picks to keep.
                    filter.put(spq, i);

                    // recordType carries its own trailing space, so a line reads like 'shot 101 5
                    // 220 0 x y z uphole depth ', ending with a space.
                    writer.write(recordType);
                    writer.write(Integer.toString(spq) + " ");
                    writer.write(Integer.toString(ln) + " ");
                    writer.write(Integer.toString(pt) + " ");
                    writer.write(Integer.toString(pd) + " ");
                    writer.write(table.getString(i, sxcol) + " ");
                    writer.write(table.getString(i, sycol) + " ");
                    writer.write(table.getString(i, szcol) + " ");
                    if (uhcol >= 0)
                        writer.write(table.getString(i, uhcol) + " ");
                    else
                        writer.write("0" + " ");
                    if (depthcol >= 0)
                        writer.write(table.getString(i, depthcol) + " ");
                    else
                        writer.write("0" + " ");
                    writer.newLine();
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Rethrowing makes run2 abandon the file and report failure instead of writing picks
            // against a partial node list.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Filled by writeNodeLines; a pick is written only when its shot ID is in shotFilter and its
     * receiver ID is in receiverFilter.
     */
    IdFilter shotFilter = new IdFilter();
    IdFilter receiverFilter = new IdFilter();

    @Override
    public boolean run2(ProgressListener listener) {

        try {

            RefractionProject project = RefractionProject.getInstance();

            BufferedWriter writer = new BufferedWriter(new FileWriter(this.outputPath));

            // Shots and receivers go first so that both filters are complete before any pick is
            // tested.
            writeNodeLines(writer, project.getShotTable(), "shot ", "ShotID", shotFilter);
            writeNodeLines(writer, project.getReceiverTable(), "rec ", "ReceiverID", receiverFilter);

            // Picks come from the project pick store session, read by column index with a long row
            // counter.
            PickDataStore.PickDataSession session = project.getPickStore().getSession();

            int shotCol = session.columnIndex("ShotID");
            int rcvCol = session.columnIndex("ReceiverID");
            int timeCol = session.columnIndex("FBP_User");

            int shot;
            int rcv;
            float time;

            for (long i = 0; i < session.size(); i++) {

                shot = session.getInt(i, shotCol);
                rcv = session.getInt(i, rcvCol);
                time = session.getFloat(i, timeCol);

                // Zero or negative times count as no pick and are skipped.
                if (time > 0)
                    if (shotFilter.contains(shot) && receiverFilter.contains(rcv)) {
                        writer.write("trace ");
                        writer.write(Integer.toString(shot) + " ");
                        writer.write(Integer.toString(rcv) + " ");
                        writer.write(Float.toString(time));
                        writer.newLine();
                    }
                // Progress is reported on row 0 and then every 20000 rows, as a percentage of the
                // session size.
                if ((i % 20000) == 0) {
                    listener.setProgress(100.0 * (i) / session.size());
                }
            }
            writer.close();
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // On failure the exception message is stored in name and the action is marked
            // failed.
            this.name = ex.getMessage();
            failed = true;
            return false;
        }
    }
}
