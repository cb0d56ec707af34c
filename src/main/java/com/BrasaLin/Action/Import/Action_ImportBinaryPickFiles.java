/*
 * Imports a survey from three little-endian binary files (shot.dat, rec.dat, pick.dat) in one
 * directory into a new project directory. run2 drives the whole job. It first validates parameters
 * through the check methods, which on any problem put a message in name, set failed and return
 * false. It then lays out the trace table and its writer, loads shot and receiver stations into
 * in-memory tables, and streams pick records into trace rows that are written in batches. Finally
 * it stores the stations in an SQLite geometry database and saves the grid and a project
 * description file.
 */
package com.BrasaLin.Action.Import;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.store.PickDataStore.HeaderDefinitions;
import com.PecosCore.Data.tables.traces.TraceTable;
import com.PecosCore.index.IdFilter;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportBinaryPickFiles extends ActionBase {

    /**
     * Set by checkParentPath; must already exist, and every project path is built beneath it.
     */
    protected String m_parentPath="";
    protected String m_projectName="";
    /**
     * Project directory "<parent>/<name>.xtref", set in checkParentPath and rebuilt in run2; the
     * trace table, database, grid and description file all go under it.
     */
    protected String m_projectFile="";
    /**
     * Set in setupTraceTable to m_projectFile/TraceTable; HeaderDefinitions later reads it after
     * the writer closes.
     */
    protected String m_traceTableDir="";

    /**
     * Keeps one pick record in every m_decimation; run2 clamps the parameter to 1..20, so 0 or -3
     * becomes 1 and 50 becomes 20.
     */
    protected int m_decimation=1;

    /**
     * Input directory; checkDirectory derives the three fixed file names from it.
     */
    protected String m_directory="";
    protected String m_shotFile="";
    protected String m_receiverFile="";
    protected String m_pickFile="";
    /**
     * Normalised by checkUnits and checkDimension and written to the project description.
     */
    protected String m_units="", m_dimension="";

    /**
     * Only its scale is set (from the unit factor) before it is saved as the grid definition.
     */
    protected Grid m_grid=new Grid();


    /**
     * Filled by readStations from shot.dat; its first column is the ShotID column added in
     * setupTraceTable, which the database index uses.
     */
    protected DataTable m_shotTable=new MemoryDataTable();
    protected IdFilter m_shotFilter=new IdFilter();
    protected int m_shotIdIndex, m_shotPointNumberIndex, m_shotLineNumberIndex,
            m_shotPointIndexIndex, m_shotKilledIndex, m_shotInitialEastingIndex, m_shotInitialNorthingIndex, m_shotInitialElevationIndex,
            m_shotEastingIndex;

    protected DataTable m_receiverTable=new MemoryDataTable();
    protected IdFilter m_receiverFilter=new IdFilter();
    protected int m_receiverIdIndex, m_receiverPointNumberIndex, m_receiverLineNumberIndex,
            m_receiverPointIndexIndex, m_receiverKilledIndex, m_receiverInitialEastingIndex, m_receiverInitialNorthingIndex;

    /**
     * Row buffer for traces; it is written and cleared whenever it passes 5000 rows, so it holds
     * at most 5001 rows at a time.
     */
    protected DataTable m_traceData =new MemoryDataTable();
    protected int m_killedIndex, m_traceIdIndex,
            m_fileIdIndex, m_indexInFileIndex, m_traceShotIdIndex, m_traceReceiverIdIndex,
            m_inlineIndex, m_crosslineIndex, m_fbpIndex;
    /**
     * Counts picks kept after decimation and station filtering; saved as TraceCount.
     */
    protected long m_traceCount=0;
    /**
     * Created in setupTraceTable with m_traceData as its layout; closed and set to null in run2
     * after the last batch.
     */
    protected TraceTable m_traceWriter;

    protected int m_channelCount;
    protected double m_xOffset, m_yOffset;
    protected int m_shotIdCounter=999;
    /**
     * Pre-incremented for each kept pick, so the first trace gets ID 1000, the next 1001, and so
     * on.
     */
    protected int m_traceIdCounter=999;


    // constructor
    public Action_ImportBinaryPickFiles() {
        // errorText and bufferSize belong to ActionBase.
        errorText = "Import Binary Pick Files files";
        bufferSize=1024;
    }

    @Override
    protected void onAfterLoad() {
    }

    // read a station file (shots or receivers); each 72-byte record holds a marker (90909),
    // the station id, line number, point number, point index, killed flag and six doubles
    protected void readStations(DataTable table, String fileName, IdFilter filter) throws Exception {
        // Exceptions are logged and rethrown, so run2's handler records the message and fails the
        // import.
        try {
            int station=0,recordMarker=0;
            int i;

            // The ID column name comes from the table name, e.g. a table named "Shot" gives
            // "ShotID".
            String stationIdName=table.getName() + "ID";
            int stationIdIndex=table.addColumn(stationIdName, DataType.Int);
            int pointNumberIndex=table.addColumn("PointNumber", DataType.Int);
            int lineNumberIndex=table.addColumn("LineNumber", DataType.Int);
            int pointIndexIndex=table.addColumn("PointIndex", DataType.Int);
            int killedIndex=table.addColumn("Killed", DataType.Bool);
            int eastingIndex=table.addColumn("Easting", DataType.Double);
            int northingIndex=table.addColumn("Northing", DataType.Double);
            int elevationIndex=table.addColumn("Elevation", DataType.Double);
            int upholeTimeIndex=table.addColumn("UpholeTime", DataType.Double);
            int pointDepthIndex=table.addColumn("PointDepth", DataType.Double);
            int waterDepthIndex=table.addColumn("WaterDepth", DataType.Double);

            // The whole file is read into one heap buffer sized to the file length, so the length
            // must fit in an int-sized Java array.
            RandomAccessFile f=new RandomAccessFile(fileName, "r");
            long length=f.length();
            // 18 four-byte words make a 72-byte record (6 ints, 6 doubles); leftover bytes are
            // ignored, e.g. a 1450-byte file gives 20 records with 10 bytes unread.
            long count=length/(18*4);
            ByteBuffer buffer=ByteBuffer.allocate((int)length);
            f.read(buffer.array());
            // Reading into the backing array does not move the buffer position, so decoding starts
            // at byte 0 once the byte order is set.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (i=0; i<(int)count; i++) {
                if (i>count-3) {
                    station=1;
                }
                // A record whose marker is not 90909 ends reading without an error; rows already
                // added stay in the table.
                recordMarker=buffer.getInt();
                if (recordMarker!=90909) {
                    return;
                }
                // The filter maps each station ID to its row; run2 later uses membership in it to
                // drop picks that name unknown stations.
                station=buffer.getInt();
                int row=table.addRow();
                filter.put(station, row);
                table.setInt(row, stationIdIndex, station);
                // Fields are taken in file order: line number before point number, and the fourth
                // and fifth doubles go to PointDepth then UpholeTime, unlike the column order
                // above.
                table.setInt(row, lineNumberIndex, buffer.getInt());
                table.setInt(row, pointNumberIndex, buffer.getInt());
                table.setInt(row, pointIndexIndex, buffer.getInt());
                table.setInt(row, killedIndex, buffer.getInt());
                table.setDouble(row, eastingIndex, buffer.getDouble());
                table.setDouble(row, northingIndex, buffer.getDouble());
                table.setDouble(row, elevationIndex, buffer.getDouble());
                table.setDouble(row, pointDepthIndex, buffer.getDouble());
                table.setDouble(row, upholeTimeIndex, buffer.getDouble());
                table.setDouble(row, waterDepthIndex, buffer.getDouble());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            throw e;
        }
    }

    /**
     * Must run after m_projectFile is set and before readStations, so that the ID column is column
     * 0 of the shot and receiver tables, which run2 indexes by position.
     */
    protected boolean setupTraceTable() {
        try {
            m_traceData.setName("Trace");
            m_killedIndex=m_traceData.addColumn("Killed", DataType.Int);
            m_traceIdIndex=m_traceData.addColumn("TraceID", DataType.Int);
            m_fileIdIndex=m_traceData.addColumn("FileID", DataType.Int);
            m_indexInFileIndex=m_traceData.addColumn("IndexInFile", DataType.Long);
            m_traceShotIdIndex=m_traceData.addColumn("ShotID", DataType.Int);
            m_traceReceiverIdIndex=m_traceData.addColumn("ReceiverID", DataType.Int);

            m_inlineIndex=m_traceData.addColumn("Inline", DataType.Int);
            m_crosslineIndex=m_traceData.addColumn("Crossline", DataType.Int);
            m_fbpIndex=m_traceData.addColumn("FBP_User", DataType.Float);

            m_traceTableDir=FileUtils.combine(m_projectFile, "TraceTable");
            // The writer is bound to m_traceData's columns, so every column must be added before
            // this line.
            m_traceWriter=new TraceTable(m_traceTableDir, "Trace", m_traceData, 8);

            m_receiverTable.setName("Receiver");
            m_receiverIdIndex=m_receiverTable.addColumn("ReceiverID", DataType.Int);

            m_shotTable.setName("Shot");
            m_shotIdIndex=m_shotTable.addColumn("ShotID", DataType.Int);

            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }

    /**
     * Every check follows the same rule on failure: it puts the message in name, sets
     * failed, and returns false.
     */
    protected boolean checkDimension() {
        try {
            if (!parameters.contains("Dimension")) {
                name="Dimension not specified";
                failed=true;
                return false;
            }

            // Any value other than "3D" (ignoring case) becomes "2D"; "3d" is kept as given.
            m_dimension=parameters.getString("Dimension");
            if (!m_dimension.equalsIgnoreCase("3D"))
                m_dimension="2D";
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }


    protected boolean checkUnits() {
        try {
            if (!parameters.contains("Units")) {
                name="Units not specified";
                failed=true;
                return false;
            }
            m_units=parameters.getString("Units");
            // "feet" in any case is kept as given; anything else, e.g. "metres", becomes "Meters".
            if (!m_units.equalsIgnoreCase("Feet"))
                m_units="Meters";

            // The same unit factor scales both grid axes.
            double factor=ColumnNames.getUnitFactor(m_units);
            m_grid.setScale(factor, factor);
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }

    protected boolean checkDirectory() {
        try {

            if (!parameters.contains("Directory")) {
                name="Path not specified";
                failed=true;
                return false;
            }

            m_directory=parameters.getString("Directory");
            // The names are fixed; all three files must exist or the import stops before anything
            // is read.
            m_shotFile=m_directory+"/shot.dat";
            m_receiverFile=m_directory+"/rec.dat";
            m_pickFile=m_directory+"/pick.dat";

            if (!(FileUtils.fileExists(m_receiverFile)&&FileUtils.fileExists(m_shotFile)&&FileUtils.fileExists(m_pickFile))) {
                name="Files not present";
                failed=true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }

    /**
     * Builds paths from m_projectName, so checkProjectName must run first, as run2 does; otherwise
     * the project path would end in "/.xtref".
     */
    protected boolean checkParentPath() {
        try {
            if (!parameters.contains("ParentPath")) {
                name="Parent path not specified";
                failed=true;
                return false;
            }

            m_parentPath=parameters.getString("ParentPath");
            if (!FileUtils.directoryExists(m_parentPath)) {
                name="Parent path not valid";
                failed=true;
                return false;
            }

            String path=m_parentPath+"/"+m_projectName;
            m_projectFile=m_parentPath+"/"+m_projectName+".xtref";

            // Both "<parent>/<name>.xtref" and "<parent>/<name>" are checked, and either one
            // existing stops the import.
            if (FileUtils.directoryExists(m_projectFile)) {
                name="Project path already exists";
                failed=true;
                return false;
            }

            if (FileUtils.directoryExists(path)) {
                name="Project path already exists";
                failed=true;
                return false;

            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }

    protected boolean checkProjectName() {
        try {
            if (!parameters.contains("ProjectName")) {
                name="ProjectName not specified";
                failed=true;
                return false;
            }

            m_projectName=parameters.getString("ProjectName");
            // Empty and one-character names are rejected: "A" fails, "AB" passes.
            if (m_projectName.length()<=1) {
                name="m_projectName name not valid";
                failed=true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }
    }

    @Override
    public boolean run2(ProgressListener progressListener) {

        try {
            String geometryDatabase="geometry.db";
            String databaseType="SQLITE";

            // The order matters: checkProjectName must come before checkParentPath, and the first
            // failing check ends the run with its message already in name.
            if (!checkUnits())
                return false;
            if (!checkDimension())
                return false;
            if (!checkDirectory())
                return false;
            if (!checkProjectName())
                return false;
            if (!checkParentPath())
                return false;

            // Missing parameter defaults to 1, then the value is clamped into 1..20.
            m_decimation=parameters.getInt("Decimation", 1);
            m_decimation=Math.max(m_decimation, 1);
            m_decimation=Math.min(m_decimation, 20);

            String projectName=m_projectName+".xtref";
            // Recomputed with FileUtils.combine from the same parent and name as in
            // checkParentPath.
            m_projectFile=FileUtils.combine(m_parentPath, projectName);

            if (!setupTraceTable())
                return false;

            // Fresh filters record which station IDs exist; the pick loop tests membership in
            // them.
            IdFilter receiverFilter=new IdFilter();
            IdFilter shotFilter=new IdFilter();
            readStations(m_receiverTable, m_receiverFile, receiverFilter);
            readStations(m_shotTable, m_shotFile, shotFilter);

            // pick file: 12-byte records of shot id, receiver id and first-break pick
            RandomAccessFile f=new RandomAccessFile(m_pickFile, "r");
            long fileSize=f.length();
            // Picks are read in chunks of up to 1,000,000 records (12,000,000 bytes), reusing one
            // buffer where possible.
            long maxRecordNumber=1000000;
            long recordSize=3*4;
            // Integer division drops a trailing partial record, e.g. 25 bytes gives 2 records.
            long totalCount=fileSize/(recordSize);
            long readSize=1000000;

            ByteBuffer buffer=ByteBuffer.allocate((int)(maxRecordNumber*recordSize));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // i advances by the readSize set inside the body, i.e. the size of the chunk just
            // handled; 2,500,000 records give chunks of 1,000,000, 1,000,000 and 500,000.
            for (long i=0; i<totalCount; i+=readSize) {
                readSize=maxRecordNumber;
                long remaining=(totalCount-i);
                if (readSize>remaining)
                    readSize=remaining;

                // in this case we have a correct buffer
                if (buffer.array().length==readSize*recordSize);
                else {
                    buffer=ByteBuffer.allocate((int)(readSize*recordSize));
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Each read continues from the file pointer, so chunks follow one another; rewind
                // is needed because the previous chunk's decoding moved the position to the end.
                f.read(buffer.array());
                buffer.rewind();
                for (int n=0; n<(int)readSize; n++) {
                    int shotId=buffer.getInt();
                    int recvId=buffer.getInt();
                    float fbp=buffer.getFloat();

                    // n restarts at 0 in every chunk, so decimation counts within a chunk: with 2,
                    // records 0, 2, 4… of each chunk are kept.
                    if (n%m_decimation!=0)
                        continue;

                    // Picks whose receiver or shot ID was not loaded from the station files are
                    // dropped.
                    if (!receiverFilter.contains(recvId))
                        continue;

                    if (!shotFilter.contains(shotId))
                        continue;

                    // Inline, crossline and FileID are all fixed at 1000 for every trace.
                    int inlineNumber=1000;
                    int crosslineNumber=1000;
                    m_traceIdCounter++;

                    int row=m_traceData.addRow();
                    m_traceData.setInt(row, m_killedIndex, 0);
                    m_traceData.setInt(row, m_traceIdIndex, m_traceIdCounter);
                    m_traceData.setInt(row, m_fileIdIndex, 1000);
                    // IndexInFile holds the same value as the trace ID.
                    m_traceData.setLong(row, m_indexInFileIndex, (long)m_traceIdCounter);
                    m_traceData.setInt(row, m_traceShotIdIndex, shotId);
                    m_traceData.setInt(row, m_traceReceiverIdIndex, recvId);
                    m_traceData.setInt(row, m_inlineIndex, inlineNumber);
                    m_traceData.setInt(row, m_crosslineIndex, crosslineNumber);
                    m_traceData.setFloat(row, m_fbpIndex, fbp);

                    // Batches are written once the buffer exceeds 5000 rows and then cleared,
                    // which bounds memory for large pick files.
                    if (m_traceData.getRowCount()>5000) {
                        m_traceWriter.write(m_traceData);
                        m_traceData.clear(false);
                    }
                    m_traceCount++;
                }
                System.out.println("counter = "+i);
            }
            // Writes the final partial batch; without it up to 5000 trailing traces would be lost.
            if (m_traceData.getRowCount()>0)
                m_traceWriter.write(m_traceData);
            // The writer is closed before HeaderDefinitions builds indices from the trace table
            // directory.
            m_traceWriter.close((Logger)null);
            m_traceWriter=null;

            progressListener.setMessage("Creating trace table indices");
            new HeaderDefinitions(m_traceTableDir);

            progressListener.setMessage("Save tables");

            // The database lives at m_projectFile/Versions/Default/geometry.db.
            String databaseLocation=FileUtils.combine(m_projectFile, "Versions");
            databaseLocation=FileUtils.combine(databaseLocation, "Default");
            Database database=DatabaseHelper.open(databaseType, false, databaseLocation+"/"+geometryDatabase);
            long t1=System.currentTimeMillis();
            database.createTable(m_shotTable); database.appendTable(m_shotTable, 0);
            // The index goes on column 0, which is the ID column added in setupTraceTable.
            database.createIndex(m_shotTable.getName(), m_shotTable.getColumnName(0));
            database.createTable(m_receiverTable); database.appendTable(m_receiverTable, 0);
            database.createIndex(m_receiverTable.getName(), m_receiverTable.getColumnName(0));
            long t2=System.currentTimeMillis();
            System.out.println("stuff into disk database = "+Long.toString(t2-t1));
            String columnName="Killed";
            DataType type=DataType.Bool;
            String tableName="Shot";
            String expression="TRUE";
            database.addColumn(tableName, columnName, type);
            // The UPDATE has no WHERE clause, so every Shot row gets Killed = FALSE.
            String query=String.format("UPDATE %s Set %s = FALSE", tableName, columnName);
            database.execute(query);

            columnName="Killed";
            type=DataType.Bool;
            tableName="Receiver";
            expression="TRUE";
            database.addColumn(tableName, columnName, type);
            // Same for every Receiver row.
            query=String.format("UPDATE %s Set %s = FALSE", tableName, columnName);
            database.execute(query);

            columnName="InitialElevation";
            type=DataType.Double;
            tableName="Shot";
            expression="Elevation";
            database.addColumn(tableName, columnName, type);
            // Each Initial* column is filled from the row's current value, first for Shot
            // elevation, easting and northing, then the same three for Receiver.
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            columnName="InitialEasting";
            type=DataType.Double;
            tableName="Shot";
            expression="Easting";
            database.addColumn(tableName, columnName, type);
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            columnName="InitialNorthing";
            type=DataType.Double;
            tableName="Shot";
            expression="Northing";
            database.addColumn(tableName, columnName, type);
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            columnName="InitialElevation";
            type=DataType.Double;
            tableName="Receiver";
            expression="Elevation";
            database.addColumn(tableName, columnName, type);
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            columnName="InitialEasting";
            type=DataType.Double;
            tableName="Receiver";
            expression="Easting";
            database.addColumn(tableName, columnName, type);
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            columnName="InitialNorthing";
            type=DataType.Double;
            tableName="Receiver";
            expression="Northing";
            database.addColumn(tableName, columnName, type);
            query=String.format("UPDATE %s Set %s = %s", tableName, columnName, expression);
            database.execute(query);

            String gridFileName=m_projectFile+"/GridDefinition3D.xml";
            // The grid file is named GridDefinition3D.xml whether Dimension is 2D or 3D.
            m_grid.save(gridFileName);

            ParamFile pf=new ParamFile();
            String origin="GLI";
            String dateCreated=new Date().toString();

            // Create the project description file
            pf.setString("DriverName", databaseType);
            pf.setString("Units", m_units);
            pf.setString("Dimension", m_dimension);
            pf.setBoolean("HasSeismic", false);
            pf.setBoolean("HasShots", true);
            pf.setBoolean("HasReceivers", true);
            // Counts are taken from the in-memory station tables; TraceCount is the number of
            // picks kept.
            pf.setInt("ShotCount", m_shotTable.getRowCount());
            pf.setInt("ReceiverCount", m_receiverTable.getRowCount());
            pf.setLong("TraceCount", m_traceCount);
            pf.setString("Origin", origin);
            pf.setString("DateCreated", dateCreated);

            String str=m_projectFile+"/ProjectDescription.xml";
            pf.save(str);

            // The database is closed only after every table, column and update is written.
            database.close();
            database=null;
            System.gc();
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            name=e.getMessage();
            failed=true;
            return false;
        }

    }

}
