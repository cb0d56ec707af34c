/*
 * Holds a native pointer as a long. getPointer returns 0 for a null handle, and the lightweight
 * flag is unused.
 */
package com.BrasaLin.Echos;

public class NativeHandleG {
	  private long pointer;
	  protected NativeHandleG(long pointer, boolean lightweight)   { this.pointer = pointer; };
	  protected NativeHandleG() { this.pointer = 0; }

	  protected static long getPointer(NativeHandleG object) {
	    return (object == null) ? 0 : object.pointer;
	  }
}
