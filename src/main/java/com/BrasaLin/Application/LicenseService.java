/*
 * Declares what a license provider offers: attaching to a project frame, launch handling, building
 * an app context from launch options, reporting license state and releasing.
 */
package com.BrasaLin.Application;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.LaunchOptions;
import com.BrasaLin.Windows.Refraction.RefractionProjectFrame;

public interface LicenseService {
    void attachWindow(RefractionProjectFrame frame);
    void onLaunched(String toLaunch, String[] args);
    AppContext createContext(LaunchOptions opts);
    LaunchOptions getOptions();
    String getProjectName();
    String getMessage();
    void setEnabled(boolean b);
    boolean isLicensed();
    void release();
}
