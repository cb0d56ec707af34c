/*
 * Holds a native file geometry object by pointer. The no-argument constructor creates an owned
 * one, which release or finalize deletes once.
 */
package com.BrasaLin.Echos;

public class FileGeometry {
  private long nativePtr;
  protected boolean owned;

  protected FileGeometry(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(FileGeometry obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  /**
   * Ownership is cleared before the delete, so a second call skips it.
   */
  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        EchosInterfaceJNI.delete_XtParadigmFileGeometry(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public FileGeometry() {
    this(EchosInterfaceJNI.new_XtParadigmFileGeometry(), true);
  }

}
