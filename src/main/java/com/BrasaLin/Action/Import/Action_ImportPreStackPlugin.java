/*
 * Builds a new seismic project from a list of pre-stack data files, reading each file's trace
 * ensembles through an import plugin. run2 validates the parameters in a fixed order: units,
 * dimension, file list, project name, then parent path, which needs the project name already read.
 * It then takes one of two paths. The uncompressed path stamps headers on each ensemble and
 * inserts it into a trace table, gathering shot and receiver geometry in memory, and finally
 * writes a SQLite geometry database plus XML descriptions. The compressed path cleans each
 * ensemble and hands it to a PreStackImporter that is created from the first non-empty ensemble.
 * Both paths share the aborted flag and the tracesRead/totalTraces progress counters.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Plugins.IPlugin;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.grid.Grid;
import com.PecosCore.importer.PreStackImporter;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

/**
 * The public fields are import options that callers set before run2; nothing in this class reads
 * them from parameters.
 */
public class Action_ImportPreStackPlugin extends ActionBase
{
	/**
	 * The plugin opens, reads and closes every input file and supplies the header dictionary and
	 * trace counts.
	 */
	protected IPlugin plugin;
	/**
	 * Stays null until the compressed path sees its first non-empty ensemble, and is created once
	 * per action after that.
	 */
	protected PreStackImporter ensembleProcessor;
	protected DataSet ensemble;
	
	protected String projectName = "";
	/**
	 * Set first by readParentPath as parentPath/projectName.xtref; the uncompressed path rebuilds
	 * it with FileUtils.combine before initTables uses it.
	 */
	protected String projectPath = "";
	protected String parentPath = "";
	/**
	 * Derived from projectPath in initTables, so it is only valid on the uncompressed path.
	 */
	protected String traceTablePath = "";
	
	protected ArrayList<String> fileList = null;
	/**
	 * Holds only the files that pass plugin.checkFile; both import loops walk this list, not
	 * fileList.
	 */
	protected ArrayList<String> validFiles = new ArrayList<String>();
	/**
	 * After readDimension this is either "2D" or a case variant of "3D", and units is either
	 * "Meters" or a case variant of "Feet".
	 */
	protected String dimension = "";
	protected String units = "";
	
	protected TraceTable traceInserter;
	/**
	 * totalTraces is the plugin's count summed over validFiles; tracesRead is what readEnsemble
	 * reports and drives progress; traceCount is what the trace table actually accepted.
	 */
	protected int totalTraces = 0;
	protected int traceCount = 0;
	protected int tracesRead = 0;
	
	/**
	 * Start as sentinels, so if no ensemble carries a Channel header the project header stores
	 * MIN_VALUE as the maximum and MAX_VALUE as the minimum.
	 */
	protected int channelMax = Integer.MIN_VALUE;
	protected int channelMin = Integer.MAX_VALUE;
	
	/**
	 * These tables are handed to the GeometryConflicts trackers in initTables, and this class
	 * never adds rows to them itself.
	 */
	protected DataTable m_shotTable = new MemoryDataTable();
	protected DataTable m_receiverTable = new MemoryDataTable();
	
	protected GeometryConflicts m_shotConflicts;
	protected GeometryConflicts m_receiverConflicts;
	
	protected DataTable m_fileListTable = new MemoryDataTable();
	/**
	 * Column indices are valid only after initTables has added the columns.
	 */
	protected int m_fileIdColumn;
	protected int m_fileNameColumn;
	protected int m_directoryColumn;
	
	/**
	 * Incremented before each file is recorded, so the first file gets ID 1000, the second 1001,
	 * and so on.
	 */
	protected int m_nextFileId = 999;
	
	/**
	 * The uncompressed path stores full file paths here, while the compressed path stores file
	 * names only; each path adds the Name column itself.
	 */
	protected DataTable m_datasetTable = new MemoryDataTable();
	protected int m_datasetNameColumn;
	
	/**
	 * Scaled from the units in readUnits, applied to every ensemble in addTraceHeaders, and saved
	 * as GridDefinition3D.xml whatever the dimension.
	 */
	protected Grid m_gridDefinition = new Grid();
	
