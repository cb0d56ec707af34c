/*
 * Builds a Database menu, with Import, Export and SEG-Y submenus, on the given menu bar and routes
 * every item's click back to one actionPerformed. Each item is made through createMenuItem or
 * createCheckBoxItem, which register this object as its listener, so actionPerformed tells items
 * apart only by comparing the event source with the stored fields. The handlers fetch the
 * RefractionProject singleton and the WindowHost from AppContext, then open dialogs or widgets,
 * run project actions, or write settings and files. The three Echos methods share one pattern:
 * read connection values from the project settings, load the Echos environment, then run a wizard
 * or report why loading failed.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.WindowHost;
import com.BrasaLin.Action.Geometry.Action_ExportAllProjects;
import com.BrasaLin.Action.JDBC.Action_CreateTraceTable;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Windows.ASCII.AsciiImportWidget;
import com.BrasaLin.Windows.Echos.EchosDataSource;
import com.BrasaLin.Windows.Echos.EchosEnvironmentChecker;
import com.BrasaLin.Windows.Echos.EchosExportAltWizard;
import com.BrasaLin.Windows.Echos.EchosExportWizard;
import com.BrasaLin.Windows.Echos.EchosImportWizard;
import com.BrasaLin.Windows.Geometry.PatternAnalysisWidget;
import com.BrasaLin.Windows.Geometry.SPSTopLevelWidget;
import com.BrasaLin.Windows.JDBC.AsciiImportDialog;
import com.BrasaLin.Windows.JDBC.BasemapWidget;
import com.BrasaLin.Windows.JDBC.ColumnComparisonWidget;
import com.BrasaLin.Windows.JDBC.KrigingTestWidget;
import com.BrasaLin.Windows.JDBC.ListPickerDialog;
import com.BrasaLin.Windows.JDBC.MultiBasemapWidget;
import com.BrasaLin.Windows.JDBC.OutlierMeasurementWidget;
import com.BrasaLin.Windows.JDBC.ProjectComparisonWidget;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.Windows.JDBC.TwoDStackedDatabaseWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.VerticalProfileWidget;
import com.BrasaLin.Windows.Refraction.GridDefinitionDialog;
import com.BrasaLin.Windows.Refraction.ReceiverTableWidget;
import com.BrasaLin.Windows.Refraction.ShotTableWidget;
import com.BrasaLin.Windows.Refraction.TraceTableWidget;
import com.BrasaLin.Windows.Segy.SegyConversionDialog;
import com.BrasaLin.Windows.Segy.SegyHeaderFilterDialog;
import com.BrasaLin.Windows.Shared.BatchJobDialog;
import com.BrasaLin.Windows.Shared.InputSequenceDialog;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.Windows.Spreadsheet.SpreadsheetImportWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.StaticsImporter;
import com.BrasaLin.survey.SurveyTools;
import com.BrasaLin.survey.VolumeSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * One field is kept per clickable item because actionPerformed matches clicks by reference; an
 * item that was never created stays null, so no click from a registered item can equal it.
 */
public class DatabaseMenu implements ActionListener
{
	protected JMenu databaseMenu = new JMenu( "Database" );
	protected JMenuItem refreshAllItem;
	protected JMenuItem backupItem;

	protected JMenuItem basemapItem;
	protected JMenuItem multiBasemapItem;

	protected JMenuItem traceTableItem;
	protected JMenuItem shotTableItem;
	protected JMenuItem receiverTableItem;

	protected JMenuItem patternAnalysisItem;

	/**
	 * Its state mirrors the UseCustomDoubleClick setting: the constructor loads it and
	 * actionPerformed writes it back on each toggle.
	 */
	protected JCheckBoxMenuItem customDoubleClickItem;
	protected JMenuItem doubleClickIntervalItem;

	protected JMenuItem compareProjectsItem;
	protected JMenuItem verticalProfileItem;
	protected JMenuItem columnDifferenceItem;
	protected JMenuItem outlierItem;
	protected JMenuItem twoDDisplayItem;

	/**
	 * The submenus exist from construction but only become visible once the constructor adds them
	 * as entries of databaseMenu.
	 */
	protected JMenu exportMenu = new JMenu( "Export" );
	protected JMenuItem exportAllProjectsItem;
	protected JMenuItem exportGeometryItem;
	protected JMenuItem exportShotReceiverItem;
	protected JMenuItem exportEchosItem;
	protected JMenuItem exportGeometryEchosItem;

