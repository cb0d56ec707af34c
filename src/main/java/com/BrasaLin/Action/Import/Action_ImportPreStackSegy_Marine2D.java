/*
 * Builds a new project directory from a list of pre-stack SEG-Y files along a single 2D line. run2
 * reads and checks parameters, loads the header dictionary and file list, then reads every file
 * twice in chunks of 2000 traces: the first pass feeds all shot coordinates into
 * coordinateTransform, which is then fitted once, and the second pass uses the fitted trend to
 * move receivers onto numbered points along the line and shots to projected positions before
 * appending each chunk to the trace table. The shot, receiver and file tables, and the channel
 * range and trace count, grow across both methods and files as shared fields. After the import
 * they are written to a geometry database, and XML files hold the dictionary, grid, project
 * description and geometry conflicts. Every step reports failure by setting name and failed and
 * returning false, and run2 stops at the first such step.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.geometry.GeometryConflicts;
import com.PecosCore.grid.Grid;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Project.ProjectHandle;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.grid2.LinearTrend;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

public class Action_ImportPreStackSegy_Marine2D extends ActionBase {

    protected String parentPath = "";
    protected String projectName = "";
    protected String projectPath = "";
    protected String traceTableName = "";
    protected ArrayList<String> fileList = null;
    /**
     * Holds only the files that passed isValid, in parameter order; the scan pass and the import
     * pass both walk this list.
     */
    protected ArrayList<SegyFile> segyFiles = new ArrayList<SegyFile>();
    protected String units = "";
    protected String dimension = "";
    /**
     * Sum of the trace counts of the valid files; it is the denominator of the progress
     * percentage.
     */
    protected long totalFileTraceCount = 0;
    /**
     * Running total over all files, so progress is overall and not per file.
     */
    protected long importedTraceCount = 0;
    // Data Dictionary and Grid Definition
    protected PreStackDictionary dictionary = new PreStackDictionary();
    /**
     * When set before run2, loadDictionary uses this object and ignores the DictionaryFile
     * parameter.
     */
    public PreStackDictionary dictionaryOverride = null;							// dictionary to use, supercedes dictionary in parameters
    protected Grid gridDefinition = new Grid();
    // shot, receiver and file tables
    protected DataTable shotTable = new MemoryDataTable();
    /**
     * Built in openTables around shotTable; receives every chunk in addTraceRecord and is saved as
     * ShotConflicts.xml.
     */
    protected GeometryConflicts shotConflicts;
    protected DataTable receiverTable = new MemoryDataTable();
    protected GeometryConflicts receiverConflicts;
    protected DataTable fileTable = new MemoryDataTable();
    /**
     * Column indices into fileTable, assigned in openTables and used by importFile for each file's
     * row.
     */
    protected int fileIdColumn;
    protected int fileNameColumn;
    protected int fileDirectoryColumn;
    // output variables
    protected TraceTable traceWriter;
    /**
     * Accumulates the value returned by each TraceTable.append and is saved as TraceCount.
     */
    protected long traceCount = 0;
    // Channel range
    protected int channelMax = Integer.MIN_VALUE;
    protected int channelMin = Integer.MAX_VALUE;
    // file index
    protected int fileIndex = 999;			// first file gets index 1000
    protected long fileIdBase = 999;

    // general constructor
    public Action_ImportPreStackSegy_Marine2D() {
        errorText = "Import Pre-stack SEG-Y files";
        bufferSize = 1024 * 1;
    }

    //
    // onAfterLoad()
    // -------------------------------------------------------------
    //
    // Virtual function for action-dependent stuff when loading the action
    //
    @Override
    protected void onAfterLoad() {
    }

    //
    // openTables()
    // -------------------------------------------------------------
    //
    protected boolean openTables() {
        try {
            // create memory table for the input file list
            fileTable.setName("FileList");
            // The column indices returned here are kept in fields because importFile writes one
            // row per file by index.
            fileIdColumn = fileTable.addColumn("FileID", DataType.Int);
            fileNameColumn = fileTable.addColumn("Name", DataType.Text);
            fileDirectoryColumn = fileTable.addColumn("Directory", DataType.Text);
            // path of the output trace table
            traceTableName = FileUtils.combine(projectPath, "TraceTable");
            // create memory table for receiver locations
            receiverTable.setName("Receiver");
            // The conflict trackers are created on the still-empty tables; both tables must exist
            // before any chunk reaches addTraceRecord.
            receiverConflicts = new GeometryConflicts(receiverTable);
            // create memory table for shot locations
            shotTable.setName("Shot");
            shotConflicts = new GeometryConflicts(shotTable);
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // The shared failure convention: log, store the message in name, set failed, return
            // false; run2 then returns false at once.
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // validateSettings()
    // -------------------------------------------------------------
    //
    //
    protected boolean validateSettings() {
        // Always passes here; run2 still calls it in sequence, so a subclass override can stop the
        // import before any file is read.
        return true;
    }

    /**
     * Width of one receiver point along the line, used in importFile to snap receivers to integer
     * point numbers.
     */
    double binSize = 1.0 * 20.0;

    //
    // readUnits()
    // -------------------------------------------------------------
    //
    // Read units from parameters
    //
    protected boolean readUnits() {
        try {
            // get units
            if (!parameters.contains("Units")) {
                name = "Units not specified";
                failed = true;
                return false;
            }
            //
            units = parameters.getString("Units");
            // Any value other than Feet (case ignored) becomes Meters, so "ft" or "metres" are
            // both treated as Meters.
            if (!units.equalsIgnoreCase("Feet")) {
                units = "Meters";
            }
            // get scaling
            double unitScale = ColumnNames.getUnitFactor(units);
            // set grid scaling
            gridDefinition.setScale(unitScale, unitScale);
            //
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // loadFileList()
    // -------------------------------------------------------------
    //
    // Read the SEG-Y file list from parameters and keep the valid files
    //
    protected boolean loadFileList() {
        try {
            // Fails only when the FileList parameter is absent; an empty list gets past this check
            // but fails below with a zero trace count.
            if (!parameters.hasList("FileList")) {
                name = "SEG-Y file list not specified";
                failed = true;
                return false;
            }
            fileList = parameters.getList("FileList");
            for (String filePath : fileList) {
                SegyFile segyFile = new SegyFile();
                segyFile.setFileName(filePath);
                // Files that fail isValid are dropped silently and add nothing to the trace total.
                if (segyFile.isValid()) {
                    // Each file is given the dictionary object held at this moment, so
                    // loadDictionary must run first, including any override swap.
                    segyFile.setDictionary(dictionary);
                    segyFiles.add(segyFile);
                    totalFileTraceCount += segyFile.getTraceCount();
                }
            }
            // Fails when every listed file was invalid or all valid files hold zero traces.
            if (totalFileTraceCount >= 1) {
                return true;
            }
            name = "No valid SEG-Y files specified";
            failed = true;
            return false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // resolveProjectPath()
    // -------------------------------------------------------------
    //
    // Read the parent path and check that the project path is free
    //
    protected boolean resolveProjectPath() {
        try {
            if (!parameters.contains("ParentPath")) {
                name = "Parent path not specified";
                failed = true;
                return false;
            }
            parentPath = parameters.getString("ParentPath");
            if (!FileUtils.exists(parentPath)) {
                name = "Parent path not valid";
                failed = true;
                return false;
            }
            // Uses projectName, so readProjectName must have run first.
            projectPath = parentPath + "/" + projectName;
            // Only succeeds when the target project directory does not yet exist, so an existing
            // project is never written over.
            if (!FileUtils.exists(projectPath)) {
                return true;
            }
            name = "Project path already exists";
            failed = true;
            return false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // loadDictionary()
    // --------------------------------------------------------------
    //
    protected boolean loadDictionary() {
        try {
            // The override replaces the field outright, so later saves write the override's
            // mapping to ImportMap.
            if (dictionaryOverride != null) {
                dictionary = dictionaryOverride;
                return true;
            }
            // get dictionary file name
            if (!parameters.contains("DictionaryFile")) {
                name = "Dictionary file name not specified";
                failed = true;
                return false;
            }
            //
            String dictionaryFile = parameters.getString("DictionaryFile");
            dictionary.load(dictionaryFile);
            // return result
            if (dictionary.isValid()) {
                return true;
            } else {
                name = "Dictionary name not valid";
                failed = true;
                return false;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // readProjectName()
    // -------------------------------------------------------------
    //
    // Read project name from parameters
    //
    protected boolean readProjectName() {
        try {
            // get project name
            if (!parameters.contains("ProjectName")) {
                name = "ProjectName not specified";
                failed = true;
                return false;
            }
            //
            projectName = parameters.getString("ProjectName");
            // Names of one character or empty are rejected; two characters are the minimum.
            if (projectName.length() > 1) {
                return true;
            } else {
                name = "m_projectName name not valid";
                failed = true;
                return false;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    protected ProjectHandle projectHandle = null;

    @Override
    public boolean run2(ProgressListener iProgressListener) {
        try {
            // Used both to open geometry.db and as the DriverName entry of the project
            // description.
            String driverName = "SQLITE";
            //
            if (!readUnits()) {
                return false;
            }
            if (!validateSettings()) {
                return false;
            }
            if (!loadDictionary()) {
                return false;
            }
            if (!loadFileList()) {
                return false;
            }
            if (!readProjectName()) {
                return false;
            }
            // project path
            if (!resolveProjectPath()) {
                return false;
            }
            // project path
            projectPath = FileUtils.combine(parentPath, projectName);
            // open desired tables and any others we need
            if (!openTables()) {
                return false;
            }
            // scan through the segy files for coordinate range
            for (Iterator<SegyFile> iter = segyFiles.iterator(); iter.hasNext(); ) {
                // First pass: only shot coordinates are collected here; nothing is written. The
                // fit that follows must see every file before any projection in the second pass.
                SegyFile segyFile = iter.next();
                // aborted stops the import when set. Each file method and each chunk loop also
                // checks it, so a halt takes effect between chunks.
                if (!aborted) {
                    scanFileCoordinates(segyFile, iProgressListener);
                }
            }

            // compute coordinate transform
            coordinateTransform.fit();

            
            // import SEG-Y files
            for (Iterator<SegyFile> iter = segyFiles.iterator(); iter.hasNext(); ) {
                // Second pass: each file is read from disk again and projected with the trend
                // fitted from all files of the first pass.
                SegyFile segyFile = iter.next();
                if (!aborted) {
                    importFile(segyFile, iProgressListener);
                }
            }
            // finish Trace table
            traceWriter.close((Logger) null);
            // clean up
            if (aborted) {
                // remove partially output project
                FileUtils.deleteDirectory(projectPath);
                // done
                name = "Import halted";
                // On halt the partially written project directory is deleted, and the run counts
                // as failed.
                failed = true;
                return false;
            } else {
                // Cleared only after a full import, once close has run above.
                traceWriter = null;
            }
            // create trace table indices
            iProgressListener.setMessage("Creating trace table indices");
            // Constructed only for its effect on the trace table at traceTableName; the object
            // itself is discarded.
            new HeaderDefinitions(traceTableName);
            // save tables
            iProgressListener.setMessage("Save tables");
            String seismicDatasetName = "Default";

            // path to seismic dataset
            String versionsPath = FileUtils.combine(projectPath, "Versions");
            // The geometry database goes in Versions/Default under the project directory.
            String seismicDatasetPath = FileUtils.combine(versionsPath, seismicDatasetName);
            
            // save the table of input SEG-Y file names
            fileTable.save(projectPath);
            
            // The database is opened on a path beneath seismicDatasetPath, and the close in the
            // finally block below runs even if a table step throws.
            Database database = DatabaseHelper.open(driverName, false, seismicDatasetPath+"/"+"geometry.db");
            try {
            long t00 = System.currentTimeMillis();
            // Each in-memory table is first created as a schema in the database and then has its
            // rows appended.
            database.createTable(shotTable);
            database.appendTable(shotTable, 0);
            database.createTable(receiverTable);
            database.appendTable(receiverTable, 0);
            database.createTable(fileTable);
            database.appendTable(fileTable, 0);
            long t11 = System.currentTimeMillis();
            System.out.println("stuff into disk database = "+Long.toString(t11-t00));
            // add killed columns to shot/receiver tables
            database.addColumn("Shot", "Killed", DataType.Bool);
            // Every shot and receiver starts with Killed set to FALSE.
            database.execute(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
            database.addColumn("Receiver", "Killed", DataType.Bool);
            database.execute(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
            // add revisable elevation columns to shot and receiver tables
            database.addColumn("Shot", "InitialElevation", DataType.Double);
            // The Initial columns copy the imported Elevation, Easting and Northing, so the
            // imported values stay on record after the main columns are edited.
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
            } finally {
                // Runs whether or not the table writes above succeed.
                database.close();
            }
            //
            String dictionaryPath = projectPath + "/ImportMap." + PreStackDictionary.EXTENSION;
            // Saving the mapping beside the project lets the DictionaryFile entry below point at a
            // copy owned by the project.
            dictionary.save(dictionaryPath);
            //
            String gridDefPath = projectPath + "/GridDefinition3D.xml";
            gridDefinition.save(gridDefPath);

            // create project parameters
            ParamFile projParams = new ParamFile();
            // add the dataset definition
            String importDateTime = new Date().toString();
            // misc
            projParams.setString("DriverName", driverName);
            projParams.setString("Units", units);
            projParams.setString("Dimension", dimension);
            projParams.setBoolean("HasSeismic", true);
            projParams.setBoolean("HasShots", true);
            projParams.setBoolean("HasReceivers", true);
            // Counts are read from the tables after both passes, so they include every file.
            projParams.setInt("ShotCount", shotTable.getRowCount());
            projParams.setInt("ReceiverCount", receiverTable.getRowCount());

            // Holds the sum of the append results from addTraceRecord, not importedTraceCount.
            projParams.setLong("TraceCount", traceCount);
            
            projParams.setString("Origin", "SEGY");
            projParams.setString("DictionaryFile", dictionaryPath);
            projParams.setString("DateCreated", importDateTime);
            projParams.setString("DateLastOpened", importDateTime);
            projParams.setString("DateCreated", importDateTime);
           
            // With no Channel column in any chunk these stay at Integer.MIN_VALUE and
            // Integer.MAX_VALUE.
            projParams.setInt("ChannelMax",channelMax);
            projParams.setInt("ChannelMin",channelMin);
            
            projParams.save(projectPath + "/ProjectDescription.xml");
            
            // save the info
            String xml = projectPath + "/ShotConflicts.xml";
            // Both conflict sets are written after the database, next to ProjectDescription.xml.
            shotConflicts.save(xml);
            xml = projectPath + "/ReceiverConflicts.xml";
            receiverConflicts.save(xml);
            
            //
            return true;
        } catch (Exception ex) {
            // Also catches the RuntimeException that importFile and addTraceRecord throw, so an
            // import error ends run2 with failed set.
            ErrorLogger.log(ex);
            name = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //
    // updateChannelRange()
    // -------------------------------------------------------------
    //
    protected void updateChannelRange(DataSet iDataSet) {
        try {
        	// Datasets without a Trace Channel column leave the range as it was.
        	if (! iDataSet.getColumns().hasColumn("Trace","Channel")) {
        		return;
        	}
        	int channelCol = iDataSet.getColumns().getColumnIndex("Trace", "Channel");
            for (int trcIdx = 0; trcIdx < iDataSet.size(); ++trcIdx) {
            	// Reads each trace's channel by column index and widens the running bounds; e.g.
            	// channels 5..120 then 1..96 give min 1 and max 120.
            	int channel = iDataSet.getTrace(trcIdx).getHeader().getInt(channelCol);
                channelMax = Math.max(channelMax, channel);
                channelMin = Math.min(channelMin, channel);
            }
        } catch (Exception ex) {
            // Errors here are logged and swallowed so a bad channel header does not stop the
            // import.
            ErrorLogger.log(ex);
        }
    }

    //
    // addTraceRecord()
    // -------------------------------------------------------------
    //
    // Add trace-specific columns to database trace table.
    //
    //
    protected void addTraceRecord(long iSkipNumber, DataSet iDataSet) {
        // Called once per chunk from importFile; fills the bookkeeping columns, passes the chunk
        // to both conflict trackers and appends it to the trace table.
        try {
        	// update channel max/min
        	updateChannelRange(iDataSet);
            // set the flags column
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "Flags", 0, 0, 0);
            // output file ID
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FileID", 0, fileIndex, 0);
            // set the index in file
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "IndexInFile", 0, iSkipNumber, 1L);
            // set the killed (deleted) column
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "Killed", 0, 0, 0);
            // append conflicts
            shotConflicts.addEnsemble(iDataSet);
            // Both trackers receive the chunk after Flags, FileID, IndexInFile and Killed are set,
            // and before the pick columns are filled.
            receiverConflicts.addEnsemble(iDataSet);
            // set top picks column if not present in data
            if (! dictionary.hasColumn("Trace", "FBP_User")) {
                // When the dictionary maps FBP_User the values parsed from the file headers are
                // kept; otherwise every trace gets -9999.
                EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_User", 0, -9999, 0);            	
            }
            	
            // Second guard for a dataset that lacks the column even though the dictionary maps it.
            if (! iDataSet.getColumns().hasColumn("Trace", "FBP_User")) {
                EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_User", 0, -9999, 0);
            }
            // The remaining pick columns are always reset to -9999, whatever the file held.
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_Back1", 0, -9999, 0);
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_Back2", 0, -9999, 0);
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_Back3", 0, -9999, 0);
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_AMP", 0, -9999, 0);
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_PickT", 0, -9999, 0);
            EnsembleUtil.setColumnValue(iDataSet, "Trace", "FBP_TAP", 0, -9999, 0);
            // set top bins
            EnsembleUtil.setBins(iDataSet, gridDefinition);
            // output to database
            if (traceWriter == null) {
                // The writer is created from the first chunk appended, so its column layout comes
                // from that chunk.
                traceWriter = new TraceTable(traceTableName, "Trace", iDataSet, 6);
            }
            // append to database
            long traceTableRecordNumber = traceWriter.append(iDataSet);
            // traceCount adds up the value each append returns.
            traceCount += traceTableRecordNumber;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Rethrown so importFile, and through it run2, stop on the first failed chunk.
            throw new RuntimeException(ex);
        }
    }

    // For coordinate transformation; slice through the entire data set
    protected LinearTrend coordinateTransform = new LinearTrend();

    //
    // importFile()
    // -------------------------------------------------------
    //
    // Use rapid ByteBuffer methods.
    //
    protected void importFile(SegyFile iFile, ProgressListener iProgressListener) {
        // Reads one file in chunks of up to 2000 traces, moves receiver and shot coordinates using
        // the fitted coordinateTransform, and hands each chunk to addTraceRecord.
        try {
            if (aborted) {
                return;
            }
            // resolve the file path
            String hostPath = FileUtils.normalizePath(iFile.getFileName());
            // output file name to table
            File tmpFile = new File(hostPath);
            // The ID is taken before reading, so the fileTable row and every trace of this file
            // share it.
            ++fileIndex;
            // One row per imported file: its ID, bare file name and parent directory.
            int row = fileTable.addRow();
            fileTable.setValue(row, this.fileIdColumn, this.fileIndex);
            fileTable.setValue(row, this.fileNameColumn, tmpFile.getName());
            fileTable.setValue(row, this.fileDirectoryColumn, tmpFile.getParent());
            // create dataset
            DataSet dataSet = new DataSet();
            // create dataset columns
            dictionary.defineColumns(dataSet.getColumns());
            // add fileID to traces
            dataSet.getColumns().addColumn("Trace", "FileID", DataType.Int);
            // allocate a buffer for one whole data chunk
            int maxTracesPerChunk = 2000;
            // The record size is the same for every trace in the file, so a trace's position is
            // its index times this size.
            int traceRecordSize = iFile.getTraceRecordSize();
            // One buffer holds a full chunk and is reused for every chunk of this file.
            ByteBuffer buffer = BufferFactory.allocate(0, maxTracesPerChunk * traceRecordSize);
            // Header values are decoded in the byte order of the file's format.
            buffer.order(iFile.getFormat().byteOrder);
            // open file
            RandomAccessFile r = new RandomAccessFile(iFile.getFileName(), "r");
            // remap desired number of traces at a time
            for (long firstTraceOfChunk = 0; (firstTraceOfChunk < iFile.getTraceCount()) && !aborted; firstTraceOfChunk += maxTracesPerChunk) {
                // get bounds
                long lastTraceOfChunk = Math.min(firstTraceOfChunk + maxTracesPerChunk - 1, iFile.getTraceCount() - 1);
                // get chunk size
                long traceChunkSizeL = lastTraceOfChunk - firstTraceOfChunk + 1;
                // With 4500 traces the chunks are 0..1999, 2000..3999 and 4000..4499, the last
                // holding 500 traces.
                if (traceChunkSizeL > Integer.MAX_VALUE) {
                    throw new Exception("importFile(): trace import: chunk size too large!");
                }
                int traceChunkSize = (int) traceChunkSizeL;
                // clear buffer of traces from previous iteration
                dataSet.clear(false);
                // read the data for this chunk
                if (traceChunkSize >= 1) {
                    // get offset past the 3600-byte file header
                    long fileOffsetL = 3600L + firstTraceOfChunk * traceRecordSize;
                    // move to trace data
                    r.seek(fileOffsetL);
                    // read in the entire buffer for the trace
                    int howMuch = traceChunkSize * iFile.getTraceRecordSize();
                    
                    // Offsets skip the 3600-byte file header; with a record size of 4240 the
                    // second chunk starts at 3600 + 2000 * 4240 = 8,483,600 bytes.
                    r.read(buffer.array(), 0, howMuch);
                    // parse the traces
                    for (int traceNumber = 0; traceNumber < traceChunkSize; ++traceNumber) {
                        // get trace object to parse into and add to array
                        Trace trace = dataSet.addTrace();
                        // move to trace header position
                        int traceOffset = traceNumber * iFile.getTraceRecordSize();
                        // parse the trace into the dataset
                        dictionary.parseTrace(buffer, traceOffset, trace.getHeader());
                    }
                    // loop through the traces and edit
                    int recEastingCol = dataSet.getColumns().getColumnIndex("Receiver", "Easting");
                    int recNorthingCol = dataSet.getColumns().getColumnIndex("Receiver", "Northing");
                    int recNumberColumn = dataSet.getColumns().addColumn("Receiver", "PointNumber", DataType.Int);
                    // Receivers are snapped to the line: their point number is the projected
                    // distance rounded to whole binSize steps.
                    for (int trcIdx = 0; trcIdx < dataSet.size(); ++trcIdx) {
                        Trace trace = dataSet.getTrace(trcIdx);
                        double easting = trace.getHeader().getDouble(recEastingCol);
                        double northing = trace.getHeader().getDouble(recNorthingCol);
                        // project fills projDistance, projX and projY on coordinateTransform; the
                        // lines below read those fields.
                        coordinateTransform.project(easting, northing);
                        // compute location on the line
                        int lineBin=(int)(0.5+coordinateTransform.projDistance/binSize);
                        // Turns the bin distance into an x offset along the fitted line: with
                        // slope 0.75, 20 * 2 / 1.25 = 32, and then yL = 24 + intercept, a point 40
                        // units along the line from where it crosses x = 0.
                        double binProjection = binSize * lineBin/Math.sqrt(1.0+coordinateTransform.slope*coordinateTransform.slope);
                        double xL=binProjection;
                        double yL = xL*coordinateTransform.slope+coordinateTransform.intercept;
                        // set the number
                        trace.getHeader().setValue(recNumberColumn, lineBin);
                        // The file's receiver easting and northing are overwritten with the
                        // snapped point, and PointNumber is set above to lineBin.
                        trace.getHeader().setDouble(recEastingCol, xL);
                        trace.getHeader().setDouble(recNorthingCol, yL);
                    }
                    // loop through the traces and edit
                    int shEastingCol = dataSet.getColumns().getColumnIndex("Shot", "Easting");
                    int shNorthingCol = dataSet.getColumns().getColumnIndex("Shot", "Northing");
                    // Shots are not snapped to bins; their coordinates become the projX and projY
                    // values of coordinateTransform.
                    for (int trcIdx = 0; trcIdx < dataSet.size(); ++trcIdx) {
                        Trace trace = dataSet.getTrace(trcIdx);
                        double easting = trace.getHeader().getDouble(shEastingCol);
                        double northing = trace.getHeader().getDouble(shNorthingCol);
                        coordinateTransform.project(easting, northing);
                        trace.getHeader().setDouble(shEastingCol, coordinateTransform.projX);
                        trace.getHeader().setDouble(shNorthingCol, coordinateTransform.projY);
                    }
                    
                    // The chunk's first trace number is passed to set IndexInFile.
                    addTraceRecord(firstTraceOfChunk, dataSet);
                }
                
                // Counted after each chunk so progress and the message below update once per
                // chunk.
                importedTraceCount += dataSet.size();
                // update progress
                iProgressListener.setMessage(String.format("%d traces, %d shots, %d receivers",
                        importedTraceCount, shotTable.getRowCount(), receiverTable.getRowCount()));
                iProgressListener.setDetail(String.format("Number of geometry conflicts: %d shot, %d receiver",
                        shotConflicts.getConflictCount(), receiverConflicts.getConflictCount()));
                // Reaches 100 only after every valid file has been fully imported.
                iProgressListener.setProgress(100.0 * importedTraceCount / totalFileTraceCount);
            }
            r.close();
            System.out.println(String.format("%d traces, %d shots, %d receivers", importedTraceCount, shotTable.getRowCount(), receiverTable.getRowCount()));
            System.gc();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Rethrown so the import stops; run2's catch marks the run failed.
            throw new RuntimeException(ex);
        }
    }

    //
    // scanFileCoordinates()
    // -------------------------------------------------------
    //
    // Use rapid ByteBuffer methods.
    //
    protected void scanFileCoordinates(SegyFile iFile, ProgressListener iProgressListener) {
        // First pass: reads the file with the same chunking and offsets as importFile but only
        // adds shot coordinates to coordinateTransform.
        try {
            if (aborted) {
                return;
            }
            // resolve the file path
            String sourcePath = FileUtils.normalizePath(iFile.getFileName());
            File file = new File(sourcePath);
            //
            DataSet dataSet = new DataSet();
            // create dataset columns
            dictionary.defineColumns(dataSet.getColumns());
            // allocate a buffer for one whole data chunk
            int maxTracesPerChunk = 2000;
            int traceRecordSize = iFile.getTraceRecordSize();
            // Same buffer layout as importFile: one buffer for up to 2000 trace records.
            ByteBuffer buffer = BufferFactory.allocate(0, maxTracesPerChunk * traceRecordSize);
            buffer.order(iFile.getFormat().byteOrder);
            // open file
            RandomAccessFile r = new RandomAccessFile(iFile.getFileName(), "r");
            // remap desired number of traces at a time
            for (long firstTraceOfChunk = 0; (firstTraceOfChunk < iFile.getTraceCount()) && !aborted; firstTraceOfChunk += maxTracesPerChunk) {
                // get bounds
                long lastTraceOfChunk = Math.min(firstTraceOfChunk + maxTracesPerChunk - 1, iFile.getTraceCount() - 1);
                // get chunk size
                long traceChunkSizeL = lastTraceOfChunk - firstTraceOfChunk + 1;
                if (traceChunkSizeL > Integer.MAX_VALUE) {
                    throw new Exception("importFile(): trace import: chunk size too large!");
                }
                int traceChunkSize = (int) traceChunkSizeL;
                // clear buffer of traces from previous iteration
                dataSet.clear(false);
                // read the data for this chunk
                if (traceChunkSize >= 1) {
                    // get offset past the 3600-byte file header
                    long fileOffsetL = 3600L + firstTraceOfChunk * traceRecordSize;
                    // move to trace data
                    r.seek(fileOffsetL);
                    // read in the entire buffer for the trace
                    int howMuch = traceChunkSize * iFile.getTraceRecordSize();
                    
                    // Same 3600-byte header skip and chunk offsets as in importFile.
                    r.read(buffer.array(), 0, howMuch);
                    // parse the traces
                    for (int traceNumber = 0; traceNumber < traceChunkSize; ++traceNumber) {
                        // get trace object to parse into and add to array
                        Trace trace = dataSet.addTrace();
                        // move to trace header position
                        int traceOffset = traceNumber * iFile.getTraceRecordSize();
                        // parse the trace into the dataset
                        dictionary.parseTrace(buffer, traceOffset, trace.getHeader());
                    }
                   
                    // accumulate shot coordinates for the coordinate transform
                    if (dataSet.size() >= 1) {
                        // Only shot positions feed the trend; receiver positions are not used in
                        // the fit.
                        int shEastingCol = dataSet.getColumns().getColumnIndex("Shot", "Easting");
                        int shNorthingCol = dataSet.getColumns().getColumnIndex("Shot", "Northing");
                        for (int trcIdx = 0; trcIdx < dataSet.size(); ++trcIdx) {
                            Trace trace = dataSet.getTrace(trcIdx);
                            double easting = trace.getHeader().getDouble(shEastingCol);
                            double northing = trace.getHeader().getDouble(shNorthingCol);
                            // Every trace adds a point, so a shot recorded on many traces counts
                            // that many times in the fit.
                            coordinateTransform.addPoint(easting, northing);
                        }
                    }
                }
                
            }
            r.close();
        } catch (Exception ex) {
            // Errors are logged but not rethrown, so a file that fails here adds fewer points to
            // the fit and the run continues.
            ErrorLogger.log(ex);
        }
    }

}