	public boolean applyGain = false;
	/**
	 * Used only on the compressed path, through DataSet.applyGain.
	 */
	public int gainValue = 2;
	
	public boolean compressedImport = false;
	public boolean useGeometryCorrection = false;
	/**
	 * sampleFrequency and nominalSpacing go to the PreStackImporter; nominalSpacing also sets the
	 * low-pass cutoff.
	 */
	public float sampleFrequency = 2000.0f;
	public float nominalSpacing = 4.0f;
	/**
	 * Overwritten when the first ensemble is seen on the compressed path, so its starting value
	 * has no effect there.
	 */
	public boolean needsLowPass = false;
	public boolean filterOffsets = false;
	/**
	 * Inclusive bounds on the shot-to-receiver distance used by applyOffsetFilter.
	 */
	public double minOffset = 0.0;
	public double maxOffset = 100000.0;
	
	public boolean isMarine = false;
	public float marineDepth = 25.0f;
	public int marineReceiverIndex = 0;
	public int marineShotInterval = 0;
	/**
	 * Advanced by marineShotInterval for each file, so each file gets its own fixed shot number.
	 */
	public int marineShotCounter = 0;
	
	//for bandpass filter
	public boolean applyBandpass = false;
	/**
	 * Passed to setBandpass with the high value first and the low value second.
	 */
	public float bandpassHigh = 5000.0f;
	public float bandpassLow = 200.0f;
	
	//for taper
	public boolean applyTaper = false;
	public float taperLength = 100.0f;
	public float taperEnd = 10.0f;
	
	/**
	 * Pairs a fixed marine shot number with the path of the file it was assigned to;
	 * writeMarineShotFile writes these pairs.
	 */
	protected class MarineShot
	{
		public int shotNumber = 0;
		public String shotLabel = "";
		
		public MarineShot(int shot, String shotLabel)
		{
			shotNumber = shot;
			this.shotLabel = shotLabel;
		}
	}
	
	protected ArrayList<MarineShot> marineShots = new ArrayList<MarineShot>();
	
	/**
	 * Configured once, when the PreStackImporter is created, and reused for every ensemble after
	 * that.
	 */
	protected EnsembleWorker_ButterworthLowPass lowPassWorker = new EnsembleWorker_ButterworthLowPass();
	