	protected JMenu extrasMenu = new JMenu( "Extras..." );

	protected JMenu importMenu = new JMenu( "Import" );

	protected JMenuItem openAsciiImportItem;
	protected JMenuItem importEchosItem;

	protected JMenuItem asciiTableItem;
	protected JMenuItem openSpreadsheetImportItem;
	protected JMenuItem viewImportedTableItem;
	protected JMenuItem testInterpolationItem;

	protected JMenuItem defineGridItem;
	protected JMenuItem selectUnitsItem;

	protected JMenuItem inputProcessingOptionsItem;

	protected JMenuItem spsHeaderItem;
	protected JMenuItem dropUnusedColumnsItem;

	protected JMenuItem distanceMovedItem;

	protected JMenu segyMenu = new JMenu( "SEG-Y" );
	protected JMenuItem convertSegyItem;
	protected JMenuItem headerFilteredSegyItem;
	protected JMenuItem segyHeaderExportItem;
	protected JMenuItem versionManagerItem;
	protected JMenuItem seismicFileManagerItem;

	protected JMenuItem segyExportBatchItem;

	protected JMenuItem pickItem;

	protected JMenuItem useDefaultOptionsItem;

	protected JMenuItem noOpItem;

	protected JMenuItem createTraceTableItem;

	protected JMenuItem scanPicksItem;

	/**
	 * Created on the first click of the SEG-Y header export item and then reused, so later clicks
	 * display the same dialog instance with whatever state it kept.
	 */
	protected SegyExportDialog segyExportDialog;

