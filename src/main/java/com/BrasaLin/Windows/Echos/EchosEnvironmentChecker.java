/*
 * Checks that PDGM_PATH is set in the process environment. When it is not set, it shows a dialog
 * telling the user how to prepare the shell, naming the given program, and returns false.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.util.ErrorLogger;

import javax.swing.JOptionPane;

public class EchosEnvironmentChecker
{
  //------------------------------------------------------------------------
  public static boolean checkEnvironment(String programName)
  {
    boolean environmentOK=true;
    try
    {
      String pdgmPath=System.getenv("PDGM_PATH");
      
      if(pdgmPath==null)
      {
        environmentOK=false;
        
        StringBuilder text=new StringBuilder();
        text.append("Paradigm Echos environment is not setup\n");
        text.append("Please exit "+programName+", then run the following command in the shell before restarting\n");
        text.append("pgstart -cmd=\"csh -f\"\n");
        text.append("'pgstart' is located in the 'Paradigm-15/Applications/bin' directory\n");
        
        JOptionPane.showMessageDialog(null/*parent*/,text.toString());
      }
    }
    catch(Exception ex){ErrorLogger.log(ex);}
    // An exception is only logged, and the flag keeps its current value, so a failure before the
    // null check still returns true.
    return environmentOK;
  }
  //------------------------------------------------------------------------
}
