/*
 * Reads traces and header keys from a native trace file made from a file record. open must succeed
 * before reading. close ends reading without freeing the wrapper; release or finalization frees
 * it. Header keys can be counted, named by index and located by name for byte offset, size and
 * type. addHeaderKey and setHeaderKey pass key names to the native file. readTrace copies one
 * trace, chosen by a long index, into a float buffer and a header object.
 */
package com.BrasaLin.Echos;

/**
 * A trace file of a record. open reads it; traces and headers are read by index.
 */
public class XtParadigmTraceFile {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmTraceFile(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmTraceFile obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        EchosInterfaceJNI.delete_XtParadigmTraceFile(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmTraceFile(XtParadigmFileRec record) {
    // The record is passed by pointer and object, not taken over; this wrapper owns only the trace
    // file it allocates.
    this(EchosInterfaceJNI.new_XtParadigmTraceFile(XtParadigmFileRec.getCPtr(record), record), true);
  }

  public boolean open() {
    // Returns the native success flag; getOpenState reports the state at any time.
    return EchosInterfaceJNI.XtParadigmTraceFile_open(nativePtr, this);
  }

  public void close() {
    // Closing does not free the native object; release does.
    EchosInterfaceJNI.XtParadigmTraceFile_close(nativePtr, this);
  }

  public int getOpenState() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getOpenState(nativePtr, this);
  }

  public int getDataType() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getDataType(nativePtr, this);
  }

  public String getName() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getName(nativePtr, this);
  }

  public long getTraceCount() {
    // A long, like the index readTrace takes, so counts beyond int range fit.
    return EchosInterfaceJNI.XtParadigmTraceFile_getTraceCount(nativePtr, this);
  }

  public int getSampleCount() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getSampleCount(nativePtr, this);
  }

  public double getSampleInterval() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getSampleInterval(nativePtr, this);
  }

  public int getKeyCount() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getKeyCount(nativePtr, this);
  }

  public String getKeyName(int index) {
    // Use with getKeyCount to list every key.
    return EchosInterfaceJNI.XtParadigmTraceFile_getKeyName(nativePtr, this, index);
  }

  public int getKeyOffset(String name) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getKeyOffset(nativePtr, this, name);
  }

  public int getKeySize(String name) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getKeySize(nativePtr, this, name);
  }

  public DataType getKeyType(String name) {
    // Maps the native integer code to a DataType constant.
    return DataType.swigToEnum(EchosInterfaceJNI.XtParadigmTraceFile_getKeyType(nativePtr, this, name));
  }

  public void addHeaderKey(String key) {
    EchosInterfaceJNI.XtParadigmTraceFile_addHeaderKey(nativePtr, this, key);
  }

  public void setHeaderKey(String key) {
    EchosInterfaceJNI.XtParadigmTraceFile_setHeaderKey(nativePtr, this, key);
  }

  /**
   * Returns 0 when the trace was read into buffer and header.
   */
  public int readTrace(NativeHandleF buffer, int count, int start, XtTraceHeader header, long index) {
    // buffer needs room for at least count floats. The header wrapper is passed by pointer and
    // object, so it stays reachable during the call.
    return EchosInterfaceJNI.XtParadigmTraceFile_readTrace(nativePtr, this, NativeHandleF.getPointer(buffer), count, start, XtTraceHeader.getCPtr(header), header, index);
  }

  public int getGatherIndex(int inline, int crossline) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getGatherIndex(nativePtr, this, inline, crossline);
  }

}
