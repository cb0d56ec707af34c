/*
 * Owning native list of attribute descriptions. The public constructor allocates it empty,
 * addAttribute appends one description built natively from its eleven values, and get wraps an
 * element as a non-owning description. Keep the list reachable while those elements are used.
 */
package com.BrasaLin.Echos;

/**
 * A list of attribute descriptions. The descriptions belong to the list.
 */
public class XtParadigmSeisDataAttributeInfoList {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmSeisDataAttributeInfoList(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataAttributeInfoList obj) {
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
        EchosInterfaceJNI.delete_XtParadigmSeisDataAttributeInfoList(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmSeisDataAttributeInfoList() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataAttributeInfoList(), true);
  }

  public int size() {
    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_size(nativePtr, this);
  }

  public XtParadigmSeisDataAttributeInfo get(int index) {
    // Not owned: releasing the returned description never frees the element.
    return new XtParadigmSeisDataAttributeInfo(EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_get(nativePtr, this, index), false);
  }

  public void addAttribute(String survey, String model, String table, String attribute, String description, String units,
      String format, int dataType, int storageType, int locationCount, int valueCount) {
    // Values go in the order survey, model, table, attribute, description, units, format,
    // dataType, storageType, locationCount, valueCount.
    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_addAttribute(nativePtr, this, survey, model, table, attribute, description, units, format, dataType, storageType,
        locationCount, valueCount);
  }

}
