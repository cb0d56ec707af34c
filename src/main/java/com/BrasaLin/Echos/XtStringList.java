/*
 * Holds a native string list by pointer: the public constructor allocates one through JNI and owns
 * it, add appends a string to it, and release deletes it at most once, with finalize as the
 * fallback.
 */
package com.BrasaLin.Echos;

/**
 * A native list of strings.
 */
public class XtStringList {
  private long nativePtr;
  protected boolean owned;

  protected XtStringList(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtStringList obj) {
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
        EchosInterfaceJNI.delete_XtStringList(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtStringList() {
    this(EchosInterfaceJNI.new_XtStringList(), true);
  }

  public void add(String value) {
    EchosInterfaceJNI.XtStringList_add(nativePtr, this, value);
  }

}
