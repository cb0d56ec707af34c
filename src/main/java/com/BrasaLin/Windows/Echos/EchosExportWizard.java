/*
 * Shows the same page sequence as the alternate export wizard, but its column-map pages get true
 * as the last argument and its tables are written through EchosLoader.updateDistances. Pages share
 * one EchosSelection that runExport reads after the dialog completes. The shot table goes first; a
 * shot failure skips the station table, and the outcome is shown in a message box.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.IntQuad;
import com.BrasaLin.Echos.SurveyLayout;
import com.BrasaLin.Windows.wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchosExportWizard
{
	WizardDialog exportDialog;
	Page_ColumnMap shotColumnMap;
	Page_ColumnMap stationColumnMap;
	Page_EchosSurvey surveyPage;
	Page_EchosLine linePage;
	Page_SelectSolution solutionPage;

	ArrayList<WizardDialog.Page> pages;
	/**
	 * Shared with every page; solutionName, survey, lineName and surveyName are read from it only
	 * after the dialog completes.
	 */
	EchosSelection params;
	EchosDataSource dataSource; 
	String projectName;
	
	public EchosExportWizard(String projectName, String solutionName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
	{
		try
		{
			this.projectName = projectName;
			initialize(false, solutionName, lineName, surveyName, solutionIndex, dataSource);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Starts with an empty solution name and adds a Select Solution page at the front, so the user
	 * picks the solution.
	 */
	public EchosExportWizard(String projectName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
	{
		try
		{
			this.projectName = projectName;
			initialize(true, "", lineName, surveyName, solutionIndex, dataSource);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Any exception is logged and not rethrown, so a partly built page list is possible.
	 */
	void initialize(boolean solutionPageEnabled, String solutionName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
	{
		try
		{
			this.dataSource = dataSource;
			
			params = new EchosSelection();
			params.solutionName = solutionName;
			params.lineName = lineName;
			params.surveyName = surveyName;
			params.solutionIndex = solutionIndex;
			
			params.shotLayout = SurveyLayout.createShotLayout();
			params.stationLayout = SurveyLayout.createReceiverLayout();

			surveyPage = new Page_EchosSurvey(params);
			linePage = new Page_EchosLine(params);
			// Passing true as the last argument is the only difference in page setup from the
			// alternate export wizard.
			shotColumnMap = new Page_ColumnMap(false, "SHOT Column map", "SHOT", params, dataSource, true);
			stationColumnMap = new Page_ColumnMap(false, "STATION Column map", "STATION", params, dataSource, true);
			solutionPage = new Page_SelectSolution(params, dataSource);
			
			pages = new ArrayList<WizardDialog.Page>();
			
			if(solutionPageEnabled)
				pages.add(new WizardDialog.Page(solutionPage, "Select Solution", "Solution"));
			
			pages.add(new WizardDialog.Page(surveyPage, "Echos Survey", "Survey"));
			pages.add(new WizardDialog.Page(linePage, "Echos Line", "Line"));
			pages.add(new WizardDialog.Page(shotColumnMap, "SHOT Model", "SHOT"));
			pages.add(new WizardDialog.Page(stationColumnMap, "STATION Model", "STATION"));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * False means the dialog was not completed or an outer step threw. A shot or station update
	 * failure is reported in a dialog but still returns true.
	 */
	public boolean runExport()
	{
		try
		{
			exportDialog = new WizardDialog(pages, "Export to Echos SeisDataDB", 800, 700);
			exportDialog.start();
			
			if (!exportDialog.completed)
				return false;
			
			
			IntQuad shotResults = null;
			IntQuad stationResults = null;

			SurveyLayout shotLayout = shotColumnMap.getColumnMap();
			SurveyLayout stationLayout = stationColumnMap.getColumnMap();
			
			boolean shotError = false;
			boolean stationError = false;
			Exception shotException = null,stationException = null;
			
			DataTable shotTable  = dataSource.getShotDatabase();
			DataTable stationTable = dataSource.getStationDatabase();
			
			// The tables are found by the selected solution's name, whereas findLineValue below is
			// given params.solutionIndex.
			int solutionIndex = dataSource.findSolutionIndex(params.solutionName);
			DataTable shotSolution = dataSource.getShotTable(solutionIndex);
			DataTable stationSolution = dataSource.getStationTable(solutionIndex);

			// Guards findLineValue and both updates; the resulting exception is caught by the
			// outer handler, which returns false.
			if(params.survey == null)
				throw new Exception("null EchosSurveyInstance");
			
			String lineName = EchosManager.findLineValue(params.solutionIndex, params.survey);
			
			// update each table
			try
			{
				// Station rows are written only if this shot update succeeds.
				shotResults = EchosLoader.updateDistances(shotTable, shotSolution, shotLayout, params.lineName, lineName, params.surveyName);
			}
			catch (Exception e)
			{
				shotError = true;
				shotException = e;
				ErrorLogger.log(e);
			}
			try
			{
				if(!shotError)
					stationResults = EchosLoader.updateDistances(stationTable, stationSolution, stationLayout, params.lineName, lineName, params.surveyName);
			}
			catch (Exception e)
			{
				stationError = true;
				stationException = e;
				ErrorLogger.log(e);
			}
			
			
			// Counts are packed into IntQuad fields: inlineMin and inlineMax are rows in Echos and
			// in the project, crosslineMin and crosslineMax are matching and missing rows; e.g.
			// (50, 48, 47, 1) lists 50, 48, 47, 1.
			if(!shotError && !stationError)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Export to Echos Success\n");
				sb.append("SHOT Rows in Echos : " + Integer.toString(shotResults.inlineMin) + "\n");
				sb.append("SHOT Rows in " + projectName + " : " + Integer.toString(shotResults.inlineMax) + "\n");
				sb.append("Matching SHOT Rows  : " + Integer.toString(shotResults.crosslineMin) + "\n");
				sb.append("Missing SHOT Rows  : " + Integer.toString(shotResults.crosslineMax) + "\n");

				sb.append("STATION Rows in Echos : " + Integer.toString(stationResults.inlineMin) + "\n");
				sb.append("STATION Rows in " + projectName + " : " + Integer.toString(stationResults.inlineMax) + "\n");
				sb.append("Matching STATION Rows  : " + Integer.toString(stationResults.crosslineMin) + "\n");
				sb.append("Missing STATION Rows  : " + Integer.toString(stationResults.crosslineMax) + "\n");

				JOptionPane.showMessageDialog(null, sb.toString());
			}
			else
			if(shotError)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Export to Echos Failed for SHOT\n");
				sb.append(shotException.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
			}
			else
			if(stationError)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Export to Echos Failed for STATION\n");
				sb.append(stationException.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			return false;
		}
		return true;
	}
}
