/*
 * Seven constants with int codes 0 to 5 and 8. swigToEnum turns a code back into its constant.
 * Constructors record each code and move the shared SwigNext counter to code plus one.
 */
package com.BrasaLin.Echos;

public enum FileType {
	  XtDSfileTypeUndef(0),
	  XtDSfileTypeTrace(1),
	  XtDSfileTypeSurf(2),
	  XtDSfileTypeModel(3),
	  XtDSfileTypeVFunc(4),
	  XtDSfileTypePencil(5),
	  XtDSfileTypesEnd(8);

	   public final int swigValue() {
	    return swigValue;
	  }

	  public static FileType swigToEnum(int swigValue) {
	    FileType[] swigValues = FileType.class.getEnumConstants();
	    // The shortcut only works while the code equals the position. For 8, which is past the
	    // seven constants, the scan finds XtDSfileTypesEnd; for 6 or 7 it throws
	    // IllegalArgumentException.
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (FileType swigEnum : swigValues)
	      if (swigEnum.swigValue == swigValue)
	        return swigEnum;
	    throw new IllegalArgumentException("No enum " + FileType.class + " with value " + swigValue);
	  }

	  @SuppressWarnings("unused")
	  private FileType() {
	    this.swigValue = SwigNext.next++;
	  }

	  @SuppressWarnings("unused")
	  private FileType(int swigValue) {
	    this.swigValue = swigValue;
	    SwigNext.next = swigValue+1;
	  }

	  @SuppressWarnings("unused")
	  private FileType(FileType swigEnum) {
	    this.swigValue = swigEnum.swigValue;
	    SwigNext.next = this.swigValue+1;
	  }

	  private final int swigValue;

	  private static class SwigNext {
	    private static int next = 0;
	  }
	}
