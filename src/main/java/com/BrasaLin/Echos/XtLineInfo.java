/*
 * Gives read access to one native line record through the stored pointer. Only package code
 * creates it, stating whether this wrapper owns the native memory. release frees owned memory once
 * and then zeroes the pointer, so release and finalization together never free twice.
 */
package com.BrasaLin.Echos;

/**
 * One line of a survey: its id, number and names.
 */
public class XtLineInfo {
  private long nativePtr;
  protected boolean owned;

  protected XtLineInfo(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtLineInfo obj) {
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
        EchosInterfaceJNI.delete_XtLineInfo(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public String getName() {
    return EchosInterfaceJNI.XtLineInfo_getName(nativePtr, this);
  }

  public String getShortName() {
    return EchosInterfaceJNI.XtLineInfo_getShortName(nativePtr, this);
  }

  public long getLineNumber() {
    return EchosInterfaceJNI.XtLineInfo_getLineNumber(nativePtr, this);
  }

  public long getId() {
    return EchosInterfaceJNI.XtLineInfo_getId(nativePtr, this);
  }

}
