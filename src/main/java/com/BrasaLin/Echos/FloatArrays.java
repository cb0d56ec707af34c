/*
 * Static helpers over a native float array: create allocates count floats behind a handle marked
 * as owning them, and get and set reach one element through the handle's pointer with no index
 * check on the Java side.
 */
package com.BrasaLin.Echos;

/**
 * Native float buffers for trace samples and attribute values, passed to the native calls by pointer.
 */
public class FloatArrays {

  public static NativeHandleF create(int count) {
    return new NativeHandleF(EchosInterfaceJNI.new_floatArray(count), true);
  }

  public static float get(NativeHandleF array, int index) {
    return EchosInterfaceJNI.floatArray_getitem(NativeHandleF.getPointer(array), index);
  }

  public static void set(NativeHandleF array, int index, float value) {
    EchosInterfaceJNI.floatArray_setitem(NativeHandleF.getPointer(array), index, value);
  }
}
