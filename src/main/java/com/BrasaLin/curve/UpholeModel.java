/*
 * Keeps a table of uphole stations (easting, northing, elevation, plus time, depth and velocity
 * columns for each layer) and turns it into velocity estimates at buried source positions. The
 * table comes from one of three places: the constructor's empty layout, a delimited file
 * (loadFromCsv, readCsvTable), or a table in the project's Uphole/uphole.db (loadFromDatabase).
 * persist and writeLayerColumns write to that same file. Per-layer column indices live in parallel
 * lists indexed by layer, and layerCount bounds every layer loop. interpolateVelocities must run
 * before computeVelocities, because it fills the per-station velocity-by-depth grid that
 * computeVelocities blends using inverse squared distance weights.
 */
package com.BrasaLin.curve;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Refraction.Uphole.UpholeColumnMappingDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.survey.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Every per-row getter takes a row index into the current table and a layer index into the column
 * lists, so those lists must match whichever table is active.
 */
public class UpholeModel {

    /**
     * Active station table, replaced by loadFromDatabase and loadFromCsv; the column indices below
     * are re-resolved by name each time it is replaced.
     */
    protected DataTable table;

    protected String tableName;

    /**
     * Number of layers the getters loop over: 1 for the constructor layout, the kept layer count
     * after a database load, the layer row count after writeLayerColumns, and 2 in
     * populateTestLayers.
     */
    protected int layerCount = 1;

    /**
     * Position n in timeColumns, depthColumns and velocityColumns holds the table column index for
     * layer n, so the three lists are read in parallel.
     */
    protected ArrayList<Integer> timeColumns = new ArrayList<Integer>();
    protected ArrayList<Integer> depthColumns = new ArrayList<Integer>();
    protected ArrayList<Integer> shotColumns = new ArrayList<Integer>();
    protected ArrayList<Integer> spareColumns = new ArrayList<Integer>();
    protected ArrayList<Integer> velocityColumns = new ArrayList<Integer>();

    /**
     * Last database opened by persist, loadFromDatabase or writeLayerColumns; the reference is
     * kept after close and returned by getDatabase.
     */
    protected Database database;

    /**
     * Indices into the current table, valid only until the table is replaced.
     */
    protected int eastingColumn, northingColumn, elevationColumn;

    protected boolean loaded = false;

    /**
     * Only ever set to true, by interpolateVelocities; nothing in this class resets it.
     */
    protected boolean hasVelocityInversion = false;

    /**
     * Errors are logged rather than thrown, so a failure leaves whatever fields were assigned
     * before it.
     */
    public UpholeModel() {
        try {
            table = new MemoryDataTable();

            eastingColumn = table.addColumn("Easting", DataType.Double);
            northingColumn = table.addColumn("Northing", DataType.Double);
            elevationColumn = table.addColumn("Elevation", DataType.Double);

            // column for uphole has the 0 index by default

            timeColumns.add(table.addColumn("Uphole_Time" + Integer.toString(0), DataType.Double));
            // The single layer-0 entry in each list matches layerCount = 1, and loadFromCsv relies
            // on these entries existing when it calls set(0, ...).
            depthColumns.add(table.addColumn("Uphole_Depth" + Integer.toString(0), DataType.Double));
            velocityColumns.add(table.addColumn("Uphole_Velocity" + Integer.toString(0), DataType.Double));

            loaded = false;

        } catch( Exception e ) {
            ErrorLogger.log(e);
        }
    }

    /** The number of uphole stations. */
    public int getPointCount() {
        // Same value as getRowCount.
        return table.getRowCount();
    }

    public double getX(int index) {
        return table.getDouble(index, eastingColumn);
    }

    public double getY(int index) {
        return table.getDouble(index, northingColumn);
    }

    /** The uphole time of a station for a layer. */
    public double getValue(int index, int layer) {
        // layer must be below timeColumns.size(), otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        return table.getDouble(index, timeColumns.get(layer));
    }

    /**
     * save the memory DataTable to a database file called uphole.db
     */
    public void persist() throws Exception {
        try {
            // Project Uphole subdirectory plus uphole.db; loadFromDatabase and writeLayerColumns
            // build the same path.
            String dbFilePath = FileUtils.getSubdirectory( RefractionProject.getInstance().getProjectPath(), "Uphole") + "/uphole.db";

            database = DatabaseHelper.open( RefractionProject.getInstance().getDatabaseSettings(), false, dbFilePath);

            // Dropping any table with the same name makes the save a full replacement, so
            // re-saving does not add rows to an old copy.
            if( database.hasTable( table.getName() ) ) {
                database.dropTable(table.getName());
            }

            database.createTable(table);
            database.appendTable(table, 0);
            database.close();

        } catch( Exception e ) {
            // The error is logged, the database is closed if one was opened, and the original
            // exception is rethrown so the caller still sees the failure.
            ErrorLogger.log(e);
            if( database != null ) {
                try {
                    database.close();
                } catch( Exception ex ) {
                    ErrorLogger.log(ex);
                }
            }
            throw e;
        }
    }

