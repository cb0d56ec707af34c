/*
 * Loads the native Echos library and keeps one static environment, then opens surveys through it.
 * initializeApp checks the environment and calls loadEnvironment. On failure it shows a dialog
 * built from the library-loaded and initialized flags and from the stored exception.
 * getStudyInfoList, listLines and listFiles return null until loadEnvironment has succeeded, while
 * openSurvey does not check this. All state is static and shared, and once an exception is stored
 * every later loadEnvironment call fails without retrying.
 */
package com.BrasaLin.Echos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import com.PecosCore.util.AppContext;
import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Windows.Echos.EchosEnvironmentChecker;

public class EchosManager {
	public static XtParadigmEnvironment environment = null;
	static Exception lastException = null;
	static UnsatisfiedLinkError linkError = null;
	static String userName;
	static boolean libraryLoaded = false;
	static boolean initialized = false;
	
	public static UnsatisfiedLinkError getLinkError() {
		return linkError;
	}
	
	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}

	public static String getUserName() {
		return userName;
	}
	
	public static XtStudyInfoList getStudyInfoList() {
		if ( 		environment == null) return null;
		return (environment.getStudyInfoList());	
	}

	/**
	 * Sets the active survey before building the survey from the path project@survey, so projA and
	 * s1 give projA@s1. An invalid survey throws with the survey's own message.
	 */
	public static XtParadigmSurvey openSurvey(String projectName, String surveyName, int writeFlag) throws Exception {
		int openFlag = 0;
		if (writeFlag == 1) openFlag++;
		String surveyPath = projectName + "@" + surveyName;
		
		Project.setActiveSurvey(projectName, surveyName);
		XtParadigmSurvey survey = new XtParadigmSurvey(surveyPath, writeFlag);
		boolean isValid = survey.isValid();
		String sMessage = survey.getMessage();
		if (!isValid) throw new Exception("Invalid survey : " + projectName + " " + surveyName + " : " + sMessage);
		if (!isValid)
		{
			System.out.println("Invalid survey : " + projectName + " " + surveyName);
		}else
		{
			int lineCount = survey.getLineCount();
			for (int i=0; i<lineCount; i++)
			{
				XtLineInfo lineInfo = survey.getLineInfo(i);
				String shortName = lineInfo.getShortName();
				long lineNumber = lineInfo.getLineNumber();
			}
		}
		return survey;
	}
	
	
	/**
	 * Returns every line info of the survey in index order, or null when no environment is loaded.
	 */
	public static List<XtLineInfo> listLines(String projectName, String surveyName, int writeFlag) throws Exception {
		if ( 		environment == null) return null;
		String surveyPath = projectName + "@" + surveyName;
		
		Project.setActiveSurvey(projectName, surveyName);
		XtParadigmSurvey survey = new XtParadigmSurvey(surveyPath, writeFlag);
		boolean isValid = survey.isValid();
		String sMessage = survey.getMessage();
		if (!isValid) throw new Exception("Invalid survey : " + projectName + " " + surveyName + " : " + sMessage);
		ArrayList<XtLineInfo> result = new ArrayList<XtLineInfo>();
		int lineCount = survey.getLineCount();
		for (int i=0; i<lineCount; i++)
		{
			XtLineInfo lineInfo = survey.getLineInfo(i);
			String lineShortName = lineInfo.getShortName();
			result.add(lineInfo);
		
		}
		return result;
	}
	
	/**
	 * Prints each line's short name and number, then the file count, to standard output, and
	 * returns the survey's file record list.
	 */
	public static XtParadigmFileRecList listFiles(String projectName, String surveyName, int writeFlag) throws Exception {
		if ( 		environment == null) return null;
		String surveyPath = projectName + "@" + surveyName;
		
		Project.setActiveSurvey(projectName, surveyName);
		XtParadigmSurvey survey = new XtParadigmSurvey(surveyPath, writeFlag);
		boolean isValid = survey.isValid();
		String sMessage = survey.getMessage();
		if (!isValid) throw new Exception("Invalid survey : " + projectName + " " + surveyName + " : " + sMessage);
		int lineCount = survey.getLineCount();
		for (int i=0; i<lineCount; i++)
		{
			XtLineInfo lineInfo = survey.getLineInfo(i);
			String lineShortName = lineInfo.getShortName();
			long lineNumber = lineInfo.getLineNumber();
			System.out.println(lineShortName);
			System.out.println(lineNumber);
		}
		XtParadigmFileRecList fileList = survey.getFileRecList();
		int count = fileList.size();
		System.out.println("nFiles = " + count);
		
		
		return fileList;
	}
	
	/**
	 * Writes the static userName, so it is shared by every instance and by the static methods.
	 */
	EchosManager(String userName)
	{
	    EchosManager.userName = userName;
	}
	
	public static boolean isReady() {
		if ( 		environment == null) return false;
		return true;
	}


	/**
	 * Returns false with no dialog when the environment check fails. The message checks run in
	 * order, so a later failed check replaces the earlier message.
	 */
	public static boolean initializeApp() {
		if (!EchosEnvironmentChecker.checkEnvironment("Pecos"))
			return false;
		boolean loaded = loadEnvironment();
		if ( loaded )
			return loaded;
		Exception e = getLastException();
		boolean lLib = isLibraryLoaded();
		boolean init = isInitialized();
		String message = "Error connecting to Echos";
		if (!lLib) message = "Error loading Echos library";
		if (!init) message = "Error calling PG_InitializeApplication";
		String details = "";
		if ( e != null )
			details = e.getMessage();
		JOptionPane.showMessageDialog(null, message, details, JOptionPane.ERROR_MESSAGE);
		return false;

	}
	
	static public boolean loadEnvironment()
	{
		// A stored failure is sticky: once any step below has thrown, later calls return false at
		// once.
		if (lastException != null) return false;
		if (environment != null) return true;
		
		try {
			String userName;
			{
				String sUserName;
				String echosUser = AppContext.getInstance().getEchosUser();
				// An empty user starts a prompt, and the user is read again afterwards. These
				// early returns store no exception, so a later call can try again.
				if (echosUser.equals("")) {
					EchosUserDialog.promptUser();
				}

				sUserName = AppContext.getInstance().getEchosUser();
				if (sUserName.equals("")) {
					JOptionPane.showMessageDialog(null, "Echos User is not set", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				userName = sUserName;
			}

			String libName = null;
			File file = null;
			// A missing PG_RELEASE_BRAND returns false without storing an exception.
			String releaseBrand = System.getenv("PG_RELEASE_BRAND");
			if (releaseBrand == null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Paradigm Echos environment is not setup, PG_RELEASE_BRAND not found\n");
				sb.append("Please exit , then run the following command in the shell before restarting\n");
				sb.append("pgstart -cmd=\"csh -f\"\n");
				sb.append("'pgstart' is located in the 'PGHOME/Applications/bin' directory\n");
				JOptionPane.showMessageDialog(null, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Only exact string matches pass, so "18" is accepted and "18.0" is rejected.
			boolean isSupported = false;
			if (releaseBrand.equals("15")) isSupported = true;
			if (releaseBrand.equals("15.5")) isSupported = true;
			if (releaseBrand.equals("17")) isSupported = true;
			if (releaseBrand.equals("18")) isSupported = true;
			if (releaseBrand.equals("19")) isSupported = true;
			
			if (!isSupported)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Paradigm Echos environment for version " + releaseBrand + " is not supported yet\n");
				JOptionPane.showMessageDialog(null, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}


			// For example, brand "18" gives "<install root>/lib/libXtEchos_18.so". Brand "15" uses a
			// fixed file name instead.
			libName = "libXtEchos_" + releaseBrand + ".so";
			String projectName = AppLauncher.getProjectName();
			String libDir = projectName + "/lib/" + libName;

			if (releaseBrand.equals("15"))
				libDir = projectName + "/lib/libXtEchosLib.so";

			// A library in the build tree takes precedence over the installed one
			String libSrcDir = "/home/builder/OpenGeo/Paradigm-15.5/arch/Linux_x64_2.12_i15/lib/" + libName;
			// Brands 15 and 17 get their own build-tree paths, and every other accepted brand uses
			// the default one.
			if (releaseBrand.equals("15"))
				libSrcDir = "/home/builder/Paradigm-15/OpenGeo/arch/Linux_x64_2.5.0_il2/bin/" + libName;
			else if (releaseBrand.equals("17"))
				libSrcDir = "/home/builder/OpenGeo/Paradigm-17/arch/Linux_x64_2.12_i15/lib/" + libName;

			file = new File(libSrcDir);
			// libDir is replaced only when the build-tree file exists.
			if (file.exists()) libDir = file.getAbsolutePath();

			// A missing file and an UnsatisfiedLinkError both end as an Exception stored in
			// lastException by the outer catch. The link error is also kept for getLinkError.
			try
			{
			    file = new File(libDir);
			    if ( !file.exists())
			    	throw new Exception("Missing Library file : " + libDir);

			    System.load(libDir);
			}
			catch (UnsatisfiedLinkError e)
			{
				linkError = e;
				throw new Exception("Error loading library : " + e.getMessage());
			}
			
			// Set only after System.load has returned.
			EchosManager.libraryLoaded = true;
			
			EchosManager.userName = userName;


			environment = new XtParadigmEnvironment();
			// initialize receives four empty strings. A nonzero status clears environment, so
			// isReady stays false, and then throws.
			XtStringList envParams = new XtStringList();
			envParams.add("");
			envParams.add("");
			envParams.add("");
			envParams.add("");
			Result result = environment.initialize(envParams);
			int init = result.getStatus();	
			if ( init != 0 )
			{
				environment = null;
				throw new Exception("Init Paradigm Environment failed: " + result.getMessage());
			}
			
			// The Epos user is set only after the environment has initialized.
			EposUser.setCurrentUser(EchosManager.userName);

			return true;		
		} catch (Exception e) {
			lastException = e;
			return false;
		}
	}
	
	public static Exception getLastException() {
		return lastException;
	}
	
	/**
	 * Returns the name of the first line whose id matches, or "" when none does. The int
	 * argument is widened to long for the comparison.
	 */
	public static String findLineValue(int lineNumber, XtParadigmSurvey survey) throws Exception
	{
		String result = "";
		int lineCount = survey.getLineCount();
		for (int i=0; i<lineCount; i++)
		{
			XtLineInfo lineInfo = survey.getLineInfo(i);
			// Matches on the line's id, not on its getLineNumber value.
			long thisLineNumber = lineInfo.getId();
			if (thisLineNumber == lineNumber )
			{
				result = lineInfo.getName();
				break;
			}
		}
		return result;		
	}
}
