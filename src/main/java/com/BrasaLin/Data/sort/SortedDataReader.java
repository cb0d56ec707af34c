/*
 * Reads traces back from a sorted trace store in a folder. sort.map lists which keys exist and
 * where their records lie, and sort.data holds fixed-size records laid out as TraceHeader
 * describes. The constructor loads the map into a lookup keyed by key pair and sets loaded only if
 * both files exist and the whole map parses. readTraces then reads the block of records for one
 * key pair in a single read, turns each record's 16-bit samples back into floats and appends them
 * as traces to a DataSet.
 */
package com.BrasaLin.Data.sort;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataType;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortedDataReader
{
  protected SpatialGrid<SortDataEntry> index = new SpatialGrid();
  protected ArrayList<SortDataEntry> entries = new ArrayList();
  protected String folder = "";
  protected String dataFile = "";
  protected String mapFile = "";
  protected boolean loaded = false;
  
  public boolean isLoaded()
  {
    return this.loaded;
  }
  
  /**
   * Reused across records and calls; it is grown when a record holds more samples than it fits.
   */
  protected float[] sampleBuffer = new float[1000];
  
  protected int recordBytes = 0;
  protected int traceCount = 0;
  
  public SortedDataReader(String _folder)
  {
    try
    {
      this.folder = _folder;
      this.dataFile = (this.folder + "/sort.data");
      this.mapFile = (this.folder + "/sort.map");
      if (!FileUtils.exists(this.dataFile)) {
        return;
      }
      if (!FileUtils.exists(this.mapFile)) {
        return;
      }
      // Map layout is a version int (must be 1000), the trace count, the bytes per record and the
      // entry count, followed by that many SortDataEntry records.
      RandomAccessFile raf = new RandomAccessFile(this.mapFile, "rw");
      
      int version = raf.readInt();
      if (version != 1000)
      {
        raf.close();
        return;
      }
      this.traceCount = raf.readInt();
      this.recordBytes = raf.readInt();
      
      int count = raf.readInt();
      for (int i = 0; i < count; i++) {
        this.entries.add(new SortDataEntry(raf));
      }
      raf.close();
      for (SortDataEntry entry : this.entries) {
        this.index.put(entry, entry.key1, entry.key2);
      }
      // Reached only after the whole map has parsed; an early return or an exception leaves loaded
      // false.
      this.loaded = true;
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void readTraces(DataSet dataSet, int key1, int key2)
  {
    try
    {
      if (!hasEntry(key1, key2)) {
        return;
      }
      SortDataEntry entry = this.index.get(key1, key2);
      
      int sz = entry.count * this.recordBytes;
      
      ByteBuffer gb = BufferFactory.allocate(0, sz + 10000);
      RandomAccessFile raf = new RandomAccessFile(this.dataFile, "rw");
      // Records for one key pair are consecutive: with firstRow 12 and 2040-byte records the read
      // starts at byte 24480 and covers count times 2040 bytes.
      raf.seek(entry.firstRow * this.recordBytes);
      raf.read(gb.array(), 0, sz);
      raf.close();
      
      // TraceIndex is added as a Long header field, and the returned id is used to set each
      // trace's value.
      int indexId = dataSet.getHeaderRegistry().addField("Trace", "TraceIndex", DataType.Long);
      Trace trace = null;
      
      // Each record follows the TraceHeader layout: fixed header, then 16-bit samples.
      int offset = 0;
      for (int j = 0; j < entry.count; j++)
      {
        offset = j * this.recordBytes;
        
        long traceNumber = gb.getLong(offset + TraceHeader.TRACE_INDEX_OFFSET);
        int k1 = gb.getInt(offset + TraceHeader.KEY1_OFFSET);
        int k2 = gb.getInt(offset + TraceHeader.KEY2_OFFSET);
        // A record with other keys means the map and the data disagree; the thrown exception is
        // logged, and any traces already added to the data set stay there.
        if ((k1 != key1) || (k2 != key2)) {
          throw new Exception("((k1 != key1) || (k2 != key2))");
        }
        int sampleCount = gb.getInt(offset + TraceHeader.SAMPLE_COUNT_OFFSET);
        // The stored divisor is inverted once and each sample is multiplied by the result: a
        // stored divisor of 100 turns the short 250 into 2.5.
        float divisor = 1.0F / gb.getFloat(offset + TraceHeader.DIVISOR_OFFSET);
        float step = gb.getFloat(offset + TraceHeader.STEP_OFFSET);
        float origin = gb.getFloat(offset + TraceHeader.ORIGIN_OFFSET);
        
        int sampleOffset = offset + TraceHeader.HEADER_SIZE;
        if (this.sampleBuffer.length < sampleCount) {
          this.sampleBuffer = new float[sampleCount + 100];
        }
        // Samples are 16-bit values starting right after the 40-byte header, two bytes apart.
        for (int i = 0; i < sampleCount; i++)
        {
          int byteOffset = sampleOffset + 2 * i;
          this.sampleBuffer[i] = (divisor * gb.getShort(byteOffset));
        }
        trace = dataSet.addTrace();
        trace.getData().setSamples(this.sampleBuffer, sampleCount);
        trace.getData().setSampleStep(step);
        trace.getData().setOrigin(origin);
        trace.getHeaders().setValue(indexId, traceNumber);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public boolean hasEntry(int key1, int key2)
  {
    try
    {
      return this.index.contains(key1, key2);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
    return false;
  }
}
