/*
 * Holds one entry of the sort map read by SortedDataReader: a (key1, key2) pair, how many records
 * carry it and the row of the first one. It also defines the binary form the entry takes in a
 * RandomAccessFile.
 */
package com.BrasaLin.Data.sort;

import com.PecosCore.util.ErrorLogger;

import java.io.RandomAccessFile;

public class SortDataEntry
{
  /**
   * Each stored entry starts with this marker followed by version 1000; a mismatch on either makes
   * the reading constructor throw.
   */
  protected int magic = 9101444;
  public int key1;
  public int key2;
  public int count = 0;
  public long firstRow = -9999L;
  
  public SortDataEntry(int _key1, int _key2)
  {
    this.key1 = _key1;
    this.key2 = _key2;
  }
  
  public SortDataEntry(RandomAccessFile raf)
    throws Exception
  {
    try
    {
      int tokenMagic = raf.readInt();
      if (tokenMagic != this.magic) {
        throw new Exception("magic != m_magic");
      }
      int version = raf.readInt();
      if (version != 1000) {
        throw new Exception("bad version");
      }
      this.key1 = raf.readInt();
      this.key2 = raf.readInt();
      this.count = raf.readInt();
      this.firstRow = raf.readLong();
    }
    catch (Exception ex)
    {
      // Errors are logged and then rethrown, so the caller stops reading the map.
      ErrorLogger.log(ex);
      throw ex;
    }
  }
  
  public void writeTo(RandomAccessFile raf)
    throws Exception
  {
    try
    {
      int version = 1000;
      // Writes in the order the reading constructor expects: marker, version, key1, key2 and count
      // as ints, then firstRow as a long, 28 bytes in all.
      raf.writeInt(this.magic);
      raf.writeInt(version);
      if (version == 1000)
      {
        raf.writeInt(this.key1);
        raf.writeInt(this.key2);
        raf.writeInt(this.count);
        raf.writeLong(this.firstRow);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }
}
