/*
 * Holds a native pointer as a long. getPointer gives 0 for null, and the default constructor
 * stores 0.
 */
package com.BrasaLin.Echos;

public class NativeHandleH {
	  private long pointer;
	  protected NativeHandleH(long pointer, boolean lightweight)   { this.pointer = pointer; };
	  protected NativeHandleH() { this.pointer = 0; }

	  protected static long getPointer(NativeHandleH object) {
	    return (object == null) ? 0 : object.pointer;
	  }
}
