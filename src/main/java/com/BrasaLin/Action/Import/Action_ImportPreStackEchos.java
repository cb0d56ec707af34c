/*
 * Imports pre-stack seismic traces from the files of an Echos survey into a new project on disk.
 * run2 reads and checks the action's parameters in a fixed order, then either streams each
 * selected trace file through a PreStackImporter in chunks of 2000 traces, or writes the project's
 * geometry tables, SQLite database, grid, dictionary path and description files. Counters, channel
 * range, shot and receiver tables, the lazily created importer and the marine shot list are
 * instance state shared across these steps, so one instance serves a single run.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.grid.Grid;
import com.PecosCore.importer.PreStackImporter;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Echos.XtParadigmTraceFile;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.definition.EchosDictTableModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportPreStackEchos extends ActionBase
{
	
	/**
	 * One numbered range of indices: a start index, an origin, how many entries it holds and the
	 * step between them, all defaulting to 1.
	 */
	public class IndexRange
	{
		public int index    =   1;
		public int count    =   1;
		public int step     =   1;
		public int origin   =   1;
	
	};
	
	/**
	 * Filled only through addRange.
	 */
	public ArrayList<IndexRange>  ranges = new ArrayList<IndexRange>() ;
	
	/**
	 * The parameter order (index, origin, count, step) differs from the field order, so callers
	 * must pass origin second.
	 */
	public void addRange(int index, int origin, int count, int step)
	{
		IndexRange range = new IndexRange();
		
		range.index     =   index;
		range.count     =   count;
		range.step      =   step;
		range.origin    =   origin;
		
		ranges.add(range);
	
	}	
	
	
	protected String  parentPath            =   "";
	protected String  projectName        =   "";
	protected String  projectFilePath       =   "";
	/**
	 * Set by initTables to a "TraceTable" entry under projectFilePath.
	 */
	protected String  traceTablePath        =   "";  // file path
	
	/**
	 * Filled by readFileList: the raw list strings, then the parsed indices and the opened trace
	 * files, all in the same order.
	 */
	protected ArrayList<String> fileListEntries         =   null;
	
	protected int[] fileIndices                 =   null;

	protected ArrayList<XtParadigmTraceFile> traceFiles = new ArrayList<XtParadigmTraceFile>();

	protected XtParadigmSurvey survey;
	
	
	
	
	protected String units = "";
	protected String dimension = "";
	
	/**
	 * expectedTraceCount is the sum of trace counts from readFileList and serves as the divisor
	 * for progress percentages, while importedTraceCount grows per chunk.
	 */
	protected long expectedTraceCount = 0;
	protected long importedTraceCount = 0;
	
	
	// local tables  ...
	
	protected  EchosDictTableModel dictionary = new  EchosDictTableModel("Flatirons",true);
	
	/**
	 * readUnits sets its scale, writeTraceHeaders applies it to trace headers, and run2 saves it
	 * as GridDefinition3D.xml.
	 */
	protected  Grid gridDefinition   =  new Grid();
	
	
	
	
	protected  DataTable shots  = new MemoryDataTable();
	protected  GeometryConflicts  shotConflicts;
	protected   DataTable receivers  = new MemoryDataTable();
	protected  GeometryConflicts  receiverConflicts;
	protected DataTable fileTable =  new MemoryDataTable();
	protected int fileIdColumn;
	protected int nameColumn;
	protected int directoryColumn;

	
	
	/**
	 * Created on the first writeTraceHeaders call, so the first DataSet written fixes the table's
	 * header layout.
	 */
	protected PickDataStore.TraceTable traceWriter;
	
	/**
	 * Traces written through traceWriter; run2 stores it as TraceCount.
	 */
	protected	long	traceCount	=	0;
	
	/**
	 * Start inverted so the first channel seen sets both bounds; if no trace carries a Channel
	 * column they stay at these extremes and are saved that way.
	 */
	protected   int       channelMax =  Integer.MIN_VALUE;
	protected   int       channelMin =  Integer.MAX_VALUE;
	
		
	
	 /**
	  * importFile increments this before using it, so the first imported file gets FileID 1000.
	  */
	 protected  int   nextFileId   =   999;
	 
	 protected  long  nextFileKey  =   999L;
	 
	
	 String surveyName;
	 String hostName;
	 int lineId;
	
	/**
	 * The survey name and host select the Echos survey in readFileList; the line id is only stored
	 * in the project description.
	 */
	public   Action_ImportPreStackEchos( String surveyName, String hostName, int lineId )
	{
		this.surveyName = surveyName;
		this.hostName   =  hostName;
		this.lineId = lineId;
		
		errorText = "Import Pre-stack Echos files";
		bufferSize = 1024;
	
	}
	
	
	/**
	 * Keeps the latest status message in errorText instead of forwarding it.
	 */
	@Override  public void reportStatus(String message)
	{
		this.errorText = message;
	}

	
	
	@Override protected void onAfterLoad() 
	{
	}
	
	
	/**
	 * Must run after projectFilePath is set, because the trace table path is built from it; run2
	 * sets projectFilePath just before calling this.
	 */
	protected boolean initTables()
	{
		try
		{
			
			fileTable.setName("FileList");
			fileIdColumn = fileTable.addColumn("FileID", DataType.Int);
			nameColumn = fileTable.addColumn("Name", DataType.Text);
			directoryColumn = fileTable.addColumn("Directory", DataType.Text);
			
			traceTablePath					=  FileUtils.combine(projectFilePath,"TraceTable");
	
			receivers.setName("Receiver");

			
			
			receiverConflicts  = new GeometryConflicts(  receivers );

			// Marine settings are copied here, so marineSurvey and receiverSpacing must be set
			// before run2 starts.
			receiverConflicts.marineMode = marineSurvey;
			receiverConflicts.receiverSpacing = receiverSpacing;
		

			
			shots.setName("Shot");

			shotConflicts   = new  GeometryConflicts(  shots  );

			return ( true );
		}
		catch( Exception ex )
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}
	}
	
	
	/**
	 * Fails when the Dimension parameter is absent; any value other than "3D", ignoring case, is
	 * stored as "2D".
	 */
	protected boolean readDimension()
	{

		try
		{
			if (! parameters.contains("Dimension"))
			{
				this.name = "Dimension not specified";  
				this.failed = true;
				return( false );
			}

			dimension = parameters.getString("Dimension");
			

			if (! dimension.equalsIgnoreCase("3D") )
				dimension = "2D";
			

			return( true );

		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}

	
	/**
	 * Fails when Units is absent; any value other than "Feet" (ignoring case) becomes "Meters",
	 * e.g. "feet" is kept as given but "metres" becomes "Meters".
	 */
	protected boolean readUnits()
	{

		try
		{
			if (! parameters.contains("Units"))
			{
				this.name = "Units not specified";  
				this.failed = true;
				return( false );
			}

			units = parameters.getString("Units");
			
			


			if (! units.equalsIgnoreCase("Feet") )
				units = "Meters";
			
			// The same unit factor scales both grid axes.
			double conversion = ColumnNames.getUnitFactor(units);
			
			gridDefinition.setScale(conversion,conversion);


			return( true );

		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}
	
	/**
	 * Each list entry is an integer index into the file records of the survey the action names.
	 * A single bad entry rejects the whole list.
	 */
	protected boolean readFileList()
	{

		try
		{
			if (! parameters.hasList("FileList"))
			{
				this.name = "Echos file list not specified";  
				this.failed = true;
				return( false );
			}

			// Opens the survey named by the constructor arguments; its file record list bounds the
			// valid indices.
			survey = com.BrasaLin.Echos.EchosManager.openSurvey(surveyName, hostName, 0);
			XtParadigmFileRecList recs  = survey.getFileRecList();
			
			int fileCount = recs.size();

			fileListEntries = parameters.getList("FileList");
			
			fileIndices = new int[fileListEntries.size()];
			
			int index = 0;

			for (String str : fileListEntries)
			{
				int	ndx = -1;

				try
				{
					// A non-numeric entry leaves ndx at -1, which the range check below rejects.
					ndx = Integer.parseInt(str);
				}
				catch( Exception ex ) { }

				// With 5 file records, entry "4" is accepted and "5" or "-1" rejects the whole
				// list.
				if (ndx >= 0 && ndx < fileCount )
				{
					fileIndices[index] = ndx ;
					
					//  open it so we can check the trace count
					
					XtParadigmFileRec rec	=	recs.get(ndx);
					
					XtParadigmTraceFile traceFile = new   XtParadigmTraceFile(  rec  );
					traceFile.open();
					
					// Each accepted file is opened here so its trace count adds to the expected
					// total used for progress.
					expectedTraceCount	+=	traceFile.getTraceCount();
					
					traceFiles.add(traceFile);
					
					index++;
					
				}
				else
				{
					//  not a valid file list
					name = "Invalid Echos file specified";
					failed = true;
					return false;
				}
			}

			
			// A list whose files hold no traces at all is rejected as well.
			if ( expectedTraceCount < 1 )
			{
				//  not a valid file list
				name = "No valid Echos files specified";
				failed = true;
				return false;
			}
			else
				return ( true );
			
		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}
	
	
	
	
	/**
	 * Needs projectName, so readProjectName must run first; fails if the parent path is missing or
	 * if either the project directory or its ".xtref" path already exists.
	 */
	protected boolean readParentPath()
	{

		try
		{

			if (! parameters.contains("ParentPath"))
			{
				this.name = "Parent path not specified";  
				this.failed = true;
				return( false );
			}

			parentPath = parameters.getString("ParentPath");
			
			
			if ( !FileUtils.exists(parentPath) )
			{
				this.name = "Parent path not valid";    
				this.failed = true;
				return( false );
			}
			else
			{

				// Checks both the plain directory name and the ".xtref" form so neither existing
				// project is overwritten.
				String projectDir = parentPath + "/" + projectName;
				
				projectFilePath = parentPath + "/" + projectName + ".xtref";

				if (FileUtils.exists(projectDir))
				{
					this.name = "Project path already exists";  
					this.failed = true ;
					return( false );
				}
				else
				{

					if ( FileUtils.exists(projectFilePath) )


					{
						this.name = "Project path already exists";  
						this.failed = true ;
						return( false );
					}

					else
						return( true );
				}
			}
		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}

	
	
	/**
	 * Loads the dictionary file, then requires it to pass the Flatirons header check; a load
	 * failure and a failed check give different messages.
	 */
	protected boolean readDictionary()
	{

		try
		{

			if (! parameters.contains("DictionaryFile"))
			{
				this.name = "Dictionary file name not specified";  
				this.failed = true;
				return( false );
			}

			String dictionaryFile	 =  parameters.getString("DictionaryFile");
			
			dictionary.loadFile(dictionaryFile);
			
			if (dictionary.isLoaded())
			{
				if (dictionary.checkFlatironsHeaders())
					return( true );
				else
				{
					name = "Not a valid pre-stack dictionary";  
					this.failed = true ;
					return( false );
				}
				
			}
			else
			{
				name = "Dictionary name not valid";  
				this.failed = true ;
				return( false );
			}
			
		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}


	
	/**
	 * Names of zero or one character are rejected, so "A" fails and "AB" passes.
	 */
	protected boolean readProjectName()
	{

		try
		{

			if (! parameters.contains("ProjectName"))
			{
				this.name = "ProjectName not specified";  
				this.failed = true;
				return( false );
			}

			projectName = parameters.getString("ProjectName");
			
			if (projectName.length()  >  1)
			{
					return( true );
			}
			else
			{
				name = "m_projectName name not valid";  
				this.failed = true ;
				return( false );
			}
			
		}
		catch(Exception  ex)
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true ;
			return( false );
		}

	}
	
	
	/**
	 * Created by importTraceFile from the first non-empty chunk, then reused for every later chunk
	 * and file.
	 */
	protected PreStackImporter importer  = null;
	
	/**
	 * Files after the point where aborted becomes true are skipped, but finish() and the marine
	 * shot file still run.
	 */
	public  boolean importTraces(  ProgressListener progress  )
	{
		try
		{
		
			for (XtParadigmTraceFile traceFile  : traceFiles )
			{
				if ( !aborted )
				{
					importTraceFile(traceFile,  progress );
				}
			}
			
			// Runs even when the loop skipped files after an abort; any exception here or above is
			// logged and makes the method return false.
			importer.finish();
	
			// The marine shot file is written only when shots were numbered, i.e. marine mode with
			// a positive shot interval.
			if ( marineSurvey && shotInterval > 0 )
			{
				writeMarineShots();
			}
		
		
			return( true );
		}
		catch( Exception e )
		{
			ErrorLogger.log(e);
			return( false );
		}
	}


	
	
	/**
	 * Parameter readers run in a fixed order and stop at the first failure, each leaving its
	 * message in name; the bypass branch then hands over to importTraces, while the other branch
	 * builds the project files.
	 */
	@Override
	public  boolean  run2(  ProgressListener progress )
	{
		try
		{
			
			
			String driverName;
			
			driverName = "SQLITE";
				
			
			if (! readUnits())
				return( false );
			
			if (! readDimension())
				return( false );
	
			if (! readDictionary())
				return( false );
			
			if (! readFileList())
				return( false );
			
			// Project name must be read before the parent path, which is checked against it.
			if (! readProjectName())
				return( false );
			
			if (! readParentPath())
				return( false );
			
			// With bypassGeometryImport set, none of the project tables, database or description
			// files below are written by this method.
			if ( bypassGeometryImport )
				
				return( importTraces( progress ) );
			
			else

			{
				String   projectFileName  =    projectName + ".xtref";
				
				// Recomputed with FileUtils.combine rather than the string join used in
				// readParentPath.
				projectFilePath =    FileUtils.combine(parentPath,projectFileName );
				
	
				if ( !initTables() )
					return( false );

				traceWriter.close( (Logger) null);
				
				// On abort the partly written project path is deleted and the run reports failure.
				if (  aborted )
				{
					FileUtils.deleteDirectory( projectFilePath );
						
					name = "Import halted";
					failed = true;
					return( false );
				}
				
				traceWriter = null;
				
	
					
				progress.setMessage("Creating trace table indices");
	
				// Builds the header definitions for the trace table written at traceTablePath.
				new PickDataStore.HeaderDefinitions( traceTablePath );
				
				progress.setMessage("Save tables");
				
				// The geometry database lives under Versions/Default inside the project path.
				String defaultVersionPath = FileUtils.combine(FileUtils.combine(this.projectFilePath,"Versions"),"Default");
				
				
				this.fileTable.save(this.projectFilePath);
				
				// The second argument is false; the database file is geometry.db in the default
				// version directory.
				Database database = DatabaseHelper.open(driverName,false,defaultVersionPath + "/geometry.db");

				long t1 = System.currentTimeMillis();

				// Each table is created from its in-memory definition and then filled from row 0.
				database.createTable(shots);
				database.appendTable(shots,0);
				database.createTable(receivers);
				database.appendTable(receivers,0);
				database.createTable(fileTable);
				database.appendTable(fileTable,0);
				long  t2 = System.currentTimeMillis();
				System.out.println("stuff into disk database = " + Long.toString(t2 - t1));
	
					
				// New Killed columns start FALSE for every shot and receiver row.
				database.addColumn("Shot", "Killed", DataType.Bool);
				database.execute( String.format("UPDATE Shot Set %s = FALSE",  "Killed") );
				
				database.addColumn("Receiver", "Killed", DataType.Bool);
				database.execute( String.format("UPDATE Receiver Set %s = FALSE",  "Killed") ); 
				
				// Each coordinate column is copied into a matching Initial column, keeping the
				// imported value next to the working one.
				database.addColumn("Shot", "InitialElevation", DataType.Double);
				database.execute( String.format("UPDATE Shot Set %s = %s",  "InitialElevation", "Elevation") );
				
				database.addColumn("Shot", "InitialEasting", DataType.Double);
				database.execute( String.format("UPDATE Shot Set %s = %s",  "InitialEasting", "Easting") );
				
				database.addColumn("Shot", "InitialNorthing", DataType.Double);
				database.execute( String.format("UPDATE Shot Set %s = %s",  "InitialNorthing", "Northing") );
				
				database.addColumn("Receiver", "InitialElevation", DataType.Double);
				database.execute( String.format("UPDATE Receiver Set %s = %s",  "InitialElevation", "Elevation") );
				
				database.addColumn("Receiver", "InitialEasting", DataType.Double);
				database.execute( String.format("UPDATE Receiver Set %s = %s",  "InitialEasting", "Easting") );
				
				database.addColumn("Receiver", "InitialNorthing", DataType.Double);
				database.execute( String.format("UPDATE Receiver Set %s = %s",  "InitialNorthing", "Northing") );
	
				// Only the dictionary's path is changed here; the description file records this
				// path.
				String dictionaryFile	=	projectFilePath + "/ImportMap." + PreStackDictionary.fileExtension;
			
				dictionary.setFilePath( dictionaryFile );
				
				String gridFile	=	projectFilePath + "/GridDefinition3D.xml";
				
				gridDefinition.save(gridFile);

				ParamFile params  =  new ParamFile();
				
				
				String  now = new Date().toString();
			
				params.setString("DriverName", driverName);
				
				params.setString("Units", units);
				params.setString("Dimension", dimension);
				params.setBoolean("HasSeismic",true);
				params.setBoolean("HasShots", true );
				params.setBoolean("HasReceivers", true );
				// Counts come from the in-memory tables at this point, after all rows were added.
				params.setInt("ShotCount", shots.getRowCount());
				params.setInt("ReceiverCount", receivers.getRowCount());
				params.setLong("TraceCount", traceCount);
				params.setString("Origin", "ECHOS");
				params.setString("EchosSurvey", surveyName);
				params.setString("EchosHost", hostName);
				params.setInt("EchosLineID", lineId);
				params.setString("DictionaryFile", dictionaryFile);
				params.setString("DateCreated", now);
				params.setString("DateLastOpened", now);
				
				params.setString("DateCreated", now);
				
				// Saved as collected by updateChannelRange, including the sentinels when no
				// channel was seen.
				params.setInt("ChannelMax",channelMax);
				params.setInt("ChannelMin",channelMin);
				
				params.save(projectFilePath + "/ProjectDescription.xml");
				
				String  shotConflictsFile =  projectFilePath + "/ShotConflicts.xml" ;
				
				shotConflicts.save( shotConflictsFile );
				
				String  receiverConflictsFile =  projectFilePath + "/ReceiverConflicts.xml" ;
				
				receiverConflicts.save( receiverConflictsFile );
				
				return( true );
			}
		}
		catch( Exception ex )
		{
			ErrorLogger.log(ex);
			name = ex.getMessage();
			failed = true;
			return( false );
		}
	}
	
	/**
	 * Widens channelMin and channelMax over one chunk; skips silently when the traces have no
	 * Trace.Channel column and logs any error instead of failing the import.
	 */
	protected void updateChannelRange( DataSet  traces )
	{
		try
		{
			if (! traces.definitions().hasColumn("Trace", "Channel"))
				return;
	
	
			int  channelColumn = traces.definitions().columnIndex("Trace", "Channel");
			
			for (int i=0; i< traces.size(); ++i)
			{
				int  channel =  traces.trace(i).headers().getInt(channelColumn);
				
				channelMax = Math.max(channelMax,channel);
				channelMin = Math.min(channelMin,channel);
			}
			
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Prints file and index details only for traces whose FFID equals 2, and only when the
	 * Shot.FFID column exists.
	 */
	protected void logShotTraces( DataSet  traces, long firstIndex )
	{
		try
		{
			if (! traces.definitions().hasColumn("Shot", "FFID"))
				return;
	
	
			int  ffidColumn = traces.definitions().columnIndex("Shot", "FFID");
			int fileIdColumn = traces.definitions().columnIndex("Trace", "FileID");
			int traceIndexColumn = traces.definitions().columnIndex("Trace","IndexInFile");
			
			for (int i=0; i< traces.size(); ++i)
			{
				int  ffid =  traces.trace(i).headers().getInt(ffidColumn);
				int  fileId	=	traces.trace(i).headers().getInt(fileIdColumn);
				long  traceIndex	=	traces.trace(i).headers().getLong(traceIndexColumn);
				
				if (ffid == 2)
				{
					String  message = String.format("FFID = %d, FileID = %d,  IndexInFile = %d",ffid, fileId, traceIndex );
					
					System.out.println(message);
				}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
	
	}
	
	
	/**
	 * Fills the bookkeeping headers, feeds both conflict trackers, applies the grid and appends
	 * the chunk to the trace table; errors are logged and the chunk is lost, without stopping the
	 * caller.
	 */
	protected void writeTraceHeaders(long   firstIndex,   DataSet  traces)
	{
		try
		{
				
			updateChannelRange(traces);

			EnsembleUtil.fillInt(traces, "Trace", "Flags", 0, 0, 0);

			// Every trace in the chunk gets the current file id, a step of 0 repeating the same
			// value.
			EnsembleUtil.fillInt(traces, "Trace", "FileID", 0, nextFileId, 0);

            
			// Step 1L numbers the chunk's traces consecutively from firstIndex, e.g. 2000, 2001,
			// 2002 for the second chunk.
			EnsembleUtil.fillLong(traces, "Trace", "IndexInFile", 0, firstIndex, 1L);
			
			EnsembleUtil.fillInt(traces, "Trace", "Killed", 0, 0, 0);
			

			shotConflicts.addEnsemble(traces);
			receiverConflicts.addEnsemble(traces);

			
			// FBP_User is reset to -9999 when the dictionary does not map it or when the traces
			// lack the column; otherwise imported picks are kept.
			if ( !dictionary.containsEntry("Trace","FBP_User") )
			{
				EnsembleUtil.fillInt(traces, "Trace", "FBP_User", 0, -9999, 0);
			}
			
			if ( !traces.definitions().hasColumn("Trace","FBP_User") )
			{
				EnsembleUtil.fillInt(traces, "Trace", "FBP_User", 0, -9999, 0);
			}
			
			EnsembleUtil.fillInt(traces, "Trace", "FBP_Back1", 0, -9999, 0);
			EnsembleUtil.fillInt(traces, "Trace", "FBP_Back2", 0, -9999, 0);
			EnsembleUtil.fillInt(traces, "Trace", "FBP_Back3", 0, -9999, 0);
			EnsembleUtil.fillInt(traces, "Trace", "FBP_AMP", 0, -9999, 0);
			EnsembleUtil.fillInt(traces, "Trace", "FBP_PickT", 0, -9999, 0);
			EnsembleUtil.fillInt(traces, "Trace", "FBP_TAP", 0, -9999, 0);
			
			
			// The grid is applied after conflicts are recorded, so the conflict trackers see
			// headers before this step.
			EnsembleUtil.applyGrid(traces,this.gridDefinition);
			
			if ( this.traceWriter == null )
			{
				traceWriter  = new PickDataStore.TraceTable(traceTablePath, "Trace" , traces, 6 );
			}
			
			// traceCount grows by what the writer reports, not by the chunk size.
			int  ntraces = traceWriter.write(  traces  );
			
			this.traceCount += ntraces;
		}
	
		catch( Exception e )
		{
			ErrorLogger.log(e);
		}

	}
	
	/**
	 * Turns on the per-chunk call to logShotTraces in importFile.
	 */
	public   boolean    logShotDetails  =  false;
	
	
	/**
	 * Registers the SEG-Y file in fileTable under a fresh FileID, then walks it in 2000-trace
	 * chunks, writing headers and reporting progress; stops between chunks when aborted.
	 */
	protected void importFile(SegyFile file,  ProgressListener progress )
	{
		
		
	
		try
		{
			if (aborted)
				return;
	
			String filePath		=	FileUtils.normalizePath(file.path());
			
			// need to open traces in chunks ...
	
			File  sourceFile = new File(filePath);
			
			// Incremented before the row is added, so the FileID stored here matches the one
			// writeTraceHeaders fills in.
			nextFileId++;
			
			
			int row = this.fileTable.addRow();
			this.fileTable.setInt(row,fileIdColumn,nextFileId);
			this.fileTable.setString(row,nameColumn,sourceFile.getName());
			this.fileTable.setString(row,directoryColumn,sourceFile.getParent());
			
			DataSet   traces  =   new DataSet();
			
			
			
			this.dictionary.prepareHeaders( traces.getHeaders() );
			
			// FileID is added to the definitions so writeTraceHeaders has a column to fill.
			traces.definitions().addColumn( "Trace", "FileID", DataType.Int );
			
			int count = 2000; 

			int traceBytes =  file.traceBytes();

			// Sized for one full chunk; the last, shorter chunk reads fewer bytes into the same
			// buffer.
			ByteBuffer buffer = BufferFactory.allocate(0,count*traceBytes);

			buffer.order( file.getFormat().byteOrder );

			RandomAccessFile raf = new RandomAccessFile(  file.path(), "r" );

		
		
			long traceStart = 0;

			while ( traceStart < file.traceCount() && !this.aborted)
			{

				// With 4500 traces the chunks span 0..1999, 2000..3999 and 4000..4499, the last
				// having span 500.
				long traceLimit  =   Math.min( traceStart+count-1, file.traceCount()-1 )   ;

				long span   = traceLimit-traceStart + 1;
				
				// Guards the cast to int below; with count at 2000 the span stays at or under
				// 2000.
				if ( span > 0x7fffffff )
					throw  new Exception("importFile(): trace import: chunk size too large!");
				
				int chunk = (int) span;

				// The DataSet is reused across chunks and cleared before each one.
				traces.clear(false);



				if (chunk >= 1)
				{
					// trace data starts after the 3600-byte file header
					raf.seek(  3600L + traceStart* traceBytes );
					
					int readBytes =   chunk * file.traceBytes();
					
					raf.read( buffer.array(),0 , readBytes );
	
					for(int j=0; j<chunk; j++)
					{
  	   					traces.addTrace();
	   				
	   					int traceOffset  =   j * file.traceBytes();
					}
	
					writeTraceHeaders( traceStart, traces );

					if ( this.logShotDetails )
							this.logShotTraces(traces, traceStart);
				}
	
				importedTraceCount	+=	traces.size();
				
				String stats  = String.format("%d traces, %d shots, %d receivers",  this.importedTraceCount , this.shots.getRowCount(),   this.receivers.getRowCount() );
				
				progress.setMessage(stats);
				String flag = String.format("Number of geometry conflicts: %d shot, %d receiver", shotConflicts.getConflictCount(), this.receiverConflicts.getConflictCount() );
				progress.setMessage(flag);
				
				progress.setProgress( 100.0*importedTraceCount/this.expectedTraceCount);

				// Advances by the full chunk size; the loop ends once traceStart reaches the trace
				// count.
				traceStart			+=	count;
	
			}

			raf.close();
	
			System.out.println( String.format("%d traces, %d shots, %d receivers",  this.importedTraceCount , this.shots.getRowCount(),   this.receivers.getRowCount() ) );
			
			System.gc();
	
		}
	
	
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
		
	}
	
	
	
	
	
	
	public   boolean   resampleEnabled = false;
	/**
	 * Factor passed to traces.resample when resampleEnabled is set.
	 */
	public   int    resampleFactor = 2;
	public   boolean   bypassGeometryImport = false;
	public   boolean   invertOffsets = false;
	public   float     sampleRate  =   2000.0f;
	public   float     nominalSpacing = 4.0f;
	
	/**
	 * Set when the first chunk's sample interval differs from nominalSpacing by more than 0.1; it
	 * then enables the low-pass filter on every chunk.
	 */
	protected   boolean   needsResample = false;
	
	/**
	 * When trimOffsets is set, filterByOffset keeps traces whose offset lies within
	 * minOffset..maxOffset, bounds included.
	 */
	public    boolean   trimOffsets =  false;
	public    double    minOffset  =  0.0  ;
	public    double    maxOffset  =  100000.0 ;
	
	/**
	 * Marine settings: receiver spacing and offset go to the importer, and a positive shotInterval
	 * turns on shot renumbering, one shot per trace file.
	 */
	public   boolean   marineSurvey = false;
	public   float     receiverSpacing  =     25.0f;
	public   int       receiverOffset   =   0;
	public   int       shotInterval     =   0;
	public   int       nextShotIndex    =   0;

	
	
	public    boolean   useOffsetWindow    =   false;
	public    float     offsetWindowMin    =   5000.0f;
	public    float     offsetWindowMax    =   200.0f;

	public    boolean   useBandpass       = false;
	public    float     filterLow         = 100.0f;
	public    float     filterHigh        = 10.0f;
	
	

	
	// removes traces whose shot-receiver offset lies outside [minOffset, maxOffset]
	protected void filterByOffset(  DataSet  traces )
	{
		try
		{
			boolean    hasGeometry  =  traces.definitions().hasColumn("Shot","Easting") &&
										traces.definitions().hasColumn("Shot","Northing") &&
										traces.definitions().hasColumn("Receiver","Easting") &&
										traces.definitions().hasColumn("Receiver","Northing") ; 
										
	
			// Without all four coordinate columns no offset can be computed, so the chunk is left
			// unchanged.
			if (! hasGeometry )
				return;
			
			int shotEasting   =   traces.definitions().columnIndex("Shot","Easting");
			int shotNorthing  =   traces.definitions().columnIndex("Shot","Northing");
			int recEasting   =   traces.definitions().columnIndex("Receiver","Easting");
			int recNorthing  =   traces.definitions().columnIndex("Receiver","Northing");
			
			// Walking backwards keeps the indices of unvisited traces valid while traces are
			// removed.
			for(int i = traces.size()-1; i>=0; --i)
			{
				Trace trace =   traces.trace(i);
				
				double  east1     =   trace.headers().getDouble(shotEasting);
				double  north1	  =	  trace.headers().getDouble(shotNorthing);
				
				double  east2     =   trace.headers().getDouble(recEasting);
				double  north2	  =	  trace.headers().getDouble(recNorthing);
				
				double dx = east2-east1;
				double dy = north2-north1;
				
				// The tiny constant keeps the square-root argument positive; shot (0,0) and
				// receiver (300,400) give an offset of 500.
				double Offset = Math.sqrt(1.0e-30+dx*dx + dy*dy);
				
				boolean keep = Offset >= this.minOffset && Offset <= this.maxOffset;

				if ( ! keep )
					traces.remove(i);
				
			}
		}
		catch( Exception ex )
		{
	
			ErrorLogger.log(ex);
		}
		
	}
	

	
	
	
	/**
	 * Configured once, when the importer is created, from nominalSpacing; used only when
	 * needsResample is set.
	 */
	protected EnsembleWorker_ButterworthLowPass lowPassFilter = new EnsembleWorker_ButterworthLowPass();
	
	
	/**
	 * A shot number and the trace file name it was assigned to, written out by writeMarineShots.
	 */
	protected class  MarineShot

	{
		public  int       number     =   0;
		public  String    label      =  "";
		
		public MarineShot( int  n, String label  )
		{
			this.number = n;
			this.label   = label;
		}
	}
	
	
	protected void addMarineShot( int  nextShot, String label )
	{
		this.marineShots.add(  new MarineShot(nextShot,label)  );
	}
	
	protected   ArrayList<MarineShot> marineShots = new  ArrayList<MarineShot>();
	
	/**
	 * Writes one "number    label" line per recorded shot to MarineShotFile.txt under the project
	 * path; does nothing when no shots were recorded, and logs write errors.
	 */
	protected void  writeMarineShots()
	{
		
		try
		{
		
			if ( marineShots.size() < 1 )
				return;
		
			String  shotFilePath  = projectFilePath + "/MarineShotFile.txt" ;
			
			BufferedWriter   writer = new BufferedWriter(new FileWriter(shotFilePath));
			
			for (MarineShot shot : marineShots )
			{
				// For shotInterval 10 and files A, B the lines read "10    A" and "20    B".
				String   line =   String.format("%d    %s", shot.number, shot.label );
				writer.write(line);
				writer.newLine();
			}
			
			writer.close();
			
		}
		catch( Exception ex )
		
		{
			ErrorLogger.log(ex);
		}
		
	}
	
	

	/**
	 * Processes one Echos trace file in 2000-trace chunks; the first chunk with traces creates and
	 * configures the importer, and every chunk then goes through offset trimming, low-pass
	 * filtering, resampling and the importer, in that order.
	 */
	protected void importTraceFile(XtParadigmTraceFile   file,  ProgressListener progress )
	{
		try
		{
			if (aborted)
				return;
		
			DataSet   traces  =   new DataSet();
			
			int count = 2000; 
		
			int [] candidates  =   new int[count];
			
			Logger logger     =   Logger.getLogger("test");
			
			
			// Only files after the first take this path, since the importer is still null for the
			// first file; each takes the next shot number and moves it on by shotInterval.
			if ( this.importer != null && marineSurvey && shotInterval > 0 )
			{
				String nextShot  = file.getName();
				addMarineShot( this.nextShotIndex,  nextShot );
				importer.shotConflicts().nextNumber =  nextShotIndex;
				nextShotIndex       +=   shotInterval ;
			}
			
			long traceTotal  =  file.getTraceCount();
			
			int traceStart = 0;
	
			while ( traceStart < traceTotal && !this.aborted)
			{
	
				int rows = 0;
				
				// Counts how many of the 2000 candidate indices fall inside the file; with 4500
				// traces the chunk starting at 4000 gives 500 rows.
				for(int j=0;j<candidates.length; j++)
				{
					candidates[j]	  =	     j+traceStart;
					
					if (candidates[j] < traceTotal)
						rows++;
				}
	
				traces.clear(false);

				// Filtering and the importer run only when the chunk's DataSet holds traces.
				if (! ( traces.size() < 1 ) )
				{

					int  importCount  =   traces.size();
					
					
					// Sample count and interval come from the first trace of the first chunk and
					// are fixed for the whole import.
					if ( importer == null )
					{
						int samples = traces.trace(0).samples().count();
						float  sampleInterval   =     traces.trace(0).samples().interval();
						
						needsResample   =  Math.abs( sampleInterval - nominalSpacing  ) > 0.1f;
						
						// With nominalSpacing 4 this is 125; 0.6 times it gives 75, inside the
						// 25..80 clamp, so the cutoff is 75; spacing 2 gives 150, clamped to 80.
						double   nyquist  =  500.0/nominalSpacing;
						
						double  cutoff = Math.min(  Math.max(0.6*nyquist, 25.0), 80.0 );
						
						lowPassFilter.parameters().setInt( "Length", 41     );
						lowPassFilter.parameters().setInt( "PoleCount", 4   );
						lowPassFilter.parameters().setDouble( "Frequency", cutoff   );
						
						
						String   appDirectory  =  AppContext.getDefaultPath();
						
						importer  =  new PreStackImporter( logger,  appDirectory, projectName, "ECHOS", true, this.sampleRate, samples, sampleInterval, traces.definitions(), units.equalsIgnoreCase("Meters"), dimension.equalsIgnoreCase("3D"), 				
							   	   invertOffsets, nominalSpacing);
						
						if ( marineSurvey )
						{
							importer.setMarineGeometry( this.receiverSpacing, this.receiverOffset );
							
							if (shotInterval > 0 )
							{
								// The first file receives shot number shotInterval itself, e.g.
								// 10, and the counter then moves to 20 for the next file.
								nextShotIndex  = shotInterval;
								
								importer.shotConflicts().renumber =   true;
								importer.shotConflicts().nextNumber =   nextShotIndex;
								addMarineShot( nextShotIndex, file.getName() );
								
								nextShotIndex  +=   shotInterval;
								
							}
						}
						
						
						if ( this.useOffsetWindow )
							importer.setOffsetWindow(   offsetWindowMin, offsetWindowMax );
						
						if ( useBandpass )
							importer.setBandpass( filterLow,  filterHigh );
							
							

					}
							
					// Trimming runs before filtering and resampling, so removed traces are never
					// filtered.
					if (  this.trimOffsets )
						filterByOffset(traces);
				
					if ( needsResample)
					{
						lowPassFilter.process( traces);
					}
					
					if (resampleEnabled)
					{
						traces.resample( this.resampleFactor );
					}


					if ( importer != null )
					{
						importer.process(traces);
					}

				}
				
				// Progress counts rows in range, not the traces actually processed.
				importedTraceCount	+=	rows;
				
				if ( importer  != null )
				{
					String stats  = String.format("%d traces, %d shots, %d receivers",  this.importedTraceCount , this.importer.shots().getRowCount(),   this.importer.receivers().getRowCount() );
					progress.setMessage(stats);
					String flag = String.format("Number of geometry conflicts: %d shot, %d receiver", importer.shotConflicts().count(), importer.receiverConflicts().count() );
					progress.setMessage(flag);
				}
				
				// Percentage of expectedTraceCount from readFileList, e.g. 2000 of 8000 gives 25.
				progress.setProgress( 100.0*importedTraceCount/this.expectedTraceCount);
				traceStart			+=	count;
	
			}
	
			System.gc();
		}
	
	
		catch(Exception ex)
		{
			ErrorLogger.log(ex);
		}
		
	}
	
	
	
}