	/**
	 * Any exception is only logged, so the object is still built, though errorText or bufferSize
	 * may then be left at their inherited values.
	 */
	public Action_ImportPreStackPlugin(IPlugin imPlugin)
	{
		try
		{
			plugin = imPlugin;
			
			errorText = "Import Pre-stack " + plugin.getImportFileType() + " files";
			
			bufferSize = 1024;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Failures follow the class convention: the message goes to name, failed is set, and false
	 * is returned so that run2 stops.
	 */
	protected boolean initTables()
	{
		try
		{
			m_fileListTable.setName("FileList");
			m_fileIdColumn = m_fileListTable.addColumn("FileID", DataType.Int);
			m_fileNameColumn = m_fileListTable.addColumn("Name", DataType.Text);
			m_directoryColumn = m_fileListTable.addColumn("Directory", DataType.Text);
			
			m_datasetTable.setName("DatasetList");
			m_datasetNameColumn = m_datasetTable.addColumn("Name", DataType.Text);
			
			// Needs projectPath to be set already, which is why run2 builds it before calling this
			// method.
			traceTablePath = FileUtils.combine(projectPath, "TraceTable");
			
			m_shotTable.setName("Shot");
			// Each tracker is bound to its table here; addTraceHeaders later feeds every ensemble
			// to both trackers.
			m_shotConflicts = new GeometryConflicts(m_shotTable);
			
			m_receiverTable.setName("Receiver");
			m_receiverConflicts = new GeometryConflicts(m_receiverTable);
			// The marine settings are copied now, so isMarine and marineDepth must be set before
			// run2.
			m_receiverConflicts.marineMode = isMarine;
			m_receiverConflicts.marineDepth = marineDepth;
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Requires a Dimension parameter but accepts any value.
	 */
	protected boolean readDimension()
	{
		try
		{
			if(!parameters.contains("Dimension"))
			{
				name = "Dimension not specified";
				failed = true;
				return false;
			}
			
			dimension = parameters.getString("Dimension");
			
			// For example, "3d" is kept as "3d", while "2d" or "3-D" becomes "2D".
			if(dimension.equalsIgnoreCase("3D") == false) dimension = "2D";
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected boolean readUnits()
	{
		try
		{
			if(!parameters.contains("Units"))
			{
				name = "Units not specified";
				failed = true;
				return false;
			}

			units = parameters.getString("Units");
			
			// For example, "feet" is kept as is, while "meters" or "Metres" becomes "Meters".
			if(units.equalsIgnoreCase("Feet") == false) units = "Meters";
			
			// The unit factor is applied to both grid axes, so the grid scale is uniform.
			double dUnitScale = ColumnNames.getUnitFactor(units);
			m_gridDefinition.setScale(dUnitScale, dUnitScale);
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected boolean readFileList()
	{
		try
		{
			if(!parameters.hasList("FileList"))
			{
				name = "Input data file list not specified";
				failed = true;
				return false;
			}
			
			// validFiles and totalTraces are added to and never reset, so this method is meant to
			// run once per action.
			fileList = parameters.getList("FileList");
			
			// Files that fail the plugin check are dropped silently and do not count toward
			// totalTraces.
			for(String file : fileList)
			{
				if(plugin.checkFile(file))
				{
					validFiles.add(file);
					totalTraces += plugin.getFileTraceCount(file);
				}
			}
			
			// A total below 1 is rejected. This also keeps the progress percentages, which divide
			// by totalTraces, away from a zero divisor.
			if(totalTraces < 1)
			{
				name = "No valid input data files specified";
				failed = true;
				return false;
			}
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Requires readProjectName to have run, because projectName is part of both paths it checks.
	 */
	protected boolean readParentPath()
	{
		try
		{
			if(!parameters.contains("ParentPath"))
			{
				name = "Parent path not specified";
				failed = true;
				return false;
			}
			
			parentPath = parameters.getString("ParentPath");
			
			if(FileUtils.exists(parentPath) == false)
			{
				name = "Parent path not valid";
				failed = true;
				return false;
			}
			
			// Both the bare folder and the .xtref folder are checked, so an import never writes
			// into an existing project of either form.
			String projectFolderPath = parentPath + "/" + projectName;
			
			projectPath = parentPath + "/" + projectName + ".xtref";
			
			if(FileUtils.exists(projectFolderPath))
			{
				name = "Project path already exists";
				failed = true;
				return false;
			}
			
			if(FileUtils.exists(projectPath))
			{
				name = "Project path already exists";
				failed = true;
				return false;
			}
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	protected boolean readProjectName()
	{
		try
		{
			if(!parameters.contains("ProjectName"))
			{
				name = "Project name not specified";
				failed = true;
				return false;
			}
			
			projectName = parameters.getString("ProjectName");
			
			// An empty or one-character name is rejected, so "A" fails and "AB" passes.
			if(projectName.length() <= 1)
			{
				name = "Project name is too short";
				failed = true;
				return false;
			}
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Drops traces whose horizontal shot-to-receiver distance falls outside minOffset..maxOffset.
	 * If any of the four coordinate headers is missing, the ensemble is left untouched. An
	 * exception is only logged, and traces already removed stay removed.
	 */
	public void applyOffsetFilter(DataSet m_ensemble)
	{
		try
		{
			if(!m_ensemble.getDictionary().hasHeader("Shot", "Easting")) return;
			if(!m_ensemble.getDictionary().hasHeader("Shot", "Northing")) return;
			if(!m_ensemble.getDictionary().hasHeader("Receiver", "Easting")) return;
			if(!m_ensemble.getDictionary().hasHeader("Receiver", "Northing")) return;
			
			int shotEasting = m_ensemble.getDictionary().getHeaderIndex("Shot", "Easting");
			int shotNorthing = m_ensemble.getDictionary().getHeaderIndex("Shot", "Northing");
			int recEasting = m_ensemble.getDictionary().getHeaderIndex("Receiver", "Easting");
			int recNorthing = m_ensemble.getDictionary().getHeaderIndex("Receiver", "Northing");
			
			// Walks backwards so removing trace i does not shift the indices of traces still to be
			// visited.
			for(int i = m_ensemble.getTraceCount() - 1; i >= 0; i--)
			{
				Trace trace = m_ensemble.getTrace(i);
				
				double shotx = trace.getHeaders().getDouble(shotEasting);
				double shoty = trace.getHeaders().getDouble(shotNorthing);
				double recx = trace.getHeaders().getDouble(recEasting);
				double recy = trace.getHeaders().getDouble(recNorthing);
				
				// With the shot at (0,0) and the receiver at (30,40), this gives 50; the 1e-30
				// term adds a negligible amount.
				double localOffset = Math.sqrt(1e-30 + (recx - shotx) * (recx - shotx) + (recy - shoty) * (recy - shoty));
				
				// A trace exactly at minOffset or maxOffset is kept.
				if(localOffset < minOffset || localOffset > maxOffset)
				{
					m_ensemble.removeTrace(i);
				}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Runs once per ensemble on the uncompressed path. It records channels, stamps flag and file
	 * headers, feeds the geometry trackers, writes pick headers, applies the grid and inserts the
	 * traces. Unlike the other helpers, it rethrows errors, so importFile's catch sets aborted.
	 */
	protected void addTraceHeaders(DataSet m_ensemble)
	{
		try
		{
			updateChannelRange(m_ensemble);
			
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "Flags", 0, 0, 0);
			// Stamps every trace with the current file's ID, which importFile has just
			// incremented.
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FileID", 0, m_nextFileId, 0);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "Killed", 0, 0, 0);
			
			m_shotConflicts.addEnsemble(m_ensemble);
			m_receiverConflicts.addEnsemble(m_ensemble);
			
			// -9999 marks an unpicked value; user picks are cleared only when the plugin is not
			// importing its own picks.
			if(plugin.importFBP() == false)
			{
				EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_User", 0, -9999, 0);
			}
			
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_Back1", 0, -9999, 0);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_Back2", 0, -9999, 0);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_Back3", 0, -9999, 0);
			EnsembleUtil.setFloatHeader(m_ensemble, "Trace", "FBP_PickPredDT", -9999.0f);
			EnsembleUtil.setFloatHeader(m_ensemble, "Trace", "FBP_PickPredVNS", -9999.0f);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_AMP", 0, -9999, 0);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_PickT", 0, -9999, 0);
			EnsembleUtil.setIntHeader(m_ensemble, "Trace", "FBP_TAP", 0, -9999, 0);
			
			// Runs after the -9999 defaults, so any values the plugin writes replace them.
			plugin.addFBPTraceHeaderValues(m_ensemble);
			
			EnsembleUtil.applyGrid(m_ensemble, m_gridDefinition);
			
			// The trace table is created from the first ensemble that reaches this point and
			// reused for all later ensembles and files.
			if(traceInserter == null) traceInserter = new TraceTable(traceTablePath, "Trace", m_ensemble, 6);
			
			int tracesInserted = traceInserter.insert(m_ensemble);
			
			// Counts what the table reports as inserted, which becomes TraceCount in the project
			// header.
			traceCount += tracesInserted;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Widens the running channel range across all ensembles; for example, channels 1–24 followed
	 * by 25–48 give min 1 and max 48. If the ensemble has no Channel header, the range is left
	 * unchanged.
	 */
	protected void updateChannelRange(DataSet m_ensemble)
	{
		try
		{
			if(!m_ensemble.getDictionary().hasHeader("Trace", "Channel")) return;
			
			int channelColumn = m_ensemble.getDictionary().getHeaderIndex("Trace", "Channel");
			
			for(int i = 0; i < m_ensemble.getTraceCount(); i++)
			{
				int channel = m_ensemble.getTrace(i).getHeaders().getInt(channelColumn);
				
				channelMax = Math.max(channelMax, channel);
				channelMin = Math.min(channelMin, channel);
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean run2(ProgressListener progress)
	{
		try
		{

			// The same driver name opens the geometry database and is recorded in the project
			// header.
			String driverName = "SQLITE";
			
			System.out.println("Action_ImportPreStackPlugin options: ");
			
			parameters.print(0);
						
			// The list is read here as well as in readFileList because prepareForImport needs it
			// before the plugin can check files or count traces.
			if(parameters.hasList("FileList") == false)
			{
				name = "Input data file list not specified";
				failed = true;
				return false;
			}
			
			fileList = parameters.getList("FileList");
								
			System.out.println("Prepare plugin for import...");
			plugin.prepareForImport(fileList);
			System.out.println("Prepare plugin for import done");
			
			if(!readUnits()) return false;
			
			if(!readDimension()) return false;
			
			if(!readFileList()) return false;
			
			if(!readProjectName()) return false;
			// Must follow readProjectName, since the path checks include the project name.
			if(!readParentPath()) return false;
			
			System.out.println("All preliminary checks have been passed"); //all preliminary checks are passed before the ultimate import begins
			
			if(this.compressedImport)
			{
				return runCompressed(progress);
			}
			else
			{
				System.out.println("creating uncompressed");
				
				String nameProject = projectName + ".xtref";
				
				// Rebuilt with FileUtils.combine before initTables derives traceTablePath from it.
				projectPath = FileUtils.combine(parentPath, nameProject);
				
				if(initTables() == false) return false;
				
				System.out.println("Project table prep OK");
				
				if(validFiles.isEmpty()) return false;
				
				System.out.println("Project file check OK");
				
				// Files are imported in list order, so file IDs follow that order starting at
				// 1000.
				for(String file : validFiles)
				{
					// Once aborted is set, the remaining files are skipped rather than opened.
					if(aborted == false)
					{
						importFile(file, progress);
					}
				}
				
				// The trace table is closed before the abort branch, so it is released before
				// deleteDirectory removes the project folder.
				traceInserter.close((Logger) null);
				
				if(aborted)
				{
					FileUtils.deleteDirectory(projectPath);
					
					name = "Import action halted";
					failed = true;
					return false;
				}
				
				traceInserter = null;
				
				progress.setMessage("Creating trace table indices");
				// Building HeaderDefinitions over the trace table is the step reported as creating
				// indices; the object is not kept.
				new HeaderDefinitions(traceTablePath);
				
				progress.setMessage("Saving tables");
				
				// The geometry database is written to Versions/Default/geometry.db inside the
				// project folder.
				String subPath = FileUtils.combine(projectPath, "Versions");
				subPath = FileUtils.combine(subPath, "Default");
				
				m_fileListTable.save(projectPath);
				m_datasetTable.save(projectPath);
				
				String databaseFile = subPath + "/geometry.db";
				
				Database database = DatabaseHelper.open(driverName, false, databaseFile);
				
				long start = System.currentTimeMillis();
				
				// Each table's schema is created first, then its rows are appended.
				database.createDatabaseTable(m_shotTable);
				database.appendTable(m_shotTable, 0); //save shot table to file		
				
				database.createDatabaseTable(m_receiverTable);
				database.appendTable(m_receiverTable, 0); //save receiver table to file
				
				database.createDatabaseTable(m_fileListTable);
				database.appendTable(m_fileListTable, 0); //save file list table to file
				
				long finish = System.currentTimeMillis();
				
				System.out.println("Write database to disk; time = " + (finish - start) + " ms");
						
				// The extra columns are added only after the tables are written. Killed starts
				// FALSE, and the Initial* columns snapshot the imported coordinates so later edits
				// can be compared with them.
				database.addColumnIfMissing("Shot", "Killed", DataType.Bool);
				database.executeUpdate(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
				
				database.addColumnIfMissing("Shot", "InitialEasting", DataType.Double);
				database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
				
				database.addColumnIfMissing("Shot", "InitialNorthing", DataType.Double);
				database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
				
				database.addColumnIfMissing("Shot", "InitialElevation", DataType.Double);
				database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
				
				database.addColumnIfMissing("Receiver", "Killed", DataType.Bool);
				database.executeUpdate(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
				
				database.addColumnIfMissing("Receiver", "InitialEasting", DataType.Double);
				database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
				
				database.addColumnIfMissing("Receiver", "InitialNorthing", DataType.Double);
				database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
				
				database.addColumnIfMissing("Receiver", "InitialElevation", DataType.Double);
				database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
				database.close();
				
				// The grid is written under the 3D file name even when the dimension is 2D.
				String gridDefinitionFile = projectPath + "/GridDefinition3D.xml";
				
				m_gridDefinition.save(gridDefinitionFile);
				
				ParamFile projectHeader = new ParamFile();
				
				String dateText = new Date().toString();
				
				projectHeader.setString("DriverName", driverName);
				
				projectHeader.setString("Units", units);
				projectHeader.setString("Dimension", dimension);
				projectHeader.setBoolean("HasSeismic", true);
				projectHeader.setBoolean("HasShots", true);
				projectHeader.setBoolean("HasReceivers", true);
				// Shot and receiver counts are taken from the in-memory tables after all files
				// have been read.
				projectHeader.setInt("ShotCount", m_shotTable.getRowCount());
				projectHeader.setInt("ReceiverCount", m_receiverTable.getRowCount());
				projectHeader.setInt("TraceCount", traceCount);
				projectHeader.setString("Origin", plugin.getImportFileType());
				projectHeader.setString("DateCreated", dateText);
				projectHeader.setString("DateLastOpened", dateText);
				projectHeader.setInt("ChannelMax", channelMax);
				projectHeader.setInt("ChannelMin", channelMin);
						
				projectHeader.save(projectPath + "/ProjectDescription.xml");
				
				String shotConflictsFile = projectPath + "/ShotConflicts.xml";
				
				// Both conflict trackers are saved beside the project description, shots first.
				m_shotConflicts.save(shotConflictsFile);
				
				String receiverConflictsFile = projectPath + "/ReceiverConflicts.xml";
				
				m_receiverConflicts.save(receiverConflictsFile);
				
				return true;
				
				
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * The compressed import. It does not call initTables, so the file list table, the in-memory
	 * geometry tables and the conflict trackers stay unused; the PreStackImporter handles geometry
	 * here. The marine shot file is written only after every file succeeds.
	 */
	public boolean runCompressed(ProgressListener progress)
	{
		try
		{
			m_datasetTable.setName("DatasetList");
			m_datasetNameColumn = m_datasetTable.addColumn("Name", DataType.Text);
			
			for(String file : validFiles)
			{
				if(aborted == false)
				{
					System.out.println("Importing file (compressed): " + file);
					importFileCompressed(file, progress);
					System.out.println("Successfully imported file): " + file);
				}
			}
			
			if(aborted)
			{
				name = "Import action halted";
				failed = true;
				return false;
			}
			
			// projectPath here is still the value readParentPath built, because only the
			// uncompressed path rebuilds it.
			m_datasetTable.save(projectPath);
			
			//ensembleProcessor can be null if no data was read
			ensembleProcessor.finish();
			
			if(isMarine)
			{
				// Marine shot numbers are recorded only when an interval is set, so the shot file
				// exists only in that case.
				if(marineShotInterval > 0) writeMarineShotFile();
			}
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Reads one file on the uncompressed path and stops early once aborted is set. Any exception
	 * sets aborted and tries to close the file; an error while closing is only logged.
	 */
	protected void importFile(String file, ProgressListener progress)
	{
		try
		{
			if(aborted) return;
			
			plugin.openDataset(file);
			
			// A dictionary failure sets aborted, which stops both this loop and all remaining
			// files. run2 then deletes the project path and reports the import as halted.
			if(plugin.populateDictionary(isMarine) == false)
			{
				plugin.closeDataset(file);
				aborted = true;
				return;
			}
			
			plugin.addAdditionalHeadersToDictionary();
			
			// The ID is bumped before the row is written, so this row and every trace from this
			// file share the new value.
			m_nextFileId++;
			
			int row = m_fileListTable.addRow();
			
			m_fileListTable.setInt(row, m_fileIdColumn, m_nextFileId);
			m_fileListTable.setString(row, m_fileNameColumn, file);
			m_fileListTable.setString(row, m_directoryColumn, plugin.getFileParentPath(file));
			
			int datasetRow = m_datasetTable.addRow();
			m_datasetTable.setString(datasetRow, m_datasetNameColumn, file);
			
			// Each file gets its own copy of the plugin's dictionary, and the one DataSet is
			// refilled by every readEnsemble call.
			DataSet m_ensemble = new DataSet(plugin.getDictionary().copy());
			
			while(plugin.allTracesRead() == false && aborted == false)
			{
				long ensembleTracesRead = plugin.readEnsemble(m_ensemble);
				
				addTraceHeaders(m_ensemble);
				
				tracesRead += ensembleTracesRead;
				progress.setMessage(String.format("%d traces, %d shots, %d receivers", tracesRead, m_shotTable.getRowCount(), m_receiverTable.getRowCount()));
				
				progress.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", m_shotConflicts.getConflictCount(), m_receiverConflicts.getConflictCount()));
				
				// For example, 2500 of 10000 traces read gives 25.0.
				progress.setProgress(100.0 * tracesRead / totalTraces);
			}
			
			plugin.closeDataset(file);
			
			System.gc();
			System.gc();
			System.gc();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			aborted = true;
			
			try
			{
				plugin.closeDataset(file);
			}
			catch(Exception closeEx)
			{
				ErrorLogger.log(closeEx);
			}
		}
	}
	
	/**
	 * One RMS worker is shared by all files on the compressed path.
	 */
	protected EnsembleWorker_RMS rmsWorker = new EnsembleWorker_RMS();
	
	/**
	 * Reads one file on the compressed path. Each ensemble goes through the RMS worker, the
	 * optional offset filter, the low-pass filter and gain, and then into the PreStackImporter.
	 * Errors set aborted and close the file.
	 */
	protected void importFileCompressed(String file, ProgressListener progress)
	{
		try
		{
			if(aborted) return;
			
			System.out.println("Starting import for file: " + file);
			System.out.println("Starting import IsMarine: " + isMarine);
			
			plugin.openDataset(file);
			
			System.out.println("m_plugin.openDataset: ok ");
			
			if(plugin.populateDictionary(isMarine) == false)
			{
				plugin.closeDataset(file);
				aborted = true;
				return;
			}
			
			plugin.addAdditionalHeadersToDictionary();
			
			int datasetRow = m_datasetTable.addRow();
			
			String fileName = FileUtils.getFileName(file);
			
			m_datasetTable.setString(datasetRow, m_datasetNameColumn, fileName);
			
			DataSet ensemble = new DataSet(plugin.getDictionary().copy());
			
			ensemble.getDictionary().print();
			
			Logger importLogger = Logger.getLogger("ImportLogger");
			
			// On the second and later files, the processor already exists, so the marine shot
			// number is assigned here at file start. The first file gets its number when the
			// processor is created. With an interval of 10, the first file is shot 10, the second
			// 20 and the third 30.
			if(ensembleProcessor != null)
			{
				if(isMarine)
				{
					if(marineShotInterval > 0)
					{
						addMarineShot(marineShotCounter, file);
						
						ensembleProcessor.getShotConflicts().fixedShotNumber = marineShotCounter;
						
						marineShotCounter += marineShotInterval;
					}
				}
			}
			
			int count = 0;
			int count2 = 0;
			
			while(plugin.allTracesRead() == false && aborted == false)
			{
				// Logs the first ten gathers and then every thousandth one.
				if(count < 10 || count % 1000 == 0) System.out.println("reading gather: " + count);
				
				long ensembleTracesRead = plugin.readEnsemble(ensemble);
				
				if(count < 10 || count % 1000 == 0) System.out.println("num_gathers_read: " + count);
				
				count++;
				
				rmsWorker.process(ensemble);
				
				// Processing continues with the DataSet the worker holds as its first input, not
				// the one read above.
				ensemble = rmsWorker.getInput(0);
				
				// Empty ensembles are skipped, but their traces still count toward tracesRead and
				// progress.
				if(ensemble.getTraceCount() > 0)
				{
					count2++;
					
					if(ensembleProcessor == null)
					{
						int sampleCount = ensemble.getTrace(0).getData().getSampleCount();
						float sampleSpacing = ensemble.getTrace(0).getData().getSampleInterval();
						
						// Decided once, from the first non-empty ensemble; with a nominal spacing
						// of 4 and a file spacing of 2, the difference of 2 exceeds 0.1, so every
						// later ensemble is low-passed.
						needsLowPass = Math.abs(sampleSpacing - nominalSpacing) > 0.1f;
						
						// With a nominal spacing of 4, this is 125; 0.6 × 125 = 75, which lies
						// inside the 25..80 clamp. A spacing of 2 gives 150, which is clamped to
						// 80.
						double nyquist = (500.0f) / nominalSpacing;
						
						double filterFrequency = 0.6 * nyquist;
						
						filterFrequency = Math.max(25.0, filterFrequency);
						filterFrequency = Math.min(80.0, filterFrequency);
						
						lowPassWorker.getParameters().setInt("Length", 41);
						lowPassWorker.getParameters().setInt("PoleCount", 4);
						lowPassWorker.getParameters().setDouble("Frequency", filterFrequency);

						// Built from the first non-empty ensemble's sample count, sample interval
						// and dictionary; the boolean arguments come from units being "Meters" and
						// the dimension being "3D".
						ensembleProcessor = new PreStackImporter(importLogger, parentPath, projectName, plugin.getImportFileType(), true, sampleFrequency, sampleCount, sampleSpacing, ensemble.getDictionary(), units.equalsIgnoreCase("Meters"), dimension.equalsIgnoreCase("3D"), useGeometryCorrection, nominalSpacing);
						
						if(isMarine)
						{
							ensembleProcessor.setMarineParameters((double) marineDepth, marineReceiverIndex);
							
							if(marineShotInterval > 0)
							{
								// The counter is set to the interval here, so the first file's
								// shot number equals the interval, not 0.
								marineShotCounter = marineShotInterval;
								
								ensembleProcessor.getShotConflicts().useFixedShot = true;
								
								ensembleProcessor.getShotConflicts().fixedShotNumber = marineShotCounter;
								
								addMarineShot(marineShotCounter, file);
								
								marineShotCounter += marineShotInterval;
							}
						}
						
						if(applyBandpass)
						{
							ensembleProcessor.setBandpass((double) this.bandpassHigh, (double) this.bandpassLow);
						}
						
						if(applyTaper)
						{
							ensembleProcessor.setTaper(this.taperLength, this.taperEnd);
						}
					}
					
					// Offsets are filtered before the low-pass filter and gain, so removed traces
					// are never filtered or scaled.
					if(filterOffsets)
					{						
						applyOffsetFilter(ensemble);
					}
					
					if(needsLowPass)
					{
						lowPassWorker.process(ensemble);
					}
					
					if(applyGain)
					{
						ensemble.applyGain(gainValue);
					}
					
					// Only ensembles that still reach this point are passed on; the importer
					// itself is built above before the first one arrives.
					ensembleProcessor.addEnsemble(ensemble);
				}
				
				tracesRead += ensembleTracesRead;
				
				if(ensembleProcessor != null)
				{
					progress.setMessage(String.format("%d traces, %d shots, %d receivers", tracesRead, ensembleProcessor.getShotTable().getRowCount(), ensembleProcessor.getReceiverTable().getRowCount()));
					
					progress.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", ensembleProcessor.getShotConflicts().getConflictCount(), ensembleProcessor.getReceiverConflicts().getConflictCount()));
				}
				
				// Progress is updated after every read, even before the importer exists.
				progress.setProgress(100 * ((double) tracesRead / totalTraces));
			}
			
			System.out.println("Finishing import for file: " + file);
			
			plugin.closeDataset(file);
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
			aborted = true;
			
			try
			{
				plugin.closeDataset(file);
			}
			catch(Exception closeEx)
			{
				ErrorLogger.log(closeEx);
			}
		}
	}
	
	/**
	 * Writes one "number    label" line per recorded marine shot to MarineShotFile.txt in the
	 * project folder, and does nothing if the list is empty. Errors are only logged.
	 */
	protected void writeMarineShotFile()
	{
		try
		{
			if(marineShots.size() < 1) return;
			
			String marinePath = projectPath + "/MarineShotFile.txt";
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(marinePath));
			
			for(MarineShot shot : marineShots)
			{
				String text1 = String.format("%d    %s", shot.shotNumber, shot.shotLabel);
				
				writer.write(text1);
				writer.newLine();
			}
			
			writer.close();
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Records a marine shot in call order, which becomes the line order of the shot file.
	 */
	protected void addMarineShot(int number, String label)
	{
		try
		{
			marineShots.add(new MarineShot(number, label));
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
