/*
 * Maps integer codes onto type constants and back. Each constant stores its code, and swigToEnum
 * first tries the code as an array index, then scans every constant, throwing
 * IllegalArgumentException when none matches.
 */
package com.BrasaLin.Echos;

public enum DataType {
  XtTypeUnknown(0), XtTypeInt(1), XtTypeFloat(2), XtTypeDouble(3), XtTypeLong(4), XtTypeChar(5), XtTypeShort(6),
  XtTypeBool(7);

  public final int swigValue() {
    return swigValue;
  }

  public static DataType swigToEnum(int swigValue) {
    DataType[] swigValues = DataType.class.getEnumConstants();
    // Fast path when a code equals its position, as for all eight here: 3 returns XtTypeDouble
    // directly.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (DataType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + DataType.class + " with value " + swigValue);
  }

  private DataType() {
    this.swigValue = SwigNext.nextSwigValue++;
  }

  private DataType(int swigValue) {
    this.swigValue = swigValue;
    // The counter lives in a nested class because enum constructors cannot use the enum's own
    // static fields.
    SwigNext.nextSwigValue = swigValue+1;
  }

  private DataType(DataType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.nextSwigValue = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int nextSwigValue = 0;
  }
}
