package com.BrasaLin.database;

import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Opens a SQLite connection at the given path as the database.
 */
public class SqliteDatabase extends SqlDatabase
    {
    public SqliteDatabase(boolean inmemory, String database_path) throws Exception
        {
        try
            {
            // create the SQLite connection
                this.urlPrefix = "jdbc:sqlite:";
                this.databaseName = database_path;
                // an in-memory database, as the other back ends give for inmemory, lives in no file
                this.url = urlPrefix + (inmemory ? ":memory:" : database_path);
                // like the other back ends, make the folder the database file goes in
                if (!inmemory) new java.io.File(database_path).getAbsoluteFile().getParentFile().mkdirs();

                connection = DriverManager.getConnection(this.url);
                // wait up to 30 s on locks and use write-ahead logging
                try (Statement st = connection.createStatement()) {
                    st.execute("PRAGMA busy_timeout=30000");
                    st.execute("PRAGMA journal_mode=WAL");
                }
                // Auto-commit is off, so every change on this connection stays pending until the
                // caller commits it.
                connection.setAutoCommit(false);


                // Only reached if every step above succeeded. On failure the error is printed and
                // the object is still returned.
                this.connected = true;
            }
            catch (Exception ex)
                {
                ex.printStackTrace();
                }
        }


    }
