package com.BrasaLin.Action.Import;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.processing.TraceResampler;
import com.PecosCore.Data.tables.trace.GeometryExtractor;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataTableLoader;
import com.PecosCore.ensemble.HeaderSetter;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.GridDefinition2D;
import com.BrasaLin.survey.RefractionProject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Add SEGY format files to an existing open project.
 */
public class Action_AddSegyFilesToProject extends BaseAction {

  public boolean compressed = false;

  protected DataTable shots; // Shot database blob
  protected DataTable receivers; // Receiver database blob
  protected com.PecosCore.geometry.GeometryConflicts shotIndexer; // Converts shot indexes to native shot indexes
  protected com.PecosCore.geometry.GeometryConflicts receiverIndexer; // Converts receiver indexes to native receiver indexes
  protected GeometryExtractor geometryExtractor; // Extracts geometry data from corresponding trace header entries
  protected com.PecosCore.Data.tables.traces.TraceTable traceTable; // Stores trace header data
  protected String dictionaryFolder; // Trace header dictionary working folder
  protected ArrayList<String> fileNames; // A list of files to enter into the database
  protected ArrayList<com.PecosCore.io.segy.SegyFile> segyFiles = new ArrayList<com.PecosCore.io.segy.SegyFile>(); // A list of files to
  // enter into the
  // database
  protected DataTable fileList; // File list database blob
  protected DataTable segyList; // SEGY file list database blob
  protected int fileIdColumn = -1; // File list file ID index
  protected int fileNameColumn = -1; // File list file name index
  protected int fileDirectoryColumn = -1; // File list directory index
  protected int segyNameColumn = -1; // SEG-Y file list file name index
  protected int segyDirectoryColumn = -1; // SEG-Y file list directory index
  protected int fileId; // ID of the file being imported
  protected PreStackDictionary dictionary = new PreStackDictionary(); // Local copy of the pre-stack dictionary to use
  protected com.PecosCore.dictionary.TraceNumberDictionary traceNumberDictionary; // Derived shot and receiver dictionary
  protected long maxTraces = 0; // Maximum number of traces to import
  protected long tracesImported = 0; // Number of traces imported so far
  protected long tracesWritten = 0; // Number of traces added to the trace table
  protected int channelMax = Integer.MIN_VALUE; // Maximum channel number
  protected int channelMin = Integer.MAX_VALUE; // Minimum channel number
  protected float inputSamples[]; // Raw input trace samples
  protected float outputSamples[]; // Processed output trace samples
  protected int samplesPerTrace; // Samples per trace
  protected float sampleInterval; // Sample interval (ms)
  protected int analysisSamples; // Number of analysis samples in the WCF file
  protected float subSampleInterval; // Trace block sub-sampling rate (ms)
  protected float maxAnalysisTime; // Max analysis time (ms)
  protected int inputBufferSize; // Initial size of the input sample buffer
  protected int subSampledSamples; // Output analysis samples after sub-sampling
  protected int samplesPerBlock = 10; // Samples per block
  protected int blocksPerTrace; // Number of blocks per trace
  protected int bytesPerBlock; // Output bytes per block for the WCF file
  protected int bytesPerTrace; // Output bytes per trace for the WCF file
  protected long lastTraceIndex; // Trace index offset for new traces in the database
  protected EnsembleWorker_RMS rmsWorker = new EnsembleWorker_RMS(); // RMS amplitude worker
  protected TraceResampler resampler = new TraceResampler(); // Resamples traces for the WCF file

  /**
   * This is a non-modal, non-undoable action that needs an open project and shows progress.
   */
  public Action_AddSegyFilesToProject() {
    showProgress = true;
    title = "Add SEGY files to existing project";
    modal = false;
    dialogWidth = 512;
    requiresProject = true;
    undoable = false;
  }

