/*
 * Owns one native environment, allocated by the public constructor and freed once by release or
 * finalization. initialize hands a string list to the native side and returns a new Result that
 * owns its status. getStudyInfoList likewise returns a list the caller owns.
 */
package com.BrasaLin.Echos;

/**
 * The process-wide native environment. initialize must succeed before surveys are opened.
 */
public class XtParadigmEnvironment {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmEnvironment(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmEnvironment obj) {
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
        EchosInterfaceJNI.delete_XtParadigmEnvironment(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmEnvironment() {
    this(EchosInterfaceJNI.new_XtParadigmEnvironment(), true);
  }

  public Result initialize(XtStringList params) {
    // The list's object travels with its pointer, keeping it reachable until the call returns.
    return new Result(EchosInterfaceJNI.XtParadigmEnvironment_initialize(nativePtr, this, XtStringList.getCPtr(params), params), true);
  }

  public XtStudyInfoList getStudyInfoList() {
    return new XtStudyInfoList(EchosInterfaceJNI.XtParadigmEnvironment_getStudyInfoList(nativePtr, this), true);
  }

}
