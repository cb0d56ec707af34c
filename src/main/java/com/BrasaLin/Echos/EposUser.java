/*
 * Wraps a native Epos user object through a pointer and an ownership flag. The static methods set,
 * get and list the current user through the JNI bridge without needing an instance.
 */
package com.BrasaLin.Echos;

public class EposUser {
  private long nativePtr;
  protected boolean owned;

  protected EposUser(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  /**
   * Gives 0 for a null wrapper, so native calls get a null pointer.
   */
  protected static long getCPtr(EposUser obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  /**
   * Deletes the native object only when owned, and zeroes the pointer either way, so a repeat
   * call, such as the one from finalize, does nothing.
   */
  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        EchosInterfaceJNI.delete_XtParadigmEposUser(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public static void setCurrentUser(String username) {
    EchosInterfaceJNI.XtParadigmEposUser_setCurrentEposUser(username);
  }

  public static String getCurrentUser() {
    return EchosInterfaceJNI.XtParadigmEposUser_getCurrentEposUser();
  }

  public static void getUserList(String filter, XtStringList displayList, Result result) {
    EchosInterfaceJNI.XtParadigmEposUser_getEposUserList(filter, XtStringList.getCPtr(displayList), displayList, Result.getCPtr(result), result);
  }

  public EposUser() {
    this(EchosInterfaceJNI.new_XtParadigmEposUser(), true);
  }

}
