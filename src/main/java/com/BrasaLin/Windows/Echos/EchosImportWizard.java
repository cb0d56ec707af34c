/*
 * Shows a wizard that lets the user create or pick a target solution, then pulls keyed attributes
 * into the shot and station solution tables and records the mapped static column names. Pages
 * share one EchosSelection, which runImport reads once the dialog completes. If the named solution
 * does not exist, it is created before its tables are fetched. Shot is processed first, and a
 * failure there skips station; success returns true and either failure returns false.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Echos.ColumnInfo;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.IntQuad;
import com.BrasaLin.Echos.SurveyLayout;
import com.BrasaLin.Windows.wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosImportWizard
{
	WizardDialog importDialog;
	Page_ColumnMap shotColumnMap;
	Page_ColumnMap stationColumnMap;
	Page_EchosSurvey surveyPage;
	Page_EchosLine linePage;
	/**
	 * Unlike the export wizards, the solution page here is a creation page built with the shared
	 * params and data source.
	 */
	Page_CreateSolution solutionPage;

	ArrayList<WizardDialog.Page> pages;
	EchosSelection params;
	EchosDataSource dataSource; 
	String projectName;
	
	public EchosImportWizard(String projectName, String solutionName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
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
	 * Starts with an empty solution name and shows the solution page first.
	 */
	public EchosImportWizard(String projectName, String lineName, String surveyName, int solutionIndex, EchosDataSource dataSource)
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
	 * Exceptions are logged and swallowed, leaving any later fields null.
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
			// The first argument is true here; both export wizards pass false.
			shotColumnMap = new Page_ColumnMap(true, "SHOT Column map", "SHOT", params, dataSource, false);
			stationColumnMap = new Page_ColumnMap(true, "STATION Column map", "STATION", params, dataSource, false);
			solutionPage = new Page_CreateSolution("Pecos", params, dataSource, "Echos");
			
			pages = new ArrayList<WizardDialog.Page>();
			
			if(solutionPageEnabled)
				pages.add(new WizardDialog.Page(solutionPage, "Select Solution", "Solution"));
			
			pages.add(new WizardDialog.Page(surveyPage, "Echos Survey", "Survey"));
			pages.add(new WizardDialog.Page(linePage, "Echos Line", "Line"));
			pages.add(new WizardDialog.Page(shotColumnMap, "SHOT Model", "SHOT"));
			// The station page's short label is "RECEIVER", while its title stays "STATION Model".
			pages.add(new WizardDialog.Page(stationColumnMap, "STATION Model", "RECEIVER"));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
    /**
     * Returns the name held in params, which starts empty in the second constructor and is read
     * after the wizard runs.
     */
    public String getSolutionName()
    {
    	return params.solutionName;
    }
	
	/**
	 * Returns true only when both tables import; a cancelled dialog, a thrown step or either table
	 * failure gives false.
	 */
	public boolean runImport()
	{
		try
		{
			importDialog = new WizardDialog(pages, "Import from Echos SeisDataDB", 800, 700);
			importDialog.start();
			
			if (!importDialog.completed)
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
			
			// A negative index means the name is not found, so a new solution with that name is
			// created and its index used.
			int solutionIndex = dataSource.findSolutionIndex(params.solutionName);
			if(solutionIndex < 0)
				solutionIndex = dataSource.createSolution(params.solutionName);
			
			
			DataTable shotSolution = dataSource.getShotTable(solutionIndex);
			DataTable stationSolution = dataSource.getStationTable(solutionIndex);

			// Passes params.solutionIndex, not the index just found or created, and params.survey
			// without a null check.
			String lineName = EchosManager.findLineValue(params.solutionIndex, params.survey);
			
			// update each table
			try
			{
				shotResults = EchosLoader.assignKeyedAttributes(shotTable, shotSolution, shotLayout, params.lineName, lineName, params.surveyName);
				// After attributes are assigned, the names of the layout's static columns are
				// collected in layout order and recorded on the shot solution under the solution
				// name.
				List<ColumnInfo> fields = shotLayout.getStaticColumns();
				List<String> names = new ArrayList<String>();
				for(ColumnInfo info : fields)
					names.add(info.getName());
				// A failure here also counts as a shot failure and skips station.
				dataSource.updateSolutionNames(shotSolution, params.solutionName, names);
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
				{
					// Station gets the same assign-then-record sequence, run only after shot
					// succeeded in full.
					stationResults = EchosLoader.assignKeyedAttributes(stationTable, stationSolution, stationLayout, params.lineName, lineName, params.surveyName);
					List<ColumnInfo> fields = stationLayout.getStaticColumns();
					List<String> names = new ArrayList<String>();
					for(ColumnInfo info : fields)
						names.add(info.getName());
					dataSource.updateSolutionNames(stationSolution, params.solutionName, names);
				}
			}
			catch (Exception e)
			{
				stationError = true;
				stationException = e;
				ErrorLogger.log(e);
			}
			
			
			if(!shotError && !stationError)
			{
				// IntQuad fields hold counts: inlineMin Echos rows, inlineMax project rows,
				// crosslineMin matching rows, crosslineMax missing rows.
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Success\n");
				
				sb.append("SHOT Rows in Echos : " + Integer.toString(shotResults.inlineMin) + "\n");
				sb.append("SHOT Rows in " + projectName + " : " + Integer.toString(shotResults.inlineMax) + "\n");
				sb.append("Matching SHOT Rows  : " + Integer.toString(shotResults.crosslineMin) + "\n");
				sb.append("Missing SHOT Rows  : " + Integer.toString(shotResults.crosslineMax) + "\n");

				sb.append("STATION Rows in Echos : " + Integer.toString(stationResults.inlineMin) + "\n");
				sb.append("STATION Rows in " + projectName + " : " + Integer.toString(stationResults.inlineMax) + "\n");
				sb.append("Matching STATION Rows  : " + Integer.toString(stationResults.crosslineMin) + "\n");
				sb.append("Missing STATION Rows  : " + Integer.toString(stationResults.crosslineMax) + "\n");

				JOptionPane.showMessageDialog(null, sb.toString());
				return true;
			}
			else
			if(shotError)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Failed for SHOT\n");
				sb.append(shotException.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				return false;
			}
			else
			if(stationError)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Failed for STATION\n");
				sb.append(stationException.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				return false;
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
