/*
 * Reads one gather at a time from a trace file. The constructor ties the gather to the file's
 * native object, readGather loads the gather at an index, and the getters then report counts,
 * sample interval, headers and samples. Header values are addressed by trace and byte offset: look
 * up the offset and type once by name, then read each trace. The three typed header getters share
 * one native call that returns a double, and each narrows its result.
 */
package com.BrasaLin.Echos;

/**
 * Reads the traces of one gather of a trace file; headers are read by byte offset.
 */
public class XtParadigmTfGather {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmTfGather(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmTfGather obj) {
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
        EchosInterfaceJNI.delete_XtParadigmTfGather(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmTfGather(XtParadigmTraceFile file) {
    // The file is passed by pointer and object; this wrapper owns only the gather it allocates.
    this(EchosInterfaceJNI.new_XtParadigmTfGather(XtParadigmTraceFile.getCPtr(file), file), true);
  }

  public int readGather(int index) {
    return EchosInterfaceJNI.XtParadigmTfGather_readGather(nativePtr, this, index);
  }

  public int getTraceCount() {
    return EchosInterfaceJNI.XtParadigmTfGather_getTraceCount(nativePtr, this);
  }

  public int getSampleCount() {
    return EchosInterfaceJNI.XtParadigmTfGather_getSampleCount(nativePtr, this);
  }

  public double getSampleInterval() {
    return EchosInterfaceJNI.XtParadigmTfGather_getSampleInterval(nativePtr, this);
  }

  public int getHeaderOffset(String name) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderOffset(nativePtr, this, name);
  }

  public DataType getHeaderType(String name) {
    return DataType.swigToEnum(EchosInterfaceJNI.XtParadigmTfGather_getHeaderType(nativePtr, this, name));
  }

  public int getIntHeader(int trace, int offset) {
    // The cast truncates toward zero and saturates: 12.9 reads as 12, and 3e9 reads as
    // Integer.MAX_VALUE.
    return (int) EchosInterfaceJNI.XtParadigmTfGather_getHeader(nativePtr, this, trace, offset);
  }

  public float getFloatHeader(int trace, int offset) {
    // A float keeps 24 bits of mantissa: 16777217.0 reads as 16777216.0.
    return (float) EchosInterfaceJNI.XtParadigmTfGather_getHeader(nativePtr, this, trace, offset);
  }

  public double getDoubleHeader(int trace, int offset) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeader(nativePtr, this, trace, offset);
  }

  public void readTraceSamples(int trace, NativeHandleF buffer, int count) {
    // buffer must hold at least count floats, for example a FloatArrays.create(getSampleCount())
    // handle.
    EchosInterfaceJNI.XtParadigmTfGather_readTraceSamples(nativePtr, this, trace, NativeHandleF.getPointer(buffer), count);
  }

}
