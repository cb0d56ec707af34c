/*
 * Wraps a native project object and offers static JNI calls that set the active project or survey
 * and start a survey batch app. EchosManager sets the active survey before opening each survey in
 * openSurvey, listLines and listFiles.
 */
package com.BrasaLin.Echos;

public class Project {
  private long nativePtr;
  protected boolean owned;

  protected Project(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(Project obj) {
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
        EchosInterfaceJNI.delete_XtParadigmProject(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public Project() {
    this(EchosInterfaceJNI.new_XtParadigmProject(), true);
  }

  public static void setActiveSurvey(String project, String survey) {
    EchosInterfaceJNI.XtParadigmProject_setActiveSurvey(project, survey);
  }

  public static void setActiveProject(String path, String project) {
    EchosInterfaceJNI.XtParadigmProject_setActiveProject(path, project);
  }

  /**
   * Returns the native status code unchanged.
   */
  public static int initSurveyBatchApp(String path, String survey) {
    return EchosInterfaceJNI.XtParadigmProject_InitSurveyBatchApp(path, survey);
  }

}
