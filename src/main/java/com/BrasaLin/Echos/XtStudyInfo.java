/*
 * Reads one native study record field by field: each getter passes the pointer and a field name to
 * EchosInterfaceJNI.getField and casts the returned object. release deletes the record only when
 * this wrapper owns it and then zeroes the pointer, so getters called afterwards pass 0 to the
 * native side.
 */
package com.BrasaLin.Echos;

/**
 * One study the environment lists: its name, host, type (1 2D, 2 3D) and folder facts.
 */
public class XtStudyInfo {
  private long nativePtr;
  protected boolean owned;

  protected XtStudyInfo(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtStudyInfo obj) {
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
        EchosInterfaceJNI.delete_XtStudyInfo(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public String getName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "name");
  }

  public String getHost() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "host");
  }

  public int getStudyType() {
    // Unboxing the Integer throws NullPointerException if getField returns null, and the cast
    // throws ClassCastException if it returns any other type.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "type");
  }

  public int getSurveyType() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "type");
  }

  public String getAdministrator() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "administrator");
  }

  public String getPath() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "path");
  }

  public String getRevisionName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "revisionName");
  }

  public String getModifyDate() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "modifyDate");
  }

  public String getCreationDate() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "creationDate");
  }

  public String getSubsurface() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "subsurface");
  }

}
