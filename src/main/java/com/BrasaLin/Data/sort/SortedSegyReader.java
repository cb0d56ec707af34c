/*
 * Reads the traces for one (key1, key2) pair from a sorted SEG-Y file in a folder and tags each
 * with its trace index. Three files must exist: sort.sgy with the sorted traces, sort.map listing
 * SortIndexEntry records, and sort.rowindex holding one int per sorted trace. The constructor
 * opens the SEG-Y file and loads the map into a lookup keyed by key pair. readTraces reads the
 * pair's consecutive traces, then copies the matching ints from the row index file into a
 * TraceIndex header.
 */
package com.BrasaLin.Data.sort;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataType;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortedSegyReader
{
  protected String folder = "";
  protected String sortedDataFile = "";
  protected String mapFile = "";
  protected String rowIndexFile = "";
  protected boolean loaded = false;
  
  public boolean isLoaded()
  {
    return this.loaded;
  }
  
  protected SegyFile segyFile = new SegyFile();
  /**
   * Reused buffer of row numbers passed to the SEG-Y reader; it is grown when an entry holds more
   * traces than it fits.
   */
  protected long[] rowIds = new long[200];
  protected SpatialGrid<SortIndexEntry> index = new SpatialGrid();
  protected ArrayList<SortIndexEntry> entries = new ArrayList();
  
  public SortedSegyReader(String _folder)
  {
    try
    {
      this.folder = _folder;
      this.sortedDataFile = (this.folder + "/sort.sgy");
      this.mapFile = (this.folder + "/sort.map");
      this.rowIndexFile = (this.folder + "/sort.rowindex");
      if (!FileUtils.exists(this.sortedDataFile)) {
        return;
      }
      if (!FileUtils.exists(this.mapFile)) {
        return;
      }
      if (!FileUtils.exists(this.rowIndexFile)) {
        return;
      }
      this.segyFile.open(this.sortedDataFile);
      if (!this.segyFile.isOpen()) {
        return;
      }
      RandomAccessFile raf = new RandomAccessFile(this.mapFile, "rw");
      // This map layout is a version int (must be 1000) and an entry count followed by the
      // entries; unlike the sort.data map it holds no trace count or record size.
      int version = raf.readInt();
      if (version != 1000)
      {
        raf.close();
        return;
      }
      int count = raf.readInt();
      for (int i = 0; i < count; i++) {
        this.entries.add(new SortIndexEntry(raf));
      }
      raf.close();
      for (SortIndexEntry entry : this.entries) {
        this.index.put(entry, entry.key1, entry.key2);
      }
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
      SortIndexEntry entry = this.index.get(key1, key2);
      if (this.rowIds.length < entry.count) {
        this.rowIds = new long[entry.count + 100];
      }
      // Rows are consecutive from firstRow: firstRow 50 with count 3 requests rows 50, 51 and 52.
      for (int i = 0; i < entry.count; i++) {
        this.rowIds[i] = (i + entry.firstRow);
      }
      this.segyFile.readTraces(dataSet, this.rowIds, entry.count, false, true);
      
      // The row index file holds one int per sorted trace.
      ByteBuffer gb = BufferFactory.allocate(0, 1000 + 4 * entry.count);
      RandomAccessFile raf = new RandomAccessFile(this.rowIndexFile, "rw");
      // Each int takes four bytes, so the same example seeks to byte 200 and reads 12 bytes.
      raf.seek(entry.firstRow * 4);
      raf.read(gb.array(), 0, 4 * entry.count);
      raf.close();
      
      int indexId = dataSet.getHeaderRegistry().addField("Trace", "TraceIndex", DataType.Int);
      
      // Indices are paired with traces by position in the data set, starting at trace 0.
      for (int j = 0; j < dataSet.getTraceCount(); j++)
      {
        int value = gb.getInt(j * 4);
        dataSet.getTrace(j).getHeaders().setValue(indexId, (long) value);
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
