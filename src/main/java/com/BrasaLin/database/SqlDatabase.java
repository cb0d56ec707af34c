/*
 * Implements every Database operation over one JDBC connection, building SQL text by string
 * concatenation and moving data between the connection and in-memory DataTable objects. Reads go
 * through queryTable, readTable and fillTable, which copy a ResultSet column by column into a
 * MemoryDataTable. Writes mostly go through executeUpdate, which commits each statement on its own
 * unless autoCommit is set. Schema helpers such as hasTable, hasColumn and addColumnIfMissing
 * compare names ignoring case, and most writers consult them first. Subclass constructors set the
 * connection fields, so every method here assumes connection is already open.
 */
package com.BrasaLin.database;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class SqlDatabase implements Database {

    /**
     * Subclass constructors set these fields. url is only printed on close.
     */
    protected String databaseName;
    protected String urlPrefix;
    protected String url;
    protected java.sql.Connection connection;

    @Override
    public java.sql.Connection getConnection() {
        return connection;
    }

    /**
     * executeUpdate and fillColumn reapply this mode to the connection before each statement.
     * While it is false, each of those calls commits its own work right after the statement runs.
     */
    protected boolean autoCommit = false;
    protected StringBuilder sqlBuffer = new StringBuilder();
    protected boolean connected = false;
    protected String lastMessage = "";
    /**
     * Scratch column map shared by two methods, so their uses must not interleave. fillTable
     * stores at position c the DataTable index of JDBC column c, counting from 1. appendTable
     * lists, from position 0, the DataTable columns to insert.
     */
    protected int[] columnIndexes = new int[300];

    @Override
    public void closeConnection() {
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            connection.close();
            System.out.println("closeConnection m_connectionURL = " + url);
            System.out.println("closeConnection m_conn.isClosed() = " + connection.isClosed());
            connected = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public void createIndex(String table_name, String column_name) {
        try {
            String sql = "CREATE INDEX INDEX_" + column_name + " ON " + table_name + " (" + column_name + ")";
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void createCompositeIndex(String tableName, String indexName, String column1, String column2) {
        try {
            String sql = "CREATE INDEX " + indexName + " ON " + tableName + " (" + column1 + ", " + column2 + ")";
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void addNotNullColumn(String table_name, String column_name, DataType dt) {
        try {
            String sql = "ALTER TABLE " + table_name + " ADD " + DatabaseHelper.columnDefinition(column_name, dt) + " NOT NULL";
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public double getMaxValue(String table_name, String column_name) {
        try {
            DataTable dt = queryTable("Junk", "SELECT MAX(" + column_name + ") FROM " + table_name, 100);
            if (dt.getRowCount() < 1) {
                return -999999;
            }
            if (dt.getColumnCount() < 1) {
                return -999999;
            }
            return dt.getDouble(0, 0);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return -999999;
        }
    }

    @Override
    public DataTable getColumns() throws Exception {
        ResultSet rs = null;

        try {
            rs = connection.getMetaData().getColumns(null, null, null, null);
            DataTable dt = readTable("Tables", rs);
            rs.close();
            return dt;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;

        } finally {
            rs = null;
        }
    }

    @Override
    public DataTable getTables() throws Exception {
        ResultSet rs = null;

        try {
            rs = connection.getMetaData().getTables(null, null, null, null);
            DataTable dt = readTable("Tables", rs);
            rs.close();
            return dt;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        } finally {
            rs = null;
        }
    }

    @Override
    public ParamFile loadSettings(String Key) {
        try {
            String sql = "SELECT * FROM " + Key;
            DataTable dt = queryTable(Key, sql, 1000);
            ParamFile table_header = new ParamFile();
            int name_col = dt.getColumnIndex("Name");
            int value_col = dt.getColumnIndex("Value");

            for (int ti = 0; ti < dt.getRowCount(); ti++) {
                String Name = dt.getString(ti, name_col);
                String Value = dt.getString(ti, value_col);
                table_header.setString(Name, Value);
            }

            return table_header;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ParamFile();
        }
    }

    @Override
    public void saveSettings(String key, ParamFile table_header) {
        try {
            dropTable(key);

            ArrayList<String> names = table_header.getNames();
            DataTable dt = new MemoryDataTable();
            dt.setName(key);
            int nameCol = dt.addColumn("Name", DataType.Text);
            int valueCol = dt.addColumn("Value", DataType.Text);

            for (String s : names) {
                int r = dt.addRow();
                dt.setValue(r, nameCol, s);
                dt.setValue(r, valueCol, table_header.getString(s));
            }

            createDatabaseTable(dt);
            appendTable(dt, nameCol);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void appendTable(DataTable dt, int startRow) throws Exception {
        try {
            long start = System.currentTimeMillis();

            // Reads at most one row, only to learn the database table's columns. This must run
            // before columnIndexes is filled below, because fillTable overwrites that shared
            // array.
            DataTable db_table = queryTable(dt.getName(), "SELECT * FROM " + dt.getName(), 1);

            int num_cols = 0;
            // The array must be longer than dt's column count. With the initial length of 300 and
            // 300 columns in dt, it is replaced by an array of 310.
            if (columnIndexes.length > dt.getColumnCount()) {

            } else {
                columnIndexes = new int[10 + dt.getColumnCount()];
            }

            for (int ci = 0; ci < dt.getColumnCount(); ci++) {
                String col_name = dt.getColumnName(ci);

                if (db_table.hasColumn(col_name)) {
                    if (!col_name.startsWith("Temp")) {
                        columnIndexes[num_cols] = ci;
                        num_cols++;
                    }
                }
            }

            // When no column is shared, the method returns without touching the database.
            if (num_cols < 1) {
                return;
            }

            // insert the rows in batches, one INSERT statement per batch
            int r = startRow;
            while (true) {
                if (r >= dt.getRowCount()) {
                    break;
                }
                // end is inclusive, so a batch holds up to 2001 rows. For 5000 rows from startRow
                // 0, the batches are rows 0 to 2000, 2001 to 4001 and 4002 to 4999. A startRow at
                // or past the row count inserts nothing.
                int end = r + 2000;
                if (end >= dt.getRowCount()) {
                    end = dt.getRowCount() - 1;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ");
                sb.append(dt.getName());
                sb.append(" ( ");

                int num_in_span = 0;
                for (int c = 0; c < num_cols; c++) {
                    int ci = columnIndexes[c];
                    if (c >= 1) {
                        sb.append(", ");
                    }
                    sb.append(dt.getColumnName(ci));
                }

                sb.append(" ) ");
                sb.append(" VALUES ");

                for (int r2 = r; r2 <= end; r2++) {
                    if (r2 >= r + 1) {
                        sb.append(", ");
                    }
                    sb.append(" ( ");

                    for (int c = 0; c < num_cols; c++) {
                        int ci = columnIndexes[c];
                        if (c >= 1) {
                            sb.append(", ");
                        }
                        // Text values are wrapped in single quotes with any inner quote doubled,
                        // so it's is written as 'it''s'. Other types go in unquoted.
                        String s = dt.getFormattedValue(r2, ci, 6);
                        if (dt.getColumnType(ci) == DataType.Text && s != null) {
                            sb.append("'");
                        }

                        // Non-text values have a comma turned into a dot, so a decimal comma
                        // cannot split one value into two. A null value is appended unquoted as
                        // the word null, which SQL reads as NULL.
                        if (s != null) {
                            if (dt.getColumnType(ci) == DataType.Text) {
                                s = s.replace("'", "''");
                            } else {
                                s = s.replace(",", ".");
                            }
                        }
                        sb.append(s);

                        if (dt.getColumnType(ci) == DataType.Text && s != null) {
                            sb.append("'");
                        }
                    }
                    sb.append(" ) ");
                }

                String sql = sb.toString();
                // Each batch runs and commits through executeUpdate before the next one is built.
                executeUpdate(sql);
                sb = null;
                System.gc();

                r = end + 1;
            }
            long end = System.currentTimeMillis();
            System.out.println("appendTable = " + Long.toString(end - start));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void addColumnIfMissing(String tableName, String columnName, DataType dt) {
        try {
            ArrayList<String> columnNames = getColumnNames(tableName);
            for (String s2 : columnNames) {
                if (s2.equalsIgnoreCase(columnName)) {
                    return;
                }
            }

            String SQL = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + DatabaseHelper.defaultClause(DatabaseHelper.sqlTypeCode(dt));
            executeUpdate(SQL);
            Broadcaster.broadcast(Broadcaster.BroadcastEvent.ColumnsModified, null, null);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void createDatabaseTable(DataTable dt) throws Exception {
        try {
            long start = System.currentTimeMillis();

            String tableName = dt.getName();
            if (tableName.length() < 1) {
                return;
            }
            if (hasTable(tableName)) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append(tableName);
            sb.append(" (");
            int num_cols = 0;
            String p_col = tableName + "ID";
            if (dt.hasColumn(p_col)) {
                sb.append(p_col + " INT PRIMARY KEY");
                num_cols++;
            }

            for (int c = 0; c < dt.getColumnCount(); c++) {
                String col = dt.getColumnName(c);
                DataType dataType = dt.getColumnType(c);

                // The key column was already written first above, so it is skipped here; the name
                // match ignores case.
                if (col.equalsIgnoreCase(p_col)) {
                    continue;
                } else if (col.startsWith("Temp")) {
                    continue;
                } else {
                    if (num_cols >= 1) {
                        sb.append(", ");
                    }
                    int sql_type = DatabaseHelper.sqlTypeCode(dataType);
                    sb.append(col);
                    sb.append(DatabaseHelper.defaultClause(sql_type));
                    num_cols++;
                }
            }

            sb.append(")");

            String sql = sb.toString();
            executeUpdate(sql);

            long end = System.currentTimeMillis();
            System.out.println("createDatabaseTable = " + Long.toString(end - start));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void dropTable(String s) throws Exception {
        try {
            String SQL = "DROP TABLE IF EXISTS " + s;
            executeUpdate(SQL);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void setIntColumn(String table_name, String column_name, int val) throws Exception {
        try {
            if (hasColumn(table_name, column_name)) {
                return;
            }
            addColumnIfMissing(table_name, column_name, DataType.Int);
            String sql = String.format("UPDATE %s Set %s = %d", table_name, column_name, val);
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void setDoubleColumn(String table_name, String column_name, double val) throws Exception {
        try {
            if (hasColumn(table_name, column_name)) {
                return;
            }
            addColumnIfMissing(table_name, column_name, DataType.Double);
            String s = Double.toString(val);
            s = s.replace(",", ".");
            String sql = String.format("UPDATE %s Set %s = %s", table_name, column_name, s);
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void setBoolColumn(String table_name, String column_name, boolean val) throws Exception {
        try {
            if (hasColumn(table_name, column_name)) {
                return;
            }
            addColumnIfMissing(table_name, column_name, DataType.Bool);

            String sql = "";
            if (val) {
                sql = String.format("UPDATE %s Set %s = TRUE", table_name, column_name);
            } else {
                sql = String.format("UPDATE %s Set %s = FALSE", table_name, column_name);
            }
            executeUpdate(sql);


        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void ensureColumn(String table_name, String column_name, DataType dt) throws Exception {
        try {
            if (hasColumn(table_name, column_name)) {
                return;
            }
            addColumnIfMissing(table_name, column_name, dt);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public boolean hasColumn(String table_name, String column_name) throws Exception {
        try {
            ArrayList<String> col_names = getColumnNames(table_name);
            for (String s : col_names) {
                if (s.equalsIgnoreCase(column_name)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void dropColumn(String table_name, String column_name) throws Exception {
        try {
            if (!hasColumn(table_name, column_name)) {
                return;
            }

            String sql = String.format("ALTER TABLE %s DROP COLUMN %s", table_name, column_name);
            System.out.println(sql);
            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public boolean hasTable(String s) throws Exception {
        try {
            ArrayList<String> names = getTableNames();
            for (String ss : names) {
                if (ss.equalsIgnoreCase(s)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<String> getTableNames() throws Exception {
        try {
            ArrayList<String> list = new ArrayList<>();
            ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE"});
            DataTable dt = readTable("Tables", rs);
            int colName = dt.getColumnIndex("TABLE_NAME");
            for (int r = 0; r < dt.getRowCount(); r++) {
                String name = dt.getString(r, colName);
                list.add(name);
            }
            rs.close();
            return list;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<String> getCommonColumns(String tableName, String tableName1) throws Exception {
        try {
            ArrayList<String> columnNames = getColumnNames(tableName);
            ArrayList<String> tableName1Names = getColumnNames(tableName1);
            ArrayList<String> commonColumns = new ArrayList<String>();

            // collects the columns of the first table that the second table has as well
            for (String s1 : columnNames) {
                boolean isContained = false;
                for (String s2 : tableName1Names) {
                    isContained = isContained || s1.equalsIgnoreCase(s2);
                }
                if (isContained) {
                    commonColumns.add(s1);
                }
            }
            Collections.sort(commonColumns);

            return commonColumns;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<String> getColumnNames(String s) throws Exception {
        try (Statement stmt = connection.createStatement()) {
            stmt.setMaxRows(10);
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + s);
            ResultSetMetaData meta = rs.getMetaData();
            ArrayList<String> list = new ArrayList<>();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                list.add(meta.getColumnName(c));
            }
            rs.close();
            Collections.sort(list);
            return list;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public DataTable queryTable(String tableName, String sql, int max_rows) throws Exception {

        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = connection.createStatement();

            if (max_rows > 0) {
                stmt.setMaxRows(max_rows);
            }

            rs = stmt.executeQuery(sql);
            DataTable dt = readTable(tableName, rs);
            rs.close();

            return dt;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        } finally {
            rs = null;
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;
        }
    }

    @Override
    public DataTable readTable(String tableName, ResultSet rs) throws Exception {

        try {
            MemoryDataTable dt = new MemoryDataTable();
            fillTable(dt, tableName, rs);
            return dt;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void updateColumnValues(DataTable dt, String ColumnName) throws Exception {
        String SQL = "";

        try {
            String tableName = dt.getName();
            String idColumn = tableName + "ID";

            int valueCol = dt.getColumnIndex(ColumnName);
            int idCol = dt.getColumnIndex(idColumn);
            DataType dataType = dt.getColumnType(valueCol);

            if (!hasColumn(dt.getName(), ColumnName)) {
                addColumnIfMissing(dt.getName(), ColumnName, dataType);
            }

            boolean isBool = dataType == DataType.Bool;
            boolean isInt = dataType == DataType.Int || dataType == DataType.Short;
            boolean isDouble = dataType == DataType.Float || dataType == DataType.Double;

            String statementPrefix = String.format("UPDATE %s SET %s = ", tableName, ColumnName);
            // The prefix is already formatted, so the remaining placeholders take the value, the
            // key column and the ID. For Sample.Depth with ID 7 and value 2.5, doubleStatement2
            // gives UPDATE Sample SET Depth = 2.5 WHERE SampleID = 7;
            String trueStatement = statementPrefix + "TRUE WHERE %s = %d;";
            String falseStatement = statementPrefix + "FALSE WHERE %s = %d;";
            String intStatement = statementPrefix + "%d WHERE %s = %d;";
            String doubleStatement = statementPrefix + "%f WHERE %s = %d;";
            String doubleStatement2 = statementPrefix + "%s WHERE %s = %d;";

            int numWarnings = 0;
            int numFailed = 0;
            connection.setAutoCommit(false);
            Statement stmt = connection.createStatement();

            for (int r = 0; r < dt.getRowCount(); r++) {
                SQL = null;

                if (isBool) {
                    boolean val = dt.getBoolean(r, valueCol);
                    int id = dt.getInt(r, idCol);
                    if (val) {
                        SQL = String.format(trueStatement, idColumn, id);
                    } else {
                        SQL = String.format(falseStatement, idColumn, id);
                    }
                }
                if (isInt) {
                    int val = dt.getInt(r, valueCol);
                    int id = dt.getInt(r, idCol);
                    SQL = String.format(intStatement, val, idColumn, id);
                }

                if (isDouble) {
                    double val = dt.getDouble(r, valueCol);

                    // NaN and infinite values are skipped and counted as warnings. Values with a
                    // magnitude of 1E12 or more are skipped without any count. Neither case raises
                    // an error.
                    boolean isInvalid = Double.isInfinite(val) || Double.isNaN(val);
                    if (isInvalid) {
                        numWarnings++;

                    } else if (Math.abs(val) < 1E12) {
                        int id = dt.getInt(r, idCol);
                        String s = Double.toString(val);
                        s = s.replace(",", ".");
                        SQL = String.format(doubleStatement2, s, idColumn, id);
                    }
                }

                // A failing row is counted and printed but does not stop the loop, so the
                // remaining rows are still tried and the commit below still runs.
                try {
                    if (SQL != null) {
                        stmt.executeUpdate(SQL);
                    }
                } catch (Exception ex) {
                    numWarnings++;
                    numFailed++;
                    ex.printStackTrace();
                }
            }
            connection.commit();
            // Thrown only after the commit, so rows that succeeded stay saved. The message reports
            // the failures, for example 3 of 100 rows of Sample.Depth were not saved.
            if (numFailed > 0) {
                throw new Exception(numFailed + " of " + dt.getRowCount() + " rows of " + tableName + "." + ColumnName + " were not saved");
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }


    @Override
    public void fillTable(DataTable dt, String tableName, ResultSet resultSet) {
        try {
            dt.setName(tableName);
            dt.setModified(false);

            ResultSetMetaData meta = resultSet.getMetaData();
            dt.beginUpdate();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String name = meta.getColumnName(c);
                int colType = meta.getColumnType(c);
                DataType dataType = DatabaseHelper.dataTypeFromCode(colType);
                int i = dt.addColumn(name, dataType);
                // JDBC columns count from 1, so columnIndexes[c] maps JDBC column c to the
                // DataTable index that addColumn returned.
                columnIndexes[c] = i;
            }
            dt.endUpdate();

            while (resultSet.next()) {
                int r = dt.addRow();

                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    int ci = columnIndexes[c];

                    DataType dt2 = dt.getColumnType(ci);
                    // Each value is read with the getter for its mapped type. Per JDBC, the
                    // numeric and boolean getters return 0 or false for SQL NULL, so such nulls
                    // arrive as those values, while text keeps null. Any type not listed here is
                    // read as an int.
                    if (dt2 == DataType.Double) {
                        Double d = resultSet.getDouble(c);
                        dt.setValue(r, ci, d);
                    } else if (dt2 == DataType.Int) {
                        Integer i = resultSet.getInt(c);
                        dt.setValue(r, ci, i);
                    } else if (dt2 == DataType.Float) {
                        float f = resultSet.getFloat(c);
                        dt.setValue(r, ci, f);
                    } else if (dt2 == DataType.Bool) {
                        Boolean b = resultSet.getBoolean(c);
                        dt.setValue(r, ci, b);
                    } else if (dt2 == DataType.Text) {
                        String s = resultSet.getString(c);
                        dt.setValue(r, ci, s);
                    } else if (dt2 == DataType.Long) {
                        Long val = resultSet.getLong(c);
                        dt.setValue(r, ci, val);
                    } else {
                        dt.setValue(r, ci, resultSet.getInt(c));
                    }

                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void updateDoubleRow(String table_name, String col_name, int index, double val) throws Exception {
        try {
            if (Double.isInfinite(val) || Double.isNaN(val)) {
                System.out.println("ERROR updateSingleRow_Double isNAN or isInfinite");
                return;
            }
            String s = Double.toString(val);
            s = s.replace(",", ".");

            String sql = String.format("UPDATE %s SET %s = %s WHERE %sID = %d",
                    table_name, col_name, s, table_name, index);

            executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public void updateIntRow(String table_name, String col_name, int index, int val) throws Exception {
        try {
            String sql = String.format("UPDATE %s SET %s = %d WHERE %sID = %d",
                    table_name, col_name, val, table_name, index);

            int num_rows = executeUpdate(sql);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {

            Statement stmt = connection.createStatement();
            boolean autoCommit = this.autoCommit;
            connection.setAutoCommit(autoCommit);
            int num_rows = stmt.executeUpdate(sql);

            if (!autoCommit) {
                connection.commit();
            }
            stmt.close();

            return num_rows;

        } catch (Exception ex) {
            System.out.println("SQL = " + sql);
            ErrorLogger.log(ex);
            throw ex;

        } finally {

        }
    }

    @Override
    public void addColumn(String table_name, String column_name, DataType dt) throws Exception {
        addColumnIfMissing(table_name, column_name, dt);
        if (!hasColumn(table_name, column_name)) {
            throw new Exception("Column " + column_name + " was not added to table " + table_name);
        }
    }

    @Override
    public void execute(String sql) throws Exception {
        executeUpdate(sql);
    }

    @Override
    public void createTable(DataTable dt) throws Exception {
        createDatabaseTable(dt);
    }

    @Override
    public void saveColumn(DataTable dt, String column_name) throws Exception {
        updateColumnValues(dt, column_name);
    }

    @Override
    public void close() {
        closeConnection();
    }

    @Override
    public void fillColumn(String table_name, String column_name, double value) throws Exception {
        addColumnIfMissing(table_name, column_name, DataType.Double);
        try (java.sql.PreparedStatement stmt = connection.prepareStatement("UPDATE " + table_name + " SET " + column_name + " = ?")) {
            connection.setAutoCommit(autoCommit);
            stmt.setDouble(1, value);
            stmt.executeUpdate();
            if (!autoCommit) {
                connection.commit();
            }
        }
    }

}