	/**
	 * Items are built in the order they appear on screen; any exception stops building at that
	 * point and is only logged, so items after the failure stay null and never respond.
	 */
	public DatabaseMenu( final JMenuBar menuBar )
	{
		// getInstance runs before the menu is added to the bar, so if obtaining the project
		// throws, no Database menu is added at all.
		try
		{
			// make sure there's a surveyProject
			RefractionProject.getInstance();

			menuBar.add( databaseMenu );

			refreshAllItem = createMenuItem( databaseMenu, "Refresh all data" );
			backupItem = createMenuItem( databaseMenu, "Create refraction database backup" );

			databaseMenu.addSeparator();

			customDoubleClickItem = createCheckBoxItem( databaseMenu, "Use custom double-click time interval" );
			doubleClickIntervalItem = createMenuItem( databaseMenu, "Select double-click time interval" );
			// false is the default when the key is absent, so the checkbox starts unchecked until
			// the setting has been saved once.
			boolean customDoubleClick = AppContext.getInstance().getSettings().getBoolean( "UseCustomDoubleClick", false );
			customDoubleClickItem.setState( customDoubleClick );

			databaseMenu.addSeparator();

			patternAnalysisItem = createMenuItem( databaseMenu, "Pattern analysis" );
			basemapItem = createMenuItem( databaseMenu, "Basemap" );
			multiBasemapItem = createMenuItem( databaseMenu, "Multiple basemap display" );

			traceTableItem = createMenuItem( databaseMenu, "Trace table" );
			shotTableItem = createMenuItem( databaseMenu, "Shot table" );
			receiverTableItem = createMenuItem( databaseMenu, "Receiver table" );

			databaseMenu.addSeparator();

			inputProcessingOptionsItem = createMenuItem( databaseMenu, "Input data processing options" );

			databaseMenu.addSeparator();

			spsHeaderItem = createMenuItem( databaseMenu, "SEG-Y header population using SPS files" );

			databaseMenu.addSeparator();

			compareProjectsItem = createMenuItem( databaseMenu, "Compare to other projects (for example 4D surveys...)" );

			verticalProfileItem = createMenuItem( databaseMenu, "View vertical cross-sections" );

			columnDifferenceItem = createMenuItem( databaseMenu, "Column difference display" );

			outlierItem = createMenuItem( databaseMenu, "Database outlier detection display" );

			twoDDisplayItem = createMenuItem( databaseMenu, "Two-dimensional database display" );

			databaseMenu.addSeparator();

			dropUnusedColumnsItem = createMenuItem( databaseMenu, "Drop unused columns" );

			databaseMenu.addSeparator();

			defineGridItem = createMenuItem( databaseMenu, "Define grid" );
			selectUnitsItem = createMenuItem( databaseMenu, "Select project units" );

			databaseMenu.addSeparator();

			versionManagerItem = createMenuItem( databaseMenu, "Version manager" );

			databaseMenu.addSeparator();

			seismicFileManagerItem = createMenuItem( databaseMenu, "Seismic file manager" );

			databaseMenu.addSeparator();

			// importMenu is added as an entry of databaseMenu, so the four import items form a
			// submenu; the two items after them go back on the top level.
			databaseMenu.add( importMenu );

			asciiTableItem = createMenuItem( importMenu, "ASCII table data" );
			openAsciiImportItem = createMenuItem( importMenu, "Open ASCII import window" );
			openSpreadsheetImportItem = createMenuItem( importMenu, "Open spreadsheet import window" );
			importEchosItem = createMenuItem( importMenu, "Import From Echos Spreadsheet" );

			viewImportedTableItem = createMenuItem( databaseMenu, "View imported table" );
			testInterpolationItem = createMenuItem( databaseMenu, "Test interpolation schemes on imported data" );

			databaseMenu.addSeparator();

			databaseMenu.add( exportMenu );
			exportGeometryItem = createMenuItem( exportMenu, "Export geometry changes for this project" );
			exportAllProjectsItem = createMenuItem( exportMenu, "Export geometry changes for ALL projects" );
			exportShotReceiverItem = createMenuItem( exportMenu, "Export shot and receiver tables" );
			exportEchosItem = createMenuItem( exportMenu, "Export to Echos Spreadsheet" );
			exportGeometryEchosItem = createMenuItem( exportMenu, "Export geometry changes to Echos Spreadsheet" );

			databaseMenu.addSeparator();

			distanceMovedItem = createMenuItem( databaseMenu, "Compute \"Distance Moved\" value" );

			databaseMenu.addSeparator();

			databaseMenu.add( segyMenu );

			convertSegyItem = createMenuItem( segyMenu, "Convert SEG-Y files" );
			headerFilteredSegyItem = createMenuItem( segyMenu, "Create header-filtered SEG-Y file" );
			segyHeaderExportItem = createMenuItem( segyMenu, "Export database to SEG-Y headers" );

			// This item sits in the SEG-Y submenu, but its handler copies the project's GuiOptions
			// file into the application's options folder.
			useDefaultOptionsItem = createMenuItem( segyMenu, "Use current window options as default for new projects" );

			databaseMenu.addSeparator();

			segyExportBatchItem = createMenuItem( databaseMenu, "SEG-Y export - batch processing dialog" );

			scanPicksItem = createMenuItem( databaseMenu, "Scan picks" );
			createTraceTableItem = createMenuItem( databaseMenu, "Create SQL trace table" );
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Appends a checkbox to the given menu and registers this object as its listener; on any
	 * exception it logs and returns null, which the caller stores as is.
	 */
	protected JCheckBoxMenuItem createCheckBoxItem( final JMenu menu, final String menuItemText )
	{
		try
		{
			final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem( menuItemText );
			menu.add( menuItem );
			menuItem.addActionListener( this );
			return menuItem;
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}

		return null;
	}

	/**
	 * Same steps as createCheckBoxItem for a plain item, including the null return after logging a
	 * failure.
	 */
	protected JMenuItem createMenuItem( final JMenu menu, final String menuItemText )
	{
		try
		{
			final JMenuItem menuItem = new JMenuItem( menuItemText );
			menu.add( menuItem );
			menuItem.addActionListener( this );
			return menuItem;
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}

		return null;
	}

	/**
	 * No method is called on the dialog after construction; it is opened on the project's geometry
	 * database with false as the fourth argument.
	 */
	protected void importDelimitedTable() throws Exception
	{
		try
		{
			@SuppressWarnings( "unused" )
			AsciiImportDialog dialog = new AsciiImportDialog( null, "Import column-delimited table", RefractionProject.getInstance().getGeometryDatabase(), false );
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Maps the chosen option index: 0 means feet, 1 means meters, and anything else, such as 2 for
	 * Cancel or -1 when the dialog is closed, changes nothing.
	 */
	protected void selectProjectUnits()
	{
		try
		{
			String[] options =
			{
					"Feet",
					"Meters",
					"Cancel"
			};

			int index = JOptionPane.showOptionDialog(
				null,
				"Select the project units",
				"Project units",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0] );

			RefractionProject surveyProject = RefractionProject.getInstance();

			if ( index == 0 )
			{
				// canChangeUnits gates both branches; when it returns false the units stay as they
				// were and no message is shown.
				if ( ! surveyProject.canChangeUnits() )
					return;

				surveyProject.setUnitsFeet();
				JOptionPane.showMessageDialog( null, "You may want to reassign the grid now", "Units changed to feet", JOptionPane.INFORMATION_MESSAGE );
			}

			// After the feet branch the index is still 0, so this test returns before reaching the
			// meters branch; only index 1 continues.
			if ( index != 1 )
				return;

			if ( surveyProject.canChangeUnits() )
			{
				surveyProject.setUnitsMeters();
				JOptionPane.showMessageDialog( null, "You may want to reassign the grid now", "Units changed to meters", JOptionPane.INFORMATION_MESSAGE );
			}
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Tests the source against each item in turn. Most branches return after handling; the few
	 * that fall through meet only tests for other items, so one click runs one handler. Any
	 * exception is logged, not shown.
	 */
	@Override // ActionListener
	public void actionPerformed( final ActionEvent actionEvent )
	{
		try
		{
			// Both lookups run on every click, before any branch is chosen.
			RefractionProject surveyProject = RefractionProject.getInstance();
			WindowHost windowHost = AppContext.getInstance().getWindowHost();

			if ( actionEvent.getSource() == backupItem )
			{
				// The backup flag is set and the trace table backed up before the version files
				// are copied.
				surveyProject.setBackupActive(true);
				surveyProject.backupTraceTable();

				String source = RefractionProject.getInstance().getVersionsPath();
				String destination = FileUtils.getSubdirectory( RefractionProject.getInstance().getProjectPath(), "Backups" );

				// Folder names follow year-month-day-counter with the counter starting at 1. A
				// month value below 10 gets a leading zero, so 4 becomes 04, while the day is
				// never padded, so 9 stays 9.
				int year = Calendar.getInstance().get( Calendar.YEAR );
				// Calendar.MONTH counts from 0, hence the + 1.
				int month = Calendar.getInstance().get( Calendar.MONTH ) + 1;
				int day = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );

				int counter = 1;
				String date;
				if ( month < 10 )
					date = year + "-0" + month + "-" + day + "-" + counter;
				else
					date = year + "-" + month + "-" + day + "-" + counter;

				// find the first backup folder name not yet in use
				while ( FileUtils.exists( destination + "/" + date ) )
				{
					// Each existing folder bumps the counter, so once the -1 and -2 folders exist
					// for a day, the next backup lands in -3.
					++counter;
					if ( month < 10 )
						date = year + "-0" + month + "-" + day + "-" + counter;
					else
						date = year + "-" + month + "-" + day + "-" + counter;
				}

				// The unused name found above becomes the subfolder that receives the copies.
				destination = FileUtils.getSubdirectory( destination, date );

				// Each entry listFiles returns for the versions folder is copied into the new
				// folder by passing the source folder, the backup folder and that entry.
				ArrayList<String> fileList = FileUtils.listFiles( source, false );
				for( String path : fileList )
					FileUtils.copyFile( source, destination, path );
			}

			if ( actionEvent.getSource() == doubleClickIntervalItem )
			{
				// The field is prefilled from DoubleClickTime, with 300 when the key is absent.
				ModelCreationDialog dialog = new ModelCreationDialog( null, "Double-click time interval", "Double-click time interval, milliseconds" );
				dialog.setFieldText( 0, Integer.toString( AppContext.getInstance().getSettings().getInt( "DoubleClickTime", 300 ) ) );
				dialog.showWithButtonText( "OK" );

				// Cancelling leaves the stored interval unchanged.
				if ( ! dialog.confirmed )
					return;

				// The value from field 0 is stored under the same DoubleClickTime key and saved at
				// once, so the next dialog opens with it.
				int milliseconds = dialog.getFieldInt( 0, 300, 100, 1000 );
				AppContext.getInstance().getSettings().setInt( "DoubleClickTime", milliseconds );
				AppContext.getInstance().saveSettings();
			}

			if ( actionEvent.getSource() == customDoubleClickItem )
			{
				// The checkbox has already toggled when this runs, so getState gives the new value
				// to persist.
				boolean customDoubleClick = customDoubleClickItem.getState();
				AppContext.getInstance().getSettings().setBoolean( "UseCustomDoubleClick", customDoubleClick );
				AppContext.getInstance().saveSettings();
				return;
			}

			if ( actionEvent.getSource() == selectUnitsItem )
			{
				selectProjectUnits();
				return;
			}

			if ( actionEvent.getSource() == inputProcessingOptionsItem )
			{
				// The dialog is only constructed; resetInputDataSequence runs once its constructor
				// returns.
				@SuppressWarnings( "unused" )
				InputSequenceDialog dialog = new InputSequenceDialog();
				surveyProject.resetInputDataSequence();
				return;
			}

			if ( actionEvent.getSource() == segyExportBatchItem )
			{
				@SuppressWarnings( "unused" )
				BatchJobDialog dialog = new BatchJobDialog();
				return;
			}

			if ( actionEvent.getSource() == headerFilteredSegyItem )
			{
				@SuppressWarnings( "unused" )
				SegyHeaderFilterDialog dialog = new SegyHeaderFilterDialog();
				return;
			}

			if ( actionEvent.getSource() == segyHeaderExportItem )
			{
				// Lazy creation keeps one dialog for the life of this menu.
				if ( segyExportDialog == null )
					segyExportDialog = new SegyExportDialog();
				segyExportDialog.display();
				return;
			}

			if ( actionEvent.getSource() == exportGeometryItem )
			{
				Action_ExportAllProjects exportAll = new Action_ExportAllProjects();
				
				// If the returned path does not exist on disk, nothing is exported; otherwise only
				// the current project's name and geometry database are written there, with null as
				// the last argument.
				String outputDir = FileDialogs.chooseDirectory( "Select output path for ASCII files" );
				if ( ! FileUtils.exists( outputDir ) )
					return;
				
				exportAll.exportProjectInfo( outputDir, surveyProject.getProjectName(), surveyProject.getGeometryDatabase(), null );
			}

			if ( actionEvent.getSource() == exportAllProjectsItem )
			{
				Action_ExportAllProjects exportAll = new Action_ExportAllProjects();
				
				// The output folder is set on the action itself because runAction receives only
				// the action.
				exportAll.outputDir = FileDialogs.chooseDirectory( "Select output path for ASCII files" );
				if ( ! FileUtils.exists( exportAll.outputDir ) )
					return;
				
				RefractionProject.getInstance().runAction( exportAll );
			}

			if ( actionEvent.getSource() == exportShotReceiverItem )
			{
				DataTable shot = RefractionProject.getInstance().getShotTable();
				DataTable receiver = RefractionProject.getInstance().getReceiverTable();
				// Both tables go into an Export subfolder of the project path under the fixed
				// names Shot.table and Receiver.table, so every export writes the same two paths.
				String directory = FileUtils.getSubdirectory( RefractionProject.getInstance().getProjectPath(), "Export" );

				String path = directory + "/Shot.table";
				shot.save( path );
				path = directory + "/Receiver.table";
				receiver.save( path );
			}

			if ( actionEvent.getSource() == useDefaultOptionsItem )
			{
				final String guiPath = AppContext.getInstance().getFolder("options");
				FileUtils.copyFile( RefractionProject.getInstance().getProjectPath(), guiPath, "GuiOptions" );
				return;
			}

			if ( actionEvent.getSource() == distanceMovedItem )
			{
				SurveyTools.initializeSurveyTables();
				return;
			}

			if ( actionEvent.getSource() == pickItem )
			{
				StaticsImporter.importAll();
				return;
			}

			if ( actionEvent.getSource() == convertSegyItem )
			{
				@SuppressWarnings( "unused" )
				SegyConversionDialog dialog = new SegyConversionDialog();
				return;
			}

			if ( actionEvent.getSource() == defineGridItem )
			{
				// Constructing the grid dialog is the whole action; the instance is not kept.
				new GridDefinitionDialog( true, false );
				return;
			}

			if ( actionEvent.getSource() == twoDDisplayItem )
			{
				windowHost.openWidget( TwoDStackedDatabaseWidget.class.getName(), "2D plots", "2D plots", false );
				return;
			}

			if ( actionEvent.getSource() == compareProjectsItem )
			{
				windowHost.openWidget( ProjectComparisonWidget.class.getName(), "4D Comp", "4D Comp", false );
				return;
			}

			if ( actionEvent.getSource() == outlierItem )
			{
				windowHost.openWidget( OutlierMeasurementWidget.class.getName(), "Outliers", "Outliers", false );
				return;
			}

			if ( actionEvent.getSource() == verticalProfileItem )
			{
				windowHost.openWidget( VerticalProfileWidget.class.getName(), "Profiles", "Profiles", false );
				return;
			}

			if ( actionEvent.getSource() == dropUnusedColumnsItem )
			{
				// Project data and open windows are refreshed only when the dialog reports a
				// change; otherwise nothing is reloaded.
				final DropColumnsDialog dialog = new DropColumnsDialog( null );
				if ( dialog.changed )
				{
					RefractionProject.getInstance().refreshAll();
					windowHost.refreshWindows();
				}
			}

			if ( actionEvent.getSource() == createTraceTableItem )
			{
				Action_CreateTraceTable createTable = new Action_CreateTraceTable();
				RefractionProject.getInstance().runAction( createTable );
				return;
			}

			if ( actionEvent.getSource() == seismicFileManagerItem )
			{
				@SuppressWarnings( "unused" )
				FileManagerDialog dialog = new FileManagerDialog();
				return;
			}

			if ( actionEvent.getSource() == versionManagerItem )
			{
				@SuppressWarnings( "unused" )
				VersionManagerDialog versionManager = new VersionManagerDialog();
				return;
			}

			if ( actionEvent.getSource() == refreshAllItem )
			{
				// Reloads project data only; unlike the drop-columns path it does not call
				// refreshWindows.
				RefractionProject.getInstance().refreshAll();
				return;
			}

			if ( actionEvent.getSource() == spsHeaderItem )
			{
				windowHost.openWidget( SPSTopLevelWidget.class.getName(), "Geom/SPS", "Geom/SPS", true );
				return;
			}

			if ( actionEvent.getSource() == basemapItem )
			{
				windowHost.openWidget( BasemapWidget.class.getName(), "Basemap", "Basemap", true );
				return;
			}

			if ( actionEvent.getSource() == multiBasemapItem )
			{
				windowHost.openWidget( MultiBasemapWidget.class.getName(), "MultiMap", "MultiMap", true );
				return;
			}

			if ( actionEvent.getSource() == testInterpolationItem )
			{
				windowHost.openWidget( KrigingTestWidget.class.getName(), "Interpolation test", "Interpolation test", true );
				return;
			}

			if ( actionEvent.getSource() == columnDifferenceItem )
			{
				windowHost.openWidget( ColumnComparisonWidget.class.getName(), "Diff plot", "Diff plot", false );
				return;
			}

			if ( actionEvent.getSource() == viewImportedTableItem )
			{
				// The picker leaves its choice in AppContext.selectedTableName, and null means no
				// table was chosen.
				@SuppressWarnings( "unused" )
				ListPickerDialog dialog = new ListPickerDialog( null, "Select table", RefractionProject.getInstance().getGeometryDatabase() );
				// tableName is read right after the picker's constructor returns.
				String tableName = AppContext.getInstance().selectedTableName;
				if ( tableName == null )
					return;

				// Matching ignores case, so a pick of shotlink opens the shot table widget, and
				// any name outside these six opens a generic TableWrapperWidget on the Import
				// volume source.
				if ( tableName.equalsIgnoreCase( "Receiver" ) || tableName.equalsIgnoreCase( "ReceiverConflicts" ) || tableName.equalsIgnoreCase( "ReceiverLink" ) )
				{
					windowHost.openWidget( ReceiverTableWidget.class.getName(), "Receiver", "Receiver table", true );
				}
				else if ( tableName.equalsIgnoreCase( "Shot" ) || tableName.equalsIgnoreCase( "ShotConflicts" ) || tableName.equalsIgnoreCase( "ShotLink" ) )
				{
					windowHost.openWidget( ShotTableWidget.class.getName(), "Shot", "Shot table", true );
				}
				else
				{
					// A new wrapper is built for each pick and titled with the table name.
					windowHost.openWindow( new TableWrapperWidget( RefractionProject.getInstance().getGeometryDatabase(), tableName, VolumeSource.Import ), tableName, tableName );
				}

				return;
			}

			if ( actionEvent.getSource() == traceTableItem )
			{
				windowHost.openWidget( TraceTableWidget.class.getName(), "Trace", "Trace table", true );
				return;
			}

			if ( actionEvent.getSource() == receiverTableItem )
			{
				windowHost.openWidget( ReceiverTableWidget.class.getName(), "Receiver", "Receiver table", true );
				return;
			}

			if ( actionEvent.getSource() == shotTableItem )
			{
				windowHost.openWidget( ShotTableWidget.class.getName(), "Shot", "Shot table", true );
				return;
			}

			if ( actionEvent.getSource() == asciiTableItem )
			{
				this.importDelimitedTable();
				return;
			}

			if ( actionEvent.getSource() == openSpreadsheetImportItem )
			{
				windowHost.openWidget( SpreadsheetImportWidget.class.getName(), "Spreadsheet", "Spreadsheet import", true );
				return;
			}

			if ( actionEvent.getSource() == openAsciiImportItem )
			{
				windowHost.openWidget( AsciiImportWidget.class.getName(), "ASCII", "ASCII import", false );
				return;
			}

			if ( actionEvent.getSource() == patternAnalysisItem )
			{
				windowHost.openWidget( PatternAnalysisWidget.class.getName(), "Patterns", "Pattern analysis", true );
				return;
			}

			if ( actionEvent.getSource() == exportEchosItem )
			{
				exportToEchos();
				return;
			}

			if ( actionEvent.getSource() == importEchosItem )
			{
				importFromEchos();
				return;
			}

			if ( actionEvent.getSource() == exportGeometryEchosItem )
			{
				exportGeometryToEchos();
				return;
			}

			if ( actionEvent.getSource() == noOpItem )
			{
				return;
			}

			if ( actionEvent.getSource() == scanPicksItem )
			{
				RefractionProject.getInstance().reportPickMismatches();
				return;
			}
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Reads EchosSurvey, EchosHost and EchosLineID from the project settings, keeping an empty
	 * string or -1 for a missing key, then loads the Echos environment and runs EchosExportWizard
	 * with the project as its data source.
	 */
	void exportGeometryToEchos()
	{
		try
		{
			EchosExportWizard wizard;
			RefractionProject surveyProject = RefractionProject.getInstance();

			EchosDataSource echosSource = surveyProject;
			String solution = "";
			String host = "";
			int lineId = -1;
			if ( surveyProject.getProjectSettings().contains( "EchosSurvey" ) )
				solution = surveyProject.getProjectSettings().getString( "EchosSurvey" );
			if ( surveyProject.getProjectSettings().contains( "EchosHost" ) )
				host = surveyProject.getProjectSettings().getString( "EchosHost" );
			if ( surveyProject.getProjectSettings().contains( "EchosLineID" ) )
				lineId = surveyProject.getProjectSettings().getInt( "EchosLineID" );

			// Later tests override earlier ones, so a failed initialization reports the
			// PG_InitializeApplication text even when the library also failed to load. The error
			// is the dialog message and the exception detail becomes its title.
			if ( ! EchosManager.loadEnvironment() )
			{
				Exception lastException = EchosManager.getLastException();
				boolean isLoaded = EchosManager.isLibraryLoaded();
				boolean isInitialized = EchosManager.isInitialized();
				String error = "Error connecting to Echos";
				if ( ! isLoaded )
					error = "Error loading Echos library";
				if ( ! isInitialized )
					error = "Error calling PG_InitializeApplication";
				String detail = "";
				if ( lastException != null )
					detail = lastException.getMessage();
				JOptionPane.showMessageDialog( null, error, detail, JOptionPane.ERROR_MESSAGE );
			}
			else
			{
				// The version handed to the wizard is solution name 0 from the data source.
				String version = echosSource.getSolutionName( 0 );
				wizard = new EchosExportWizard( "Flatirons", version, solution, host, lineId, echosSource );
				wizard.runExport();
			}
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Same settings lookup and failure reporting as exportGeometryToEchos, but runs
	 * EchosExportAltWizard instead.
	 */
	void exportToEchos()
	{
		try
		{
			EchosExportAltWizard wizard;
			RefractionProject surveyProject = RefractionProject.getInstance();
			EchosDataSource echosSource = surveyProject;
			String solution = "";
			String host = "";
			int lineId = -1;
			if ( surveyProject.getProjectSettings().contains( "EchosSurvey" ) )
				solution = surveyProject.getProjectSettings().getString( "EchosSurvey" );
			if ( surveyProject.getProjectSettings().contains( "EchosHost" ) )
				host = surveyProject.getProjectSettings().getString( "EchosHost" );
			if ( surveyProject.getProjectSettings().contains( "EchosLineID" ) )
				lineId = surveyProject.getProjectSettings().getInt( "EchosLineID" );

			if ( ! EchosManager.loadEnvironment() )
			{
				Exception lastException = EchosManager.getLastException();
				boolean isLoaded = EchosManager.isLibraryLoaded();
				boolean isInitialized = EchosManager.isInitialized();
				String errormsg = "Error connecting to Echos";
				if ( ! isLoaded )
					errormsg = "Error loading Echos library";
				if ( ! isInitialized )
					errormsg = "Error calling PG_InitializeApplication";
				String detail = "";
				if ( lastException != null )
					detail = lastException.getMessage();
				JOptionPane.showMessageDialog( null, errormsg, detail, JOptionPane.ERROR_MESSAGE );
			}
			else
			{
				String version = echosSource.getSolutionName( 0 );
				wizard = new EchosExportAltWizard( "Flatirons", version, solution, host, lineId, echosSource );
				wizard.runExport();
			}
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}

	/**
	 * Runs the import wizard. The settings keys match the export paths and are held here as host
	 * and lineId.
	 */
	void importFromEchos()
	{
		try
		{
			EchosImportWizard wizard;
			RefractionProject surveyProject = RefractionProject.getInstance();
			String solution = "";
			String host = "";
			int lineId = -1;
			if ( surveyProject.getProjectSettings().contains( "EchosSurvey" ) )
				solution = surveyProject.getProjectSettings().getString( "EchosSurvey" );
			if ( surveyProject.getProjectSettings().contains( "EchosHost" ) )
				host = surveyProject.getProjectSettings().getString( "EchosHost" );
			if ( surveyProject.getProjectSettings().contains( "EchosLineID" ) )
				lineId = surveyProject.getProjectSettings().getInt( "EchosLineID" );
			// The version is read before any environment check, so an exception from
			// getSolutionName ends the method in the catch before Echos is checked.
			EchosDataSource echosSource = surveyProject;
			String version = echosSource.getSolutionName( 0 );
			// checkEnvironment runs first and, on failure, the method returns without showing a
			// message here; loadEnvironment is tried only after it passes.
			if ( ! EchosEnvironmentChecker.checkEnvironment( "Pecos" ) )
			{
				return;
			}
			else
			{
				if ( ! EchosManager.loadEnvironment() )
				{
					Exception lastException = EchosManager.getLastException();
					boolean isLoaded = EchosManager.isLibraryLoaded();
					boolean isInitialized = EchosManager.isInitialized();
					String errormsg = "Error connecting to Echos";
					if ( ! isLoaded )
						errormsg = "Error loading Echos library";
					if ( ! isInitialized )
						errormsg = "Error calling PG_InitializeApplication";
					String detail = "";
					if ( lastException != null )
						detail = lastException.getMessage();
					JOptionPane.showMessageDialog( null, errormsg, detail, JOptionPane.ERROR_MESSAGE );
					return;
				}

				wizard = new EchosImportWizard( "Flatirons", version, solution, host, lineId, echosSource );
			}

			// Reaching this line means both checks passed, since both failure paths return first,
			// so wizard is always assigned here.
			wizard.runImport();
		}
		catch ( final Exception exception )
		{
			ErrorLogger.log( exception );
		}
	}
}
