/*
 * Holds a native pointer as a long. getPointer returns 0 for a null handle, and the lightweight
 * flag is unused.
 */
package com.BrasaLin.Echos;

public class NativeHandleE {
	  private long pointer;
	  protected NativeHandleE(long pointer, boolean lightweight)   { this.pointer = pointer; };
	  protected NativeHandleE() { this.pointer = 0; }

	  protected static long getPointer(NativeHandleE object) {
	    return (object == null) ? 0 : object.pointer;
	  }
}