  @Override
  public boolean execute(com.PecosCore.Windows.Shared.ProgressWindow window) {
    try {

      // The dictionary must load before the file list, because each accepted file is given this
      // dictionary.
      if (!loadDictionary())
        return false;
      if (!loadFileList())
        return false;

      compressed = RefractionProject.getInstance().getProjectSettings().getBoolean("HasCompressed", false);
      if (compressed)
        lastTraceIndex = RefractionProject.getInstance().getPickStore().getTraceCount();

      //
      // Dictionaries
      //
      RefractionProject work = RefractionProject.getInstance();
      dictionaryFolder = work.getProjectPath();

      if (!loadDatabases())
        return false;

      //
      // Add the data
      //
      for (com.PecosCore.io.segy.SegyFile aFile : segyFiles)
        if (!halted)
          importFile(aFile, window);
      // The trace table is flushed after all files and before the trace database is closed.
      traceTable.flush();

      //
      // Done
      //
      RefractionProject.getInstance().getPickStore().save();
      RefractionProject.getInstance().getPickStore().close();
      // On halt the traces are already flushed, but the file lists, geometry and project
      // description are not saved.
      if (halted) {
        errorMessage = "Import halted";
        hasError = true;
        return false;
      }
      fileList.save(RefractionProject.getInstance().getProjectPath());
      segyList.save(RefractionProject.getInstance().getProjectPath());
      // Null geometry is filled before saveGeometry, so the disk database receives the defaults
      // rather than the null markers.
      fillNullGeometry(shots);
      fillNullGeometry(receivers);
      saveGeometry();
      updateProjectDescription();
      RefractionProject.getInstance().setModified(false);

      work.reloadTables();
      if (work.is3D()) {
        work.loadGridParameters();
        GridDefinition2D parameters = new GridDefinition2D();
        parameters.setSize(work.gridSize);
        parameters.setAngle(work.gridAngle);
        parameters.setOrigin(work.gridOriginX, work.gridOriginY);
        work.setGrid(parameters);
      }

      new com.BrasaLin.Windows.Refraction.RefractionProjectFrame(false, true);

      return true;
    } catch (Exception e) {
      ErrorLogger.report(e);
    }
    return false;
  }

  protected boolean loadDatabases() {
    try {
      //
      // Load existing databases and check for conflicts
      //
      String path = RefractionProject.getInstance().getProjectPath() + "/";

      //
      // FileList
      //
      fileList = DataTableLoader.load(path, "FileList");
      if (fileList == null)
        throw new Exception("File list not found!");
      // The counter is pre-incremented in importFile before each use. With 3 rows already in the
      // file list, the first imported file gets ID 1003.
      fileId = 999 + fileList.getRowCount();
      fileIdColumn = fileList.getColumnIndex("FileID"); // File ID index
      fileNameColumn = fileList.getColumnIndex("Name"); // File name index
      fileDirectoryColumn = fileList.getColumnIndex("Directory"); // File directory index
      if ((fileIdColumn < 0) || (fileNameColumn < 0) || (fileDirectoryColumn < 0))
        throw new Exception("Bad file list!");

      //
      // SEG-Y files
      //
      if (!com.PecosCore.util.FileUtils.exists(RefractionProject.getInstance().getProjectPath() + "/" + "SegyList.xml"))
        throw new Exception("SEG-Y list not found!");
      segyList = DataTableLoader.load(path, "SegyList");
      segyNameColumn = segyList.getColumnIndex("Name"); // File name index
      segyDirectoryColumn = segyList.getColumnIndex("Directory"); // File directory index

      //
      // Shot and receiver lists
      //
      shots = RefractionProject.getInstance().getShotTable();
      receivers = RefractionProject.getInstance().getReceiverTable();

      //
      // Setup geometry dictionaries
      //
      shotIndexer = new com.PecosCore.geometry.GeometryConflicts(shots);
      receiverIndexer = new com.PecosCore.geometry.GeometryConflicts(receivers);

      //
      // Initialize channel max/min
      //
      String projectDescriptionFile = RefractionProject.getInstance().getProjectPath() + "/ProjectDescription.xml";
      ParamFile details = new ParamFile();
      details.load(projectDescriptionFile);
      // Seeding from the stored range means the range only widens. When a key is absent, the
      // MIN_VALUE/MAX_VALUE defaults let the first channel seen set both bounds.
      channelMax = details.getInt("ChannelMax", channelMax);
      channelMin = details.getInt("ChannelMin", channelMin);

      //
      // Set up trace number dictionary
      //
      traceNumberDictionary = RefractionProject.getInstance().getTraceNumberDictionary();

      //
      // Trace header dictionary
      //
      String traceDefn = RefractionProject.getInstance().getProjectPath() + "/TraceTable";
      traceTable = new com.PecosCore.Data.tables.traces.TraceTable(traceDefn, "Trace");
      traceTable.loadDefinition();
      traceTable.openForWriting();

      return true;
    } catch (Exception e) {
      ErrorLogger.report(e);
      errorMessage = e.getMessage();
      hasError = true;
    }
    return false;
  }

