/*
 * Shows a wizard whose pages all share one EchosSelection, then copies solution values into the
 * shot and station databases and reports row counts. The constructors build the pages through
 * initialize. After the dialog completes, runExport reads the column maps and the chosen solution,
 * survey and line. Shot rows are processed before station rows, and a shot failure skips the
 * station pass.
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

public class EchosExportAltWizard
{
	WizardDialog exportDialog;
	Page_ColumnMap shotColumnMap;
	Page_ColumnMap stationColumnMap;
	Page_EchosSurvey surveyPage;
	Page_EchosLine linePage;
	Page_SelectSolution solutionPage;

	ArrayList<WizardDialog.Page> pages;
	/**
	 * Selection state handed to every page. runExport later reads solutionName, solutionIndex,
	 * lineName, surveyName and survey from it, and survey is never assigned in this class.
	 */
	EchosSelection params;
	EchosDataSource dataSource; 
	String projectName;
	
	public EchosExportAltWizard(String projectName, String solutionName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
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
	 * Used when no solution is chosen yet: the name starts empty and a Select Solution page is
	 * placed first.
	 */
	public EchosExportAltWizard(String projectName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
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
	 * Errors are logged and swallowed, so fields assigned before a failure keep their values and
	 * the later ones stay null.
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
			// The last argument is false here, while the other export wizard passes true for the
			// same two pages.
			shotColumnMap = new Page_ColumnMap(false, "SHOT Column map", "SHOT", params, dataSource, false);
			stationColumnMap = new Page_ColumnMap(false, "STATION Column map", "STATION", params, dataSource, false);
			solutionPage = new Page_SelectSolution(params, dataSource);
			
			pages = new ArrayList<WizardDialog.Page>();
			
			// Pages run in list order, so when enabled the solution choice comes before the
			// survey, the line and both column maps.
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
	 * Returns false if the dialog is not completed or an exception escapes. A failed table update
	 * is only shown in a message, so true is still returned.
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
			
			// The solution tables come from a lookup by name, while the line value below uses the
			// index stored in params.
			int solutionIndex = dataSource.findSolutionIndex(params.solutionName);
			DataTable shotSolution = dataSource.getShotTable(solutionIndex);
			DataTable stationSolution = dataSource.getStationTable(solutionIndex);

			// Checked after the tables are fetched but before any table is written.
			if(params.survey == null)
				throw new Exception("null EchosSurveyInstance");
			
			String lineName = EchosManager.findLineValue(params.solutionIndex, params.survey);
			
			// update each table
			try
			{
				shotResults = EchosLoader.fillSolutionValues(shotTable, shotSolution, shotLayout, params.lineName, lineName, params.surveyName);
			}
			catch (Exception e)
			{
				shotError = true;
				shotException = e;
				ErrorLogger.log(e);
			}
			try
			{
				// Skipped after a shot failure, which leaves stationResults null; only the shot
				// branch below then reports.
				if(!shotError)
					stationResults = EchosLoader.fillSolutionValues(stationTable, stationSolution, stationLayout, params.lineName, lineName, params.surveyName);
			}
			catch (Exception e)
			{
				stationError = true;
				stationException = e;
				ErrorLogger.log(e);
			}
			
			
			if(!shotError && !stationError)
			{
				// Each IntQuad carries counts, not coordinates: inlineMin is rows in Echos,
				// inlineMax is rows in the project, crosslineMin is matching rows and crosslineMax
				// is missing rows. For example, (120, 118, 115, 3) prints those four values in
				// that order.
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
