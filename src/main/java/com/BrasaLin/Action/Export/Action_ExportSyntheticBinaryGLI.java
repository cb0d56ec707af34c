/*
 * Generates a synthetic survey with TraceGenerator from params and writes it as three
 * little-endian binary files in outputDir. shot.dat and rec.dat hold one fixed 72-byte record per
 * shot or receiver, and pick.dat is filled by the generator's writePickData. run2 first deletes
 * the three files and then the directory itself. It then generates the geometry, recreates the
 * directory, and writes shots, receivers and picks in that order. Any failure is logged and run2
 * returns false.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.Synthetic.TraceGenerator;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class Action_ExportSyntheticBinaryGLI extends ActionBase {

    public Action_ExportSyntheticBinaryGLI() {
        finished = false;
        errorText = "Create binary GLI file using synthetic geometry and picks";
        needsTraceTable = false;
        bufferSize = 512;
    }

    public String outputDir;
    public ParamFile params;

    protected TraceGenerator synthGeometry;

    @Override
    public boolean run2(ProgressListener listener) {

        try {

            final String recFile = "rec.dat";

            final String shotFile = "shot.dat";

            final String pickFile = "pick.dat";

            String pickPath = outputDir + "/" + pickFile;
            String shotPath = outputDir + "/" + shotFile;
            String recPath = outputDir + "/" + recFile;

            // The files are deleted before the directory because File.delete removes a directory
            // only when it is empty; any other file left in outputDir makes that delete fail and
            // aborts the run.
            File pick = new File(pickPath);
            if (pick.exists()) {
                if (!pick.delete()) {
                    throw new Exception("unable to delete : " + pickPath);
                }
            }
            File shot = new File(shotPath);
            if (shot.exists()) {
                if (!shot.delete()) {
                    throw new Exception("unable to delete : " + shotPath);
                }
            }
            File receiver = new File(recPath);
            if (receiver.exists()) {
                if (!receiver.delete()) {
                    throw new Exception("unable to delete : " + recPath);
                }
            }
            File path = new File(outputDir);
            if (path.exists()) {
                if (!path.delete()) {
                    throw new Exception("unable to delete : " + outputDir);
                }
            }

            synthGeometry = new TraceGenerator();

            // Both setParams and generate receive params, and the shot and receiver tables are
            // read only after generate.
            synthGeometry.setParams(params);
            synthGeometry.generate(params);

            DataTable shots = synthGeometry.getShots();
            DataTable receivers = synthGeometry.getReceivers();

            int nShots = shots.getRowCount();
            int nRecs = receivers.getRowCount();

            System.out.println("nShots = " + Integer.toString(nShots));
            System.out.println("nRecs = " + Integer.toString(nRecs));

            // mkdir creates only the last path element, so the parent of outputDir must already
            // exist.
            if (!path.mkdir()) {
                throw new Exception("unable to create directory : " + outputDir);
            }

            System.out.println("writing shots");
            writeTable(shots, shot);

            System.out.println("writing recs");
            writeTable(receivers, receiver);

            System.out.println("writing picks");
            writePicks(pick);

            System.out.println("Success!");

            return true;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    // Writes one 72-byte record (6 ints, 6 doubles) per table row.
    private void writeTable(DataTable table, File outputFile) throws Exception {

        try {
            FileOutputStream out = new FileOutputStream(outputFile);

            if (!outputFile.exists()) {
                if (!outputFile.createNewFile()) {
                    throw new Exception("unable to create file : " + outputFile.getAbsolutePath());
                }
            }

            FileChannel channel = out.getChannel();

            int marker = 1341;
            int nRows = table.getRowCount();

            // The buffer holds exactly nRows records: 6 ints of 4 bytes plus 6 doubles of 8 bytes
            // is 24 + 48 = 72 bytes, so 10 rows take 720 bytes.
            ByteBuffer buf = ByteBuffer.allocate(nRows * 72);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // The ID column name is the table name plus 'ID', so a table named Shot must have a
            // ShotID column.
            int idCol = table.getColumnIndex(table.getName() + "ID");
            int skil = table.getColumnIndex("Killed");
            int lncol = table.getColumnIndex("LineNumber");
            int ptcol = table.getColumnIndex("PointNumber");
            int pdcol = table.getColumnIndex("PointIndex");
            int sxcol = table.getColumnIndex("Easting");
            int sycol = table.getColumnIndex("Northing");
            int szcol = table.getColumnIndex("Elevation");

            // -999 marks an optional column that is absent; its field is then written as 0.0, so
            // every record keeps its 72-byte size.
            int depthCol = -999;
            if (table.hasColumn("PointDepth"))
                depthCol = table.getColumnIndex("PointDepth");
            int upholeCol = -999;
            if (table.hasColumn("UpholeTime"))
                upholeCol = table.getColumnIndex("UpholeTime");
            int wdcol = -999;
            if (table.hasColumn("WaterDepth"))
                wdcol = table.getColumnIndex("WaterDepth");

            for (int i = 0; i < nRows; i++) {
                // Each record starts with the constant 90909. Then come the ID, line, point, point
                // index and the Killed flag read as an int, followed by easting, northing,
                // elevation, depth, uphole time and water depth.
                buf.putInt(90909);
                buf.putInt(table.getInt(i, idCol));
                buf.putInt(table.getInt(i, lncol));
                buf.putInt(table.getInt(i, ptcol));
                buf.putInt(table.getInt(i, pdcol));
                buf.putInt(table.getInt(i, skil));
                buf.putDouble(table.getDouble(i, sxcol));
                buf.putDouble(table.getDouble(i, sycol));
                buf.putDouble(table.getDouble(i, szcol));
                if (depthCol >= 0)
                    buf.putDouble(table.getDouble(i, depthCol));
                else
                    buf.putDouble(0.0);
                if (upholeCol >= 0)
                    buf.putDouble(table.getDouble(i, upholeCol));
                else
                    buf.putDouble(0.0);
                if (wdcol >= 0)
                    buf.putDouble(table.getDouble(i, wdcol));
                else
                    buf.putDouble(0.0);
            }

            buf.flip();
            channel.write(buf);

            channel.close();
            out.flush();
            out.close();

        } catch (Exception ex) {
            // Rethrown so that run2 logs the error and returns false.
            throw ex;
        }
    }

    private void writePicks(File outputFile) throws Exception {

        try {
            FileOutputStream out = new FileOutputStream(outputFile);

            if (!outputFile.exists()) {
                if (!outputFile.createNewFile()) {
                    throw new Exception("unable to create file : " + outputFile.getAbsolutePath());
                }
            }

            FileChannel channel = out.getChannel();

            // The 12-byte buffer is passed to writePickData together with the channel, and that
            // method decides the layout of pick.dat.
            ByteBuffer buf = ByteBuffer.allocate(12);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            synthGeometry.writePickData(buf, channel);

            channel.close();
            out.flush();
            out.close();

        } catch (Exception ex) {
            throw ex;
        }

    }
}