  protected boolean loadFileList() {
    try {

      //
      // List of files to add
      //
      if (!parameters.hasList("FileList")) {
        errorMessage = "SEG-Y file list not specified";
        hasError = true;
        return false;
      }
      fileNames = parameters.getList("FileList");
      segyFiles.clear();
      if (fileNames.size() < 1) {
        errorMessage = "No files to add";
        hasError = true;
        return false;
      }

      //
      // Check if file name matches a previous file
      //
      for (String name : fileNames) {
        boolean isDuplicate = false;
        // The simple name is the text after the last '/'. For a path ending in '/', such as
        // "/data/line1/", the trailing slash is dropped and "line1" is used.
        String simpleName = name.substring(name.lastIndexOf("/") + 1, name.length());
        if (simpleName.length() < 1) {
          String truncated = name.substring(0, name.length() - 1);
          simpleName = truncated.substring(truncated.lastIndexOf("/") + 1, truncated.length());
        }

        // The name is matched case-insensitively against files already saved in the project's
        // SEG-Y list. New rows are only added in importFile, so two names in this request are not
        // matched against each other.
        DataTable activeList = DataTableLoader.load(RefractionProject.getInstance().getProjectPath() + "/", "SegyList");
        int nameID = activeList.getColumnIndex("Name");
        for (int i = 0; i < activeList.getRowCount(); i++)
          if (activeList.getString(i, nameID).equalsIgnoreCase(simpleName))
            isDuplicate = true;

        //
        // Create as a file object
        //
        com.PecosCore.io.segy.SegyFile file = new com.PecosCore.io.segy.SegyFile();
        file.setPath(name);
        // Invalid or duplicate files are skipped without an error. Only accepted files add to
        // maxTraces.
        if (file.isValid() && !isDuplicate) {
          file.setDictionary(dictionary);
          segyFiles.add(file);
          maxTraces = maxTraces + file.getTraceCount();
        }
      }

      if (segyFiles.size() < 1) {
        errorMessage = "No files to add";
        hasError = true;
        return false;
      }
      // This guarantees a non-zero divisor for the progress percentage.
      if (maxTraces < 1) {
        errorMessage = "No valid SEG-Y files specified";
        hasError = true;
        return false;
      }

      return true;
    } catch (Exception e) {
      ErrorLogger.report(e);
      errorMessage = e.getMessage();
      hasError = true;
    }
    return false;
  }

  protected boolean loadDictionary() {
    try {
      //
      // Check dictionary name
      //
      if (!parameters.contains("DictionaryFile")) {
        errorMessage = "Dictionary file name not specified";
        hasError = true;
        return false;
      }
      String dictionaryFile = parameters.getString("DictionaryFile");
      dictionary.load(dictionaryFile);

      //
      // Check if dictionary is valid
      //
      if (!dictionary.isValid()) {
        errorMessage = "Dictionary name not valid";
        hasError = true;
        return false;
      }

      //
      // Check if pre-stack dictionary
      //
      if (!dictionary.isPreStack()) {
        errorMessage = "Not a valid pre-stack dictionary";
        hasError = true;
        return false;
      }
      return true;
    } catch (Exception e) {
      ErrorLogger.report(e);
      errorMessage = e.getMessage();
      hasError = true;
    }
    return false;
  }

