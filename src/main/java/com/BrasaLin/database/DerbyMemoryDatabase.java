/*
 * Opens a named in-memory Derby database, created on first use, with auto-commit off. Unlike the
 * on-disk variant, a failure to connect is logged and rethrown to the caller.
 */
package com.BrasaLin.database;

import com.PecosCore.util.ErrorLogger;

import java.sql.DriverManager;

public class DerbyMemoryDatabase extends SqlDatabase {

    public DerbyMemoryDatabase(String database_name) throws Exception {
        try {

            urlPrefix = "jdbc:derby:memory:";
            databaseName = database_name;
            url = urlPrefix + database_name;
            url += ";create=true";

            connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);

            connected = true;
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }


    }
}
