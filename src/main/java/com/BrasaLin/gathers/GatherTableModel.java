/*
 * Stores traces grouped into offset bins on disk, with one file per bin plus a header file, and
 * shows the bins as a three-column Swing table. The constructor reads the header and bin list from
 * an existing directory. reset, then appendTraces, then save builds a new set: each bin keeps its
 * fixed-size records in memory and flushes them to its file. loadBin reads one bin's file back
 * into a DataSet and scales its 16-bit samples by each record's stored maximum. The ready flag
 * gates the table view and is set only after a header is read or written.
 */
package com.BrasaLin.gathers;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class GatherTableModel extends AbstractTableModel
{
    /**
     * Turns true only after the constructor reads a header or save writes one; reset turns it off
     * again, so the table then shows no rows.
     */
    protected boolean ready = false;
    public boolean isReady(){ return ready; }

    protected String basePath;
    protected String headerPath;

    protected int sampleCount;
    protected int headerSize;
    /**
     * Bytes per stored trace record; the constructor derives it as headerSize + 2 * sampleCount,
     * e.g. 20 + 2 * 1000 = 2020, because samples are 16-bit.
     */
    protected int recordSize;
    protected float sampleInterval;
    protected double binWidth;
    public double getBinWidth(){ return binWidth; }

    /**
     * One offset range with its own disk file; appended records are staged in buffer, up to
     * capacity of them, pendingCount counts those not yet written, and traceCount counts every
     * record, written or not.
     */
    public class GatherBin{
        public int index = 0;
        public double minOffset;
        public double maxOffset;
        public int traceCount = 0;
        public String fileName;

        public ArrayList<TraceData> traces = new ArrayList<TraceData>();

        public int pendingCount = 0;
        public int capacity = 100;
        public ByteBuffer buffer = null;
        /**
         * Copies the first recordSize bytes of the trace's backing array into the next free slot.
         * The buffer is allocated on first use and flushed only when a 101st record arrives, so a
         * full buffer waits for the next append or for save. A failure is logged, not thrown, and
         * the record is then neither stored nor counted.
         */
        public void appendTrace(ByteBuffer traceBuffer){
            try {
                if (buffer == null)
                    buffer = ByteBuffer.allocate(capacity * recordSize);

                if (pendingCount >= capacity)
                    flushBuffer();

                int offset = pendingCount * recordSize;
                byte bytes[] = traceBuffer.array();
                byte dest[] = buffer.array();
                for (int i=0;i<recordSize;++i)
                    dest[offset + i] = bytes[ i];

                pendingCount++;
                ++traceCount;

            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
        /**
         * Writes the pending records to the bin file in one call and empties the buffer;
         * traceCount is left alone because it already includes them. On an I/O error pendingCount
         * stays above zero, which save checks.
         */
        public void flushBuffer(){
            try {
                if (pendingCount < 1)
                    return;

                RandomAccessFile file = new RandomAccessFile(fileName, "rw");
                // Writes after the records this bin has already flushed, dropping any older bytes.
                long start = (long)(traceCount - pendingCount) * recordSize;
                // With traceCount 250 and pendingCount 50, start is 200 * recordSize, just past
                // the 200 records flushed earlier.
                file.setLength( start );
                file.seek( start );
                file.write( buffer.array(), 0, pendingCount * recordSize );
                file.close();

                pendingCount = 0;

            } catch (Exception err) {
                ErrorLogger.log(err);
            }

        }

    }

    /**
     * List position is both the table row and the loadBin index; appendTraces creates bins so that
     * position equals bin.index.
     */
    protected ArrayList<GatherBin> bins = new ArrayList<GatherBin>();

    public int getBinCount(){ return bins.size(); }
    public GatherBin getBin(int index){
        return bins.get(index);
    }
    /**
     * Reads the header file in basePath. A missing directory or file, a wrong magic number or an
     * unknown version makes it return with ready false and no bins. A read error is logged, and
     * any bins read before it are kept.
     */
    public GatherTableModel(String path){
        try{
            ready = false;
            basePath = path;
            headerPath = basePath + "/header";

            if (!FileUtils.directoryExists(basePath))
                return;

            if (!FileUtils.fileExists(headerPath))
                return;

            RandomAccessFile file = new RandomAccessFile(headerPath, "rw");

            version = 1001;
            int magicNum = file.readInt();
            if (magicNum != 5645645){
                file.close();
                return;
            }

            version = file.readInt();
            if (version != 1000 && version != 1001)
            {
                file.close();
                return;
            }

            // Header layout, big-endian as RandomAccessFile reads it: interval, header size,
            // sample count, bin count, bin width, then each bin's index, count, min and max
            // offset, matching what save writes.
            sampleInterval = file.readFloat();
            headerSize = file.readInt();
            sampleCount = file.readInt();
            int binCount = file.readInt();
            binWidth = file.readDouble();

            // The record length is not stored in the header, so it is rebuilt from the header size
            // and 2-byte samples.
            recordSize = headerSize + 2 * sampleCount;

            for (int i=0;i< binCount;++i)
            {
                GatherBin bin = new GatherBin();
                bin.index = file.readInt();
                bin.traceCount = file.readInt();
                bin.minOffset = file.readDouble();
                bin.maxOffset = file.readDouble();
                bin.fileName = basePath + "/Gather" + Integer.toString(bin.index);

                bins.add(bin);
            }

            ready = true;
            file.close();

        } catch (Exception er){
            ErrorLogger.log(er);
        }
    }

    /**
     * Scratch array reused for every trace decoded by loadBinInto; it is reallocated when
     * sampleCount changes.
     */
    protected float samples[];

    /**
     * Clears the data set first, then loads the given bin into it.
     */
    public void loadBin(int index, DataSet m_dataSet, boolean includeTraceHeaders) throws Exception
    {
        loadBinInto(index, m_dataSet, includeTraceHeaders, true);
    }


    /**
     * Reads the whole bin file in one go and adds one trace per record, with ShotID, ReceiverID
     * and TraceIndex header columns; when clear is false, the traces are added to what the set
     * already holds. An out-of-range index or an empty bin leaves the set as it is (cleared if
     * asked). A file whose length is not traceCount * recordSize, or a short read, throws.
     */
    public void loadBinInto(int index, DataSet m_dataSet, boolean includeTraceHeaders, boolean clear) throws Exception
    {
        try {
            if (clear)
                m_dataSet.clear(false);

            if (index < 0 || index >= bins.size())
                return;

            GatherBin bin = bins.get(index);

            if (bin.traceCount < 1)
                return;


            int numBytes = bin.traceCount * recordSize;
            RandomAccessFile file = new RandomAccessFile(bin.fileName, "rw");
            if (file.length() != numBytes) {
                file.close();
                throw new Exception("file.length() != (long)numBytes");
            }
            ByteBuffer buffer = BufferFactory.allocate(0, numBytes);
            buffer.order(ByteOrder.BIG_ENDIAN);
            int numRead = file.read(buffer.array(), 0, numBytes);
            file.close();

            if (numRead != numBytes)
                throw new Exception("numRead != numBytes");

            int shotIDCol = m_dataSet.headerSchema().addColumn("Trace", "ShotID", DataType.Int);
            int receiverIDCol = m_dataSet.headerSchema().addColumn("Trace", "ReceiverID", DataType.Int);
            int traceIndexCol = m_dataSet.headerSchema().addColumn("Trace", "TraceIndex", DataType.Long);

            if (samples == null)
                samples = new float[sampleCount];

            if (samples.length != sampleCount)
                samples = new float[sampleCount];

            for (int t = 0; t < bin.traceCount; ++t) {
                int offset = t * recordSize;
                int magic = buffer.getInt(offset + 0);
                // Records are tried big-endian first; if the magic does not match, the buffer
                // switches to little-endian and stays that way for the remaining records of this
                // call.
                if (magic != 8254829) {
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    magic = buffer.getInt(offset + 0);
                    if( magic != 8254829 )
                        throw new Exception("magic != 8254829");
                }
                // Fixed header fields: magic at 0, receiver ID at 4, shot ID at 8, scale maximum
                // at 12 and trace index at 16, so headerSize must be at least 20.
                int receiverID = buffer.getInt(offset + 4);
                int shotID = buffer.getInt(offset + 8);
                float maxValue = buffer.getFloat(offset + 12);
                int traceIndex = buffer.getInt(offset + 16);

                Trace trace = m_dataSet.newTrace();
                trace.headerValues().setValue(shotIDCol, shotID);
                trace.headerValues().setValue(receiverIDCol, receiverID);
                trace.headerValues().setValue(traceIndexCol, (long)traceIndex);

                int sampleOffset = offset + headerSize;
                for (int s = 0; s < sampleCount; ++s) {
                    short sample = buffer.getShort(sampleOffset + (2 * s));
                    // Each 16-bit sample is divided by the record's maximum, e.g. 16384 / 32768.0
                    // gives 0.5.
                    samples[s] = (float) sample / maxValue;
                }
                trace.sampleData().setSamples(samples, samples.length);
                trace.sampleData().setSampleInterval(sampleInterval);
            }

            EnsembleUtil.refresh(m_dataSet);

        } catch (Exception er) {
            ErrorLogger.log(er);
            throw er;
        }
    }

    // Creation
    protected boolean appendable = false;
    /**
     * Shot/receiver pairs appended since the last reset; a trace that repeats a pair is skipped.
     */
    protected SpatialGrid<Integer> seenPairs;

    /**
     * Starts a new, empty bin set with the given layout and clears ready; appending is allowed
     * only when basePath already exists. For the result to load again, recordLength must equal
     * headSize + 2 * numSamples, because the constructor derives the record length that way.
     */
    public void reset(double offsetWidth, int headSize, int recordLength, float sampleRate, int numSamples){
        try {
            appendable = false;
            bins.clear();
            ready = false;

            // Widths below 10 are raised to 10, e.g. 4 becomes 10.
            binWidth = Math.max(offsetWidth, 10);
            headerSize = headSize;
            recordSize = recordLength;
            sampleInterval = sampleRate;
            sampleCount = numSamples;

            if( !FileUtils.directoryExists(basePath))
                return;

            seenPairs = new SpatialGrid<Integer>();
            appendable = true;
        } catch (Exception er){
            ErrorLogger.log(er);
        }
    }

    /**
     * Files each trace's raw record into the bin for its offset and creates bins as needed; a set
     * missing any of the Offset, ShotID or ReceiverID columns is ignored. Some records stay
     * buffered until save.
     */
    public void appendTraces(DataSet m_dataSet) throws Exception{
        try {
            if (!appendable)
                throw new Exception("!m_okayToAppend");

            if( !m_dataSet.headerSchema().hasColumn("Trace", "Offset") ||
                    !m_dataSet.headerSchema().hasColumn("Trace", "ShotID") ||
                    !m_dataSet.headerSchema().hasColumn("Trace", "ReceiverID")){
                return;
            }

            int offsetCol = m_dataSet.headerSchema().columnIndex("Trace", "Offset");
            int shotIDCol = m_dataSet.headerSchema().columnIndex("Trace", "ShotID");
            int receiverIDCol = m_dataSet.headerSchema().columnIndex("Trace", "ReceiverID");


            for (int i=0;i<m_dataSet.traceCount();++i){
                Trace trace = m_dataSet.trace(i);
                int receiverK = trace.headerValues().getInt(receiverIDCol);
                int shotK = trace.headerValues().getInt(shotIDCol);

                if( seenPairs.contains(shotK, receiverK) )
                    continue;

                seenPairs.put(new Integer(0), shotK, receiverK );

                // Truncating division picks the bin: with binWidth 50, offset 125 gives bin 2, and
                // bins 0 to 2, covering 0-50, 50-100 and 100-150, are created if absent.
                int binIndex = (int)(trace.headerValues().getDouble(offsetCol) / binWidth);

                while( binIndex >= bins.size() ){
                    GatherBin bin = new GatherBin();
                    bin.minOffset = binWidth * bins.size();
                    bin.maxOffset = bin.minOffset + binWidth;
                    bin.index = bins.size();
                    bin.fileName = basePath + "/Gather" + Integer.toString( bin.index );
                    bins.add( bin );
                }

                // The trace's raw record must hold at least recordSize bytes in its backing array.
                bins.get(binIndex).appendTrace(trace.rawRecord);
            }


        } catch( Exception er ){
            ErrorLogger.log( er );
            throw er;
        }
    }

    public boolean canAppend(){ return true;}


    protected int version = -9999;
    /**
     * Flushes every bin and stops with an exception if any bin still has pending records. It then
     * rewrites the header in the layout the constructor reads and marks the model ready before
     * notifying the table.
     */
    public void save() throws Exception{
        try{
            if( !appendable)
                throw new Exception("!m_okayToAppend");

            for( GatherBin bin : bins ) {
                bin.flushBuffer();
                if (bin.pendingCount > 0)
                    throw new Exception("bin.pendingCount > 0");
            }

            RandomAccessFile file = new RandomAccessFile(headerPath, "rw");

            // Always written as 1001, so the version branch below is always taken.
            version = 1001;
            file.writeInt(5645645);
            file.writeInt(version);

            if (version == 1000 || version == 1001) {
                file.writeFloat(sampleInterval);
                file.writeInt(headerSize);
                file.writeInt(sampleCount);
                file.writeInt(bins.size());
                file.writeDouble(binWidth);

                // 24 bytes per bin: two ints followed by two doubles.
                for (GatherBin bin : bins) {
                    file.writeInt(bin.index);
                    file.writeInt(bin.traceCount);
                    file.writeDouble(bin.minOffset);
                    file.writeDouble(bin.maxOffset);
                }
            }
            file.close();

            ready = true;

            fireTableDataChanged();

        } catch( Exception er ){
            ErrorLogger.log( er );
            throw er;
        }
    }

    // Table Model
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex){ return false; }
    /**
     * Columns 0 to 2 are min offset, max offset and trace count, matching getValueAt.
     */
    @Override
    public String getColumnName(int column) {
        try {
            if (column == 0)
                return "Min offset";
            else if( column == 1)
                return "Max offset";
            else if( column == 2)
                return "Count";
            else
                return "ERROR";
        } catch( Exception er ){
            ErrorLogger.log( er );
            return "Error";
        }
    }

    @Override
    public int getRowCount() {
        if( !ready )
            return 0;

        return bins.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    /**
     * Values are returned as strings, with offsets truncated to whole numbers, e.g. 149.9 shows as
     * 149.
     */
    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        try {
            if( !ready )
                return "";

            if (colIndex == 0) {
                return Integer.toString((int) bins.get(rowIndex).minOffset);
            } else if( colIndex == 1){
                return Integer.toString((int)bins.get(rowIndex).maxOffset);
            } else if( colIndex == 2){
                return Integer.toString( bins.get(rowIndex).traceCount );
            } else {
                return "Error";
            }
        } catch( Exception er ){
            ErrorLogger.log( er );
            return "Error";
        }
    }

}
