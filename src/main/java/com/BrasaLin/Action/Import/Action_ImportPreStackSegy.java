/*
 * Imports a list of pre-stack SEG-Y files into a new project on disk, going by each file's trace
 * headers as decoded by a pre-stack dictionary. run2 reads the parameters in a fixed order, and
 * each reader sets name and failed when it rejects its input. It then takes one of two paths. The
 * default path reads raw trace chunks, fills in bookkeeping columns, feeds shot and receiver
 * conflict tables and writes a trace table, then saves the file lists, a geometry database, the
 * import map, the grid and a project description. With skipProjectCreation set, a lazily built
 * PreStackImporter receives RMS-processed, optionally filtered chunks instead. Both paths share
 * tracesImported and totalTraces for progress, and share importError and aborted to stop the
 * per-file loop.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.grid.Grid;
import com.PecosCore.importer.PreStackImporter;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.VersionInfo;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportPreStackSegy extends ActionBase
{
	/**
	 * One header value written over each trace, as set through addHeaderOverride; every field
	 * defaults to 1 until that call replaces it.
	 */
	public class HeaderOverride
	{
		public int startByte  = 1;
		public int byteCount  = 1;
		public int dataFormat = 1;
		public int value      = 1;
		
	}
	/**
	 * Copied onto each SegyFile only by importSegyFileWithProject, after that file's own overrides
	 * are cleared, so every file gets the same set.
	 */
	public ArrayList<HeaderOverride> headerOverrides = new ArrayList<HeaderOverride>();
	/**
	 * The argument order puts value before byteCount, which differs from the field order, so
	 * callers must match this signature rather than the class layout.
	 */
	public void addHeaderOverride(int startByte, int value, int byteCount, int dataFormat)
	{
		HeaderOverride header = new HeaderOverride();
		header.startByte = startByte;
		header.byteCount = byteCount;
		header.dataFormat = dataFormat;
		header.value = value;
		
		headerOverrides.add(header);
	}
	
	// User parameters
	protected String parentPath          = "";
	/**
	 * Read by readProjectName, which must run before readParentPath, since the existence checks
	 * there build paths from it.
	 */
	protected String projectName         = "";
	protected String projectPath         = ""; // does not include trailing slash
	protected String traceTablePath      = "";
	protected ArrayList<String> fileList = null;
	/**
	 * Holds only the files that reported themselves valid in readFileList, each already bound to
	 * the dictionary in use at that moment.
	 */
	protected ArrayList<SegyFile> segyFiles = new ArrayList<SegyFile>();

	protected String units        = "";
	protected String dimension    = "";
	/**
	 * Summed from the file headers in readFileList and never reset, so it grows if that method
	 * runs twice; it is the divisor for every progress percentage and is at least 1 once
	 * readFileList succeeds.
	 */
	protected long totalTraces    = 0;
	/**
	 * Raised per chunk by both import paths; on the project path it counts traces read before
	 * filtering, so progress can reach 100 even when filters drop traces.
	 */
	protected long tracesImported = 0;

	/**
	 * Replaced outright by presetDictionary when one is set, so readDictionary must run before
	 * readFileList binds it to the files.
	 */
	protected PreStackDictionary dictionary = new PreStackDictionary();
	public PreStackDictionary presetDictionary = null;
	
	/**
	 * Scaled by the unit factor in readUnits, applied to every chunk in writeTraceChunk and saved
	 * as GridDefinition3D.xml at the end of run2.
	 */
	protected Grid        grid          = new Grid();
	protected DataTable    shotTable      = new MemoryDataTable();
	/**
	 * Built over shotTable in openTables, fed every chunk by writeTraceChunk, and saved as
	 * ShotConflicts.xml; the receiver pair works the same way.
	 */
	protected GeometryConflicts   shotConflicts;
	protected DataTable    receiverTable  = new MemoryDataTable();
	protected GeometryConflicts   receiverConflicts;
	protected DataTable    fileTable      = new MemoryDataTable();
	protected int          fileIdColumn;
	protected int 		   fileNameColumn;
	protected int 		   fileDirColumn;
	protected DataTable    segyTable = new MemoryDataTable();
	protected int 		   segyNameColumn;
	protected int 		   segyDirColumn;
	
	/**
	 * Created from the first chunk written, so its column layout comes from that chunk; run2
	 * closes it and then clears it after the load loop.
	 */
	protected TraceTable traceWriter;
	
	/**
	 * Sum of the counts returned by traceWriter.write, recorded as TraceCount in the project
	 * description.
	 */
	protected long traceCount = 0;
	/**
	 * Seeded with the opposite extremes so the first channel seen sets both bounds; if no chunk
	 * has a Channel column, the extremes themselves are written out as ChannelMax and ChannelMin.
	 */
	protected int channelMax  = Integer.MIN_VALUE;
	protected int channelMin  = Integer.MAX_VALUE;
	
	
	/**
	 * Pre-incremented in importSegyFile before each file is recorded, and stamped as FileID on
	 * every trace of that file by writeTraceChunk.
	 */
	protected int fileCounter       = 999; // start at 1000
	protected long traceCountDefault = 999;

	public boolean useCoordinates = true;
	public boolean applyCoordinateFilter = false;
	public int coordinateMode = 2;
	public boolean skipProjectCreation = false;
	public boolean flatGeometry = false;
	public float sampleRate = 2000;
	public float receiverSpacing = 4f;
	
	/**
	 * Decided once when projectCreator is built, by comparing the first trace's sample step with
	 * receiverSpacing.
	 */
	protected boolean needsLowPass = false;


	// user-settable options
	public boolean applySensorFilter = false;
	/**
	 * Bounds used by filterSensorRange, both inclusive.
	 */
	public int sensorMin = 0;
	public int sensorMax = 50000;
	public boolean applyOffsetFilter = false;
	/**
	 * Bounds used by filterOffsetRange, both inclusive and in the same units as the Easting and
	 * Northing headers.
	 */
	public double minOffset = 0;
	public double maxOffset = 100000;
	public boolean marineMode = false;
	public float shotSpacing = 25;
	public int firstShotIndex = 0;	
	/**
	 * When positive in marine mode, each file gets its own block of this many shot numbers, and a
	 * marker file is written at the end of importSegyFiles.
	 */
	public int shotsPerFile = 0;
	/**
	 * Next shot number to hand out; it advances by shotsPerFile for each file, starting from
	 * shotsPerFile itself.
	 */
	public int currentShotOffset = 0;
	public boolean hasRangeFilter = false;
	public float rangeMin = 5000;
	public float rangeMax = 200;
	public boolean hasGridFilter = false;
	public float gridMin = 100;
	public float gridMax = 10;
	
	
	/**
	 * Only sets inherited fields; every parameter is read later, in run2.
	 */
	public Action_ImportPreStackSegy()
	{
		errorText = "Import Pre-stack SEG-Y files";
		
		bufferSize = 1024;
	}
	
	/**
	 * Nothing happens here; run2 reads the parameters itself.
	 */
	@Override
	protected void onAfterLoad()
	{
	}
	
	/**
	 * On any failure this stores the message in name and marks the action failed, like the other
	 * read steps. Callers return false at once.
	 */
	protected boolean openTables()
	{
		// Must run after projectPath is set, because traceTablePath is derived from it, and before
		// importSegyFile, which uses the column indices and conflict objects created here.
		try 
		{
			
			// OPEN THE FILE TABLE
			fileTable.setName("FileList");
			fileIdColumn    = fileTable.addColumn("FileID", DataType.Int);
			fileNameColumn = fileTable.addColumn("Name", DataType.Text);
			fileDirColumn = fileTable.addColumn("Directory", DataType.Text);
			
			// OPEN THE SEGY FILE TABLE
			segyTable.setName("SegyList");
			segyNameColumn = segyTable.addColumn("Name", DataType.Text);
			segyDirColumn = segyTable.addColumn("Directory", DataType.Text);
			
			
			traceTablePath = FileUtils.combine(projectPath, "TraceTable");
			// OPEN THE RECEIVER GEOMETRY TABLE
			receiverTable.setName("Receiver");
			// The receiver conflicts receive the marine settings, while the shot conflicts are
			// created with none.
			receiverConflicts = new GeometryConflicts(receiverTable);
			
			receiverConflicts.marineMode = marineMode;
			receiverConflicts.shotSpacing = shotSpacing;

			// OPEN THE SHOT GEOMETRY TABLE
			shotTable.setName("Shot");
			shotConflicts = new GeometryConflicts(shotTable);
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Fails only when the parameter is absent; any value other than 3D, in any letter case, is
	 * stored as 2D.
	 */
	protected boolean readDimension()
	{
		try 
		{
			if (!parameters.contains("Dimension"))
			{
				name = "Dimension not specified";
				failed = true;
				return false;
			}

			dimension = parameters.getString("Dimension");
			if (!dimension.equalsIgnoreCase("3D"))
			{
				dimension = "2D";
			}

			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Fails only when the parameter is absent; any value other than Feet, in any letter case,
	 * becomes Meters, so later equalsIgnoreCase checks see only these two words.
	 */
	protected boolean readUnits()
	{
		try 
		{
			if (!parameters.contains("Units"))
			{
				name = "Units not specified";
				failed = true;
				return false;
			}
			
			units = parameters.getString("Units");
			if (!units.equalsIgnoreCase("Feet"))
			{
				units = "Meters";
			}
			
			// The same factor scales both grid axes.
			double unitScale = ColumnNames.getUnitFactor(units);
			grid.setScale(unitScale, unitScale);
		
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Files that fail to open as valid SEG-Y are skipped without a message; the method fails only
	 * when the valid files together report fewer than one trace.
	 */
	protected boolean readFileList()
	{
		try 
		{
			if (!parameters.hasList("FileList"))
			{
				name = "SEG-Y file list not specified";
				failed = true;
				return false;
			}

			fileList = parameters.getList("FileList");
			for (String fileName : fileList)
			{
				SegyFile segyFile = new SegyFile();
				segyFile.open(fileName);
				if (segyFile.isValid())
				{
					// assume the trace counts are correct in the header
					segyFile.setDictionary(dictionary);
					segyFiles.add(segyFile);
					// The total comes from each file header's trace count, not from the file
					// length.
					totalTraces += segyFile.traceCount();
				}
			}
		
			if (totalTraces < 1)
			{
				name = "No valid SEG-Y files specified";
				failed = true;
				return false;
			}
		
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Requires projectName to be read already; it rejects the run if either the plain project
	 * directory or the .xtref path already exists, so an import never writes into an existing
	 * project.
	 */
	protected boolean readParentPath()
	{
		try 
		{
			if (!parameters.contains("ParentPath"))
			{
				name = "Parent path not specified";
				failed = true;
				return false;
			}

			parentPath = parameters.getString("ParentPath");
		
			if (!FileUtils.exists(parentPath))
			{
				name = "Parent path not valid";
				failed = true;
				return false;
			}
		
			String projectDir = parentPath + "/" + projectName;
			// run2 recomputes this with FileUtils.combine before openTables, so the value set here
			// serves only the existence check.
			projectPath = parentPath + "/" + projectName + ".xtref";
			if (FileUtils.exists(projectDir))
			{
				name = "Project path already exists";
				failed = true;
				return false;
			}
			
			if (FileUtils.exists(projectPath))
			{
				name = "Project path already exists";
				failed = true;
				return false;
			}
			return true;
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * A preset dictionary takes precedence, and the DictionaryFile parameter is then not required;
	 * either source must still pass the pre-stack check.
	 */
	protected boolean readDictionary()
	{
		try 
		{
			if (presetDictionary != null)
			{
				dictionary = presetDictionary;
			} else
			{
				if (!parameters.contains("DictionaryFile"))
				{
					name = "Dictionary file name not specified";
					failed = true;
					return false;
				}

				String dictionaryFile = parameters.getString("DictionaryFile");

				dictionary.load(dictionaryFile);
				if (!dictionary.isValid())
				{
					name = "Dictionary name not valid";
					failed = true;
					return false;
				}
			}
		
			if (!dictionary.isPreStack())
			{
				name = "Not a valid pre-stack dictionary";
				failed = true;
				return false;
			}
			
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * A name of one character or none is rejected as well as a missing one.
	 */
	protected boolean readProjectName()
	{
		try 
		{
			if (!parameters.contains("ProjectName"))
			{
				name = "ProjectName not specified";
				failed = true;
				return false;
			}

			projectName = parameters.getString("ProjectName");
		
			if (projectName.length() <= 1)
			{
				name = "m_projectName name not valid";
				failed = true;
				return false;
			}
		
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	/**
	 * Stays null until the first file yields a non-empty chunk in importSegyFileWithProject, which
	 * builds it from that chunk's trace axis and header definition.
	 */
	protected PreStackImporter projectCreator = null;
	
	/**
	 * The skip-project path: openTables is never called here, so the segy list columns are added
	 * at the start. Files are imported in order, stopping on abort or at the first file that
	 * records importError. Then the segy list is saved, projectCreator is finished, and the marine
	 * shot file is written when needed.
	 */
	public boolean importSegyFiles(ProgressListener listener)
	{
		try 
		{
			segyTable.setName("SegyList");
			segyNameColumn = segyTable.addColumn("Name", DataType.Text);
			segyDirColumn = segyTable.addColumn("Directory", DataType.Text);

			Logger logger = ColumnNames.createLogger(FileUtils.normalizePath(parentPath), "segy_import");

			for (SegyFile segyFile : segyFiles)
			{
				if(aborted)
					break;

				logger.info("Begin importing " + segyFile.path());
				importSegyFileWithProject(segyFile, listener, logger);
				
				if (importError != null)
				{
					name = importError.getMessage();
					failed = true;
					return false;
				}
			}
			System.out.println("work_compressed, after importFile_Compressed");
			logger.info("Finished importing segy files, save segy table");

			segyTable.save(projectPath);
			logger.info("Finished importing segy files, saved segy table");
			System.out.println("work_compressed, after m_segyTable.saveToPath");

			projectCreator.finish();
			logger.info("Finished importing segy files, called m_pc.done()");
			System.out.println("work_compressed, after m_pc.done();");

			// The marker file is written only with per-file shot blocks in marine mode, matching
			// the condition under which markers are recorded.
			if (marineMode && shotsPerFile > 0)
			{
				// create and save the shot file
				writeMarineShotFile();
			}

			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			// On this path an exception is logged and turned into false without touching name or
			// failed.
			return false;
		}
	}


	
	/**
	 * Parameter readers run in an order that matters: units set the grid scale, the dictionary
	 * must be settled before files are bound to it, and the project name must precede the
	 * parent-path checks. Any reader's failure ends the run with its message already in name.
	 */
	@Override
	public boolean run2(ProgressListener listener)
	{
		try 
		{
			String driverName = "SQLITE";
			
			if (!readUnits())
				return false;
			
			if (!readDimension())
				return false;

			if (!readDictionary())
				return false;
			
			if (!readFileList())
				return false;
			
			if (!readProjectName())
				return false;
			
			if (!readParentPath())
				return false;
			
			// The skip-project path returns here and creates none of the tables or files written
			// below.
			if (skipProjectCreation)
			{
				return importSegyFiles(listener);
			}
			
			// open the three geometry tables
			String projectFileName = projectName + ".xtref";
			projectPath = FileUtils.combine(parentPath, projectFileName);
			
			if (!openTables())
				return false;
			
			// LOAD DATA
			for (SegyFile segyFile : segyFiles)
			{
				// The first failed file stops the loop, and the remaining files are not read.
				if (aborted || importError != null)
					break;
				
				importSegyFile(segyFile, listener);
			}
	
			// finished writing traces
			traceWriter.close((Logger)null);
			
			// On a halt or a failed file the partly written project is deleted after the trace
			// writer is closed, so no open handle remains.
			if (aborted || importError != null)
			{
				// projectPath is the .xtref path set just above, so this deletion removes what
				// this run wrote there.
				FileUtils.deleteDirectory(projectPath);
				name = (importError != null) ? importError.getMessage() : "Import halted";
				failed = true;
				return false;
			}

			// Clearing the reference after close makes writeTraceChunk build a new writer if it is
			// called again.
			traceWriter = null; 
			
			// build trace table indices
			listener.setMessage("Creating trace table indices");
			// Constructed only for its effect on the trace table at traceTablePath; the progress
			// message names this step as building the trace table indices.
			new PickDataStore.HeaderDefinitions(traceTablePath);

			// WRITE THE TABLES
			listener.setMessage("Save tables");
			
			// The geometry database goes under projectPath/Versions/Default, while the file and
			// segy lists are saved at the project root.
			String defaultVersionPath = FileUtils.combine(FileUtils.combine(projectPath, "Versions"), "Default");
			
			fileTable.save(projectPath);
			segyTable.save(projectPath); 

			
			// Use Database class to write shot/receiver/file tables
			String geometryDatabaseFile = defaultVersionPath + "/geometry.db";
			// The same driver name is recorded in the project description, so the database and the
			// description agree.
			Database database = DatabaseHelper.open(driverName, false, geometryDatabaseFile);
			
			long ms1, ms2;
			ms1 = System.currentTimeMillis();
			database.createDatabaseTable(shotTable);
			database.appendTable(shotTable, 0);
			database.createDatabaseTable(receiverTable);
			database.appendTable(receiverTable, 0);
			database.createDatabaseTable(fileTable);
			database.appendTable(fileTable, 0);
			ms2 = System.currentTimeMillis();
			System.out.println("stuff into disk database = " + Long.toString(ms2 - ms1));
			
			// add killed columns to the shot and receiver tables
			String killedColumn = "Killed";
			database.addColumnIfMissing("Shot", killedColumn, DataType.Bool);
			// Every imported shot and receiver starts out not killed.
			database.executeUpdate(String.format("UPDATE Shot Set %s = FALSE", killedColumn));

			database.addColumnIfMissing("Receiver", killedColumn, DataType.Bool);
			database.executeUpdate(String.format("UPDATE Receiver Set %s = FALSE", killedColumn));

			// keep copies of the original coordinates
			database.addColumnIfMissing("Shot", "InitialElevation", DataType.Double);
			// Each Initial column copies the coordinate as imported, so later edits to Easting,
			// Northing or Elevation leave the original values in the database.
			database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
			database.addColumnIfMissing("Shot", "InitialEasting", DataType.Double);
			database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
			database.addColumnIfMissing("Shot", "InitialNorthing", DataType.Double);
			database.executeUpdate(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
			
			database.addColumnIfMissing("Receiver", "InitialElevation", DataType.Double);
			database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
			database.addColumnIfMissing("Receiver", "InitialEasting", DataType.Double);
			database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
			database.addColumnIfMissing("Receiver", "InitialNorthing", DataType.Double);
			database.executeUpdate(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
			database.close();

			// write importMap and grid definition
			String importMapPath = projectPath + "/ImportMap." + PreStackDictionary.FILE_EXTENSION;
			// The dictionary is saved under the project, and that path is stored as DictionaryFile
			// in the description, so the project points to its own copy rather than the user's
			// file.
			dictionary.save(importMapPath);
			
			String gridTransformPath = projectPath + "/GridDefinition3D.xml";
			grid.save(gridTransformPath);

			
			// WRITE THE PROJECT DEFINITION FILE
			ParamFile paramFile = new ParamFile();
			String nowString = new Date().toString();
			paramFile.setString("DriverName", driverName);
			paramFile.setString("Units", units);
			paramFile.setString("Dimension", dimension);
			paramFile.setBoolean("HasSeismic", true);
			paramFile.setBoolean("HasShots", true);
			paramFile.setBoolean("HasReceivers", true);
			// Counts are the rows gathered in the in-memory geometry tables during the load loop.
			paramFile.setInt("ShotCount", shotTable.getRowCount());
			paramFile.setInt("ReceiverCount", receiverTable.getRowCount());
			paramFile.setLong("TraceCount", traceCount);
			paramFile.setString("Origin", "SEGY");

			// Put the import map file location into the description file
			paramFile.setString("DictionaryFile", importMapPath);
			
			paramFile.setString("DateCreated", nowString);
			paramFile.setString("DateLastOpened", nowString);
			paramFile.setString("DateCreated", nowString);
			paramFile.setString("VersionCreated", VersionInfo.getCurrent().getVersion());

			// write non-standard, but useful key/value pairs for a custom importer
			paramFile.setInt("ChannelMax", channelMax);
			paramFile.setInt("ChannelMin", channelMin);

			paramFile.save(projectPath + "/ProjectDescription.xml");
			
			String shotConflictsPath = projectPath + "/ShotConflicts.xml";
			shotConflicts.save(shotConflictsPath);
			
			String receiverConflictsPath = projectPath + "/ReceiverConflicts.xml";
			receiverConflicts.save(receiverConflictsPath);
			
			return true;
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	// track the minimum and maximum channel numbers
	protected void scanChannelRange(DataSet dataSet)
	{
		try 
		{
			// Chunks without a Channel column leave the running bounds unchanged.
			if (!dataSet.definition().hasColumn("Trace", "Channel"))
				return;
			
			int channelCol = dataSet.definition().columnIndex("Trace", "Channel");
			for (int tr = 0; tr < dataSet.size(); ++tr)
			{
				int channel = dataSet.trace(tr).headers().getInt(channelCol);
				channelMax = Math.max(channelMax, channel);
				channelMin = Math.min(channelMin, channel);
			}
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Prints FileID and IndexInFile for each trace whose FFID is exactly 2, and prints nothing
	 * when there is no Shot FFID column.
	 */
	protected void logShotFfid(DataSet dataSet, int before)
	{
		try 
		{
			if (!dataSet.definition().hasColumn("Shot", "FFID"))
				return;
			
			int ffidCol = dataSet.definition().columnIndex("Shot", "FFID");
			int fileIdCol = dataSet.definition().columnIndex("Trace", "FileID");
			int indexCol = dataSet.definition().columnIndex("Trace", "IndexInFile");
			
			for (int tr = 0; tr < dataSet.size(); ++tr)
			{
				
				int ffid = dataSet.trace(tr).headers().getInt(ffidCol);
				int fileId = dataSet.trace(tr).headers().getInt(fileIdCol);
				long traceIndex = dataSet.trace(tr).headers().getInt(indexCol);
				
				if (ffid == 2)
				{
					String ss = String.format("FFID = %d, FileID = %d,  IndexInFile = %d", ffid, fileId, traceIndex);
					System.out.println(ss);
					
				}
				
			}
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Takes one decoded chunk and resets its bookkeeping headers. FileID gets the current
	 * fileCounter, and IndexInFile is seeded from firstTraceIndex with a step of 1L. The chunk
	 * then goes to both conflict trackers and receives the pick columns with a fill value of -9999
	 * where missing. Finally the grid is applied and the chunk is written. Adding the columns on
	 * every chunk keeps each chunk matching the layout the writer took from the first one.
	 */
	protected void writeTraceChunk(long firstTraceIndex, DataSet dataSet)
	{
		try 
		{
			scanChannelRange(dataSet);
			
			// Initialize flags, FileID, trace index and killed
			EnsembleUtil.fillColumn(dataSet, "Trace", "Flags", 0, 0, 0);
			EnsembleUtil.fillColumn(dataSet, "Trace", "FileID", 0, fileCounter, 0);
			EnsembleUtil.fillColumn(dataSet, "Trace", "IndexInFile", 0, firstTraceIndex, 1L);
			EnsembleUtil.fillColumn(dataSet, "Trace", "Killed", 0, 0, 0);
			
			// Geometry conflicts are gathered after the bookkeeping columns are filled, so each
			// trace reaches them carrying its file and index.
			shotConflicts.addEnsemble(dataSet);
			receiverConflicts.addEnsemble(dataSet);
			
			// add fillable columns if they do not exist
			if (!dictionary.hasColumn("Trace", "FBP_User"))
			{
				EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_User", -9999.0f);
			}
			if (!dataSet.definition().hasColumn("Trace", "FBP_User"))
			{
				EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_User", -9999.0f);
			}
			
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_Back1", -9999.0f);
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_Back2", -9999.0f);
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_Back3", -9999.0f);
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_PickPredDT", -9999.0f);
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_PickPredVNS", -9999.0f);

			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_AMP", -9999.0f);

			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_PickT", -9999.0f);
			EnsembleUtil.ensureColumn(dataSet, "Trace", "FBP_TAP", -9999.0f);

			// The grid is applied after the columns are completed and before writing, so the
			// stored traces carry grid values.
			EnsembleUtil.applyGrid(dataSet, grid);
			
			if (traceWriter == null)
			{
				traceWriter = new TraceTable(traceTablePath, "Trace", dataSet, 6);
			}

			int traceCountTemp = traceWriter.write(dataSet);
			traceCount += traceCountTemp;
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
			// Rethrown so that importSegyFile records it as importError, which makes run2 stop and
			// delete the partial project.
			throw new RuntimeException(ex);
		}
	}
	
	public boolean extraOption = false;
	
	/**
	 * Set by either import method when a file fails; the loops in run2 and importSegyFiles check
	 * it after each file.
	 */
	private Exception importError = null;
	
	/**
	 * Records the file in both list tables, then reads it in chunks of 2000 fixed-size traces.
	 * Each trace's headers are decoded with the dictionary into a reused DataSet, and every chunk
	 * goes to writeTraceChunk. Errors are caught here and stored in importError instead of being
	 * thrown.
	 */
	protected void importSegyFile(SegyFile segyFile, ProgressListener listener)
	{
		try 
		{
			if(aborted)
				return;
			
			String fileName = FileUtils.normalizePath(segyFile.path());
			File file = new File(fileName);
			// increment the internal file counter
			++fileCounter;

			// save the file info
			int row = fileTable.addRow();
			fileTable.setValue(row, fileIdColumn, fileCounter);
			fileTable.setValue(row, fileNameColumn, file.getName());
			fileTable.setValue(row, fileDirColumn, file.getParent());
			
			// Save the SEGY file info
			row = segyTable.addRow();
			segyTable.setValue(row, segyNameColumn, file.getName());
			segyTable.setValue(row, segyDirColumn, file.getParent());
			
			// import the SEG-Y file traces into the dataset
			DataSet dataSet = new DataSet();
			dictionary.applyTo(dataSet.definition());
			
			dataSet.definition().addColumn("Trace", "FileID", DataType.Int);
			
			// With 4500 traces the chunks cover traces 0-1999, 2000-3999 and 4000-4499, the last
			// being clamped to 500 by endTrace.
			int chunkSize = 2000;
			int traceBytes = segyFile.traceSize();
			// Sized for a full chunk, so the shorter last chunk also fits.
			ByteBuffer buffer = BufferFactory.allocate(0, chunkSize * traceBytes);
			buffer.order(segyFile.getFormat().byteOrder);
			
			RandomAccessFile stream = new RandomAccessFile(segyFile.path(), "r");
			for (long startTrace=0; startTrace < segyFile.traceCount() && !aborted; startTrace += chunkSize)
			{
				long endTrace = startTrace + chunkSize - 1;
				endTrace = Math.min(endTrace, segyFile.traceCount() - 1);
				
				long traceCount64 = endTrace - startTrace + 1;
				
				if (traceCount64 > Integer.MAX_VALUE)
					throw new Exception("importFile(): trace import: chunk size too large!");
				
				int traceCount = (int) traceCount64;
				dataSet.clear(false);
				
				if (traceCount >= 1)
				{
					// skip the 3600 byte file header
					stream.seek(3600 + startTrace * traceBytes);
					
					// do the read
					int chunkBytes = traceCount * segyFile.traceSize();
					// Reads whole traces into the buffer; the decode below then indexes into it at
					// tr * traceSize.
					stream.read(buffer.array(), 0, chunkBytes);
					
					for (int tr=0; tr<traceCount; ++tr)
					{
						Trace trace = dataSet.addTrace();
						int streamPos = tr * segyFile.traceSize();
						
						// Only headers are decoded here; each trace starts at its own multiple of
						// the trace size within the buffer.
						dictionary.decode(buffer, streamPos, trace.headers());
					}
				
					// *************** WRITE THE TRACES ****************
					writeTraceChunk(startTrace, dataSet);
				}

				// Counts the traces decoded in this chunk, so progress advances by whole chunks.
				tracesImported += dataSet.size();
				listener.setMessage(String.format("%d traces, %d shots, %d receivers", tracesImported, shotTable.getRowCount(), receiverTable.getRowCount()));
				listener.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", shotConflicts.getConflictCount(), receiverConflicts.getConflictCount()));
				
				// totalTraces is at least 1 after readFileList, so the division is defined; for
				// example 2000 of 8000 traces gives 25.
				double progress = 100 * (double) tracesImported / (double) totalTraces;
				listener.setProgress(progress);
				
			}
			stream.close();
			System.out.println(String.format("%d traces, %d shots, %d receivers", tracesImported, shotTable.getRowCount(), receiverTable.getRowCount()));

			System.gc();
			
		} catch (Exception ex)  
		{
			ErrorLogger.log(ex);
			// The file is abandoned at the failing chunk, and the caller's loop stops on the
			// stored error.
			importError = ex;
		}	
	}

	/**
	 * Drops traces whose shot-to-receiver distance lies outside [minOffset, maxOffset]; the
	 * dataset is left unchanged unless all four coordinate columns exist.
	 */
	public void filterOffsetRange(DataSet dataSet)
	{
		try 
		{
			boolean hasOffsets = false;
			
			hasOffsets = hasOffsets || (dataSet.definition().hasColumn("Shot", "Easting") && dataSet.definition().hasColumn("Shot", "Northing") &&
					dataSet.definition().hasColumn("Receiver", "Easting") && dataSet.definition().hasColumn("Receiver", "Northing"));

			if (!hasOffsets)
				return;
			
			int shotXCol  = dataSet.definition().columnIndex("Shot", "Easting");
			int shotYCol  = dataSet.definition().columnIndex("Shot", "Northing");
			int recXCol   = dataSet.definition().columnIndex("Receiver", "Easting");
			int recYCol   = dataSet.definition().columnIndex("Receiver", "Northing");
			
			// Walks backwards so that removing a trace never shifts the traces not yet visited.
			for (int tr=dataSet.size() - 1; tr >= 0; --tr)
			{
				Trace trace = dataSet.trace(tr);
				double shotX = trace.headers().getDouble(shotXCol);
				double shotY = trace.headers().getDouble(shotYCol);
				double recX  = trace.headers().getDouble(recXCol);
				double recY  = trace.headers().getDouble(recYCol);
				
				double xx = recX - shotX;
				double yy = recY - shotY;
				// The tiny addend keeps the square-root argument above zero; a shot at (0,0) with
				// a receiver at (300,400) gives an offset of 500.
				double offset = Math.sqrt(1e-30 + xx*xx + yy*yy);

				boolean keepIt = true;
				if (offset < minOffset || offset > maxOffset)
				{
					keepIt = false;
				}
				
				if (!keepIt)
				{
					dataSet.removeTrace(tr);
				}
					
			}
		} catch (Exception ex) 
		{
			// Errors are only logged, so a failure leaves the traces removed up to that point and
			// still returns normally.
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Drops traces whose Receiver Sensor value lies outside [sensorMin, sensorMax], walking
	 * backwards for the same reason as the offset filter; chunks without that column pass through
	 * unchanged.
	 */
	public void filterSensorRange(DataSet dataSet)
	{
		try 
		{
			if (!dataSet.definition().hasColumn("Receiver", "Sensor"))
				return;
			
			int sensorCol  = dataSet.definition().columnIndex("Receiver", "Sensor");
			
			for (int tr=dataSet.size() - 1; tr >= 0; --tr)
			{
				Trace trace = dataSet.trace(tr);
				int sensor = trace.headers().getInt(sensorCol);
				
				boolean keepIt = (sensor >= sensorMin && sensor <= sensorMax);
				if (!keepIt)
				{
					dataSet.removeTrace(tr);
				}
				
			}
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}

	}

	/**
	 * Configured once when projectCreator is built, with length 41, 4 poles and a frequency
	 * derived from receiverSpacing, and used only when needsLowPass is set.
	 */
	protected EnsembleWorker_ButterworthLowPass lowPassFilter =
		 new EnsembleWorker_ButterworthLowPass();
	
	/**
	 * Pairs a starting shot number with the file path it was assigned to, for the marine shot
	 * file.
	 */
	protected class ShotMarker
	{
		public ShotMarker(int shotFfid, String shotLabel)
		{
			ffid = shotFfid;
			label = shotLabel;
		}
		public int ffid = 0;
		public String label = "";
	}
	
	protected void addShotMarker(int ffid, String label)
	{
		shotMarkers.add(new ShotMarker(ffid, label));
	}
	protected ArrayList<ShotMarker> shotMarkers = new ArrayList<ShotMarker>();
	
	/**
	 * Writes one line per marker, the shot number and then the file path, to MarineShotFile.txt
	 * under projectPath; with no markers no file is created, and write errors are only logged.
	 */
	protected void writeMarineShotFile()
	{
		try 
		{
			if (shotMarkers.size() < 1)
				return;

			String filePath = projectPath + "/MarineShotFile.txt";
			BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));

			for (ShotMarker marker : shotMarkers)
			{
				String ss = String.format("%d    %s", marker.ffid, marker.label);
				writer.write(ss);
				writer.newLine();
			}
			
			writer.close();
			
		} catch (Exception ex) 
		{
			ErrorLogger.log(ex);
		}
		
	}

	
	/**
	 * Every chunk on the project-creation path passes through this worker, and its output replaces
	 * the chunk before any filtering.
	 */
	protected EnsembleWorker_RMS rmsWorker = new EnsembleWorker_RMS();

	/**
	 * The skip-project path for one file. It applies the header overrides and reads the file in
	 * chunks of 50000 trace indices. Each chunk goes through RMS processing, the enabled offset,
	 * sensor, low-pass and gain steps, and then projectCreator.process. The first non-empty chunk
	 * of the whole run also builds and configures projectCreator. Failures are logged and stored
	 * in importError.
	 */
	protected void importSegyFileWithProject(SegyFile segyFile, ProgressListener listener, Logger logger)
	{
		try 
		{
			if (aborted)
				return;
			
			// save the file info
			String fileName = FileUtils.normalizePath(segyFile.path());
			File file = new File(fileName);
			int row = segyTable.addRow();
			segyTable.setValue(row, segyNameColumn, file.getName());
			segyTable.setValue(row, segyDirColumn, file.getParent());

			// Rebinding here means a dictionary replaced after readFileList still applies to every
			// file.
			segyFile.setDictionary(dictionary);
			
			// clear all previously loaded headers
			segyFile.headerOverrides.clear();
			
			// load header overrides
			for (HeaderOverride override : headerOverrides)
			{
				segyFile.addHeaderOverride(override.startByte, override.value, override.byteCount, override.dataFormat);
			}
			
			DataSet dataSet = new DataSet();
			
			// read in chunks
			long traceIndex = 0;
			int chunkSize = 50000;
			long[] traceIndices = new long[chunkSize];
			long fileTracesRead = 0;

			// record the marine shot offset for this file
			if (projectCreator != null)
			{
				// For the second and later files the shot block is assigned here, before reading;
				// the first file gets its block where projectCreator is built.
				if (marineMode && shotsPerFile > 0)
				{
					addShotMarker(currentShotOffset, segyFile.path());
					projectCreator.shotConflicts().nextNumber = currentShotOffset;
					currentShotOffset += shotsPerFile;
				}
			}
			
			int chunksRead = 0;
			// Stops on abort between chunks; any chunks already processed stay in projectCreator.
			for (; traceIndex < segyFile.traceCount() && !aborted; traceIndex += chunkSize)
			{
				// The collection runs every 10 chunks, which is 500000 traces.
				++chunksRead;
				
				// GC every 10 loops
				if ((chunksRead % 10) == 0)
				{
					System.gc();
					System.gc();
					System.gc();
					System.gc();
				}
				
				// build the trace indices of this chunk and count the ones inside the file
				long readThisLoop = 0;
				// The index array always has 50000 entries, and only the in-file ones are counted.
				// A file of 120000 traces runs chunks starting at 0, 50000 and 100000, and the
				// last counts 20000.
				for (int ii=0; ii<traceIndices.length; ++ii)
				{
					traceIndices[ii] = traceIndex + ii;
					if (traceIndices[ii] < segyFile.traceCount())
						++readThisLoop;
				}
				
				dataSet.clear(false);
				
				segyFile.readTraces(dataSet, traceIndices, traceIndices.length, true, true);
				
				rmsWorker.process(dataSet);
				// The worker's first output replaces the local dataSet, so everything below acts
				// on the RMS output.
				dataSet = rmsWorker.getOutput(0);

				if (dataSet.size() >= 1)
				{
					int n1 = dataSet.size();
					
					// creates on very first time through here
					if (projectCreator == null)
					{
						// The project's sample count and sample step come from the first trace of
						// the first non-empty chunk.
						Trace trace = dataSet.trace(0);
						int nz = trace.axis().count();
						float dz = trace.axis().step();
					
						// For example, a step of 4 with a spacing of 4 needs no filter, while a
						// step of 2 does.
						needsLowPass = Math.abs(dz - receiverSpacing) > 0.1f;
						
						// Decide lowpass frequency
						double frequency = 500.0 / receiverSpacing;
						// The cutoff is 500 divided by the spacing, scaled by 0.6 and then kept
						// between 25 and 80. A spacing of 4 gives 125, then 75, so 75; a spacing
						// of 25 gives 20, then 12, raised to 25.
						frequency = Math.max(0.6 * frequency, 25);
						frequency = Math.min(frequency, 80);
						
						lowPassFilter.setLength(41);
						lowPassFilter.setPoleCount(4);
						lowPassFilter.setFrequency(frequency);

						// The units and dimension flags rely on readUnits and readDimension having
						// reduced those strings to Meters or Feet and 3D or 2D.
						projectCreator = new PreStackImporter(logger, parentPath, projectName, "SEGY",
								true, sampleRate, nz, dz, dataSet.definition(), 
								units.equalsIgnoreCase("Meters"), 
								dimension.equalsIgnoreCase("3D"),
								flatGeometry,
								receiverSpacing);
						
						logger.info("Created ProjectCreator");

						if (marineMode)
						{
							projectCreator.setMarineGeometry((double) shotSpacing, firstShotIndex);
							
							if (shotsPerFile > 0)
							{
								// The first file's block starts at shotsPerFile, not zero. With
								// 100 shots per file the markers read 100, 200, 300 for three
								// files.
								currentShotOffset = shotsPerFile;
								projectCreator.shotConflicts().renumber = true;
								projectCreator.shotConflicts().nextNumber = currentShotOffset;	

								addShotMarker(currentShotOffset, segyFile.path());
								currentShotOffset += shotsPerFile;
							}
						}
						
						if (hasRangeFilter)
						{
							// The range bounds go to setBandpass and the grid bounds to setTaper
							// exactly as set, with no ordering check here.
							projectCreator.setBandpass((double) rangeMin, (double) rangeMax);
						}
						
						if (hasGridFilter)
						{
							projectCreator.setTaper(gridMin, gridMax);
						}
					}
				
					
					if (applyOffsetFilter)
					{
						filterOffsetRange(dataSet);
					}
					
					if (applySensorFilter)
					{
						filterSensorRange(dataSet);
					}
					
					if (needsLowPass)
					{
						lowPassFilter.process(dataSet);
					}
					
					if (applyCoordinateFilter)
					{
						dataSet.applyGain(coordinateMode);
					}

					// Taken after the filters, so fileTracesRead counts the traces actually passed
					// on.
					n1 = dataSet.size();
					fileTracesRead += n1;
					
					projectCreator.process(dataSet);
				}
				
				// Uses the pre-filter count, so the progress figure tracks file position rather
				// than traces kept.
				tracesImported += readThisLoop;
				if (projectCreator != null)
				{
					listener.setMessage(String.format("%d traces, %d shots, %d receivers", 
							tracesImported, 
							projectCreator.shots().getRowCount(), 
							projectCreator.receivers().getRowCount()));
					
					listener.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", 
							projectCreator.shotConflicts().count(), 
							projectCreator.receiverConflicts().count()));
				}
				
   		    	// The 100.0 factor forces floating-point division.
   		    	listener.setProgress(100.0 * tracesImported / totalTraces);
			}

			
			String logMessage = "Finished segy file: ";
			
			if (projectCreator != null)
			{
				logMessage += String.format("   %d traces, %d shots, %d receivers", 
						tracesImported, 
						projectCreator.shots().getRowCount(), 
						projectCreator.receivers().getRowCount());
				logMessage += String.format("    Geometry conflicts: %d shot, %d receiver", 
						projectCreator.shotConflicts().count(), 
						projectCreator.receiverConflicts().count());
			}
			logger.info(logMessage);
			System.gc();
		} catch (Exception ex)  
		{
			ErrorLogger.log(ex);
			logger.severe(ex.getMessage());
			// The stored error makes importSegyFiles stop and report its message.
			importError = ex;
		}
	}
	
} // end class
