/*
 * Wraps a native status and message. The public constructor allocates and owns the native object.
 * release frees it at most once and only when owned, then zeroes the pointer so later calls,
 * including the finalizer's, do nothing. The getters read through the pointer.
 */
package com.BrasaLin.Echos;

/**
 * Status (0 for success) and message of a native call, filled in place by the call.
 */
public class Result {
  private long nativePtr;
  protected boolean owned;

  protected Result(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(Result obj) {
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
        EchosInterfaceJNI.delete_Result(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public Result() {
    this(EchosInterfaceJNI.new_Result(), true);
  }

  public int getStatus() {
    return EchosInterfaceJNI.Result_getStatus(nativePtr, this);
  }

  public String getMessage() {
    return EchosInterfaceJNI.Result_getMessage(nativePtr, this);
  }

}
