/*
 * Opens a native survey from its path and write flag and owns the result. Check isValid, with
 * getMessage for the reason, before reading lines or file records. getLineInfo and getFileRecList
 * each return a new owned wrapper, freed by its own release or by finalization. isReadableBy is
 * static and needs no opened survey.
 */
package com.BrasaLin.Echos;

/**
 * A survey opened by its "project@survey" path. isValid and getMessage tell whether the open succeeded.
 */
public class XtParadigmSurvey {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmSurvey(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSurvey obj) {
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
        EchosInterfaceJNI.delete_XtParadigmSurvey(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmSurvey(String path, int writeFlag) {
    this(EchosInterfaceJNI.new_XtParadigmSurvey(path, writeFlag), true);
  }

  public boolean isValid() {
    return EchosInterfaceJNI.XtParadigmSurvey_isValid(nativePtr, this);
  }

  public String getMessage() {
    return EchosInterfaceJNI.XtParadigmSurvey_getMessage(nativePtr, this);
  }

  public int getLineCount() {
    return EchosInterfaceJNI.XtParadigmSurvey_getLineCount(nativePtr, this);
  }

  public XtLineInfo getLineInfo(int index) {
    // Owned: each call returns a new wrapper that frees its own native line info.
    return new XtLineInfo(EchosInterfaceJNI.XtParadigmSurvey_getLineInfo(nativePtr, this, index), true);
  }

  public XtParadigmFileRecList getFileRecList() {
    // The list owns its records, which are non-owning views, so keep the list while they are used.
    return new XtParadigmFileRecList(EchosInterfaceJNI.XtParadigmSurvey_getFileRecList(nativePtr, this), true);
  }

  public static boolean isReadableBy(String path, String user) {
    return EchosInterfaceJNI.XtParadigmSurvey_isReadableBy(path, user);
  }

}
