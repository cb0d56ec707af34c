/*
 * Imports pre-stack Echos trace files into a new project on disk. run2 reads and checks the job
 * parameters in a fixed order, then takes one of two paths. By default, importFile reads each file
 * in 2000-trace chunks, fills file, pick and geometry headers, grows the shot, receiver and
 * file-list tables and writes traces to a trace table; run2 then stores the geometry in an SQLite
 * database and writes the project description, grid and conflict files. When resumeExisting is
 * set, importMarine instead passes each chunk, optionally offset-filtered, low-pass filtered and
 * resampled, to a PreStackImporter built from the first chunk read. Both paths share
 * expectedTraceCount and tracesImported for progress reporting.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.FileUtils;
import com.PecosCore.importer.PreStackImporter;
import com.PecosCore.trace.TraceHandler;
import com.PecosCore.trace.TraceSource;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Echos.EchosFile;
import com.BrasaLin.Echos.TraceFileXml;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.definition.EchosDictTableModel;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportPreStackEchosV2 extends ActionBase
{
    /**
     * Handlers registered here are attached to each file only on the importMarine path, in
     * importMarineFile; importFile does not use them.
     */
    private ArrayList<TraceHandler> traceHandlers = new ArrayList<TraceHandler>();

    public void addTraceHandler(TraceHandler handler)
    {
        traceHandlers.add(handler);
    }

    //set at start of job
    protected String parentPath = "";
    protected String projectName = "";
    protected String projectPath = "";
    protected String traceTableName = "";
    protected ArrayList<String> fileList = null;
    protected ArrayList<TraceSource> echosFiles = new ArrayList<TraceSource>();
    protected String units = "";
    protected String dimension = "";
    /**
     * Summed in readFileList from every file that passes isFileOK, and used as the denominator of
     * the progress percentage on both paths.
     */
    protected long expectedTraceCount = 0;
    /**
     * Counts traces across all files, so progress keeps rising from one file to the next instead
     * of restarting per file.
     */
    protected long tracesImported = 0;

    /**
     * Replaced by injectedDictionary when that is set, or filled from the DictionaryFile parameter
     * in loadDictionary, before any file is parsed.
     */
    protected EchosDictTableModel dictionary = new EchosDictTableModel("Flatirons", true);
    /**
     * When set before run2, the DictionaryFile parameter is not read, but the Flatirons header
     * check still applies.
     */
    public EchosDictTableModel injectedDictionary = null;

//set at start of the job
    protected Grid gridDefinition = new Grid();

    /**
     * Shot rows are added through shotConflictTable, which wraps this table, as chunks pass
     * through prepareTraceHeaders.
     */
    protected DataTable shotTable = new MemoryDataTable();
    protected GeometryConflicts shotConflictTable;

    protected DataTable receiverTable = new MemoryDataTable();
    protected GeometryConflicts receiverConflictTable;

    /**
     * One row per imported file. The column index fields below are assigned in openTables and used
     * by importFile to fill each row.
     */
    protected DataTable fileListTable = new MemoryDataTable();
    protected int fileIdColumn;
    protected int fileNameColumn;
    protected int directoryColumn;
    protected int fileTypeColumn;
protected int segyFileTypeColumn;

