/*
 * Holds one entry of the sort map read by SortedSegyReader: a (key1, key2) pair, the count of
 * sorted traces carrying it, the first of them and a file offset. It also defines the entry's
 * binary form in a RandomAccessFile.
 */
package com.BrasaLin.Data.sort;

import com.PecosCore.util.ErrorLogger;

import java.io.RandomAccessFile;

public class SortIndexEntry
{
  /**
   * Marker that each stored entry must start with, followed by version 1000; the reading
   * constructor throws on either mismatch.
   */
  protected int magic = 54564565;
  public int key1;
  public int key2;
  public int count = 0;
  public int firstRow = -9999;
  public long fileOffset = -9999L;
  
  public SortIndexEntry(int _key1, int _key2)
  {
    this.key1 = _key1;
    this.key2 = _key2;
  }
  
  public SortIndexEntry(RandomAccessFile raf)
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
      this.firstRow = raf.readInt();
      this.fileOffset = raf.readLong();
    }
    catch (Exception ex)
    {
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
      // Layout is marker, version, key1, key2, count and firstRow as ints, then fileOffset as a
      // long, 32 bytes per entry; it differs from SortDataEntry, which stores firstRow as a long.
      raf.writeInt(this.magic);
      raf.writeInt(version);
      if (version == 1000)
      {
        raf.writeInt(this.key1);
        raf.writeInt(this.key2);
        raf.writeInt(this.count);
        raf.writeInt(this.firstRow);
        raf.writeLong(this.fileOffset);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
      throw ex;
    }
  }
}
