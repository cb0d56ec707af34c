/*
 * Imports an ARAM geometry text file as a new project directory. run2 validates the parameters
 * into fields, defines the in-memory tables, and calls loadAramFile to parse the file into
 * allocation, pattern, shot and receiver tables. Those tables are written to two SQLite databases.
 * buildTraceTable then expands each SP row against the PAT rows that share its pattern number,
 * bins each shot-receiver midpoint with gridDefinition and streams the traces to a TraceTable in
 * batches. Failures are reported through the inherited name and failed fields, and the column
 * index fields are valid only after defineTableSchemas.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.index.IdFilter;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportAram extends ActionBase{
    
    protected String parentPath = "";
    protected String projectName = "";
    protected String projectPath = "";
    
    /**
     * Set by defineTableSchemas to the TraceTable folder under projectPath and used again by
     * buildTraceTable after the writer is closed.
     */
    protected String traceTablePath="";
    
    /**
     * Stays null until readAramFileName finds the parameter. The same path is later opened by
     * loadAramFile.
     */
    protected String aramFileName = null;
    protected String units = "";
    protected String dimension = "";
    /**
     * readUnits sets its scale on both axes. addTrace bins midpoints into it, and run2 saves it as
     * GridDefinition3D.xml once all traces are built.
     */
    protected Grid gridDefinition = new Grid();
    
    /**
     * One row per SxAlloc record. The int fields after it hold the column indices that addColumn
     * returned, not data values.
     */
    protected DataTable sxAllocTable = new MemoryDataTable();
    protected int sxAllocLine;
    protected int sxAllocFromFlag;
    protected int sxAllocToFlag;
    protected int sxAllocByFlag;
    protected int sxAllocType;
    
    /**
     * One row per RxAlloc record. It has one more column than the shot allocation, holding the
     * cable type as text.
     */
    protected DataTable rxAllocTable = new MemoryDataTable();
    protected int rxAllocLine;
    protected int rxAllocFromFlag;
    protected int rxAllocToFlag;
    protected int rxAllocByFlag;
    protected int rxAllocType;
    protected int rxAllocCableType;
    
    /**
     * One row per PAT record, tagged with the number from the most recent PATDEF record.
     * buildTraceTable uses these rows as receiver ranges.
     */
    protected DataTable patDefTable = new MemoryDataTable();
    protected int patDefNumber;
    protected int patDefLine;
    protected int patDefFromFlag;
    protected int patDefToFlag;
    protected int patDefByFlag;
    
    /**
     * One row per SP record, tagged with the number from the most recent USEPAT record.
     * buildTraceTable uses these rows as shot ranges.
     */
    protected DataTable usePatTable = new MemoryDataTable();
    protected int usePatDefNumber;
    protected int usePatLine;
    protected int usePatFromFlag;
    protected int usePatToFlag;
    protected int usePatByFlag;
    
    protected DataTable shotTable = new MemoryDataTable();
    protected IdFilter shotIndexStore = new IdFilter();
    /**
     * Maps a (line, point number) pair to a row of shotTable. It is filled at the start of
     * buildTraceTable and read by addTrace.
     */
    protected SpatialGrid<Integer> shotIndex = new SpatialGrid<Integer>();
    protected int shotId;
    protected int shotPointNumber;
    protected int shotLineNumber;
    protected int shotPointIndex;
    protected int shotEasting;
    protected int shotNorthing;
    protected int shotElevation;
    
    protected DataTable receiverTable = new MemoryDataTable();
    protected IdFilter receiverIndexStore = new IdFilter();
    /**
     * The receiver counterpart of shotIndex, keyed by (line, point number) and giving a row of
     * receiverTable.
     */
    protected SpatialGrid<Integer> receiverIndex = new SpatialGrid<Integer>();
    protected int receiverId;
    protected int receiverPointNumber;
    protected int receiverLineNumber;
    protected int receiverPointIndex;
    protected int receiverEasting;
    protected int receiverNorthing;
    protected int receiverElevation;
    
    /**
     * Holds traces waiting to be written. addTrace flushes it to traceWriter once it holds more
     * than 5000 rows, and buildTraceTable writes the rest at the end.
     */
    protected DataTable traceBuffer = new MemoryDataTable();
    protected int traceId;
    protected int traceShotId;
    protected int traceReceiverId;
    protected int traceInline;
    protected int traceCrossline;
    protected int traceFbpUser;
    
    /**
     * Counts traces actually added. Pairs skipped by addTrace are not counted. run2 stores the
     * value as TraceCount.
     */
    protected int traceCount = 0;
    /**
     * Holds the last trace id issued. buildTraceTable resets it to 999, so the first trace gets id
     * 1000.
     */
    protected int traceIndex = 999;
    
    /**
     * Created in defineTableSchemas. buildTraceTable closes it and sets it to null, so traces can
     * be added only between those two points.
     */
    protected TraceTable traceWriter;
    
    public Action_ImportAram() {
        super();
        // Both fields are inherited from ActionBase. The constructor sets only these defaults and
        // does no other work.
        errorText = "Import Aram project file";
        bufferSize = 1024;
    }
    
    @Override
    protected void onAfterLoad(){
    }
    
    /**
     * Each int column field is valid only after this runs. Also creates the trace writer. On
     * failure the message goes to name and failed is set.
     */
    protected boolean defineTableSchemas(){
        // success turns true only after every column is added and the trace writer is built. Any
        // exception before that leaves it false.
        boolean success = false;
        try{
            rxAllocTable.setName("RxAlloc");
            rxAllocLine = rxAllocTable.addColumn("Line", DataType.Int);
            rxAllocFromFlag = rxAllocTable.addColumn("FromFlag", DataType.Int);
            rxAllocToFlag = rxAllocTable.addColumn("ToFlag", DataType.Int);
            rxAllocByFlag = rxAllocTable.addColumn("ByFlag", DataType.Float);
            rxAllocType = rxAllocTable.addColumn("Type", DataType.Int);
            rxAllocCableType = rxAllocTable.addColumn("CableType", DataType.Text);

            sxAllocTable.setName("SxAlloc");
            sxAllocLine = sxAllocTable.addColumn("Line", DataType.Int);
            sxAllocFromFlag = sxAllocTable.addColumn("FromFlag", DataType.Int);
            sxAllocToFlag = sxAllocTable.addColumn("ToFlag", DataType.Int);
            sxAllocByFlag = sxAllocTable.addColumn("ByFlag", DataType.Float);
            sxAllocType = sxAllocTable.addColumn("Type", DataType.Int);
            
            patDefTable.setName("PATDEF");
            patDefNumber = patDefTable.addColumn("PATDEF", DataType.Int);
            patDefLine = patDefTable.addColumn("Line", DataType.Int);
            patDefFromFlag = patDefTable.addColumn("FromFlag", DataType.Int);
            patDefToFlag = patDefTable.addColumn("ToFlag", DataType.Int);
            patDefByFlag = patDefTable.addColumn("ByFlag", DataType.Float);
            
            usePatTable.setName("USEPAT");
            usePatDefNumber = usePatTable.addColumn("PATDEF", DataType.Int);
            usePatLine = usePatTable.addColumn("Line", DataType.Int);
            usePatFromFlag = usePatTable.addColumn("FromFlag", DataType.Int);
            usePatToFlag = usePatTable.addColumn("ToFlag", DataType.Int);
            usePatByFlag = usePatTable.addColumn("ByFlag", DataType.Float);
            
            traceBuffer.setName("Trace");
            traceId = traceBuffer.addColumn("TraceID", DataType.Int);
            traceShotId = traceBuffer.addColumn("ShotID", DataType.Int);
            traceReceiverId = traceBuffer.addColumn("ReceiverID", DataType.Int);
            traceInline = traceBuffer.addColumn("Inline", DataType.Int);
            traceCrossline = traceBuffer.addColumn("Crossline", DataType.Int);
            traceFbpUser = traceBuffer.addColumn("FBP_User", DataType.Float);
            
            // The trace table lives in the TraceTable folder under projectPath. That is why
            // resolveProjectPath has to run first.
            traceTablePath = FileUtils.combine(projectPath, "TraceTable");

            // Created after the Trace columns are added. It takes traceBuffer, whose column
            // indices addTrace fills.
            traceWriter = new TraceTable(traceTablePath, "Trace", traceBuffer, 8);
            
            // The receiver and shot tables use the same seven columns. Their id columns are filled
            // by separate counters in loadAramFile.
            receiverTable.setName("Receiver");
            receiverId = receiverTable.addColumn("ReceiverID", DataType.Int);
            receiverPointNumber = receiverTable.addColumn("PointNumber", DataType.Int);
            receiverLineNumber = receiverTable.addColumn("LineNumber", DataType.Int);
            receiverPointIndex = receiverTable.addColumn("PointIndex", DataType.Int);
            receiverEasting = receiverTable.addColumn("Easting", DataType.Double);
            receiverNorthing = receiverTable.addColumn("Northing", DataType.Double);
            receiverElevation = receiverTable.addColumn("Elevation", DataType.Double);
            
            shotTable.setName("Shot");
            shotId = shotTable.addColumn("ShotID", DataType.Int);
            shotPointNumber = shotTable.addColumn("PointNumber", DataType.Int);
            shotLineNumber = shotTable.addColumn("LineNumber", DataType.Int);
            shotPointIndex = shotTable.addColumn("PointIndex", DataType.Int);
            shotEasting = shotTable.addColumn("Easting", DataType.Double);
            shotNorthing = shotTable.addColumn("Northing", DataType.Double);
            shotElevation = shotTable.addColumn("Elevation", DataType.Double);
            
            success = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }
    
    /**
     * projectName must already be set by readProjectName. The path fails if it already exists, so
     * an import never writes into an existing directory. For example, ParentPath /data with
     * project Survey1 gives /data/Survey1.
     */
    protected boolean resolveProjectPath(){
        boolean success = false;
        try{
            if(!parameters.contains("ParentPath")){
                name = "Parent path not specified";
                failed = true;
            }else{
                parentPath = parameters.getString("ParentPath");
                if((!FileUtils.exists(parentPath))){
                    name = "Parent path not valid";
                    failed = true;
                }else{
                    projectPath = parentPath + "/" + projectName;
                    if((FileUtils.exists(projectPath))){
                        name = "Project path already exists";
                        failed = true;
                    }else{
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }
   
    /**
     * Only a missing parameter fails. A value matching 3D in any letter case is kept exactly as
     * given, and any other value, such as 2d or xyz, is stored as 2D.
     */
    protected boolean readDimension(){
        boolean success = false;
        try{
            if(!parameters.contains("Dimension")){
                name = "Dimension not specified";
                failed = true;
            }else{
                dimension = parameters.getString("Dimension");
                if (!dimension.equalsIgnoreCase("3D")){
                    dimension = "2D";
                }
                success = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }    
    
    /**
     * A value matching Feet in any letter case is kept as given, and every other value becomes
     * Meters. The unit factor for the chosen name becomes the grid scale on both axes.
     */
    protected boolean readUnits(){
        boolean success = false;
        try{
            if(!parameters.contains("Units")){
                name = "Units not specified";
                failed = true;
            }else{
                units = parameters.getString("Units");
                if(!units.equalsIgnoreCase("Feet"))units = "Meters";
                double unitFactor = ColumnNames.getUnitFactor(units);
                gridDefinition.setScale(unitFactor, unitFactor);
                success = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }  
    
    /**
     * Fails both when the parameter is missing and when no file exists at the given path. Either
     * way the message goes to name.
     */
    protected boolean readAramFileName(){
        boolean success = false;
        try{
            if(!parameters.contains("FileName")){
                name = "ARAM file not specified";
                failed = true;
            }else{
                aramFileName = parameters.getString("FileName");
                if ((!FileUtils.fileExists(aramFileName))){
                    name = "No Aram specified";
                    failed = true;
                }else{
                    success = true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }
    
    /**
     * Names of one character or fewer are rejected. For example, A fails and AB passes.
     */
    protected boolean readProjectName(){
        boolean success = false;
        try{
            if(!parameters.contains("ProjectName")){
                name = "ProjectName not specified";
                failed = true;
            }else{
                projectName = parameters.getString("ProjectName");
                if ((projectName.length() <= 1)){
                    name = "m_projectName name not valid";
                    failed = true;
                }else{
                    success = true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }
    
    /**
     * Steps run in this order because each relies on the one before. resolveProjectPath builds
     * projectPath from projectName, and defineTableSchemas places the trace table under
     * projectPath. The first failing step leaves its message in name, sets failed and returns
     * false, and a failure inside loadAramFile does the same. Failures inside buildTraceTable are
     * only logged, so the project is still written with whatever was built.
     */
    @Override
    public boolean run2(ProgressListener listener){
        boolean success = false;
        try{
            if(!readUnits())return false;           // ft or m
            if(!readDimension())return false;       // 2D or 3D
            if(!readAramFileName())return false;    // ARAM geometry file
            if(!readProjectName()) return false;    // project name
            if(!resolveProjectPath()) return false; // location and name of project
            if(!defineTableSchemas())return false;  // define project and import tables
            
            // On any read or parse error loadAramFile throws a RuntimeException. The catch below
            // turns it into name and failed, so nothing after this call runs.
            loadAramFile(listener);
            
            String defaultVersionPath = FileUtils.combine(FileUtils.combine(projectPath, "Versions"), "Default");
            
            // The allocation and pattern tables go with the project itself. The shot and receiver
            // tables go under Versions/Default.
            usePatTable.setPath(projectPath);
            patDefTable.setPath(projectPath);
            sxAllocTable.setPath(projectPath);
            rxAllocTable.setPath(projectPath);
            
            shotTable.setPath(defaultVersionPath);
            receiverTable.setPath(defaultVersionPath);
            
            // Each table's schema is created first and its rows are appended after. All four
            // import tables go into supplemental.db in the project folder.
            Database db2 = DatabaseHelper.open("SQLITE",false, projectPath + "/supplemental.db");
            db2.createDatabaseTable(usePatTable);
            db2.appendTable(usePatTable, 0);
            
            db2.createDatabaseTable(patDefTable);
            db2.appendTable(patDefTable, 0);
            
            db2.createDatabaseTable(sxAllocTable);
            db2.appendTable(sxAllocTable, 0);
            
            db2.createDatabaseTable(rxAllocTable);
            db2.appendTable(rxAllocTable, 0);
            db2.close();
            
            // Only the shot and receiver writes are timed, and the elapsed milliseconds go to
            // standard output.
            Database db = DatabaseHelper.open("SQLITE",false, defaultVersionPath + "/geometry.db");
            long t1 = System.currentTimeMillis();
            db.createDatabaseTable(shotTable);
            db.appendTable(shotTable, 0);
            db.createDatabaseTable(receiverTable);
            db.appendTable(receiverTable, 0);
            db.close();
            long t2 = System.currentTimeMillis();
            long tDiff = t2-t1;
            System.out.println("stuff into disk database = " + Long.toString(tDiff));
            
            // This must follow loadAramFile because it indexes the filled shot and receiver
            // tables. Its own failures are only logged, so the steps below still run.
            buildTraceTable(listener);
            
            String gridDefnPath = projectPath + "/GridDefinition3D.xml";
            gridDefinition.save(gridDefnPath);
            
            ParamFile doc = new ParamFile();
            String dateCreated = new Date().toString();
            
            doc.setString("Units", units);
            doc.setString("Dimension", dimension);
            doc.setBoolean("HasSeismic",false);
            doc.setBoolean("HasShots",true);
            doc.setBoolean("HasReceivers",true);

            // The shot and receiver counts are read from the in-memory tables, so they include
            // every parsed point. The trace count comes from the buildTraceTable run above.
            doc.setInt("ShotCount",shotTable.getRowCount());
            doc.setInt("ReceiverCount",receiverTable.getRowCount());
            doc.setInt("TraceCount",traceCount);
            doc.setString("Origin", "ARAM");
            doc.setString("DateCreated", dateCreated);
            doc.save(projectPath + "/ProjectDescription.xml");
     
            success = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            name = e.getMessage();
            failed = true;
        }
        return success;
    }
    
    /**
     * Adds one trace only when both the shot (sxLine, sxFlag) and the receiver (rxLine, rxFlag)
     * exist in the indices. Otherwise it returns without changing any counter. Exceptions are
     * logged and swallowed, so one bad pair does not stop the loops in buildTraceTable.
     */
    protected void addTrace(int sxLine,int sxFlag,int rxLine,int rxFlag){
        try{
            boolean ok = true;
            if(ok){
                if(!shotIndex.contains(sxLine, sxFlag))ok = false;
            }
            if(ok){
                if(!receiverIndex.contains(rxLine, rxFlag))ok = false;
            }
            if(ok){
                int sxTableRow = shotIndex.get(sxLine, sxFlag);
                int rxTableRow = receiverIndex.get(rxLine, rxFlag);

                int sxId = shotTable.getInt(sxTableRow, this.shotId);
                int rxId = receiverTable.getInt(rxTableRow, this.receiverId);

                double sxEasting = shotTable.getDouble(sxTableRow,shotEasting);
                double sxNorthing = shotTable.getDouble(sxTableRow,shotNorthing);
                double rxEasting = receiverTable.getDouble(rxTableRow,receiverEasting);
                double rxNorthing = receiverTable.getDouble(rxTableRow,receiverNorthing);
                // The trace is placed at the shot-receiver midpoint. For example, a shot at
                // easting 1000 and a receiver at easting 1200 give 1100.
                double east = 0.5 * (sxEasting + rxEasting);
                double north = 0.5 * (sxNorthing + rxNorthing);

                // bin the midpoint into the inline/crossline grid
                gridDefinition.locate(east,north);
                // locate stores its result in these two public fields of the grid instead of
                // returning it, so they must be read straight after the call.
                int il = gridDefinition.inlineIndex;
                int xl = gridDefinition.crosslineIndex;

                // Ids are assigned only to traces that are actually added, so they stay
                // consecutive even when pairs are skipped.
                traceIndex += 1;
                traceCount += 1;

                int row = traceBuffer.addRow();
                traceBuffer.setValue(row, traceId, traceIndex);
                traceBuffer.setValue(row, traceShotId, sxId);
                traceBuffer.setValue(row, traceReceiverId, rxId);
                traceBuffer.setValue(row, traceInline, il);
                traceBuffer.setValue(row, traceCrossline, xl);
                traceBuffer.setValue(row, traceFbpUser, -9999.0F);

                // flush to disk in batches
                if(traceBuffer.getRowCount() > 5000){
                    traceWriter.write(traceBuffer);
                    traceBuffer.clear(false);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * The counters are reset first, so each run numbers traces from 1000. For each SP row, every
     * PAT row with the same pattern number is paired with it, and every shot flag in the SP range
     * is crossed with every receiver flag in the PAT range. Exceptions are only logged.
     */
    protected void buildTraceTable(ProgressListener listener){
        try{
            
            listener.setMessage("Create trace table");
            
            traceIndex =999;
            traceCount = 0;

            // index shot table
            for(int row=0;row<shotTable.getRowCount();row++){
                int line = shotTable.getInt(row,shotLineNumber);
                int flag = shotTable.getInt(row,shotPointNumber);
                shotIndex.put(new Integer(row),line,flag);
            } 

            // index receiver table
            for(int row=0;row<receiverTable.getRowCount();row++){
                int line = receiverTable.getInt(row,receiverLineNumber);
                int flag = receiverTable.getInt(row,receiverPointNumber);
                receiverIndex.put(new Integer(row),line,flag);
            }

            // build trace table
            for(int row=0;row<usePatTable.getRowCount();row++){

                // Progress is the share of SP rows already processed. For example, row 50 of 200
                // reports 25.0.
                listener.setProgress(100.*row/usePatTable.getRowCount());

                int usePat = usePatTable.getInt(row,usePatDefNumber);
                int sxLine = usePatTable.getInt(row,usePatLine);
                int sxFrom = usePatTable.getInt(row,usePatFromFlag);
                int sxTo = usePatTable.getInt(row,usePatToFlag);
                // The step is rounded and clamped to at least 1, so the flag loop always advances.
                // For example, a step of 0.4 rounds to 0 and is then raised to 1.
                int sxBy = Math.max(Math.round(usePatTable.getFloat(row,usePatByFlag)),1);

                for(int row2=0;row2<patDefTable.getRowCount();row2++){

                    int pat = patDefTable.getInt(row2,patDefNumber);
                    // Only PAT rows from the pattern that this SP row selected take part.
                    if(pat != usePat)continue;

                    int rxLine = patDefTable.getInt(row2,patDefLine);
                    int rxFrom = patDefTable.getInt(row2,patDefFromFlag);
                    int rxTo = patDefTable.getInt(row2,patDefToFlag);
                    int rxBy = Math.max(Math.round(patDefTable.getFloat(row2,patDefByFlag)),1);

                    // construct traces
                    for(int sxFlag=sxFrom;sxFlag<=sxTo;sxFlag+=sxBy){
                        for(int rxFlag=rxFrom;rxFlag<=rxTo;rxFlag+=rxBy){
                            addTrace(sxLine,sxFlag,rxLine,rxFlag);
                        } // rxFlag loop
                    } // sxFlag loop
                } // patDef loop

                // This is the running total since the start of buildTraceTable, not the count for
                // this SP row. After ten added traces traceIndex is 1009, so added is 10.
                int added = 1 + traceIndex - 1000;
                String status = String.format("%d traces added to trace table", Integer.valueOf(added));
                System.out.println(status);
                listener.setMessage(status);
            } // usePat loop

            // Writes the last partial batch, which held 5000 rows or fewer and so never triggered
            // the flush in addTrace.
            if(traceBuffer.getRowCount() > 0){
                traceWriter.write(traceBuffer);
                traceBuffer.clear(false);
            }
            // traceWriter is set to null after closing, so addTrace must not run after this point.
            traceWriter.close((Logger) null);
            traceWriter = null;          
            
            listener.setMessage("Creating trace table indices");
            HeaderDefinitions hd = new HeaderDefinitions(traceTablePath);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    /**
     * The first token, in any letter case, chooses the record type. Each type needs a minimum
     * number of tokens, and shorter lines or unknown keywords are ignored. USEPAT and PATDEF only
     * set the current pattern number for the SP and PAT lines that follow. An SP or PAT line
     * before any of them gets -9999.
     */
    protected void loadAramFile(ProgressListener listener){
        try {
            BufferedReader reader = new BufferedReader(new FileReader(aramFileName));

            String line = reader.readLine();
            int currentPatDef=-9999;
            int currentUsePat=-9999;
            // shot and receiver ids start at 1000
            int shotCount = 999;
            int receiverCount = 999;
            // Reading also stops once the inherited aborted flag is set. Rows parsed up to then
            // stay in the tables and are still written by run2.
            while ((line != null)&&(!aborted)) {
                ArrayList<String> tokens = NumberFormatter.tokenize(line);
                // SxAlloc needs at least six tokens, and any tokens after the sixth are ignored.
                if(tokens.size() >= 6){
                    if (tokens.get(0).equalsIgnoreCase("SxAlloc")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        float aramBy = Float.parseFloat(tokens.get(4));
                        int aramType = Integer.parseInt(tokens.get(5));

                        int row = sxAllocTable.addRow();
                        sxAllocTable.setValue(row, sxAllocLine, aramLine);
                        sxAllocTable.setValue(row, sxAllocFromFlag, aramFrom);
                        sxAllocTable.setValue(row, sxAllocToFlag, aramTo);
                        sxAllocTable.setValue(row, sxAllocByFlag, aramBy);
                        sxAllocTable.setValue(row, sxAllocType, aramType);
                    }
                }
                // RxAlloc needs a seventh token, and that token is stored as the cable type text.
                if(tokens.size() >= 7){
                    if (tokens.get(0).equalsIgnoreCase("RxAlloc")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        float aramBy = Float.parseFloat(tokens.get(4));
                        int aramType = Integer.parseInt(tokens.get(5));
                        String aramCable = tokens.get(6);

                        int row = rxAllocTable.addRow();
                        rxAllocTable.setValue(row, rxAllocLine, aramLine);
                        rxAllocTable.setValue(row, rxAllocFromFlag, aramFrom);
                        rxAllocTable.setValue(row, rxAllocToFlag, aramTo);
                        rxAllocTable.setValue(row, rxAllocByFlag, aramBy);
                        rxAllocTable.setValue(row, rxAllocType, aramType);
                        rxAllocTable.setValue(row, rxAllocCableType, aramCable);
                    }
                }
                if(tokens.size() >= 2){
                    if (tokens.get(0).equalsIgnoreCase("USEPAT")){
                        currentUsePat = Integer.parseInt(tokens.get(1));
                    }
                }
                if(tokens.size() >= 5){
                    if (tokens.get(0).equalsIgnoreCase("SP")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        float aramBy = Float.parseFloat(tokens.get(4));
                        int row = usePatTable.addRow();
                        usePatTable.setValue(row, usePatDefNumber, currentUsePat);
                        usePatTable.setValue(row, usePatLine, aramLine);
                        usePatTable.setValue(row, usePatFromFlag, aramFrom);
                        usePatTable.setValue(row, usePatToFlag, aramTo);
                        usePatTable.setValue(row, usePatByFlag, aramBy);
                    }
                }
                if(tokens.size() >= 2){
                    if (tokens.get(0).equalsIgnoreCase("PATDEF")){
                        currentPatDef = Integer.parseInt(tokens.get(1));
                    }
                }
                if(tokens.size() >= 5){
                    if (tokens.get(0).equalsIgnoreCase("PAT")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        float aramBy = Float.parseFloat(tokens.get(4));
                        int row = patDefTable.addRow();
                        patDefTable.setValue(row, patDefNumber, currentPatDef);
                        patDefTable.setValue(row, patDefLine, aramLine);
                        patDefTable.setValue(row, patDefFromFlag, aramFrom);
                        patDefTable.setValue(row, patDefToFlag, aramTo);
                        patDefTable.setValue(row, patDefByFlag, aramBy);
                    }
                }
                // An RXY line places receivers along a straight line, with the first point at (X1,
                // Y1) on flag From and X2, Y2 tied to flag To. dx and dy are the change in
                // coordinates per flag number. When To equals From both stay 0, and a single point
                // sits at X1, Y1.
                if(tokens.size() >= 10){
                    if (tokens.get(0).equalsIgnoreCase("RXY")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        int aramBy = Math.max(Math.round(Float.parseFloat(tokens.get(4))),1);
                        double aramX1 = Double.parseDouble(tokens.get(5));
                        double aramY1 = Double.parseDouble(tokens.get(6));
                        double aramX2 = Double.parseDouble(tokens.get(7));
                        double aramY2 = Double.parseDouble(tokens.get(8));
                        double aramElev = Double.parseDouble(tokens.get(9));
                        
                        double dx = 0.;
                        double dy = 0.;
                        if(aramTo > aramFrom){
                            dx = (aramX2-aramX1)/(aramTo-aramFrom);
                            dy = (aramY2-aramY1)/(aramTo-aramFrom);
                        }
                        // The integer division drops any remainder. For example, From 100 To 110
                        // By 2 gives 6 points on flags 100 to 110. With X1 0 and X2 100, dx is 10
                        // and the eastings are 0, 20, and so on up to 100. From 100 To 109 By 2
                        // gives 5 points, and the last one is flag 108.
                        int num = 1+(aramTo-aramFrom)/aramBy;
                        for(int i=0;i<num;i++){
                            // Incrementing before use makes the first receiver id 1000. Ids keep
                            // rising across all RXY lines in the file.
                            receiverCount += 1;
                            int flag = aramFrom + i*aramBy;
                            double east = aramX1 + dx*(flag-aramFrom);
                            double north = aramY1 + dy*(flag-aramFrom);
                            
                            int row = receiverTable.addRow();
                            receiverTable.setValue(row, receiverId, receiverCount);
                            receiverTable.setValue(row, receiverPointNumber, flag);
                            receiverTable.setValue(row, receiverLineNumber, aramLine);
                            receiverTable.setValue(row, receiverPointIndex, 1);
                            receiverTable.setValue(row, receiverEasting, east);
                            receiverTable.setValue(row, receiverNorthing, north);
                            receiverTable.setValue(row, receiverElevation, aramElev);
                        }
                    }
                }
                // SXY lines are expanded exactly like RXY but into the shot table. They use their
                // own counter, so a shot and a receiver can have the same id.
                if(tokens.size() >= 10){
                    if (tokens.get(0).equalsIgnoreCase("SXY")){
                        int aramLine = Integer.parseInt(tokens.get(1));
                        int aramFrom = Integer.parseInt(tokens.get(2));
                        int aramTo = Integer.parseInt(tokens.get(3));
                        int aramBy = Math.max(Math.round(Float.parseFloat(tokens.get(4))),1);
                        double aramX1 = Double.parseDouble(tokens.get(5));
                        double aramY1 = Double.parseDouble(tokens.get(6));
                        double aramX2 = Double.parseDouble(tokens.get(7));
                        double aramY2 = Double.parseDouble(tokens.get(8));
                        double aramElev = Double.parseDouble(tokens.get(9));
                        
                        double dx = 0.;
                        double dy = 0.;
                        if(aramTo > aramFrom){
                            dx = (aramX2-aramX1)/(aramTo-aramFrom);
                            dy = (aramY2-aramY1)/(aramTo-aramFrom);
                        }
                        int num = 1+(aramTo-aramFrom)/aramBy;
                        for(int i=0;i<num;i++){
                            shotCount += 1;
                            int flag = aramFrom + i*aramBy;
                            double east = aramX1 + dx*(flag-aramFrom);
                            double north = aramY1 + dy*(flag-aramFrom);
                            
                            int row = shotTable.addRow();
                            shotTable.setValue(row, shotId, shotCount);
                            shotTable.setValue(row, shotPointNumber, flag);
                            shotTable.setValue(row, shotLineNumber, aramLine);
                            shotTable.setValue(row, shotPointIndex, 1);
                            shotTable.setValue(row, shotEasting, east);
                            shotTable.setValue(row, shotNorthing, north);
                            shotTable.setValue(row, shotElevation, aramElev);
                        }
                    }
                }
                // The next line is read at the end of the loop body, so the aborted flag is
                // checked again before each line is handled.
                line = reader.readLine();
            } 
            reader.close();
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // The exception is rethrown so that run2 stops and reports the message, rather than
            // writing a project from a partly parsed file.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }        
}
