/*
 * Twelve constants, each carrying a fixed int code from 0 to 11. swigToEnum turns a code back into
 * its constant, and a constructor without a code would take the previous code plus one from the
 * shared SwigNext counter.
 */
package com.BrasaLin.Echos;

public enum DataSetItem {
  XtDsIsurveyType(0),
  XtDsIzAxisType(1), 
  XtDsIzSubType(2),
  XtDsIgAxisType(3),
  XtDsIgSubType(4),
  XtDsIvAxisType(5),
  XtDsIvSubType(6),
  XtDsIfileType(7),
  XtDsIauxNumbType(8),
  XtDsIauxNumb(9),
  XtDsIdataType(10),
  XtDsIdataSubType(11);

	  private final int swigValue;

	  public final int swigValue() {
	    return swigValue;
	  }

	  /**
	   * For an in-range code whose position matches, one array lookup is enough; for example, 5
	   * returns XtDsIvAxisType. Otherwise a linear scan runs, and a code with no match, such as 12
	   * or -1, throws IllegalArgumentException.
	   */
	  public static DataSetItem swigToEnum(int swigValue) {
	    DataSetItem[] swigValues = DataSetItem.class.getEnumConstants();
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (DataSetItem swigEnum : swigValues)
	      if (swigEnum.swigValue == swigValue)
	        return swigEnum;
	    throw new IllegalArgumentException("No enum " + DataSetItem.class + " with value " + swigValue);
	  }

	  @SuppressWarnings("unused")
	  private DataSetItem() {
	    this.swigValue = SwigNext.next++;
	  }

	  @SuppressWarnings("unused")
	  private DataSetItem(int swigValue) {
	    this.swigValue = swigValue;
	    // Each explicit code moves the counter past itself, so a later constant without a code
	    // would continue from here.
	    SwigNext.next = swigValue+1;
	  }

	  @SuppressWarnings("unused")
	  private DataSetItem(DataSetItem swigEnum) {
	    this.swigValue = swigEnum.swigValue;
	    SwigNext.next = this.swigValue+1;
	  }

	  private static class SwigNext {
	    private static int next = 0;
	  }
  }
