/*
 * Static helpers that pick and open a database back end by driver name, dump survey point tables
 * to CSV files, and translate between DataType values, java.sql.Types codes and column DDL.
 * readDriverName reads the driver name from a project's XML description, and open turns that name
 * into a connected Database object. exportTablesToCsv then runs against such an object.
 * columnDefinition goes through sqlTypeCode, while defaultClause and dataTypeFromCode work
 * straight from a type code.
 */
package com.BrasaLin.database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import java.util.ArrayList;

public class DatabaseHelper
    {
    /**
     * Loads ProjectDescription.xml from the project folder and returns its DriverName entry, with
     * HSQLDB passed as the fallback. If loading fails, the error is logged and HSQLDB is returned
     * as well, so callers always get a name.
     */
    public static String readDriverName(String projectDir)
        {
        try
            {
            // check the driver name
            String fname = projectDir+ "/ProjectDescription.xml";
            ParamFile pf = new ParamFile();
            pf.load(fname);
            return pf.getString("DriverName", "HSQLDB");
            }
        catch (Exception ex)
            {
            ErrorLogger.log(ex);
            }

        return "HSQLDB";
        }
    /**
     * Matches the name against SQLITE, HSQLDB, H2 and Derby, ignoring case, and only Derby uses a
     * separate class for in-memory use. An unmatched name, a null name or a constructor that
     * throws all end in null, so callers must check the result.
     */
    public static Database open(String driver_name, boolean inmemory, String database_path)
        {
        try
            {
            if (driver_name.equalsIgnoreCase("SQLITE"))  return new SqliteDatabase(inmemory, database_path);

            else if (driver_name.equalsIgnoreCase("HSQLDB"))  return new HsqlDatabase(inmemory, database_path);
            else if (driver_name.equalsIgnoreCase("H2"))      return new H2Database(inmemory, database_path);
            else if (driver_name.equalsIgnoreCase("Derby"))
                {
                if (inmemory) return new DerbyMemoryDatabase(database_path);
                else          return new DerbyDatabase(database_path);
                }

            }
        catch (Exception ex)
            {
            ErrorLogger.log(ex);
            }
        return null;
        }

    /**
     * Writes each table named SHOT or RECEIVER, in any case, to outdir/<table>.csv, and ignores
     * every other table.
     */
    public static void exportTablesToCsv(Database db, String driver_name, String outdir, boolean overwrite)
        {
        String csv_fname;
        try
            {

            // The six position columns are selected from every exported table, and the optional
            // columns below are appended only when present, in a fixed order. For example, a
            // RECEIVER table holding RECEIVERID and WATERDEPTH gives
            // ...,ELEVATION,RECEIVERID,WATERDEPTH FROM RECEIVER.
            String basic_query_shot     = "SELECT LINENUMBER,POINTNUMBER,POINTINDEX,EASTING,NORTHING,ELEVATION";

            ArrayList<String> tables = db.getTableNames();


            for (int i=0; i<tables.size(); i++)
                {
                String current_table   = tables.get(i);

                if (!(   current_table.equalsIgnoreCase("SHOT")    ||
                    current_table.equalsIgnoreCase("RECEIVER")) ) continue;


                csv_fname = outdir + "/" + current_table + ".csv";
                // Without overwrite, an existing CSV is kept and its table is skipped.
                if (!overwrite  &&  FileUtils.exists(csv_fname))    continue;
                String sql_query = basic_query_shot;

                if (db.hasColumn(current_table, "SHOTID"))       sql_query += ",SHOTID";
                if (db.hasColumn(current_table, "RECEIVERID"))   sql_query += ",RECEIVERID";
                if (db.hasColumn(current_table, "POLARITY"))     sql_query += ",POLARITY";
                if (db.hasColumn(current_table, "UPHOLETIME"))   sql_query += ",UPHOLETIME";
                if (db.hasColumn(current_table, "POINTDEPTH"))   sql_query += ",POINTDEPTH";
                if (db.hasColumn(current_table, "WATERDEPTH"))   sql_query += ",WATERDEPTH";


                sql_query += " FROM " + current_table;


                // A failure here is printed and the loop goes on with the next table, so one bad
                // table does not stop the others.
                try
                    {
                    // The row limit of one billion lets the whole table be read in one query.
                    DataTable dtab = db.queryTable(current_table, sql_query, 1000000000);

                    System.out.println("convert_hsqldb_to_csv " + current_table + "  " + dtab.getRowCount());

                    dtab.exportCsv(csv_fname);
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
                }
            }
        catch (Exception ex)
            {
            ErrorLogger.log(ex);
            }
        }




    /**
     * Builds a column clause with a sentinel default, such as depth DOUBLE DEFAULT -999999; Short
     * gets -9999 and Text an empty string. A DataType that sqlTypeCode does not know makes it
     * throw. The exception is logged here and the bare word INTEGER is returned, without the
     * column name.
     */
    public static String columnDefinition(String colname, DataType data_type)
        {
        try
            {
            int data_type_int = sqlTypeCode(data_type);

            if      (data_type_int == java.sql.Types.BIGINT)   return colname+" BIGINT DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.BOOLEAN)  return colname+" BOOLEAN DEFAULT FALSE ";
            else if (data_type_int == java.sql.Types.SMALLINT) return colname+" SMALLINT DEFAULT -9999 ";
            else if (data_type_int == java.sql.Types.INTEGER)  return colname+" INTEGER DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.VARCHAR)  return colname+" VARCHAR(255) DEFAULT '' ";
            else if (data_type_int == java.sql.Types.DOUBLE)   return colname+" DOUBLE DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.FLOAT)    return colname+" FLOAT DEFAULT -999999 ";
            else                                               return colname+" INT DEFAULT -999999";
            }
        catch (Exception ex)
            {
            ErrorLogger.log(ex);
            }
        return "INTEGER";
        }

    /**
     * Gives the same clauses as columnDefinition, but from a java.sql.Types code and without a
     * column name. Any code not listed, such as REAL, falls through to INT DEFAULT -999999.
     */
    public static String defaultClause(int data_type_int)
        {
        try
            {
            if      (data_type_int == java.sql.Types.BIGINT)   return " BIGINT DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.BOOLEAN)  return " BOOLEAN DEFAULT FALSE ";
            else if (data_type_int == java.sql.Types.SMALLINT) return " SMALLINT DEFAULT -9999 ";
            else if (data_type_int == java.sql.Types.INTEGER)  return " INTEGER DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.VARCHAR)  return " VARCHAR(255) DEFAULT '' ";
            else if (data_type_int == java.sql.Types.DOUBLE)   return " DOUBLE DEFAULT -999999 ";
            else if (data_type_int == java.sql.Types.FLOAT)    return " FLOAT DEFAULT -999999 ";
            else                                               return " INT DEFAULT -999999";
            }
        catch (Exception ex)
            {
            ErrorLogger.log(ex);
            }
        return "INTEGER";
        }

    /**
     * Maps each of the seven DataType values to one java.sql.Types code and throws for any other
     * value, including null.
     */
    public static int sqlTypeCode(DataType data_type) throws Exception
        {
        if  (data_type == DataType.Bool)
            {
            return java.sql.Types.BOOLEAN;
            }
        else if (data_type == DataType.Short)
            {
            return java.sql.Types.SMALLINT;
            }
        else if (data_type == DataType.Int)
            {
            return java.sql.Types.INTEGER;
            }
        else if (data_type == DataType.Long)
            {
            return java.sql.Types.BIGINT;
            }
        else if (data_type == DataType.Float)
            {
            return java.sql.Types.FLOAT;
            }
        else if (data_type == DataType.Double)
            {
            return java.sql.Types.DOUBLE;
            }
        else if (data_type == DataType.Text)
            {
            return java.sql.Types.VARCHAR;
            }
        else
            throw new Exception("Unrecognized DataType Type");
        }


    /**
     * Reverse mapping for column types: BIGINT and INTEGER both give Int, and REAL and FLOAT both
     * give Float. Any unlisted code falls back to Text rather than failing.
     */
    public static DataType dataTypeFromCode(int code) throws Exception
        {
        if      (code == java.sql.Types.BIGINT) return DataType.Int;
        else if (code == java.sql.Types.BOOLEAN) return DataType.Bool;
        else if (code == java.sql.Types.DOUBLE) return DataType.Double;
        else if (code == java.sql.Types.REAL) return DataType.Float;
        else if (code == java.sql.Types.FLOAT) return DataType.Float;
        else if (code == java.sql.Types.INTEGER) return DataType.Int;
        else if (code == java.sql.Types.SMALLINT) return DataType.Short;
        else if (code == java.sql.Types.VARCHAR) return DataType.Text;
        else
            return DataType.Text;
        }


    }
