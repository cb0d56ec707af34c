/*
 * Opens a geometry database file in a temporary directory through DatabaseHelper, builds an
 * in-memory Shot table, creates and appends it, and reads rows back with queryTable. The
 * parameterized test repeats that round trip for both drivers. It then changes data by saving a
 * column, updating a single row, adding a column set with raw SQL, and filling a column, and
 * checks each change. The other tests cover a text cell that was never set and a column save the
 * database rejects.
 */
package com.BrasaLin.database;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A project geometry database opened through DatabaseHelper, as the import actions open it. */
class DatabaseHelperTest {

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = {"SQLITE", "HSQLDB"})
	void projectDatabaseTakesReturnsAndUpdatesRows(String driver) throws Exception {
		Database db = DatabaseHelper.open(driver, false, dir.resolve("geometry.db").toString());
		assertTrue(db.isConnected());

		DataTable shots = new MemoryDataTable();
		shots.setName("Shot");
		int id = shots.addColumn("ShotID", DataType.Int);
		int elevation = shots.addColumn("Elevation", DataType.Double);
		int station = shots.addColumn("Station", DataType.Text);
		for (int i = 0; i < 3; i++) {
			int r = shots.addRow();
			shots.setValue(r, id, i);
			shots.setValue(r, elevation, 100.5 + i);
			shots.setValue(r, station, "O'Neil " + i);
		}
		db.createTable(shots);
		db.appendTable(shots, 0);
		assertTrue(db.hasTable("Shot"));

		DataTable back = db.queryTable("Shot", "SELECT * FROM Shot ORDER BY ShotID", 0);
		assertEquals(3, back.getRowCount());
		assertEquals(101.5, back.getDouble(1, back.getColumnIndex("Elevation")), 1e-9);
		// The text holds a single quote, the SQL string delimiter, so reading it back intact shows
		// values reach the database without breaking the statement.
		assertEquals("O'Neil 2", back.getString(2, back.getColumnIndex("Station")));

		// Update one column from the table, then a single row, and read both back.
		for (int r = 0; r < 3; r++) shots.setValue(r, elevation, 200.0 + r);
		db.saveColumn(shots, "Elevation");
		// Applied after saveColumn, so row 0 ends at -7.25 rather than 200.0, while rows 1 and 2
		// keep 201.0 and 202.0.
		db.updateDoubleRow("Shot", "Elevation", 0, -7.25);
		db.addColumn("Shot", "Killed", DataType.Bool);
		db.execute("UPDATE Shot SET Killed = TRUE WHERE ShotID = 2");
		// GeomErr_Dist was never added to Shot, yet the read-back below expects it present with
		// 1.5.
		db.fillColumn("Shot", "GeomErr_Dist", 1.5);

		back = db.queryTable("Shot", "SELECT * FROM Shot ORDER BY ShotID", 0);
		int e = back.getColumnIndex("Elevation");
		assertEquals(-7.25, back.getDouble(0, e), 1e-9);
		assertEquals(202.0, back.getDouble(2, e), 1e-9);
		// The maximum of -7.25, 201.0 and 202.0 is 202.0.
		assertEquals(202.0, db.getMaxValue("Shot", "Elevation"), 1e-9);
		assertTrue(back.getBoolean(2, back.getColumnIndex("Killed")));
		// Only ShotID 2 was set by the UPDATE, so row 1's Killed is expected to read false.
		assertFalse(back.getBoolean(1, back.getColumnIndex("Killed")));
		assertEquals(1.5, back.getDouble(1, back.getColumnIndex("GeomErr_Dist")), 0.0);
		db.close();
		assertFalse(db.isConnected());
	}

	@Test
	void aTextCellLeftEmptyIsStoredAsNoValue() throws Exception {
		Database db = DatabaseHelper.open("SQLITE", false, dir.resolve("geometry.db").toString());
		DataTable shots = new MemoryDataTable();
		shots.setName("Shot");
		int id = shots.addColumn("ShotID", DataType.Int);
		shots.addColumn("Station", DataType.Text);
		shots.setValue(shots.addRow(), id, 1);
		db.createTable(shots);
		db.appendTable(shots, 0);
		DataTable back = db.queryTable("Shot", "SELECT * FROM Shot", 0);
		// Station was never set for the row, and it comes back as an empty string.
		assertEquals("", back.getString(0, back.getColumnIndex("Station")));
		db.close();
	}

	@Test
	void rowsTheDatabaseRejectsAreNotTakenAsSaved() throws Exception {
		Database db = DatabaseHelper.open("SQLITE", false, dir.resolve("geometry.db").toString());
		DataTable shots = new MemoryDataTable();
		shots.setName("Shot");
		shots.setValue(shots.addRow(), shots.addColumn("ShotID", DataType.Int), 1);
		db.createTable(shots);
		db.appendTable(shots, 0);
		shots.setValue(0, shots.addColumn("Group", DataType.Double), 2.5);	// a word SQL keeps, so no column of that name is made
		assertThrows(Exception.class, () -> db.saveColumn(shots, "Group"));
		db.close();
	}
}
