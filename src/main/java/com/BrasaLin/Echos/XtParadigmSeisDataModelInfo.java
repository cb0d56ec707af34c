/*
 * Reads a native model description through named fields, each getter passing a field name to
 * getField and casting the result. Only package code creates it, and release frees owned memory
 * once. Read getErrorCode first, since the other values describe a found model only when it is
 * zero.
 */
package com.BrasaLin.Echos;

/**
 * Description of a SHOT or STATION model of a line. A nonzero error code means the model was not found.
 */
public class XtParadigmSeisDataModelInfo {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmSeisDataModelInfo(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataModelInfo obj) {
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
        EchosInterfaceJNI.delete_XtParadigmSeisDataModelInfo(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public int getErrorCode() {
    // Unboxing throws if getField returns null or a non-Integer.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "errorCode");
  }

  public int getLocationCount() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "locationCount");
  }

  public int getModelId() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "modelId");
  }

  public int getDataType() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "dataType");
  }

  public int getStorageType() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "storageType");
  }

  public String getDescription() {
    // Text fields are cast to String; a null from getField comes back as null.
    return (String) EchosInterfaceJNI.getField(nativePtr, "description");
  }

  public String getUnits() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "units");
  }

  public String getFormat() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "format");
  }

}
