package com.BrasaLin.database;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

public class H2Database extends SqlDatabase {
  
     /**
      * inmemory selects an in-memory database when true and a file database otherwise. On failure it
      * shows an error dialog and exits the JVM, so it never returns unconnected.
      */
     public H2Database(boolean inmemory, String database_name) throws Exception {        
        try {
            if (inmemory) {
                urlPrefix = "jdbc:h2:mem:";
            } else {
                urlPrefix = "jdbc:h2:file:";
            }
            databaseName = database_name;
            url = urlPrefix + database_name;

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