protected DataTable segyListTable = new MemoryDataTable();
protected int segyNameColumn;


    protected TraceTable traceTableWriter;

    /**
     * Sum of the trace counts returned by the trace table writer. The local traceCount in
     * importFile is a different value: the trace count of one file.
     */
    protected long traceCount = 0;
    /**
     * Starts at the opposite extreme so the first Channel value seen sets both bounds. If no chunk
     * has a Channel column, these sentinels go into ProjectDescription unchanged.
     */
    protected int channelMax = Integer.MIN_VALUE;
    protected int channelMin = Integer.MAX_VALUE;
    /**
     * Incremented before each file is used, so the first file gets FileID 1000, the second 1001,
     * and so on.
     */
    protected int fileCounter = 999;
    protected long spareLong = 999;

    /**
     * Used on the importMarine path only, where each chunk is resampled by decimationFactor before
     * it is processed.
     */
    public boolean applyDecimation = false;
    public int decimationFactor = 2;

    //these are related - if resumeExisting = true then use the marine code only
    public boolean resumeExisting = false;
    public boolean useGeometryCheck = false;
    /**
     * Passed to the PreStackImporter constructor on the importMarine path.
     */
    public float nominalRate = 2000;
    /**
     * Compared with the sample interval of the first trace read. A difference above 0.1 sets
     * spacingMismatch, and every later chunk then goes through the Butterworth low-pass filter.
     */
    public float nominalSpacing = 4; //if diff from actual spacing more than 0.1 then apply filter
    protected boolean spacingMismatch = false;


    /**
     * When true, importMarineFile drops traces whose shot-to-receiver distance lies outside
     * minOffset..maxOffset before they are processed.
     */
    public boolean filterOffsets = false;
    public double minOffset = 0;
    public double maxOffset = 100000;


    /**
     * Passes the marine settings to the receiver conflict table. On the importMarine path it also
     * enables shot geometry and, when shotStep is positive, per-file shot numbering.
     */
    public boolean marineMode = false;
    public float shotInterval = 25;
    public int shotOffset = 0;
    public int shotStep = 0;
    /**
     * Holds the shot number for the next file. With shotStep 10 the files are numbered 10, 20, 30
     * in list order.
     */
    public int nextShotNumber = 0;//marine only - set equal to shotStep if applicable

    public boolean useRangeFilter = false;
    /**
     * Passed as the pair (rangeMin, rangeMax) to the importer's setBandpass when useRangeFilter is
     * true.
     */
    public float rangeMin = 5000;
    public float rangeMax = 200;

    public boolean useTaperFilter = false;
    /**
     * Passed to the importer's setTaper when useTaperFilter is true.
     */
    public float taperStart = 100;
    public float taperEnd = 10;


    String survey;
    String host;
    int lineId;

    /**
     * survey, host and lineId are not used during the import itself; run2 writes them to
     * ProjectDescription.xml as EchosSurvey, EchosHost and EchosLineID.
     */
    public Action_ImportPreStackEchosV2(String survey, String host, int lineId)
    {
        this.survey = survey;
        this.host = host;
        this.lineId = lineId;
        errorText = "Import Pre-stack Echos files";
        bufferSize = 1024;
    }

    @Override
    protected void onAfterLoad()
    {
    }

    /**
     * Called only on the default path, after readProjectName and readParentPath, because
     * traceTableName is built from projectPath.
     */
    protected boolean openTables()
    {
        try {
            fileListTable.setName("FileList");
            fileIdColumn = fileListTable.addColumn("FileID", DataType.Int);
            fileNameColumn = fileListTable.addColumn("Name", DataType.Text);
            directoryColumn = fileListTable.addColumn("Directory", DataType.Text);
            fileTypeColumn = fileListTable.addColumn("FileType", DataType.Int);
            
segyListTable.setName("SegyList");
segyNameColumn = segyListTable.addColumn("Name", DataType.Text);
segyFileTypeColumn = segyListTable.addColumn("FileType", DataType.Int);

            traceTableName = FileUtils.combine(projectPath, "TraceTable");

            receiverTable.setName("Receiver");
            // Only the receiver conflict table gets the marine settings; the shot table is wrapped
            // with its defaults.
            receiverConflictTable = new GeometryConflicts(receiverTable);
            receiverConflictTable.marineMode = marineMode;
            receiverConflictTable.shotInterval = shotInterval;

            shotTable.setName("Shot");
            shotConflictTable = new GeometryConflicts(shotTable);

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * Any value other than 3D, in any case, is stored as 2D. For example, 3d becomes 3D handling
     * and 2.5D is stored as 2D.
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
            if (!dimension.equalsIgnoreCase("3D")) dimension = "2D";
            return true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * Any value other than Feet, in any case, becomes Meters. The unit factor for the result
     * scales both grid axes equally.
     */
    protected boolean readUnits()
    {
        try {
            if (!parameters.contains("Units")) {
                name = "Units not specified";
                failed = true;
                return false;
            }

            units = parameters.getString("Units");
                    if(!units.equalsIgnoreCase("Feet")) units = "Meters";
            double convert = ColumnNames.getUnitFactor(units);
            gridDefinition.setScale(convert, convert);

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * Files that fail isFileOK are skipped without an error. Each accepted file is opened only
     * long enough to count its traces, so later reads reopen it.
     */
    protected boolean readFileList()
    {
        try {
            if (!parameters.hasList("FileList")) {
                name = "Echos file list not specified";
                failed = true;
                return false;
            }

            fileList = parameters.getList("FileList");

            for (String name : fileList)
            {
                EchosFile file = TraceFileXml.loadTraceFile(name, dictionary);
                if (file.isFileOK()) {
                    echosFiles.add(file);
                    file.open();
                    expectedTraceCount += file.getTraceCount();
                    file.close();
                }
            }

            // The job fails only when the total is zero. With files of 500 and 0 traces plus one
            // unreadable file, the total is 500 and the import goes on with the two readable
            // files.
            if (expectedTraceCount < 1)
            {
                name = "No valid Echos files specified";
                failed = true;
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * Both the bare directory and the .xtref directory under the parent are checked, and either
     * one existing stops the job, so an import never writes into an existing project.
     */
    protected boolean readParentPath() {
        try {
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

            String possDir = parentPath + "/" + projectName;

            projectPath = parentPath + "/" + projectName + ".xtref";
            if (FileUtils.exists(possDir))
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
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * The injected dictionary takes priority. Whichever dictionary is used must pass
     * checkFlatironsHeaders, or the job fails before any file is read.
     */
    protected boolean loadDictionary()
    {
        try {
            if (injectedDictionary != null) {
                dictionary = injectedDictionary;
            }
            else {
                if (!parameters.contains("DictionaryFile")) {
                    name = "Dictionary file name not specified";
                    failed = true;
                    return false;
                }

                String fileName = parameters.getString("DictionaryFile");
                dictionary.loadFile(fileName);

                if (!dictionary.isLoaded()) {
                    name = "Dictionary name not valid";
                    failed = true;
                    return false;
                }
            }

            if (!dictionary.checkFlatironsHeaders()) {
                name = "Not a valid pre-stack dictionary";
                failed = true;
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readProjectName()
    {
        try {
            if (!parameters.contains("ProjectName")) {
                name = "ProjectName not specified";
                failed = true;
                return false;
            }

            projectName = parameters.getString("ProjectName");
            // Names of one character or fewer are rejected: A fails and AB passes.
            if (projectName.length() <= 1) {
                name = "m_projectName name not valid";
                failed = true;
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

protected PreStackImporter processor = null;

    /**
     * Step order matters. The dictionary must be loaded before the file list, because each file is
     * parsed with it. The project name must be read before the parent path, because paths are
     * built from it. Each reader sets name and failed and returns false, so the first failure
     * ends the job.
     */
    @Override
    public boolean run2(ProgressListener listener) {
        try {
            final String driverName = "SQLITE";
            
            //read the units
            boolean result = readUnits();
            if (!result) return false;

            //read the dimension
            result = readDimension();
            if (!result) return false;

            //load the dictionary (needed to create the ImportMap)
            result = loadDictionary();
            if (!result) return false;

            //read the input file list
            result = readFileList();
            if (!result) return false;

            //read the m_projectName name
            result = readProjectName();
            if (!result) return false;

            //read the m_parentPath
            result = readParentPath();
            if (!result) return false;

            // The marine path skips openTables, the trace table and the geometry database.
            // PreStackImporter receives parentPath and projectName and writes the output itself.
            if(resumeExisting){
                return importMarine(listener);
            }

            String projectFileName = projectName + ".xtref";
            projectPath = FileUtils.combine(parentPath, projectFileName);

            //open the trace and geometry tables
            result = openTables();
            if (!result) return false;

            //for each input file
            for (TraceSource file : echosFiles) {
                // The abort flag is checked between files, and importFile also checks it between
                // chunks, so an abort stops within one chunk.
                if (aborted) break;
                importFile(file, listener);
            }
            // Closed before the abort check so that the writer releases its files before the
            // project directory is deleted.
            traceTableWriter.close((Logger)null);

            if (aborted) {
                //cleanup any existing files
                FileUtils.deleteDirectory(projectPath);
                name = "Import halted";
                failed = true;
                return false;
            }

            traceTableWriter = null;

            listener.setMessage("Creating trace table indices");
            // Runs after the writer is closed, because the indices are built over the trace table
            // that is now complete on disk.
            new HeaderDefinitions(traceTableName);


            listener.setMessage("Save tables");

            String workingPath = FileUtils.combine(projectPath, "Versions");
            workingPath = FileUtils.combine(workingPath, "Default");
            
//save the file list
fileListTable.save(projectPath);
segyListTable.save(projectPath);

           Database database = DatabaseHelper.open(driverName, false, workingPath + "/geometry.db");

long start = System.currentTimeMillis();
int maxRows = 0;
// Each table is created and then filled in the same database, so geometry.db holds the Shot,
// Receiver and FileList rows as they were collected during the import.
database.createTable(shotTable);
database.appendTable(shotTable, maxRows);
database.createTable(receiverTable);
database.appendTable(receiverTable, maxRows);
database.createTable(fileListTable);
database.appendTable(fileListTable, maxRows);

long end = System.currentTimeMillis();
System.out.println("stuff into disk database = " + Long.toString(end-start));


// These columns are added after the rows are inserted. The Initial* copies hold the Elevation,
// Easting and Northing values as imported, so they must run after appendTable.
database.addColumn("Shot", "Killed", DataType.Bool);
// Every shot row starts out not killed.
database.execute(String.format("UPDATE Shot Set %s = FALSE", "Killed"));

database.addColumn("Receiver", "Killed", DataType.Bool);
database.execute(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));

 database.addColumn("Shot", "InitialElevation", DataType.Double);
 database.execute(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));

 database.addColumn("Shot", "InitialEasting", DataType.Double);
 database.execute(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));

 database.addColumn("Shot", "InitialNorthing", DataType.Double);
 database.execute(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
 
database.addColumn("Receiver", "InitialElevation", DataType.Double);
 database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));

database.addColumn("Receiver", "InitialEasting", DataType.Double);
 database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));

 database.addColumn("Receiver", "InitialNorthing", DataType.Double);
 database.execute(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
 database.close();

            
            //save the updated dictionary
            String importMapName = projectPath + "/ImportMap." + EchosDictTableModel.extension;
            dictionary.setFilePath(importMapName);


            //save the grid definition
            String path = projectPath + "/GridDefinition3D.xml";
            gridDefinition.save(path);


         ParamFile parameters = new ParamFile();
        String timeStamp = new Date().toString();
        parameters.setString("DriverName", driverName);
        parameters.setString("Units", units);
        parameters.setString("Dimension", dimension);
        parameters.setBoolean("HasSeismic", true);
        parameters.setBoolean("HasShots", true);
        parameters.setBoolean("HasReceivers", true);
        // The shot and receiver counts are taken from the in-memory tables after import, which
        // match the rows appended to geometry.db.
        parameters.setInt("ShotCount", shotTable.getRowCount());
        parameters.setInt("ReceiverCount", receiverTable.getRowCount());
        parameters.setLong("TraceCount", traceCount);
        parameters.setString("Origin", "ECHOS");
        parameters.setString("EchosSurvey", survey);
        parameters.setString("EchosHost", host);
        parameters.setInt("EchosLineID", lineId);
        parameters.setString("DictionaryFile", importMapName);
        parameters.setString("DateCreated", timeStamp);
        parameters.setString("DateLastOpened", timeStamp);
        parameters.setString("DateCreated", timeStamp);
        parameters.setInt("ChannelMax", channelMax);
        parameters.setInt("ChannelMin", channelMin);

        // The project description is written after the database and grid, so it records the final
        // trace count and channel range.
        parameters.save(projectPath + "/ProjectDescription.xml");

            //save the shot and receiver conflict tables
            path = projectPath + "/ShotConflicts.xml";
shotConflictTable.save(path);
            path = projectPath + "/ReceiverConflicts.xml";
            receiverConflictTable.save(path);

            return true;
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

/**
 * Errors are logged and ignored, so a bad chunk leaves the channel range as it was instead of
 * stopping the import.
 */
protected void updateChannelRange(DataSet set){
try {

    if (!set.getHeaderMap().hasColumn("Trace", "Channel")) return;

    int idx = set.getHeaderMap().getColumnIndex("Trace", "Channel");

    for (int i = 0; i < set.getTraceCount(); i++) {

        int tmp1 = set.getTrace(i).getHeaders().getInt(idx);

        channelMax = java.lang.Math.max(channelMax, tmp1);
        channelMin = java.lang.Math.min(channelMin, tmp1);

       
    }}
    catch (Exception ex) {ErrorLogger.log(ex);}
}

/**
 * Prints to standard output only and changes no data. importFile calls it when dumpShotTraces is
 * true.
 */
protected void logShotTraces(DataSet set, long startIndex){
try {

    if (!set.getHeaderMap().hasColumn("Shot", "FFID")) return;

    int idx = set.getHeaderMap().getColumnIndex("Shot", "FFID");

    // These indexes are read without a hasColumn check. importFile adds both columns to every
    // chunk's header map before this runs.
    int idxFileId = set.getHeaderMap().getColumnIndex("Trace", "FileID");
    int idxIndex = set.getHeaderMap().getColumnIndex("Trace", "IndexInFile");



    for (int i = 0; i < set.getTraceCount(); i++) {

        int tmp1 = set.getTrace(i).getHeaders().getInt(idx);
        int tmpFileId = set.getTrace(i).getHeaders().getInt(idxFileId);
         long tmpIndex = set.getTrace(i).getHeaders().getLong(idxIndex);
         
         if(tmp1 != 2) continue; //only FFID 2 is logged

         String outStr = String.format("FFID = %d, FileID = %d,  IndexInFile = %d", tmp1, tmpFileId, tmpIndex);
         System.out.println(outStr);
    }}
    catch (Exception ex) {ErrorLogger.log(ex);}
}

    /**
     * Records channel range and geometry, sets default pick headers, applies the grid and writes
     * the chunk. An exception fails the import of the file.
     */
    protected void prepareTraceHeaders(long startIndex, DataSet traceSet){
       try {
        // Records the channel range before the headers are filled, so only values read from the
        // file are counted.
        updateChannelRange(traceSet);

        EnsembleUtil.fillHeader(traceSet, "Trace", "Flags", 0, 0, 0);
        // FileID and IndexInFile were already set per trace in importFile. They are filled here
        // again from fileCounter and startIndex.
        EnsembleUtil.fillHeader(traceSet, "Trace", "FileID", 0, fileCounter, 0);
        EnsembleUtil.fillLongHeader(traceSet, "Trace", "IndexInFile", 0, startIndex, 1L);
        EnsembleUtil.fillHeader(traceSet, "Trace", "Killed", 0, 0, 0);

        //try to update or add shot records from the trace header
        shotConflictTable.addEnsemble(traceSet);

        //try to update or add receiver records from the trace header
receiverConflictTable.addEnsemble(traceSet);

        // FBP_User gets the -9999 default either when the dictionary has no such entry or when the
        // chunk's header map lacks the column. The other pick headers are always reset to -9999.
        if(!dictionary.containsEntry("Trace", "FBP_User")){
            EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_User", 0, -9999, 0);

        }

        if(!traceSet.getHeaderMap().hasColumn("Trace", "FBP_User")){
            EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_User", 0, -9999, 0);
        }
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_Back1", 0, -9999, 0);
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_Back2", 0, -9999, 0);
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_Back3", 0, -9999, 0);
        EnsembleUtil.setFloatHeader(traceSet, "Trace", "FBP_PickPredDT", -9999.0F);
        EnsembleUtil.setFloatHeader(traceSet, "Trace", "FBP_PickPredVNS", -9999.0F);
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_AMP", 0, -9999, 0);
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_PickT", 0, -9999, 0);
        EnsembleUtil.fillHeader(traceSet, "Trace", "FBP_TAP", 0, -9999, 0);


        // The grid is applied after the geometry is recorded in the conflict tables.
        EnsembleUtil.applyGrid(traceSet, gridDefinition);

        // Created lazily from the first chunk, so the trace table's layout comes from that chunk's
        // header map and every later chunk is written through it.
        if (traceTableWriter == null) {
            traceTableWriter = new TraceTable(traceTableName, "Trace", traceSet, 6);
        }

        int traceCountTmp = traceTableWriter.write(traceSet);
        traceCount += traceCountTmp;
    }
    catch (Exception ex){ErrorLogger.log(ex); throw new RuntimeException(ex);}
    }

public boolean dumpShotTraces = false;
    /**
     * Rethrows any failure as a RuntimeException, so run2's catch marks the whole job failed. The
     * finally block still closes the file.
     */
    protected void importFile(TraceSource file, ProgressListener listener)
    {
        try {
            if (aborted) return;

            // The counter is incremented before use, so the FileID in the file list matches the
            // FileID written to this file's traces.
            fileCounter++;
            
            int row = fileListTable.addRow();
            fileListTable.setInt(row, fileIdColumn, fileCounter);
            String name = file.getName();
            String directory = file.getDirectory();
            int fileType = file.getSourceType().toInt();
             fileListTable.setString(row, fileNameColumn, name);
            fileListTable.setString(row, directoryColumn, directory);
            fileListTable.setInt(row, fileTypeColumn, fileType);

            row = segyListTable.addRow();

            segyListTable.setString(row, segyNameColumn, name);

            segyListTable.setInt(row, segyFileTypeColumn, fileType);


            DataSet traceSet = new DataSet();
          dictionary.prepareHeaders(traceSet.getHeaders());
            int startIndex = 0;
            int traceChunkWIthFirstIndexOnly = 2000;
            file.open();
            long traceCount = file.getTraceCount();

            // Added after the dictionary headers are prepared, so these two columns exist in every
            // chunk even when the dictionary does not define them.
            int fileIdIdx = traceSet.getHeaderMap().addColumn("Trace", "FileID", DataType.Int);
            int traceIndexInFileIdx = traceSet.getHeaderMap().addColumn("Trace", "IndexInFile", DataType.Long);

            while ((startIndex < traceCount) && !aborted)
            {
// Chunk bounds for 4500 traces: 0..1999, 2000..3999, then 4000..4499, where min clips the end to
// the last index and the chunk holds 500 traces.
long endIndex0 = startIndex + traceChunkWIthFirstIndexOnly - 1;

long endIndex = Math.min(endIndex0, (traceCount - 1));

long traceCountInChunk = endIndex - startIndex + 1;

if(traceCountInChunk > 2147483647) throw new Exception("importFile(): trace import: chunk size too large!");

                // The data set is reused for every chunk and cleared first. A placeholder trace is
                // then added for each index, stamped with FileID and IndexInFile, and
                // loadFileTraces fills these traces.
                traceSet.clear(false);

                int traceCountInChunkInt = (int)traceCountInChunk;
                
                if(traceCountInChunkInt >= 1) {
                   
                for(int i = 0; i < traceCountInChunkInt; i++){
                    long idx = startIndex + i;

                    Trace tmpTr = traceSet.addTrace();

                    tmpTr.getHeaders().setValue(fileIdIdx, fileCounter);
                    tmpTr.getHeaders().setValue(traceIndexInFileIdx, idx);

                }

                //read the traces
                file.loadFileTraces(traceSet, fileCounter, true, false);

                {
                  prepareTraceHeaders(startIndex, traceSet);
                               if(dumpShotTraces) logShotTraces(traceSet, startIndex);

                }
                }

                // Counts the traces left in the set after prepareTraceHeaders, which is the number
                // written for this chunk.
                tracesImported += traceSet.getTraceCount();

listener.setMessage(String.format("%d traces, %d shots, %d receivers", tracesImported, shotTable.getRowCount(), receiverTable.getRowCount()));
listener.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", shotConflictTable.getConflictCount(), receiverConflictTable.getConflictCount()));
                listener.setProgress(100 * (double)tracesImported / (double)expectedTraceCount);

                // Steps by the full chunk size. After the last chunk startIndex passes traceCount
                // and the loop ends.
                startIndex += traceChunkWIthFirstIndexOnly;
            }//while
  System.out.println(String.format("%d traces, %d shots, %d receivers", tracesImported, shotTable.getRowCount(), receiverTable.getRowCount()));
        System.gc();
        }//try
         catch (Exception ex) { ErrorLogger.log(ex); throw new RuntimeException(ex);}
       finally{
            try
            {
                file.close();
            }
            catch (Exception ex) {ErrorLogger.log(ex);}
        }
    }

/**
 * Visits traces from last to first so that removing a trace does not shift the indexes still to be
 * visited.
 */
public void removeFarOffsetTraces(DataSet source){
try{
    //check if the shot/rec eastings are present
    boolean hasGeometry = (source.getHeaderMap().hasColumn("Shot", "Easting") &&
            source.getHeaderMap().hasColumn("Shot", "Northing") &&
            source.getHeaderMap().hasColumn("Receiver", "Easting") &&
            source.getHeaderMap().hasColumn("Receiver", "Northing")) ? true : false;

    // If any of the four coordinate columns is missing, the chunk is returned with no traces
    // removed.
    if (!hasGeometry) return;

    //get the column indexes
    int sstcc = source.getHeaderMap().getColumnIndex("Shot", "Easting");
    int sstrc = source.getHeaderMap().getColumnIndex("Shot", "Northing");

    int rstcc = source.getHeaderMap().getColumnIndex("Receiver", "Easting");
    int rstrc = source.getHeaderMap().getColumnIndex("Receiver", "Northing");

double eps = 1e-30;

for(int i = source.getTraceCount() - 1; i >= 0; i--){
    final Trace trace = source.getTrace(i);
    double sstc = trace.getHeaders().getDouble(sstcc);//easting
    double sstr = trace.getHeaders().getDouble(sstrc);//northing
    double rstc = trace.getHeaders().getDouble(rstcc);//easting
    double rstr = trace.getHeaders().getDouble(rstrc);//northing
    double dx = rstc - sstc;
    double dy = rstr - sstr;
    // Example: shot at (0, 0) and receiver at (300, 400) give an offset of 500, kept under the
    // defaults 0..100000. The tiny eps is added under the root and does not change the result at
    // this scale.
    double offset = Math.sqrt(eps + dx * dx + dy * dy);

    boolean keep = ((offset >= minOffset) && (offset <= maxOffset)) ? true : false;
    if(!keep){
        source.removeTrace(i);
    }
}
}
catch (Exception ex) {ErrorLogger.log(ex);}
}

/**
 * Configured in importMarineFile when the importer is created, and applied to each chunk only when
 * spacingMismatch is set.
 */
protected EnsembleWorker_ButterworthLowPass butterworthFilter = new EnsembleWorker_ButterworthLowPass();

/**
 * One shot number and file name pair, written as one line of MarineShotFile.txt.
 */
protected class MarineShotLine{
    public int shotNumber = 0;
    public String shotName = "";

    public MarineShotLine(int num, String name){
        shotNumber = num;
        shotName = name;
    }
}

protected void addMarineShotLine(int shotNo, String shotName){
    marineShotLines.add(new MarineShotLine(shotNo, shotName));
}
protected ArrayList<MarineShotLine> marineShotLines = new ArrayList<MarineShotLine>();
 /**
  * Writes one line per marine file in import order, shot number then file name. Nothing is written
  * when no lines were recorded, and errors are logged, not thrown.
  */
 protected void writeMarineShotFile(){
        try{
            if(marineShotLines.size() < 1) return;

            String path = projectPath + "/MarineShotFile.txt";
BufferedWriter writer = new BufferedWriter(new FileWriter(path));

    for (MarineShotLine line : marineShotLines)
    {
writer.write(String.format("%d    %s", line.shotNumber, line.shotName));
writer.newLine();
    }

writer.close();
    }

 catch (Exception ex) {ErrorLogger.log(ex);}

    }

    /**
     * Reached from run2 only when resumeExisting is true. On an exception it logs and returns
     * false without setting name or failed.
     */
    public boolean importMarine(ProgressListener listener)
    {
        try {
// This path does not call openTables, so the SegyList table is set up here with only a Name
// column.
segyListTable.setName("SegyList");
segyNameColumn = segyListTable.addColumn("Name", DataType.Text);

            //for each input file
            for (TraceSource file : echosFiles)
            {
                if (aborted) break;

                importMarineFile(file, listener);

            }

segyListTable.save(projectPath);

// Finishes the importer created on the first chunk read by importMarineFile, after every file has
// been processed.
processor.finish();

// The shot file is written only when marine numbering was active, and it lists every file numbered
// in importMarineFile.
if(marineMode && shotStep > 0){
    writeMarineShotFile();
}

            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    protected void importMarineFile(TraceSource file, ProgressListener listener)
    {
        try {
            if (aborted) return;

int row = segyListTable.addRow();
String name = file.getName();
segyListTable.setString(row, segyNameColumn, name);

            // The dictionary and trace handlers are given to the file before it is opened and
            // read.
            file.setDictionary(dictionary);
            file.initialize();

            for(TraceHandler handler : traceHandlers){
                file.addTraceHandler(handler);
            }

            DataSet traceSet = new DataSet();

            int startIndex = 0;
            int traceChunkWithFirstIndexOnly = 2000;
            // One index buffer is reused for every chunk of this file.
            long[] indexesChunk = new long[traceChunkWithFirstIndexOnly];

            Logger logger = Logger.getLogger("test");

            // This branch numbers every file after the first one. For the first file the importer
            // does not exist yet, so that file is numbered where the importer is created.
            if(processor != null && marineMode && shotStep > 0){
                //marine - this is a shot line
                addMarineShotLine(nextShotNumber, file.getName());
                //update nextShotNumber
                processor.getShotConflicts().captureShotNumber = nextShotNumber;
                nextShotNumber += shotStep;
            }

            //get the trace count
            file.open();
            long traceCount = file.getTraceCount();

            //while there are traces remaining
            while ((startIndex < traceCount) && !aborted)
            {
                int countTmp = 0;
                // The buffer is always filled with 2000 consecutive indexes. countTmp counts only
                // those below traceCount: with 4500 traces the last chunk starts at 4000 and
                // counts 500.
                for(int i = 0; i < indexesChunk.length; i++){
                    indexesChunk[i] = startIndex + i;
                    if(indexesChunk[i] < traceCount)
                        countTmp++;
                }
                traceSet.clear(false);
                file.readTraces(traceSet, indexesChunk, indexesChunk.length, true, true);

                // A chunk that returns no traces skips processing, but its in-range indexes are
                // still added to the progress count.
                if(traceSet.getTraceCount() >= 1){
                    traceSet.getTraceCount();

                    // The importer is built from the first non-empty chunk, so its sample count,
                    // sample interval and header map come from the first trace of the first file
                    // read.
                    if(processor == null){
                        //processor initialization
                       int nHeaderSamples = traceSet.getTrace(0).getSampling().getSampleCount();
                       float sampleInterval = traceSet.getTrace(0).getSampling().getSampleInterval();

if(Math.abs(sampleInterval - nominalSpacing) > 0.1f)
    spacingMismatch = true;
else
    spacingMismatch = false;

                        //low-pass cutoff derived from the nominal spacing, kept within 25..80
                        double freq = 500.0 / nominalSpacing;
                        // Keeps the cutoff within 25..80. With spacing 4, 500/4 = 125, 0.6 * 125 =
                        // 75, kept. With spacing 2, 0.6 * 250 = 150, capped at 80. With spacing
                        // 20, 0.6 * 25 = 15, raised to 25.
                        freq = Math.max(0.6 * freq, 25);
                        freq = Math.min(freq, 80);

                        butterworthFilter.getParameters().setInt("Length", 41);
                        butterworthFilter.getParameters().setInt("PoleCount", 4);
                        butterworthFilter.getParameters().setDouble("Frequency", freq);

                        processor = new PreStackImporter(logger, parentPath, projectName, "SEGY", true, nominalRate, nHeaderSamples, sampleInterval, traceSet.getHeaderMap(), units.equalsIgnoreCase("Meters") , dimension.equalsIgnoreCase("3D"), useGeometryCheck, nominalSpacing);

                        if (marineMode){
                            processor.setShotGeometry((double) shotInterval, shotOffset);

                            if(shotStep > 0){
                                //we found the marine mode - set the first line
                                nextShotNumber = shotStep;

                        processor.getShotConflicts().captureShots = true;
                        processor.getShotConflicts().captureShotNumber = nextShotNumber;

                            //add the current line to the list
                        addMarineShotLine(nextShotNumber, file.getName());

                            //update nextShotNumber
                        nextShotNumber += shotStep;
                            }
                        }

                        if(useRangeFilter){
                            processor.setBandpass((double) rangeMin, (double) rangeMax);
                        }

                        if(useTaperFilter){
                            processor.setTaper(taperStart, taperEnd);
                        }
                    }//if(processor == null)

                    // The steps run in this order: offset filter, low-pass filter, then
                    // resampling, so the importer receives the filtered and decimated chunk.
                    if(filterOffsets){
                        removeFarOffsetTraces(traceSet);
                    }
                    if(spacingMismatch){
                        butterworthFilter.process(traceSet);
                    }
                    if(applyDecimation){
                        traceSet.resample(decimationFactor);
                    }

                    processor.process(traceSet);
                }


                // Progress counts the in-range indexes requested, not the traces left after offset
                // filtering, so it still reaches 100 percent when traces are removed.
                tracesImported += countTmp;

                // Counts are shown only after the importer exists. Before that, only the progress
                // percentage is updated.
                if(processor != null){
                    listener.setMessage(String.format("%d traces, %d shots, %d receivers", tracesImported, processor.getShotTable().getRowCount(), processor.getReceiverTable().getRowCount()));
                    listener.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver", processor.getShotConflicts().getConflictCount(), processor.getReceiverConflicts().getConflictCount()));
                }

                listener.setProgress(100 * (double)tracesImported / (double)expectedTraceCount);

                startIndex += traceChunkWithFirstIndexOnly;
            }//while
System.gc();
        }//try
         catch (Exception ex) { ErrorLogger.log(ex);}
       finally{
            try
            {
                file.close();
            }
            catch (Exception ex) {ErrorLogger.log(ex);}
        }
    }

}
