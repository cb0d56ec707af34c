/*
 * Gives static access to a native seismic data database. It opens the database, reads model and
 * attribute descriptors, lists attributes, turns error numbers into text, and reads or writes
 * float attribute values through a native buffer. Errors come back either as int codes or through
 * a caller-supplied Result object that is passed to the native call. The returned descriptor
 * objects are wrapped with the ownership flag set to true.
 */
package com.BrasaLin.Echos;

public class SeisDataDB {
  private long nativePtr;
  protected boolean owned;

  protected SeisDataDB(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(SeisDataDB obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        EchosInterfaceJNI.delete_XtParadigmSeisDataDB(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public SeisDataDB() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataDB(), true);
  }

  public static int openDatabase(String databasePath) {
    return EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_open(databasePath);
  }

  /**
   * Wraps the returned native pointer as owned.
   */
  public static XtParadigmSeisDataModelInfo getModelInfo(String modelName, String attributeName) {
    return new XtParadigmSeisDataModelInfo(EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_mdlget(modelName, attributeName), true);
  }

  /**
   * errorCode is an int passed by value, so the caller cannot read a value back through it.
   */
  public static XtParadigmSeisDataDbAtr getAttributeInfo(String databasePath, String attributeName, String surveyId, String shotLine, String mode, int errorCode) {
    return new XtParadigmSeisDataDbAtr(EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_atrget(databasePath, attributeName, surveyId, shotLine, mode, errorCode), true);
  }

  public static void getAttributeInfoList(XtParadigmSeisDataAttributeInfoList infoList, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_getXtParadigmSeisDataAttributeInfoList(XtParadigmSeisDataAttributeInfoList.getCPtr(infoList), infoList, Result.getCPtr(result), result);
  }

  public static String getErrorMessage(int errorNumber) {
    return EchosInterfaceJNI.XtParadigmSeisDataDB_getErrorMessage(errorNumber);
  }

  /**
   * Passes the buffer's native pointer and size together with result, so the native side reports
   * status in that Result.
   */
  public static void getFloatAttribute(XtParadigmSeisDataAttributeInfo attributeInfo, NativeHandleF buffer, int size, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_atrget_float(XtParadigmSeisDataAttributeInfo.getCPtr(attributeInfo), attributeInfo, NativeHandleF.getPointer(buffer), size, Result.getCPtr(result), result);
  }

  /**
   * Uses the same arguments as getFloatAttribute, but for writing.
   */
  public static void putFloatAttribute(XtParadigmSeisDataAttributeInfo attributeInfo, NativeHandleF buffer, int size, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_sdb_atrput_float(XtParadigmSeisDataAttributeInfo.getCPtr(attributeInfo), attributeInfo, NativeHandleF.getPointer(buffer), size, Result.getCPtr(result), result);
  }

}
