/*
 * Declares what the program needs from a relational store: opening and closing the connection,
 * reading and changing the schema (tables, columns, indexes), copying whole tables between
 * DataTable objects and SQL tables, per-row and whole-column updates, and key/value settings kept
 * in their own table. SqlDatabase implements every method over one JDBC connection, and its
 * subclasses only open that connection. In SqlDatabase, per-row updates match rows on an integer
 * column named after the table plus ID, so those calls expect that column to exist.
 */
package com.BrasaLin.database;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.Data.DataTable;

import java.sql.ResultSet;
import java.util.ArrayList;

public interface Database {

    public void closeConnection();

    public boolean isConnected();

    public String getDatabaseName();

    public java.sql.Connection getConnection();

    public void createIndex(String table_name, String col_name);

    public void createCompositeIndex(String tableName, String indexName, String column1, String column2);

    public void addNotNullColumn(String table_name, String column_name, DataType dt);

    /**
     * In SqlDatabase, the result is -999999 when the query fails or returns no row or column, so
     * that value cannot be told apart from a real maximum of -999999.
     */
    public double getMaxValue(String table_name, String column_name);

    public DataTable getColumns() throws Exception;

    public DataTable getTables() throws Exception;

    public ParamFile loadSettings(String Key);

    public void saveSettings(String key, ParamFile table_header);

    /**
     * startRow is the index of the first row of dt to insert.
     */
    public void appendTable(DataTable dt, int startRow) throws Exception;

    /**
     * In SqlDatabase, these set methods act only when the column is missing: they add it and then
     * set every row to val. An existing column is left unchanged.
     */
    public void setIntColumn(String table_name, String column_name, int val) throws Exception;

    public void setDoubleColumn(String table_name, String column_name, double val) throws Exception;

    public void setBoolColumn(String table_name, String column_name, boolean val) throws Exception;

    /**
     * In SqlDatabase, both compare column names ignoring case. ensureColumn rethrows a failure to
     * read the names, and addColumnIfMissing only logs its own failures.
     */
    public void ensureColumn(String table_name, String column_name, DataType dt) throws Exception;

    public void addColumnIfMissing(String tableName, String columnName, DataType dt);    

    public void createDatabaseTable(DataTable dt) throws Exception;
    
    public void dropTable(String s) throws Exception;

    public boolean hasColumn(String table_name, String column_name) throws Exception;

    public void dropColumn(String table_name, String column_name) throws Exception;

    public boolean hasTable(String s) throws Exception;

    public ArrayList<String> getTableNames() throws Exception;

    public ArrayList<String> getColumnNames(String s) throws Exception;
    
    public ArrayList<String> getCommonColumns(String tableName, String tableName1) throws Exception;

    /**
     * In SqlDatabase, a max_rows of zero or less means no row limit, and tableName only names the
     * returned DataTable.
     */
    public DataTable queryTable(String tableName, String sql, int max_rows) throws Exception;

    public DataTable readTable(String tableName, ResultSet rs) throws Exception;

    public void updateColumnValues(DataTable dt, String ColumnName) throws Exception;

    public void fillTable(DataTable dt, String tableName, ResultSet rs);
    
    public int executeUpdate(String sql) throws Exception;

    public void updateDoubleRow(String table_name, String col_name, int index, double val) throws Exception;
    
    public void updateIntRow(String table_name, String col_name, int index, int val) throws Exception;

    public void addColumn(String table_name, String column_name, DataType dt) throws Exception;

    public void execute(String sql) throws Exception;

    public void createTable(DataTable dt) throws Exception;

    public void saveColumn(DataTable dt, String column_name) throws Exception;

    public void close();

    /**
     * Adds the column as Double if missing, then sets it to value in every row.
     */
    public void fillColumn(String table_name, String column_name, double value) throws Exception;

}
