/*
 * Connects SqlDatabase to HSQLDB, building the JDBC URL from the chosen prefix, the name and
 * create=true, and leaving auto-commit off. Once the connection is set, it raises the file cache
 * limits through executeUpdate, which runs on that connection.
 */
package com.BrasaLin.database;

import com.PecosCore.util.ColumnNames;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

public class HsqlDatabase extends SqlDatabase {

    /**
     * inmemory selects an in-memory or file database. ColumnNames.ignoreLockFiles turns off the HSQLDB
     * lock file. A failure to connect shows a dialog and exits the JVM.
     */
    public HsqlDatabase(boolean inmemory, String database_name) throws Exception {        
        try {
            if (inmemory) {
                urlPrefix = "jdbc:hsqldb:mem:";
            } else {
                urlPrefix = "jdbc:hsqldb:file:";
            }
            databaseName = database_name;
            url = urlPrefix + database_name;

            if (ColumnNames.ignoreLockFiles) {
                url += ";create=true;hsqldb.lock_file=false";
            } else {
                url += ";create=true";
            }
            System.out.println("HyperDatabaseConnection m_connectionURL = " + url);

            connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);

            connected = true;
            // The cache settings are applied only after connecting. A failure here is only
            // printed, so a database that rejects them still opens.
            try {
                executeUpdate("SET FILES CACHE SIZE 500000;");
                executeUpdate("SET FILES CACHE ROWS 500000;");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            JOptionPane.showMessageDialog(null, "Is the project already open?",
                    "Failed to connect to HyperSQL database: " + database_name, JOptionPane.ERROR_MESSAGE);
            
            java.lang.System.exit(1);
        }


    }
}
