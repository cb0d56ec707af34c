/*
 * Maps primary key kinds to the integer codes 0 through 6 passed to the native side, and maps
 * those codes back.
 */
package com.BrasaLin.Echos;

public enum PrimaryKeyType {
  XtDSprimaryKeyUndefined(0),
  XtDSprimaryKeyCmp(1),
  XtDSprimaryKeyShot(2),
  XtDSprimaryKeyRcvr(3),
  XtDSprimaryKeyOffset(4),
  XtDSprimaryKeyChan(5),
  XtDSprimaryKeyUserDefined(6);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the value as an array index first, so 3 gives XtDSprimaryKeyRcvr at once. Otherwise it
   * scans every constant and throws IllegalArgumentException when none matches.
   */
  public static PrimaryKeyType swigToEnum(int swigValue) {
    PrimaryKeyType[] swigValues = PrimaryKeyType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (PrimaryKeyType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + PrimaryKeyType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private PrimaryKeyType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private PrimaryKeyType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private PrimaryKeyType(PrimaryKeyType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
