/*
 * Wraps the native answer of an attribute lookup, created only by package code, and exposes its
 * row count; release frees owned memory once.
 */
package com.BrasaLin.Echos;

/**
 * Answer of an attribute lookup; the row count is -1 when the attribute does not exist.
 */
public class XtParadigmSeisDataDbAtr {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmSeisDataDbAtr(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataDbAtr obj) {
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
        EchosInterfaceJNI.delete_XtParadigmSeisDataDbAtr(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public int getNumRows3() {
    // Compare with -1, not 0, to test for a missing attribute.
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_getNumRows3(nativePtr, this);
  }

}
