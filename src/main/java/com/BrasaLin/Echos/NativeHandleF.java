/*
 * Holds a native pointer as a long. getPointer gives 0 for null, and the default constructor
 * stores 0.
 */
package com.BrasaLin.Echos;

public class NativeHandleF {
	  private long pointer;
	  protected NativeHandleF(long pointer, boolean lightweight)   { this.pointer = pointer; };
	  protected NativeHandleF() { this.pointer = 0; }

	  protected static long getPointer(NativeHandleF object) {
	    return (object == null) ? 0 : object.pointer;
	  }
}
