/*
 * Owning wrapper of a native list of file records, as a survey returns it. get wraps an element as
 * a non-owning record, so keep this list reachable while its records are in use. release frees the
 * list once.
 */
package com.BrasaLin.Echos;

/**
 * The trace file records of a survey. The records belong to the list.
 */
public class XtParadigmFileRecList {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmFileRecList(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileRecList obj) {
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
        EchosInterfaceJNI.delete_XtParadigmFileRecList(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public int size() {
    return EchosInterfaceJNI.XtParadigmFileRecList_size(nativePtr, this);
  }

  public XtParadigmFileRec get(int index) {
    // The index is not checked here; size() gives the count.
    return new XtParadigmFileRec(EchosInterfaceJNI.XtParadigmFileRecList_get(nativePtr, this, index), false);
  }

}
