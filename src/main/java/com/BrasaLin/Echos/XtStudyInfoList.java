/*
 * Exposes a native list of study records by count and index; getStudy wraps each entry in a new
 * XtStudyInfo.
 */
package com.BrasaLin.Echos;

/**
 * The studies of the environment, in listing order.
 */
public class XtStudyInfoList {
  private long nativePtr;
  protected boolean owned;

  protected XtStudyInfoList(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtStudyInfoList obj) {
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
        EchosInterfaceJNI.delete_XtStudyInfoList(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public int getCount() {
    return EchosInterfaceJNI.XtStudyInfoList_getCount(nativePtr, this);
  }

  public XtStudyInfo getStudy(int index) {
    // Each returned wrapper is marked as owner, so releasing or finalizing it deletes the pointer
    // getStudy returned; every call yields a separate owner.
    return new XtStudyInfo(EchosInterfaceJNI.XtStudyInfoList_getStudy(nativePtr, this, index), true);
  }

}
