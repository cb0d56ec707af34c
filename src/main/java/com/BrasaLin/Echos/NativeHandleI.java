/*
 * Holds a native pointer as a long. getPointer returns 0 for a null handle, and the lightweight
 * flag is unused.
 */
package com.BrasaLin.Echos;

public class NativeHandleI {
	  private long pointer;
	  protected NativeHandleI(long pointer, boolean lightweight)   { this.pointer = pointer; };
	  protected NativeHandleI() { this.pointer = 0; }

	  protected static long getPointer(NativeHandleI object) {
	    return (object == null) ? 0 : object.pointer;
	  }
}