    /**
     * write the table to the given database under the given name,
     * the original table name is restored afterwards
     */
    @Deprecated
    public void persistTo(Database refractionDatabase, String uphole) {
        // Starts as an empty string so the finally block always has something to restore.
        String hold = "";
        try {
            hold = table.getName();
            // The table is renamed temporarily so createTable and appendTable store it under the
            // given name.
            table.setName(uphole);

            refractionDatabase.createTable(table);
            refractionDatabase.appendTable(table, 0);

        } catch( Exception e ) {
            ErrorLogger.log(e);
        } finally {
            // Runs even when create or append fails. Every exception here is logged and never
            // rethrown, so the caller gets no sign of failure.
            try {
                table.setName(hold);
            } catch( Exception e ) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Reads the whole named table from uphole.db, looks up the coordinate columns by name, and
     * rebuilds the layer lists from the Uphole_TimeN and Uphole_DepthN column names.
     */
    public void loadFromDatabase(String _tableName) throws Exception {
        try {
            String databaseName = FileUtils.getSubdirectory( RefractionProject.getInstance().getProjectPath(), "Uphole") + "/uphole.db";
            database = DatabaseHelper.open( RefractionProject.getInstance().getDatabaseSettings(), false, databaseName);

            ArrayList<String> tList = database.getTableNames();

            // The requested table is loaded. _tableName is only stored on success.
            String tName = _tableName;
            // Selects every row and column of the named table.
            String sql = String.format("SELECT * FROM %s", tName);
            table = database.queryTable(tName, sql, 0);

            // Looked up by name because a loaded table's column order need not match the
            // constructor's layout.
            eastingColumn = table.getColumnIndex("Easting");
            northingColumn = table.getColumnIndex("Northing");
            elevationColumn = table.getColumnIndex("Elevation");

            String cols = "";

            // find out how many time/depth columns
            // to determina this, find the highest number of
            // Uphole_TimeX and Uphole_DepthX, then we add them
            // to the array from 0 -> max Uphole. We may have missing
            // columns because they were left blank by the user so
            // check for those cases and skip if needed

            int lTime = -1, lDepth = -1;
            ArrayList<String> colNames = table.getColumnNames();

            String uTime = "Uphole_Time".toUpperCase();
            String uDepth = "Uphole_Depth".toUpperCase();

            // Names are compared in upper case, with the prefix removed and the rest parsed as the
            // layer number. For example, Uphole_Time0 and UPHOLE_TIME2 give lTime = 2. A remainder
            // that is not an integer, such as from Uphole_TimeA, is dropped by the empty catch.
            for(String s : colNames) {
                cols = s.toUpperCase();

                if( cols.contains(uTime) ) {
                    String k = cols.replace(uTime, "");
                    try {
                        lTime = Math.max(lTime, Integer.parseInt(k));
                    } catch (Exception ex) {
                    }
                }

                if( cols.contains(uDepth) ) {
                    String k = cols.replace(uDepth, "");
                    try {
                        lDepth = Math.max(lDepth, Integer.parseInt(k));
                    } catch (Exception ex) {
                    }
                }
            }

            // Cleared so that layers from the previous table cannot remain.
            timeColumns.clear();
            depthColumns.clear();
            velocityColumns.clear();

            // we have some uphole time/ depth columns
            if( lTime == lDepth && lTime >= 0 ) {
                // Layers are built only when the highest time suffix equals the highest depth
                // suffix. For example, lTime 2 with lDepth 1 builds none, which leaves the lists
                // empty and layerCount 0.
                for(int i = 0; i <= lTime; ++i) {
                    String time1 = "Uphole_Time" + Integer.toString(i);
                    String depth1 = "Uphole_Depth" + Integer.toString(i);
                    String vel1 = "Uphole_Velocity" + Integer.toString(i);

                    // Suffixes with neither column are skipped, so list positions are compacted.
                    // With only suffixes 0 and 2 present, list position 1 refers to Uphole_Time2.
                    if( table.hasColumn(time1) || table.hasColumn(depth1) ) {
                        timeColumns.add(table.getColumnIndex(time1));
                        depthColumns.add(table.getColumnIndex(depth1));

                        // velocities may not exist
                        if( !table.hasColumn(vel1) ) {
                            // A missing velocity column is added to the in-memory table only,
                            // which keeps velocityColumns parallel to the other two lists.
                            table.addColumn(vel1, DataType.Double);
                        }
                        
                        velocityColumns.add(table.getColumnIndex(vel1));
                    }
                }
            }

            // Equals the number of suffixes kept by the loop above.
            layerCount = velocityColumns.size();

            // read all uphole depths / times

            int uRow = getRowCount();
            // Walks every row through the getters. Any exception they throw goes to the catch
            // below and aborts the load before tableName is assigned.
            for(int row = 0; row < uRow; ++row) {
                double easting = getEasting(row);
                double northing = getNorthing(row);
                double elevation = getElevation(row);
                int lCount = getLayerCountAt(row);

                for(int layer = 0; layer < lCount; ++layer) {
                    double upholeDepth = getDepth(row, layer);
                    double upholeTime = getTime(row, layer);
                }
            }

            // Assigned only after every step above has succeeded.
            tableName = _tableName;

            database.close();

        } catch (Exception e) {
            // Same close-and-rethrow handling as persist.
            ErrorLogger.log(e);
            if( database != null ) {
                try {
                    database.close();
                } catch( Exception ex ) {
                    ErrorLogger.log(ex);
                }
            }
            throw e;
        }
    }

    /**
     * Reads a delimited file into a new table, replaces this model's table and persists it to the
     * project's uphole.db. itemInfo.name is the file path, tableName the table name, columnNames the
     * column names and enabled selects comma over whitespace.
     */
    public static UpholeModel loadFromCsv(ItemInfo itemInfo) {
        // Returns null after logging on any failure, including a failure inside persist.
        try {
            UpholeModel model = new UpholeModel();

            String fileName = itemInfo.name;
            String tableName = itemInfo.tableName;
            ArrayList<String> colNames = itemInfo.columnNames;
            // enabled true means fields are split on commas; false means they are tokenized on
            // whitespace.
            boolean commaDelimited = itemInfo.enabled;
            boolean whiteSpaceDelimited = ! commaDelimited;

            BufferedReader br = new BufferedReader(new FileReader(fileName));

            // ignore the first actual line
            br.readLine();

            // The table name is set here because persist stores the table under table.getName().
            MemoryDataTable coordTable = new MemoryDataTable();
            coordTable.setName(tableName);

            // Every mapped column is stored as Double in colNames order, so field i of each line
            // lands in table column i.
            for(int i = 0; i < colNames.size(); ++i) {
                coordTable.addColumn(colNames.get(i), DataType.Double);
            }

            // The ID column name is the table name plus ID; for example, a table Site gets SiteID.
            String colID = tableName + "ID";

            int idCol = coordTable.addColumn(colID, DataType.Int);
            // IDs start at 1000 and rise by one for each stored line, so the third stored line
            // gets 1002. Skipped lines use no ID.
            int nextId = 1000;
            String line = br.readLine();

            while( line != null ) {
                ArrayList<String> vals = null;

                if( commaDelimited ) {
                    vals = NumberFormatter.split(line, ",", false);
                }

                if( whiteSpaceDelimited ) {
                    vals = NumberFormatter.tokenize(line, false);
                }

                // Lines with fewer fields than mapped columns are skipped entirely. Extra fields
                // are ignored, because only the first colNames.size() fields are read.
                if( vals.size() < colNames.size() ) {
                    line = br.readLine();
                    continue;
                }

                int row = coordTable.addRow();

                for(int i = 0; i < colNames.size(); ++i) {
                    String temp = vals.get(i);
                    // Empty fields, NULL in any case, and unparsable text are all stored as
                    // -999999.
                    double value = -999999;

                    if( temp.length() > 0 && ! temp.equalsIgnoreCase("NULL") ) {
                        try {
                            value = Double.parseDouble(temp);
                        } catch (Exception e) {
                            value = -999999;
                        }
                    }

                    coordTable.setValue(row, i, value);
                }

                coordTable.setValue(row, idCol, nextId++);

                line = br.readLine();
            }

            br.close();

            // The constructor's table is replaced. Its easting, northing, elevation and layer 0
            // column indices are looked up by name in this table.
            model.table = coordTable;
            // Looked up by name, so the file's column order does not matter as long as the mapping
            // uses these names.
            model.eastingColumn = coordTable.getColumnIndex("Easting");
            model.northingColumn = coordTable.getColumnIndex("Northing");
            model.elevationColumn = coordTable.getColumnIndex("Elevation");
            // set(0, ...) replaces the constructor's layer-0 entries in place. layerCount stays 1,
            // so only layer 0 is read afterwards.
            model.timeColumns.set(0, coordTable.getColumnIndex("Uphole_Time0"));
            model.depthColumns.set(0, coordTable.getColumnIndex("Uphole_Depth0"));
            model.velocityColumns.set(0, coordTable.getColumnIndex("Uphole_Velocity0"));

            // persist rethrows its errors; they are caught below, so a file that parsed but failed
            // to save still returns null.
            model.persist();

            return model;

        } catch( Exception e ) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * read in a csv or text file with coordinates in a temporary DataTable.
     * the table is returned.
     * @param itemInfo file and column info
     * @return DataTable
     */
    public static DataTable readCsvTable(ItemInfo itemInfo) {
        // Uses the same parsing rules as loadFromCsv, but the table is named Temp with a TempID
        // column, nothing is saved, and no model is changed.
        try {
            String fileName = itemInfo.name;
            ArrayList<String> colNames = itemInfo.columnNames;
            boolean commaDelimited = itemInfo.enabled;
            boolean whiteSpaceDelimited = ! commaDelimited;

            BufferedReader br = new BufferedReader(new FileReader(fileName));

            // ignore the first actual line
            br.readLine();

            MemoryDataTable coordTable = new MemoryDataTable();
            coordTable.setName("Temp");

            for(int i = 0; i < colNames.size(); ++i) {
                coordTable.addColumn(colNames.get(i), DataType.Double);
            }

            int idCol = coordTable.addColumn("TempID", DataType.Int);

            int nextId = 1000;

            String line = br.readLine();

            while( line != null ) {
                ArrayList<String> vals = null;

                if( commaDelimited ) {
                    vals = NumberFormatter.split(line, ",", false);
                }

                if( whiteSpaceDelimited ) {
                    vals = NumberFormatter.tokenize(line, false);
                }

                // Short lines are skipped, as in loadFromCsv.
                if( vals.size() < colNames.size() ) {
                    line = br.readLine();
                    continue;
                }

                int row = coordTable.addRow();

                for(int i = 0; i < colNames.size(); ++i) {
                    String temp = vals.get(i);
                    double value = -999999;

                    if( temp.length() > 0 && ! temp.equalsIgnoreCase("NULL") ) {
                        try {
                            value = Double.parseDouble(temp);
                        } catch (Exception e) {
                            value = -999999;
                        }
                    }

                    coordTable.setValue(row, i, value);
                }

                coordTable.setValue(row, idCol, nextId++);

                line = br.readLine();
            }

            br.close();

            // Returns null after logging if reading fails.
            return coordTable;

        } catch( Exception e ) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * For each layer row, adds Uphole_TimeN and Uphole_DepthN (plus Uphole_VelocityN when
     * hasVelocities is true) and copies the values of the user-chosen source columns into them. It
     * then saves only those new columns to uphole.db.
     */
    public void writeLayerColumns(ArrayList<UpholeColumnMappingDialog.LayerRow> layerRowArray, boolean hasVelocities) {
        try {
            // we don't touch the existing source columns, but we do add depth/time layers
            // that match the destination, and velocities if they are given

            int size = layerRowArray.size();

            // Destination column indices for each layer, indexed by the layer row's position in
            // layerRowArray.
            int[] depthColumns = new int[size];
            int[] timeColumns = new int[size];
            int[] velColumns = new int[size];

            // add a time and depth column for each layer defined
            // dest layout will be ...
            // easting, northing, elevation, Uphole_Time0, Uphole_Depth0, Uphole_Velocity0, Uphole_Time1, Uphole_Depth1, Uphole_Velocity1,
            // Then, add those columns to the destination, we will write the time/depth data to
            // the table

            this.timeColumns.clear();
            // After this, the lists describe only the new layers. When hasVelocities is false,
            // velocityColumns stays empty while layerCount becomes size.
            this.depthColumns.clear();
            this.velocityColumns.clear();

            for(int i = 0; i < layerRowArray.size(); ++i) {
                // These local arrays hide the fields of the same name, so the field lists are
                // set through this.
                timeColumns[i] = table.addColumn("Uphole_Time" + Integer.toString(i), DataType.Double);
                // Layer number N comes from the position in layerRowArray, so the first row always
                // becomes layer 0.
                depthColumns[i] = table.addColumn("Uphole_Depth" + Integer.toString(i), DataType.Double);
                this.timeColumns.add(timeColumns[i]);
                this.depthColumns.add(depthColumns[i]);

                if( hasVelocities ) {
                    velColumns[i] = table.addColumn("Uphole_Velocity" + Integer.toString(i), DataType.Double);
                    this.velocityColumns.add(velColumns[i]);
                }
            }

            // Set before the copy loop, so it matches the number of entries now in timeColumns.
            layerCount = size;

            for(int i = 0; i < layerRowArray.size(); ++i) {
                UpholeColumnMappingDialog.LayerRow lr = layerRowArray.get(i);

                // Each combo holds the name of an existing source column, which is resolved to an
                // index in the same table.
                String timeField = lr.timeCombo.getSelectedString();
                String depthField = lr.depthCombo.getSelectedString();
                String velField = lr.velocityCombo.getSelectedString();

                int timeCol = table.getColumnIndex(timeField);
                int depthCol = table.getColumnIndex(depthField);

                int velCol = -1;

                if( hasVelocities ) {
                    velCol = table.getColumnIndex(velField);
                }

                int rows = table.getRowCount();

                // Copies every row from the chosen source columns into this layer's new columns.
                // Source columns are read, not changed.
                for(int k = 0; k < rows; ++k) {
                    double time = table.getDouble(k, timeCol);
                    double depth = table.getDouble(k, depthCol);

                    double velocity = 0;
                    if( hasVelocities ) {
                        velocity = table.getDouble(k, velCol);
                    }

                    table.setValue(k, timeColumns[i], time);
                    table.setValue(k, depthColumns[i], depth);

                    if( hasVelocities ) {
                        table.setValue(k, velColumns[i], velocity);
                    }
                }
            }

            // db for uphole column destinations

            String databaseName = FileUtils.getSubdirectory( RefractionProject.getInstance().getProjectPath(), "Uphole") + "/uphole.db";
            // Same uphole.db path as persist.
            database = DatabaseHelper.open(RefractionProject.getInstance().getDatabaseSettings(), false, databaseName);

            // save to db

            for(int i = 0; i < layerRowArray.size(); ++i) {
                // Each column is saved by name; the coordinate and source columns are not written
                // here.
                database.saveColumn(table, "Uphole_Time" + Integer.toString(i));
                database.saveColumn(table, "Uphole_Depth" + Integer.toString(i));

                if( hasVelocities ) {
                    database.saveColumn(table, "Uphole_Velocity" + Integer.toString(i));
                }
            }

            database.close();

        } catch( Exception e ) {
            // Errors are logged and never rethrown, so the caller cannot tell whether the columns
            // were saved.
            ErrorLogger.log(e);
        }
    }

    public int getLayerCount() {
        return layerCount;
    }

    /**
     * Returns one more than the highest layer whose time is positive, so a gap still counts. Times
     * 49.19, 0, 97.79 give 3; 49.19, 0, 0 give 1; all times zero or -999999 give 0.
     */
    public int getLayerCountAt(int row) throws Exception {
        int rCount = 0;

        for(int i = 0; i < layerCount; ++i) {
            double time = table.getDouble(row, timeColumns.get(i));

            if( time > 0 ) {
                rCount = i + 1;
            }
        }

        return rCount;
    }

    public double getEasting(int row) throws Exception {
        return table.getDouble( row, eastingColumn);
    }

    public double getNorthing(int row) throws Exception {
        return table.getDouble( row, northingColumn);
    }

    public double getElevation(int row) throws Exception {
        return table.getDouble( row, elevationColumn);
    }

    /**
     * layer indexes timeColumns, so it must be below that list's size.
     */
    public double getTime(int row, int layer) throws Exception {
        return table.getDouble( row, timeColumns.get(layer) );
    }

    public double getDepth(int row, int layer) throws Exception {
        return table.getDouble( row, depthColumns.get(layer) );
    }

    /**
     * velocityColumns can be shorter than layerCount after writeLayerColumns without velocities.
     */
    public double getVelocity(int row, int layer) throws Exception {
        return table.getDouble(row, velocityColumns.get(layer));
    }

    public int getRowCount() {
        return table.getRowCount();
    }

    /**
     * -9999 marks the value as not yet computed. Only a positive result is stored, so a maximum of
     * 0 is recomputed on every call.
     */
    double maxDepthCache = -9999;

    /**
     * Takes the largest depth over the layers counted by getLayerCountAt for each row; returns 0
     * when no row has a counted layer.
     */
    public double getMaxDepth() throws Exception {
        double maxDepth = 0;

        try {
            if( maxDepthCache > 0 ) {
                return maxDepthCache;
            }

            int cnt = getRowCount();

            for(int i = 0; i < cnt; ++i) {
                int lcount = getLayerCountAt(i);

                for(int k = 0; k < lcount; ++k ) {
                    double depth = getDepth(i, k);
                    if( depth > maxDepth ) {
                        maxDepth = depth;
                    }
                }
            }

            maxDepthCache = maxDepth;

        } catch( Exception e ) {
            ErrorLogger.log(e);
            throw e;
        }

        return maxDepth;
    }

    // Data from uphole at surface locations is used to
    // build the lay layers for calculating a velocity
    // at the buried shot location

    float[][] velocityGrid;

    // depth digi is used for generating a consistent
    // uphole velocity grid for interpolating buried
    // shot seismic source velocity

    double depthDigi = 0;
    double baseDepth = 0;
    /**
     * Number of depth samples per station in velocityGrid, set by interpolateVelocities.
     */
    int gridSize = 0;

    /**
     * The baseDepth argument only sizes the grid; the baseDepth field returned by getBaseDepth is
     * not assigned here.
     */
    public void interpolateVelocities(double depthDigi, double baseDepth) throws Exception {
        try {
            if( baseDepth <= 0 ) {
                throw new Exception("invalid uphole model max depth = " + Double.toString(baseDepth));
            }

            if( depthDigi <= 0 ) {
                throw new Exception("invalid depth digi : " + Double.toString(depthDigi));
            }

            // The cast truncates: baseDepth 270 with depthDigi 10 gives 28 samples, and 275 also
            // gives 28. Sample k stands for depth k times depthDigi.
            this.gridSize = (int)(baseDepth / depthDigi + 1);
            this.depthDigi = depthDigi;

            int cnt = getRowCount();

            if( cnt <= 0 ) {
                throw new Exception("no data in uphole survey");
            }

            // all surface locations get their own velocity grid based on the depth digi param
            // this will be used to linear interpolate buried seismic shot source velocity
            // which is computed from a bunch of nearby single these datum velocities

            velocityGrid = new float[cnt][gridSize];

            // Each station gets its own velocity column sampled every depthDigi, starting from
            // zero time and depth at the surface.
            for(int i = 0; i < cnt; ++i) {
                int lcount = getLayerCountAt(i);

                double lastTime = 0;
                double lastDepth = 0;

                float lastVelocity = 0;

                double depth = 0;
                int k = 0;
                double velocity = 0;

                for(int h = 0; h < lcount; ++h) {
                    double time = getTime(i, h);
                    double uDepth = getDepth(i, h);

                    // Interval velocity over this layer's depth range. For the first test station,
                    // layer 0 gives 1000 × 125.43 / 49.19 ≈ 2550, and layer 1 gives 1000 × (260.54
                    // − 125.43) / (97.79 − 49.19) ≈ 2780.
                    velocity = 0;

                    // assume constant velocity between last time and this time for the layer thickness incremental velocity...
                    velocity = (float)( 1000 * (uDepth - lastDepth) / (time - lastTime) );

                    if( velocity > 20000) {
                        int highVelocity = 0;
                    }

                    // recall that depths are ordered from lowest to highest while uphole layer.
                    // with multiple time/dept interval, we may have an inversion.
                    // we set a class flag but do not check it here.
                    if( h > 0 && (float)velocity < lastVelocity ) {
                        // In the first test station, 2780 is above 2550, so this flag is not set.
                        hasVelocityInversion = true;
                    }

                    // Fills the samples whose depth is at or above this layer's bottom. With
                    // depthDigi 10 and a bottom at 125.43, samples 0 to 12 (depths 0 to 120) get
                    // the layer-0 velocity. depth grows by repeated addition, so floating rounding
                    // can move a boundary sample.
                    while( depth <= uDepth && k < gridSize ) {
                        velocityGrid[i][k] = (float)velocity;
                        ++k;
                        depth += this.depthDigi;
                    }

                    lastTime = time;
                    lastDepth = uDepth;
                    lastVelocity = (float)velocity;
                }

                // Samples below the deepest layer repeat the last interval velocity. A station
                // with no counted layers keeps lastVelocity 0 in every sample.
                while( k < gridSize ) {
                    velocityGrid[i][k] = lastVelocity;
                    ++k;
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    public double getBaseDepth() {
        return baseDepth;
    }

    public double getDepthDigi() {
        return depthDigi;
    }

    public double estimateTime(double x, double y) throws Exception {
        double time = 0;

        return time;
    }

    /**
     * Returns a weighted mean of each station's deepest counted depth, with weight 1/(squared
     * distance + 0.001). Stations with no counted layers are ignored; if none remain, the result
     * is 0/0, which is NaN.
     */
    public double interpolateDepth(double easting, double northing) throws Exception {
        double depth = 0;

        try {
            int cnt = getRowCount();

            if( cnt <= 0 ) {
                throw new Exception("no data in uphole survey");
            }

            double wSum = 0;
            double dSum = 0;

            for(int row = 0; row < cnt; ++row) {
                double elevation = getElevation(row);

                double x1 = getEasting(row);
                double y1 = getNorthing(row);

                double deltaX = x1 - easting;
                double deltaY = y1 - northing;

                // The 0.001 keeps the weight finite for a station at exactly the query point,
                // giving it weight 1000.
                double dist2 = deltaX * deltaX + deltaY * deltaY + 0.001;

                double w = 1 / dist2;

                int lcounter = getLayerCountAt(row);
                if( lcounter > 0 ) {
                    double deepDepth = getDepth(row, lcounter - 1);

                    dSum += w * deepDepth;
                    wSum += w;
                }
            }

            depth = dSum / wSum;

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }

        return depth;
    }

    /**
     * estimate a velocity from a point defined by the Easting and northing coords, and elevation, plus a list of depths.
     * averages all surficial uphole locations weighted by 1/dist2 factor.
     * @param easting x coordinate
     * @param northing y coordinate
     * @param elevation z = elevation for the buried source to compute the source depth as z - depth[i]
     * @param depths the series of depths
     * @param velocity the array of velocities to compute
     * @throws Exception any error
     */
    public void computeVelocities(double easting, double northing, double elevation, float[] depths, float[] velocity) throws Exception {

        try {
            if( velocityGrid == null ) {
                throw new Exception("interpolateVelocities needs to be called first");
            }

            if( depths == null || velocity == null ) {
                throw new Exception("null depths or vels");
            }

            if( depths.length != velocity.length ) {
                throw new Exception("depths / vels array lengths differ");
            }

            int cnt = getRowCount();

            if( cnt <= 0 ) {
                throw new Exception("no data in uphole survey");
            }

            // Each requested depth is turned into an absolute elevation, then into the depth below
            // each station's own surface, so stations at different elevations sample different
            // grid rows.
            for( int i = 0, length = depths.length; i < length; ++i ) {
                double w = 0;
                double vSum = 0;

                double sourceZ = elevation - depths[i];

                for(int row = 0; row < cnt; ++row) {
                    double elev = getElevation(row);

                    double x1 = getEasting(row);
                    double y1 = getNorthing(row);

                    double deltaX = x1 - easting;
                    double deltaY = y1 - northing;

                    double dist2 = deltaX * deltaX + deltaY * deltaY + 0.001;

                    // Example: elevation 100 and depth 20 give sourceZ 80. A station at 109.98
                    // then samples depth 29.98, while a station at 75 gives −5, which is clamped
                    // to 0.
                    double upholeDepth = elev - sourceZ;
                    if( upholeDepth < 0 ) {
                        upholeDepth = 0;
                    }

                    // Rounded to the nearest sample; with depthDigi 10, 29.98 becomes index 3.
                    // Depths past the grid use the last sample.
                    int index = (int)Math.round( upholeDepth / depthDigi );

                    if( index >= gridSize ) {
                        index = gridSize - 1;
                    }

                    float vel = velocityGrid[row][index];

                    double w1 = 1 / dist2;

                    vSum += w1 * vel;
                    w += w1;
                }

                // Each station adds a positive finite weight and there is at least one row, so w
                // is positive here.
                vSum /= w;

                if( w == 0 ) {
                    float k = 0;
                    k = 1;
                }

                velocity[i] = (float)vSum;
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    public boolean hasVelocityInversionFlag() {
        return hasVelocityInversion;
    }

    public String getTableName() throws Exception {
        return table.getName();
    }

    /**
     * Returns the model's own table reference, so changes made through it affect this model.
     */
    public DataTable getTable() {
        DataTable rTable = null;

        try {
            rTable = table;
        } catch( Exception e ) {
            ErrorLogger.log(e);
        }

        return rTable;
    }

    public Database getDatabase() {
        return this.database;
    }

    /**
     * Appends layer-1 columns named Time1, Depth1 and Velocity1, then nine stations with times and
     * depths for two layers; velocities are not filled. It expects exactly one entry in each list
     * beforehand, so that position 1 is the new column.
     */
    public void populateTestLayers() throws Exception {

        int row = 0;

        // 2 layers in this test set

        layerCount = 2;

        timeColumns.add(table.addColumn("Time" + Integer.toString(1), DataType.Double));
        depthColumns.add(table.addColumn("Depth" + Integer.toString(1), DataType.Double));
        velocityColumns.add(table.addColumn("Velocity" + Integer.toString(1), DataType.Double));

        // addRow returns the new row's index, which every following setValue targets.
        row = table.addRow();
        table.setValue(row, eastingColumn, 2182500.51);
        table.setValue(row, northingColumn, 720000.32);
        table.setValue(row, elevationColumn, 109.98);
        table.setValue(row, timeColumns.get(0), 49.19);
        table.setValue(row, timeColumns.get(1), 97.79);
        table.setValue(row, depthColumns.get(0), 125.43);
        table.setValue(row, depthColumns.get(1), 260.54);

        row = table.addRow();
        table.setValue(row, eastingColumn, 2188000.27);
        table.setValue(row, northingColumn, 718500.83);
        table.setValue(row, elevationColumn, 102.09);
        table.setValue(row, timeColumns.get(0), 47.16);
        table.setValue(row, timeColumns.get(1), 96.19);
        table.setValue(row, depthColumns.get(0), 120.74);
        table.setValue(row, depthColumns.get(1), 256.54);

        row = table.addRow();
        table.setValue(row, eastingColumn, 2193000.12);
        table.setValue(row, northingColumn, 718700.01);
        table.setValue(row, elevationColumn, 92.61);
        table.setValue(row, timeColumns.get(0), 51.00);
        table.setValue(row, timeColumns.get(1), 103.27);
        table.setValue(row, depthColumns.get(0), 126.47);
        table.setValue(row, depthColumns.get(1), 270.76);

        row = table.addRow();
        table.setValue(row, eastingColumn, 2188300.21);
        table.setValue(row, northingColumn, 714400.78);
        table.setValue(row, elevationColumn, 95.40);
        table.setValue(row, timeColumns.get(0), 46.43);
        table.setValue(row, timeColumns.get(1), 93.98);
        table.setValue(row, depthColumns.get(0), 125.36);
        table.setValue(row, depthColumns.get(1), 260.87);


        row = table.addRow();
        table.setValue(row, eastingColumn, 2188600.04);
        table.setValue(row, northingColumn, 714450.53);
        table.setValue(row, elevationColumn, 95.15);
        table.setValue(row, timeColumns.get(0), 47.58);
        table.setValue(row, timeColumns.get(1), 94.83);
        table.setValue(row, depthColumns.get(0), 126.09);
        table.setValue(row, depthColumns.get(1), 257.43);


        row = table.addRow();
        table.setValue(row, eastingColumn, 2192600.43);
        table.setValue(row, northingColumn, 714100.32);
        table.setValue(row, elevationColumn, 90.76);
        table.setValue(row, timeColumns.get(0), 47.83);
        table.setValue(row, timeColumns.get(1), 96.10);
        table.setValue(row, depthColumns.get(0), 120.76);
        table.setValue(row, depthColumns.get(1), 252.56);


        row = table.addRow();
        table.setValue(row, eastingColumn, 2183000.34);
        table.setValue(row, northingColumn, 707300.76);
        table.setValue(row, elevationColumn, 110.01);
        table.setValue(row, timeColumns.get(0), 46.45);
        table.setValue(row, timeColumns.get(1), 92.42);
        table.setValue(row, depthColumns.get(0), 125.87);
        table.setValue(row, depthColumns.get(1), 255.51);


        row = table.addRow();
        table.setValue(row, eastingColumn, 2188400.38);
        table.setValue(row, northingColumn, 707100.35);
        table.setValue(row, elevationColumn, 92.63);
        table.setValue(row, timeColumns.get(0), 48.68);
        table.setValue(row, timeColumns.get(1), 95.73);
        table.setValue(row, depthColumns.get(0), 129.49);
        table.setValue(row, depthColumns.get(1), 260.75);


        row = table.addRow();
        table.setValue(row, eastingColumn, 2192000.84);
        table.setValue(row, northingColumn, 707000.32);
        table.setValue(row, elevationColumn, 89.92);
        table.setValue(row, timeColumns.get(0), 46.61);
        table.setValue(row, timeColumns.get(1), 92.56);
        table.setValue(row, depthColumns.get(0), 123.52);
        table.setValue(row, depthColumns.get(1), 250.34);
    }

    /**
     * True only when both Uphole_Time0 and Uphole_Depth0 exist by name; errors are logged and give
     * false.
     */
    public boolean hasUpholeColumns() {
        boolean hasUphole = false;

        try {
            hasUphole = table.hasColumn("Uphole_Time0") && table.hasColumn("Uphole_Depth0");
        } catch( Exception e ) {
            ErrorLogger.log(e);
        }

        return hasUphole;
    }
}
