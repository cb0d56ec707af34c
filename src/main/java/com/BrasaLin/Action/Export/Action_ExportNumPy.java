/*
 * Exports project traces as NumPy arrays, one shot at a time. run2 opens a NumPyWriter on
 * outputPath and calls exportShot for each shot-table row not flagged Killed. exportShot loads
 * that shot into the reused shotTraces set and sorts it by receiver line and point. It then writes
 * the live, selected traces through beginShot, writeTrace and endShot, with one group per receiver
 * line. writeShotFile is an older path that builds a complete .npy file in memory for one shot,
 * and printNumpyHeader reads back and prints the header of such a file.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.NumPy.NumPyWriter;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class Action_ExportNumPy extends ActionBase {

    public String outputPath;

    /**
     * The shot table is fetched once, when the action is constructed, not when run starts.
     */
    protected DataTable shotTable = RefractionProject.getInstance().getShotTable();
    /**
     * Reused for every shot: exportShot loads each shot into this same set.
     */
    protected DataSet shotTraces = new DataSet();
    /**
     * exportShot writes through this writer, so run2 must create it before any shot is exported.
     */
    protected NumPyWriter traceWriter;

    @Override
    public boolean run2(ProgressListener listener) {
        try {

            listener.setMessage("Export project traces to NumPy arrays");

            traceWriter = new NumPyWriter(this.outputPath);

            int killed = shotTable.getColumnIndex("Killed");

            // Killed shots are skipped and do not advance the progress value, so progress stays
            // below 100 when the last rows are killed.
            for (int i = 0; i < shotTable.getRowCount(); i++) {
                if (!shotTable.getBoolean(i, killed)) {
                    exportShot(i);
                    listener.setProgress(100.0 * (i + 1) / ((double) shotTable.getRowCount()));
                }
            }

            return true;
        } catch (Exception ex) {
            // Any exception from exportShot ends the loop: the error is logged, its message
            // becomes the action name and failed is set.
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
        }

        return false;
    }

    protected void exportShot(int shotRow) throws Exception {
        try {

            int shotIDCol = shotTable.getColumnIndex("ShotID");
            int shotID = shotTable.getInt(shotRow, shotIDCol);

            // The shot is loaded by its ShotID value, not by its row. The sort puts traces in
            // receiver line then point order, so each line's traces sit together for the grouping
            // below.
            RefractionProject.getInstance().loadShot(shotTraces, shotID, true);
            shotTraces.sortBy(0, "Receiver", "LineNumber", "Receiver", "PointNumber");
            EnsembleUtil.sortTraces(shotTraces);

            // A shot with no live, selected trace writes nothing and opens no group.
            int liveCount = 0;
            for (int i = 0; i < shotTraces.getTraceCount(); i++) {
                Trace trace = shotTraces.getTrace(i);
                if (trace.isLive() && trace.isSelected())
                    liveCount++;
            }
            if (liveCount == 0) {
                System.out.println("ShotID " + shotID + " has no valid traces!  Skipping ShotID " + shotID);
                return;
            }

            int FBPCol = shotTraces.getHeader().getFieldIndex("Trace", "FBP_User");
            int TraceIndexCol = shotTraces.getHeader().getFieldIndex("Trace", "IndexInFile");
            int LineCol = shotTraces.getHeader().getFieldIndex("Receiver", "LineNumber");
            int OffsetCol = shotTraces.getHeader().getFieldIndex("Trace", "Offset");

            // first means no group is open; end means the current trace closes its group.
            boolean first = true;
            boolean end = false;
            int lastLine = 0;
            int nextLine;

            // The sample interval of the first trace is applied to every trace in the shot.
            float sampleInt = shotTraces.getTrace(0).getSampleInfo().getSampleInterval();

            for (int i = 0; i < shotTraces.getTraceCount(); i++) {

                Trace trace = shotTraces.getTrace(i);

                if (trace.isLive() && trace.isSelected()) {

                    int lineNumber = trace.getRow().getInt(LineCol);

                    // A change of line while a group is open closes that group before the next
                    // beginShot.
                    if (!first && lineNumber != lastLine) {
                        traceWriter.endShot();
                        first = true;
                    }

                    // Each group is opened with the shot ID, the receiver line and the sample
                    // count of its first trace.
                    if (first) {
                        traceWriter.beginShot(shotID, lineNumber, trace.getSampleInfo().getSampleCount());
                        first = false;
                        end = false;
                        lastLine = lineNumber;
                    }

                    if (lineNumber == lastLine) {
                        int index = trace.getRow().getInt(TraceIndexCol);
                        float offset = trace.getRow().getFloat(OffsetCol);
                        float fbp = trace.getRow().getFloat(FBPCol);
                        // The pick is passed in samples: an FBP_User of 250 with a sample interval
                        // of 2 gives 125.
                        traceWriter.writeTrace(index, fbp / sampleInt, offset, trace.getSamples());
                    }

                    if (i == shotTraces.getTraceCount() - 1) {
                        end = true;
                    } else {
                        nextLine = shotTraces.getTrace(i + 1).getRow().getInt(LineCol);
                        if (nextLine != lineNumber)
                            end = true;
                    }

                    if (end) {
                        traceWriter.endShot();
                        first = true;
                    }

                }
            }

            // Closes a group left open when the last live trace was followed only by dead or
            // unselected traces on the same line.
            if (!first)
                traceWriter.endShot();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Rethrown so that run2 stops the export and marks the action failed.
            throw ex;
        }

    }

    @Deprecated
    protected void writeShotFile(int shotRow, String shotFileName) {
        try {

            DataTable shotTable = RefractionProject.getInstance().getShotTable();
            int shotIdCol = shotTable.getColumnIndex("ShotID");
            int shotID = shotTable.getInt(shotRow, shotIdCol);

            DataSet ds = new DataSet();
            RefractionProject.getInstance().loadShot(ds, shotID, true);
            ds.sortBy(0, "Receiver", "LineNumber", "Receiver", "PointNumber");
            EnsembleUtil.sortTraces(ds);

            // Builds the whole file in one buffer: a padded text header, then one row of floats
            // per live, selected trace.
            final int nBytesPerFloat = 4;
            int[] shape = new int[2];
            // four header values (line, trace index, pick, offset) followed by the samples
            shape[1] = 4 + ds.getTrace(0).getSampleInfo().getSampleCount();

            int FBPCol = ds.getHeader().getFieldIndex("Trace", "FBP_User");
            int TraceIndexCol = ds.getHeader().getFieldIndex("Trace", "IndexInFile");
            int LineCol = ds.getHeader().getFieldIndex("Receiver", "LineNumber");
            int OffsetCol = ds.getHeader().getFieldIndex("Trace", "Offset");

            int liveCount = 0;
            for (int i = 0; i < ds.getTraceCount(); i++) {
                Trace trace = ds.getTrace(i);
                if (trace.isLive() && trace.isSelected())
                    liveCount++;
            }
            // The row count is the number of live, selected traces, so the write loop must use the
            // same test to fill exactly that many rows.
            shape[0] = liveCount;
            if (shape[0] == 0) {
                System.out.println("No valid traces!  Aborting");
                return;
            }

            // An existing file is deleted first; if the delete fails, the exception is logged
            // below and nothing is written.
            File file = new File(shotFileName);
            if (file.exists()) {
                if (!file.delete()) {
                    throw new Exception("unable to delete : " + shotFileName);
                }
            }

            FileOutputStream out = new FileOutputStream(file);
            FileChannel ch = out.getChannel();

            String magicText = "NUMPY";
            int prefix = 147;
            byte[] magic = magicText.getBytes(StandardCharsets.UTF_8);
            int major = 1;
            int minor = 0;

            byte[] descr = "{'descr': 'Float32', ".getBytes(StandardCharsets.UTF_8);
            byte[] order = "'fortran_order': False, ".getBytes(StandardCharsets.UTF_8);
            byte[] shape1 = ("'shape': (" + shape[0] + "," + shape[1] + "), }").getBytes(StandardCharsets.UTF_8);

            String terminator = "\n";
            byte[] term = terminator.getBytes(StandardCharsets.UTF_8);

            // prefix byte, magic, version bytes and the 2-byte header length, then the header text
            int nHeader = 1 + magic.length + 4 + descr.length + order.length + shape1.length + term.length;
            // The header is padded with spaces to a multiple of 16. For shape (120,1004) the parts
            // are 10 + 21 + 24 + 22 + 1 = 78 bytes, so pad is 2, nHeaderPad is 80 and the stored
            // length is 70.
            int pad = 0;
            int nHeaderPad = nHeader;
            if (nHeaderPad % 16 != 0)
                pad = 16 - nHeaderPad % 16;

            nHeaderPad += pad;
            byte[] size = new byte[2];
            // the stored length excludes the 10 leading bytes
            short headerLen = (short) (nHeaderPad - 10);
            // The length is stored low byte first.
            size[0] = (byte) (headerLen);
            size[1] = (byte) (headerLen >> 8);

            // The buffer is sized exactly; in the example above that is 80 header bytes plus 4
            // bytes for each of 1004 floats in 120 rows.
            int fileSize = nHeaderPad + nBytesPerFloat * shape[1] * shape[0];

            ByteBuffer b = ByteBuffer.allocate(fileSize);
            b.order(ByteOrder.LITTLE_ENDIAN);

            b.put((byte) (prefix));
            b.put(magic);
            b.put((byte) major);
            b.put((byte) minor);
            b.put(size);
            b.put(descr);
            b.put(order);
            b.put(shape1);
            // Padding goes between the shape text and the newline, so the header still ends with
            // the terminator.
            if (pad > 0) {
                byte[] padArr = new byte[pad];
                for (int i = 0; i < pad; i++)
                    padArr[i] = 32;
                b.put(padArr);
            }
            b.put(term);

            for (int i = 0; i < ds.getTraceCount(); i++) {
                Trace trace = ds.getTrace(i);
                if (trace.isLive() && trace.isSelected()) {
                    // Line number and trace index are stored as floats so each row is a uniform
                    // float array; the buffer's order makes every value little-endian.
                    float lineNumber = trace.getRow().getInt(LineCol);
                    float TraceIndex = trace.getRow().getInt(TraceIndexCol);
                    float offset = trace.getRow().getFloat(OffsetCol);
                    float fbp = trace.getRow().getFloat(FBPCol);
                    b.putFloat(lineNumber);
                    b.putFloat(TraceIndex);
                    b.putFloat(fbp);
                    b.putFloat(offset);
                    float[] tr1 = trace.getData().getSamples();
                    for (int x = 0; x < trace.getSampleInfo().getSampleCount(); x++)
                        b.putFloat(tr1[x]);
                }

            }

            // flip limits the write to the bytes actually put into the buffer.
            b.flip();
            ch.write(b);

            ch.close();
            out.flush();
            out.close();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Reads the whole file into memory, then walks the leading bytes in the order writeShotFile
     * puts them: one prefix byte, five magic bytes, major and minor version, and a little-endian
     * short header length.
     */
    public void printNumpyHeader(String fileName) {
        try {

            RandomAccessFile aFile = new RandomAccessFile(fileName, "r");
            int size = (int) aFile.length();
            ByteBuffer buf = ByteBuffer.allocate(size);
            aFile.read(buf.array());

            buf.order(ByteOrder.LITTLE_ENDIAN);

            // Masking with 0xFF prints the byte as a value from 0 to 255 instead of a negative
            // number.
            int firstByte = buf.get() & 0xFF; // read single byte

            byte[] magic = new byte[5];
            for (int i = 0; i < 5; i++) {
                magic[i] = buf.get(); //N,U,M,P,Y
            }
            String magicString = new String(magic);

            byte maj = buf.get();
            byte min = buf.get();
            short headerLength = buf.getShort();

            System.out.println("First byte value: " + Integer.toString(firstByte));
            System.out.println("Magic string: " + magicString);
            System.out.println("Major: " + Integer.toString((maj & 0xFF)));
            System.out.println("Minor: " + Integer.toString((min & 0xFF)));
            System.out.println("Header length: " + Integer.toString(headerLength));

            // The header text is read using the stored length, which counts the padding and the
            // newline.
            byte[] headerBytes = new byte[headerLength];
            buf.get(headerBytes);
            String header = new String(headerBytes);
            char[] charArray = header.toCharArray();

            System.out.println("Header literal: " + header);
            aFile.close();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
