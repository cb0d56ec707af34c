/*
 * Exposes the valid flag and ensemble name of a native file descriptor. A file record hands it out
 * as not owned, so release here only clears the pointer and the memory stays with the record.
 */
package com.BrasaLin.Echos;

/**
 * Descriptor of a trace file record. Any nonzero valid flag means the file is usable.
 */
public class XtParadigmFileDescr {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmFileDescr(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileDescr obj) {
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
        EchosInterfaceJNI.delete_XtParadigmFileDescr(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public int getValidFlag() {
    return EchosInterfaceJNI.XtParadigmFileDescr_getValidFlag(nativePtr, this);
  }

  public String getEnsembleName() {
    return EchosInterfaceJNI.XtParadigmFileDescr_getEnsembleName(nativePtr, this);
  }

}