  /**
   * Exceptions are logged per file, so later files in the list still import.
   */
  protected void importFile(com.PecosCore.io.segy.SegyFile aFile, com.PecosCore.Windows.Shared.ProgressWindow parentWindow) {
    //
    // Import data from a single file
    //
    try {

      if (halted)
        return;

      //
      // Extract the file name
      //
      String name = com.PecosCore.util.FileUtils.normalizePath(aFile.getPath());
      File physicalFile = new File(name);

      //
      // Update the file database FIRST
      //
      fileId++;
      // In compressed mode no FileList row is added, because traces point to the fixed FileID
      // 1000. The SEG-Y list always gets a row.
      if (!compressed) {
        int nRows = fileList.addRow();
        fileList.setInt(nRows, fileIdColumn, fileId); // File ID
        fileList.setString(nRows, fileNameColumn, physicalFile.getName()); // File name
        fileList.setString(nRows, fileDirectoryColumn, physicalFile.getParent()); // File directory
      }

      //
      // Update the segy file list database
      //
      int nRows = segyList.addRow();
      segyList.setString(nRows, segyNameColumn, physicalFile.getName()); // File name
      segyList.setString(nRows, segyDirectoryColumn, physicalFile.getParent()); // File directory

      //
      // Set up to read traces
      //
      aFile.setDictionary(dictionary);
      com.PecosCore.ensemble.DataSet stream = new com.PecosCore.ensemble.DataSet();
      int nTraces = 2000;
      long traceIndexes[] = new long[nTraces];
      long nTracesInFile = 0;
      // Traces are read in batches of 2000. For a file of 4500 traces, batches start at 0, 2000
      // and 4000. The last batch's index array runs to 5999, of which only traces up to 4499
      // exist.
      for (int firstTrace = 0; firstTrace < aFile.getTraceCount() && !halted; firstTrace += nTraces) {

        //
        // Set up a list of traces to read
        //
        int nTracesInBatch = 0;
        for (int i = 0; i < traceIndexes.length; i++) {
          traceIndexes[i] = firstTrace + i;
          if (traceIndexes[i] < aFile.getTraceCount())
            nTracesInBatch++;
        }

        //
        // Read traces
        //
        stream.reset(false);
        aFile.readTraces(stream, traceIndexes, traceIndexes.length, true, compressed);
        rmsWorker.process(stream);
        // From here on, the stream is the RMS worker's output rather than the traces as read.
        stream = rmsWorker.getOutput(0);
        if (stream.size() > 0)
          processTraces(firstTrace, stream);
        // tracesImported counts traces read and drives progress. tracesWritten counts traces
        // appended to the trace table and is what is added to the project's TraceCount.
        tracesImported += stream.size();
        nTracesInFile += stream.size();

        //
        // Report progress
        //
        parentWindow.setMessage(String.format("%d traces, %d shots, %d receivers", tracesImported, shots.getRowCount(),
          receivers.getRowCount()));
        parentWindow.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver",
          new Object[] {
              shotIndexer.getConflictCount(), receiverIndexer.getConflictCount()
          }));
        // maxTraces is at least 1 once loadFileList succeeds, so this cannot divide by zero. For
        // example, 3000 traces out of 12000 shows 25.
        parentWindow.setProgress(100. * tracesImported / maxTraces);
      }
      // This advances the compressed-mode offset by the traces read from this file, so the next
      // file's indexes continue after this one's.
      if (compressed)
        lastTraceIndex += nTracesInFile;

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void processTraces(long indexInFile, com.PecosCore.ensemble.DataSet stream) {
    //
    // Process a stream of traces
    //
    try {

      //
      // Update the channel range
      //
      updateChannelRange(stream);

      //
      // Reset the flags
      //
      HeaderSetter.setInt(stream, "Trace", "Flags", 0, 0, 0);

      //
      // Set the database indexes
      //
      if (compressed) {
        // In compressed mode every trace uses FileID 1000, and IndexInFile is shifted by
        // lastTraceIndex. Together these make the traces of all imported files form one running
        // sequence.
        HeaderSetter.setInt(stream, "Trace", "FileID", 0, 1000, 0);
      } else {
        HeaderSetter.setInt(stream, "Trace", "FileID", 0, fileId, 0);
      }

      if (compressed) {
        // For example, with lastTraceIndex at 5000, a batch starting at trace 2000 of the current
        // file starts at index 7000.
        HeaderSetter.setLong(stream, "Trace", "IndexInFile", 0, lastTraceIndex + indexInFile, 1L);
      } else {
        HeaderSetter.setLong(stream, "Trace", "IndexInFile", 0, indexInFile, 1L);
      }
      HeaderSetter.setInt(stream, "Trace", "Killed", 0, 0, 0); // No traces killed

      //
      // Extract geometry data from the stream
      //
      shotIndexer.addEnsemble(stream); // Set shot indexes in the stream
      receiverIndexer.addEnsemble(stream); // Set receiver indexes in the stream

      //
      // Initialize first-break pick headers
      //
      if (!dictionary.isDefined("Trace", "FBP_User"))
        HeaderSetter.setFloat(stream, "Trace", "FBP_User", -9999.0f);
      if (!stream.getHeaderDefinition().hasKey("Trace", "FBP_User")) {
        HeaderSetter.setFloat(stream, "Trace", "FBP_User", -9999.0f);
      }
      HeaderSetter.setFloat(stream, "Trace", "FBP_Back1", -9999.0f);
      HeaderSetter.setFloat(stream, "Trace", "FBP_Back2", -9999.0f);
      HeaderSetter.setFloat(stream, "Trace", "FBP_Back3", -9999.0f);
      HeaderSetter.setFloat(stream, "Trace", "FBP_AMP", -9999.0f);
      HeaderSetter.setFloat(stream, "Trace", "FBP_PickT", -9999.0f);
      HeaderSetter.setFloat(stream, "Trace", "FBP_TAP", -9999.0f);
      HeaderSetter.applyTraceNumbers(stream, traceNumberDictionary); // Extract the trace number
      // tracesWritten uses the count returned by the append, not the stream size.
      int nTraces = traceTable.append(stream);

      //
      // Build an analysis file
      //
      if (compressed) {
        // WCF sizes are re-derived for every batch from that batch's first trace and the WCF
        // file's analysis settings.
        initializeWcfBuffer(stream);
        writeWcfTraces(stream);
      }

      //
      // Update the trace counter
      //
      tracesWritten += nTraces;

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void updateChannelRange(com.PecosCore.ensemble.DataSet stream) {
    //
    // Calculate the channel min/max
    //
    try {

      //
      // Skip if there is no channel header
      //
      if (!stream.getHeaderDefinition().hasKey("Trace", "Channel"))
        return;
      int nIndex = stream.getHeaderDefinition().getIndex("Trace", "Channel");

      //
      // Update min/max
      //
      for (int i = 0; i < stream.size(); i++) {
        int nChannel = stream.getTrace(i).getHeader().getInt(nIndex);
        channelMax = Math.max(channelMax, nChannel);
        channelMin = Math.min(channelMin, nChannel);
      }

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void updateProjectDescription() {
    //
    // Update the summary text file
    //
    try {

      //
      // Get xml object
      //
      ParamFile description = RefractionProject.getInstance().getProjectSettings();
      String currentDate = new Date().toString();
      // The new total is the stored TraceCount plus the traces appended in this run.
      long nTraces = description.getLong("TraceCount") + tracesWritten;

      //
      // Update entries
      //
      description.setString("DateModified", currentDate);
      description.setInt("ShotCount", shots.getRowCount());
      description.setInt("ReceiverCount", receivers.getRowCount());
      description.setLong("TraceCount", nTraces);
      description.setInt("ChannelMax", channelMax);
      description.setInt("ChannelMin", channelMin);

      //
      // Save to disk
      //
      description.save(RefractionProject.getInstance().getProjectPath() + "/ProjectDescription.xml");

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void saveGeometry() {
    //
    // Stuff geometry into the disk database
    //
    try {

      //
      // Stuff shots
      //
      Database diskdb = RefractionProject.getInstance().getGeometryDatabase();
      long time = System.currentTimeMillis();
      // Each of the four tables is selected, created and filled in turn from the in-memory tables.
      diskdb.dropTable("Shot");
      diskdb.createTable(shots);
      diskdb.appendTable(shots, 0);

      //
      // Stuff receivers
      //
      diskdb.dropTable("Receiver");
      diskdb.createTable(receivers);
      diskdb.appendTable(receivers, 0);

      //
      // Stuff file list
      //
      diskdb.dropTable("FileList");
      diskdb.createTable(fileList);
      diskdb.appendTable(fileList, 0);

      //
      // Stuff segy list
      //
      diskdb.dropTable("SegyList");
      diskdb.createTable(segyList);
      diskdb.appendTable(segyList, 0);

      time = System.currentTimeMillis() - time;
      System.out.println("Stuff into disk database " + Long.toString(time));

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void fillNullGeometry(DataTable geom) {
    //
    // Replace null geometry values with defaults
    //
    try {

      //
      // If null then set to source/receiver position
      //
      int iInitialEasting = geom.getColumnIndex("InitialEasting");
      int iInitialNorthing = geom.getColumnIndex("InitialNorthing");
      int iEasting = geom.getColumnIndex("Easting");
      int iNorthing = geom.getColumnIndex("Northing");
      geom.getColumnIndex("Elevation");
      int polarityID = -1;
      int timeShiftID = -1;
      int patternShiftID = -1;
      int flagID = -1;
      int tomoVNS_FirstArrivalTime = -1;
      int tomoVNS_ResidualError = -1;
      int tomoVNS_TotalError = -1;
      int tomo3D_FirstArrivalTime = -1;
      int tomo3D_ResidualError = -1;
      int tomo3D_TotalError = -1;

      // Optional column indexes stay -1 when the column is absent. The loop re-checks hasColumn
      // before each one is used.
      if (geom.hasColumn("Polarity"))
        polarityID = geom.getColumnIndex("Polarity");
      if (geom.hasColumn("TimeShift"))
        timeShiftID = geom.getColumnIndex("TimeShift");
      if (geom.hasColumn("PatternShiftTotal"))
        patternShiftID = geom.getColumnIndex("PatternShiftTotal");
      if (geom.hasColumn("Flag"))
        flagID = geom.getColumnIndex("Flag");

      if (geom.hasColumn("TomoVNS_StackPickTime")) {
        tomoVNS_FirstArrivalTime = geom.getColumnIndex("TomoVNS_StackPickTime");
      }
      if (geom.hasColumn("TomoVNS_ResidualError")) {
        tomoVNS_ResidualError = geom.getColumnIndex("TomoVNS_ResidualError");
      }
      if (geom.hasColumn("TomoVNS_TotalError")) {
        tomoVNS_TotalError = geom.getColumnIndex("TomoVNS_TotalError");
      }

      if (geom.hasColumn("Tomo3D_StackPickTime")) {
        tomo3D_FirstArrivalTime = geom.getColumnIndex("Tomo3D_StackPickTime");
      }
      if (geom.hasColumn("Tomo3D_ResidualError")) {
        tomo3D_ResidualError = geom.getColumnIndex("Tomo3D_ResidualError");
      }
      if (geom.hasColumn("Tomo3D_TotalError")) {
        tomo3D_TotalError = geom.getColumnIndex("Tomo3D_TotalError");
      }

      //
      // Loop over items
      //
      for (int i = 0; i < geom.getRowCount(); i++) {
        double initialEasting = geom.getDouble(i, iInitialEasting);
        double initialNorthing = geom.getDouble(i, iInitialNorthing);
        // Values below -900000 count as null. Initial positions fall back to the current
        // Easting/Northing, Polarity to 1, and the other columns to 0.
        if (initialEasting < -900000)
          geom.setDouble(i, iInitialEasting, geom.getDouble(i, iEasting));
        if (initialNorthing < -900000)
          geom.setDouble(i, iInitialNorthing, geom.getDouble(i, iNorthing));
        if (geom.hasColumn("Polarity") && (geom.getDouble(i, polarityID) < -900000))
          geom.setDouble(i, polarityID, 1.0);
        if (geom.hasColumn("TimeShift") && (geom.getDouble(i, timeShiftID) < -900000))
          geom.setDouble(i, timeShiftID, 0.);
        if (geom.hasColumn("PatternShiftTotal") && (geom.getInt(i, patternShiftID) < -900000))
          geom.setInt(i, patternShiftID, 0);
        if (geom.hasColumn("Flag") && (geom.getInt(i, flagID) < -900000))
          geom.setInt(i, flagID, 0);

        if (geom.hasColumn("TomoVNS_StackPickTime")
            && (geom.getDouble(i, tomoVNS_FirstArrivalTime) < -900000))
          geom.setDouble(i, tomoVNS_FirstArrivalTime, 0.0);
        if (geom.hasColumn("TomoVNS_ResidualError")
            && (geom.getDouble(i, tomoVNS_ResidualError) < -900000))
          geom.setDouble(i, tomoVNS_ResidualError, 0.0);
        if (geom.hasColumn("TomoVNS_TotalError")
            && (geom.getDouble(i, tomoVNS_TotalError) < -900000))
          geom.setDouble(i, tomoVNS_TotalError, 0.0);

        if (geom.hasColumn("Tomo3D_StackPickTime")
            && (geom.getDouble(i, tomo3D_FirstArrivalTime) < -900000))
          geom.setDouble(i, tomo3D_FirstArrivalTime, 0.0);
        if (geom.hasColumn("Tomo3D_ResidualError")
            && (geom.getDouble(i, tomo3D_ResidualError) < -900000))
          geom.setDouble(i, tomo3D_ResidualError, 0.0);
        if (geom.hasColumn("Tomo3D_TotalError")
            && (geom.getDouble(i, tomo3D_TotalError) < -900000))
          geom.setDouble(i, tomo3D_TotalError, 0.0);
      }

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  protected void writeWcfTraces(com.PecosCore.ensemble.DataSet stream) {
    //
    // Write the trace stream to disk
    //
    try {

      // An empty stream writes nothing and leaves the WCF file unchanged.
      if (stream.size() < 1)
        return;
      int nBufferSize = stream.size() * bytesPerTrace;
      ByteBuffer buffer = BufferFactory.allocate(1, nBufferSize);
      byte bytes[] = buffer.array();
      for (int iTrace = 0; iTrace < stream.size(); iTrace++) {

        //
        // Get trace samples
        //
        com.PecosCore.Data.TraceData trace = stream.getTrace(iTrace).getData();
        // The input buffer only grows, so it always fits the longest trace seen so far.
        if (inputSamples.length < trace.getSampleCount())
          inputSamples = new float[trace.getSampleCount()];
        trace.getSamples(inputSamples);

        //
        // Resample the trace
        //
        resampler.setInput(inputSamples, 0.0f, sampleInterval);
        resampler.getOutput(outputSamples, 0.0f, subSampleInterval);

        //
        // Pack into WCF format
        //
        int byteStart = iTrace * bytesPerTrace;
        // This is the 4-byte 0.0f slot at the start of every trace, counted in bytesPerTrace.
        buffer.putFloat(byteStart, 0.0f);
        byteStart += 4;
        for (int i = 0; i < blocksPerTrace; i++) {

          //
          // Set the scalar for the block
          //
          float rowMax = 1e-20F;
          for (int j = 0; j < samplesPerBlock; j++)
            rowMax = Math.max(rowMax, Math.abs(outputSamples[j + i * samplesPerBlock]));
          // Scaling the block's largest magnitude to 125 keeps every packed sample within the
          // signed byte range. For example, a block maximum of 0.5 gives a scale of 250, so a
          // sample of 0.3 is stored as 75.
          float scale = 125.0F / rowMax;

          //
          // Write scaled samples into the buffer
          //
          buffer.putFloat(byteStart, scale);
          byteStart += 4;
          for (int j = 0; j < samplesPerBlock; j++) {
            float f = outputSamples[j + i * samplesPerBlock];
            // The cast truncates toward zero. The block scale written above is what later turns
            // these bytes back into amplitudes.
            bytes[byteStart++] = (byte) ((int) (scale * f));
          }
        }
      }

      //
      // Save to disk
      //
      String fileName = RefractionProject.getInstance().getProjectPath() + "/Data/" + RefractionProject.getInstance().getProjectName() + "_data.sgy_wcf";
      RandomAccessFile file = new RandomAccessFile(fileName, "rw");
      // Traces are appended at the end of the existing project WCF file, so batches go to disk in
      // import order.
      file.seek(file.length());
      file.write(buffer.array(), 0, nBufferSize);
      file.close();

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  /**
   * Initialize the .wcf trace buffer
   * 
   * @param stream
   *          Stream whose first trace sets the sample layout
   */
  public void initializeWcfBuffer(com.PecosCore.ensemble.DataSet stream) {

    try {

      /*
       * Get trace information
       */
      int nSamples = stream.getTrace(0).getData().getSampleCount();
      float traceSampleInterval = stream.getTrace(0).getData().getSampleInterval();
      samplesPerTrace = nSamples;
      sampleInterval = traceSampleInterval;
      inputSamples = new float[inputBufferSize];
      // Intervals below 0.1 ms are raised to 0.1, so the resampler never gets a zero or negative
      // input interval.
      if (sampleInterval < 0.1f)
        sampleInterval = 0.1f;

      /*
       * Get file information
       */
      com.PecosCore.files.WcfFile targetFile = new com.PecosCore.files.WcfFile();
      targetFile.open(RefractionProject.getInstance().getProjectPath() + "/Data/" + RefractionProject.getInstance().getProjectName() + "_data.sgy_wcf");
      analysisSamples = targetFile.getAnalysisSamples();
      subSampleInterval = targetFile.getSampleInterval();
      maxAnalysisTime = analysisSamples * subSampleInterval;
      // A negative product is clamped to zero, which then yields the one-block minimum below.
      if (maxAnalysisTime < 0)
        maxAnalysisTime = 0.f;

      /*
       * Determine sub-sampling
       */
      subSampledSamples = (int) (0.5 + maxAnalysisTime / subSampleInterval);

      /*
       * Determine block size
       */
      blocksPerTrace = subSampledSamples / samplesPerBlock;
      blocksPerTrace = Math.max(blocksPerTrace, 1);
      // The output is cut to whole blocks, with at least one block. For example, 1505 samples
      // become 150 blocks and 1500 samples, and 7 samples become 1 block of 10.
      subSampledSamples = samplesPerBlock * blocksPerTrace;

      /*
       * Allocate output storage
       */
      outputSamples = new float[subSampledSamples];

      /*
       * Determine the number of bytes to allocate for each trace, per WCF format
       */
      bytesPerBlock = 4 + samplesPerBlock; // Includes a scale value and samples
      // Each WCF trace is a leading 0.0f of 4 bytes followed by blocksPerTrace blocks. Each block
      // is a 4-byte float scale plus samplesPerBlock one-byte samples. For example, 150 blocks of
      // 10 samples give 4 + 14 * 150 = 2104 bytes per trace.
      bytesPerTrace = 4 + bytesPerBlock * blocksPerTrace; // Includes 0.0f and complete blocks

    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }
}
