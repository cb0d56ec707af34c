/*
 * Opens an embedded Apache Derby database on disk, creating it when absent through create=true,
 * with auto-commit off so SqlDatabase commits explicitly. A failure to connect shows an error
 * dialog and exits the JVM, so the constructor never returns unconnected.
 */
package com.BrasaLin.database;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

public class DerbyDatabase extends SqlDatabase {
 
    public DerbyDatabase(String database_name) throws Exception {        
        try {
            urlPrefix = "jdbc:derby:";
            databaseName = database_name;
            url = urlPrefix + database_name;

            url += ";create=true";

            connection = DriverManager.getConnection(url);
            connection.setAutoCommit(false);

            connected = true;
            
        } catch (Exception ex) {
            ex.printStackTrace();

            JOptionPane.showMessageDialog(null, "Is the project already open?",
                    "Failed to connect to HyperSQL database: " + database_name, JOptionPane.ERROR_MESSAGE);
            
            java.lang.System.exit(1);
        }


    }
}
