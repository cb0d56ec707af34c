/*
 * Wraps a native trace header built for one XtParadigmTraceFile; its keys are read by index, each
 * with a flag, a DataType and a value, and the typed getters all narrow the same double read.
 */
package com.BrasaLin.Echos;

/**
 * The header values of the last trace read into it, by key index.
 */
public class XtTraceHeader {
  private long nativePtr;
  protected boolean owned;

  protected XtTraceHeader(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtTraceHeader obj) {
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
        EchosInterfaceJNI.delete_XtTraceHeader(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtTraceHeader(XtParadigmTraceFile file) {
    // getCPtr yields 0 for a null file, and the file object is passed along with its pointer.
    this(EchosInterfaceJNI.new_XtTraceHeader(XtParadigmTraceFile.getCPtr(file), file), true);
  }

  public int getCount() {
    return EchosInterfaceJNI.XtTraceHeader_getCount(nativePtr, this);
  }

  public int getFlag(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getFlag(nativePtr, this, index);
  }

  public DataType getType(int index) {
    return DataType.swigToEnum(EchosInterfaceJNI.XtTraceHeader_getType(nativePtr, this, index));
  }

  public int getInt(int index) {
    // The double is narrowed by a Java cast: 3.7 gives 3 here and in getLong, -3.7 gives -3, and
    // values past the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
    return (int) EchosInterfaceJNI.XtTraceHeader_getValue(nativePtr, this, index);
  }

  public float getFloat(int index) {
    return (float) EchosInterfaceJNI.XtTraceHeader_getValue(nativePtr, this, index);
  }

  public double getDouble(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getValue(nativePtr, this, index);
  }

  public long getLong(int index) {
    return (long) EchosInterfaceJNI.XtTraceHeader_getValue(nativePtr, this, index);
  }

}
