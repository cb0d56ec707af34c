/*
 * Reads and writes one attribute description as named fields of a native struct, each accessor
 * passing a field name to the generic getField or setField. Strings come back cast to String and
 * numbers unboxed from Integer. Several getters read the same field, so one setter changes all of
 * them. Descriptions made by the public constructor own their memory; those from a list's get do
 * not.
 */
package com.BrasaLin.Echos;

/**
 * Description of one float attribute of a model: its line (survey name), model, table and attribute name,
 * and how many locations and values per location it holds. Category and sub-category are the table and
 * attribute names.
 */
public class XtParadigmSeisDataAttributeInfo {
  private long nativePtr;
  protected boolean owned;

  protected XtParadigmSeisDataAttributeInfo(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataAttributeInfo obj) {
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
        EchosInterfaceJNI.delete_XtParadigmSeisDataAttributeInfo(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public XtParadigmSeisDataAttributeInfo() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataAttributeInfo(), true);
  }

  public String getSurveyName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "survey");
  }

  public String getLineName() {
    // Reads the survey field, which setSurveyName writes.
    return (String) EchosInterfaceJNI.getField(nativePtr, "survey");
  }

  public String getModelName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "model");
  }

  public String getTableName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "table");
  }

  public String getCategory() {
    // Reads the table field, the same as getTableName; setTableName sets both.
    return (String) EchosInterfaceJNI.getField(nativePtr, "table");
  }

  public String getAttributeName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "attribute");
  }

  public String getSubCategory() {
    // Reads the attribute field, shared with getAttributeName and getShortName.
    return (String) EchosInterfaceJNI.getField(nativePtr, "attribute");
  }

  public String getShortName() {
    return (String) EchosInterfaceJNI.getField(nativePtr, "attribute");
  }

  public String getLongName() {
    // Reads description, which setDescription writes.
    return (String) EchosInterfaceJNI.getField(nativePtr, "description");
  }

  public int getColumnIndex() {
    // Unboxing throws NullPointerException if getField returns null, and ClassCastException if it
    // returns another type.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "columnIndex");
  }

  public int getStartIndex() {
    // startIndex and endIndex have no setters here; their values come from the native struct.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "startIndex");
  }

  public int getEndIndex() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "endIndex");
  }

  public int getLocationCount() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "locationCount");
  }

  public int getNumRows() {
    // The same locationCount field as getLocationCount and getRowCount.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "locationCount");
  }

  public int getRowCount() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "locationCount");
  }

  public int getValueCount() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "valueCount");
  }

  public int getWidth() {
    // The same valueCount field as getValueCount.
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "valueCount");
  }

  public int getAttributeType() {
    return (Integer) EchosInterfaceJNI.getField(nativePtr, "valueCount");
  }

  public void setSurveyName(String value) {
    // Writes survey, which getSurveyName and getLineName read back.
    EchosInterfaceJNI.setField(nativePtr, "survey", value);
  }

  public void setModelName(String value) {
    EchosInterfaceJNI.setField(nativePtr, "model", value);
  }

  public void setTableName(String value) {
    EchosInterfaceJNI.setField(nativePtr, "table", value);
  }

  public void setAttributeName(String value) {
    EchosInterfaceJNI.setField(nativePtr, "attribute", value);
  }

  public void setDataType(int value) {
    // dataType and storageType are written here but have no getters in this class.
    EchosInterfaceJNI.setField(nativePtr, "dataType", value);
  }

  public void setStorageType(int value) {
    EchosInterfaceJNI.setField(nativePtr, "storageType", value);
  }

  public void setDescription(String value) {
    EchosInterfaceJNI.setField(nativePtr, "description", value);
  }

  public void setUnits(String value) {
    // units and format likewise have setters only in this class.
    EchosInterfaceJNI.setField(nativePtr, "units", value);
  }

  public void setFormat(String value) {
    EchosInterfaceJNI.setField(nativePtr, "format", value);
  }

  public void setLocationCount(int value) {
    // Sets the count that getLocationCount, getNumRows and getRowCount all return.
    EchosInterfaceJNI.setField(nativePtr, "locationCount", value);
  }

  public void setValueCount(int value) {
    EchosInterfaceJNI.setField(nativePtr, "valueCount", value);
  }

}
