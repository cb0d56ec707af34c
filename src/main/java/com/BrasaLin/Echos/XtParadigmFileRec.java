/*
 * Reads the fields of one native trace-file record through its pointer and hands out its
 * descriptor. Records taken from a record list are wrapped as not owned, so their memory stays
 * with the list, which must outlive them. A trace file is opened from a record by passing this
 * wrapper to its constructor.
 */
package com.BrasaLin.Echos;

/**
 * One trace file record of a survey. The record id is the id of the line the file belongs to.
 */
public class XtParadigmFileRec {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmFileRec(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileRec obj) {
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
        EchosInterfaceJNI.delete_XtParadigmFileRec(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public long getFileId() {
    return EchosInterfaceJNI.XtParadigmFileRec_getFileId(nativePtr, this);
  }

  public String getLname() {
    return EchosInterfaceJNI.XtParadigmFileRec_getLname(nativePtr, this);
  }

  public String getFileName() {
    return EchosInterfaceJNI.XtParadigmFileRec_getLname(nativePtr, this);
  }

  public int getLineId() {
    return EchosInterfaceJNI.XtParadigmFileRec_getLineId(nativePtr, this);
  }

  public int getRecordId() {
    return EchosInterfaceJNI.XtParadigmFileRec_getLineId(nativePtr, this);
  }

  public String getPath() {
    return EchosInterfaceJNI.XtParadigmFileRec_getPath(nativePtr, this);
  }

  public long getFileSize() {
    // The size is a long, so files beyond int range are reported whole.
    return EchosInterfaceJNI.XtParadigmFileRec_getFileSize(nativePtr, this);
  }

  public double getStartTime() {
    return EchosInterfaceJNI.XtParadigmFileRec_getTime(nativePtr, this);
  }

  public double getEndTime() {
    return EchosInterfaceJNI.XtParadigmFileRec_getTime(nativePtr, this);
  }

  public XtParadigmFileDescr getDescriptor() {
    // Wrapped as not owned, so releasing the returned descriptor never frees native memory.
    return new XtParadigmFileDescr(EchosInterfaceJNI.XtParadigmFileRec_getDescriptor(nativePtr, this), false);
  }

}
