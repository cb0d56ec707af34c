package com.BrasaLin.Echos;

/**
 * This enum contains values that indicate the dimensionality of an Echos survey.
 *
 */
public enum SurveyType {
  /** Survey type has not yet been determined */
  XtSurveyTypeUndef(0), 
  /** The survey is two-dimensional. */
  XtSurveyType2D(1), 
  /** The survey is three-dimensional. */
  XtSurveyType3D(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Looks up by ordinal first when the ordinal equals the value, and otherwise scans all
   * constants. An unknown value throws IllegalArgumentException.
   */
  public static SurveyType swigToEnum(int swigValue) {
    SurveyType[] swigValues = SurveyType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SurveyType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SurveyType.class + " with value " + swigValue);
  }

  private SurveyType() {
    this.swigValue = SwigNext.nextSwigValue++;
  }

  private SurveyType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.nextSwigValue = swigValue+1;
  }

  private SurveyType(SurveyType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.nextSwigValue = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Enum constructors cannot use the enum's own static fields, so the running counter lives in
   * this nested class.
   */
  private static class SwigNext {
    private static int nextSwigValue = 0;
  }
}
