/*
 * Defines the binary record one trace takes in the sorted data file, and converts between that
 * record, a TraceData and a ByteBuffer. loadFrom fills the fields from a trace and stores its
 * samples as 16-bit values with a divisor. writeTo puts the record at a byte offset and readFrom
 * parses it back. SortedDataReader reads records through the same offset constants, and
 * KeyComparator orders headers by key1, then key2.
 */
package com.BrasaLin.Data.sort;

import com.PecosCore.Data.TraceData;
import com.PecosCore.util.ErrorLogger;

import java.nio.ByteBuffer;
import java.util.Comparator;

public class TraceHeader
{
  public static class KeyComparator
    implements Comparator
  {
    /**
     * Orders by key1 first and uses key2 only to break ties: (3, 7) comes before (3, 9), which
     * comes before (4, 1).
     */
    public int compareKeys(TraceHeader a, TraceHeader b)
    {
      try
      {
        if (a.key1 > b.key1) {
          return 1;
        }
        if (a.key1 < b.key1) {
          return -1;
        }
        if (a.key2 > b.key2) {
          return 1;
        }
        if (a.key2 < b.key2) {
          return -1;
        }
        return 0;
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
      }
      return 0;
    }
    
    public int compare(Object obj, Object anotherObj)
    {
      return compareKeys((TraceHeader)obj, (TraceHeader)anotherObj);
    }
  }
  
  public int key1 = -9999;
  public int key2 = -9999;
  public long traceIndex = -9999L;
  public int sampleCount = 0;
  public float stepSize = 4.0F;
  public float originValue = 0.0F;
  public float divisor = 0.0F;
  public short[] samples = null;
  /**
   * Fixed header bytes before the samples. The fields end at byte 32 and the samples start at byte
   * 40, two bytes each, so a record of n samples needs at least 40 + 2n bytes, for example 2040
   * for 1000 samples.
   */
  public static final int HEADER_SIZE = 40;
  public static final int KEY1_OFFSET = 0;
  public static final int KEY2_OFFSET = 4;
  /**
   * traceIndex is a long and takes bytes 8 to 15, so the next field starts at 16.
   */
  public static final int TRACE_INDEX_OFFSET = 8;
  public static final int SAMPLE_COUNT_OFFSET = 16;
  public static final int STEP_OFFSET = 20;
  public static final int ORIGIN_OFFSET = 24;
  public static final int DIVISOR_OFFSET = 28;
  
  public TraceHeader(int sampleCount)
  {
    try
    {
      // The sample array length is fixed here; loadFrom reuses this array for every trace it
      // packs.
      this.samples = new short[sampleCount];
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void loadFrom(int k1, int k2, long index, TraceData trace)
  {
    try
    {
      this.key1 = k1;
      this.key2 = k2;
      this.traceIndex = index;
      this.stepSize = trace.getSampleStep();
      this.originValue = trace.getOrigin();
      this.sampleCount = trace.getSampleCount();
      for (int i = 0; i < this.samples.length; i++) {
        this.samples[i] = 0;
      }
      // compress is handed the zeroed array, and its return value is kept as the divisor that
      // SortedDataReader inverts and multiplies each stored sample by.
      this.divisor = trace.compress(this.samples);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void readFrom(ByteBuffer gb, int offset)
  {
    try
    {
      this.key1 = gb.getInt(offset + KEY1_OFFSET);
      this.key2 = gb.getInt(offset + KEY2_OFFSET);
      this.traceIndex = gb.getLong(offset + TRACE_INDEX_OFFSET);
      
      this.sampleCount = gb.getInt(offset + SAMPLE_COUNT_OFFSET);
      this.stepSize = gb.getFloat(offset + STEP_OFFSET);
      this.originValue = gb.getFloat(offset + ORIGIN_OFFSET);
      this.divisor = gb.getFloat(offset + DIVISOR_OFFSET);
      // A zero or negative count leaves samples null rather than an empty array.
      if (this.sampleCount > 0)
      {
        this.samples = new short[this.sampleCount];
        
        int i_offset = offset + HEADER_SIZE;
        for (int j = 0; j < this.sampleCount; j++)
        {
          this.samples[j] = gb.getShort(i_offset);
          i_offset += 2;
        }
      }
      else
      {
        this.samples = null;
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
  
  public void writeTo(ByteBuffer gb, int offset)
  {
    try
    {
      gb.putInt(offset + KEY1_OFFSET, this.key1);
      gb.putInt(offset + KEY2_OFFSET, this.key2);
      gb.putLong(offset + TRACE_INDEX_OFFSET, this.traceIndex);
      
      gb.putInt(offset + SAMPLE_COUNT_OFFSET, this.sampleCount);
      gb.putFloat(offset + STEP_OFFSET, this.stepSize);
      gb.putFloat(offset + ORIGIN_OFFSET, this.originValue);
      gb.putFloat(offset + DIVISOR_OFFSET, this.divisor);
      // With no samples, only the header bytes are written.
      if (this.sampleCount > 0)
      {
        int i_offset = offset + HEADER_SIZE;
        for (int j = 0; j < this.sampleCount; j++)
        {
          gb.putShort(i_offset, this.samples[j]);
          i_offset += 2;
        }
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }
}
