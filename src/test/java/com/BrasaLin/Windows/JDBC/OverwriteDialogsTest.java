/*
 * Checks the dialogs that overwrite a column of the shot or receiver table from another source.
 * The sources are an imported table matched by key, by nearest X,Y or by line and point, and a
 * copy of the project; in the reverse direction, imported rows take the nearest station's value.
 * Each test imports Line1 afresh into its own temporary folder and builds tables with importTable
 * where needed. The dialogs' setVisible is stubbed so they never show or block. Results are read
 * back from the geometry database, with shots ordered by Easting.
 */
package com.BrasaLin.Windows.JDBC;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.BrasaLin.survey.VolumeSource;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Column modifications from an imported table (by key, by X,Y, by line and point), back to it from the nearest station, and from another project. */
class OverwriteDialogsTest {

	/**
	 * A new folder per test, so each openProject import starts from an empty home.
	 */
	@TempDir
	Path home;

	RefractionProject project;

	Database db;

	@BeforeEach
	void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		db = project.getGeometryDatabase();
	}

	/**
	 * Every column is Double; createTable makes the empty table and appendTable writes the rows in
	 * the given order.
	 */
	void importTable(String name, String[] columns, double[][] rows) throws Exception {
		DataTable table = new MemoryDataTable();
		table.setName(name);
		for (String column : columns) table.addColumn(column, DataType.Double);
		for (double[] values : rows) {
			int row = table.addRow();
			for (int c = 0; c < values.length; c++) table.setDouble(row, c, values[c]);
		}
		db.createTable(table);
		db.appendTable(table, 0);
	}

	/**
	 * Returns the two shots' elevations, the western shot first.
	 */
	double[] shotElevations() throws Exception {
		DataTable shots = db.queryTable("Shot", "SELECT Elevation FROM Shot ORDER BY Easting", 0);
		return new double[] { shots.getDouble(0, 0), shots.getDouble(1, 0) };
	}

	@Test
	void keyOverwriteTakesTheValueOfTheMatchingKeyAndResetsTheRest() throws Exception {
		// Point 1 matches the PointNumber of one shot; point 9 matches none.
		importTable("Statics", new String[] { "Point", "Value" }, new double[][] { { 1, 7.5 }, { 9, 3 } });
		KeyOverwriteDialog dialog = new KeyOverwriteDialog(VolumeSource.Geometry, "Shot") {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.tableCombo.setSelectedItem("Statics");
		dialog.keyCombo.setSelectedItem("Point");
		dialog.valueCombo.setSelectedItem("Value");
		dialog.outputKeyCombo.setSelectedItem("PointNumber");
		dialog.outputValueCombo.setSelectedItem("Elevation");
		// With reset on, the shot without a matching key gets -9999, which the second expected
		// value shows.
		dialog.resetCheckBox.setSelected(true);
		// Confirms the combo accepted Elevation, so the click writes into that column.
		assertEquals("Elevation", dialog.outputValueCombo.getSelectedString());
		dialog.importButton.doClick();
		assertArrayEquals(new double[] { 7.5, -9999 }, shotElevations(), 1e-9);
	}

	@Test
	void nearestOverwriteTakesTheClosestValidImportedPoint() throws Exception {
		importTable("Survey", new String[] { "X", "Y", "Z" }, new double[][] { { 1010, 500, 12 }, { 1900, 500, -5000 }, { 2500, 500, 20 } });
		NearestOverwriteDialog dialog = new NearestOverwriteDialog("Shot") {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.display();
		dialog.tableCombo.setSelectedItem("Survey");
		dialog.eastingCombo.setSelectedItem("X");
		dialog.northingCombo.setSelectedItem("Y");
		dialog.valueCombo.setSelectedItem("Z");
		dialog.modifyColumnCombo.setSelectedItem("Elevation");
		assertEquals("Elevation", dialog.modifyColumnCombo.getSelectedString());
		dialog.importButton.doClick();
		// the point nearest the second shot holds a value below the minimum (-1000), so the next one is used
		assertArrayEquals(new double[] { 12, 20 }, shotElevations(), 1e-9);
	}

	@Test
	void lineAndPointOverwriteMatchesTheShotsOwnLine() throws Exception {
		// The imported line has no LineNumber on its shots, so one is added and set to 1 for all,
		// and the memory tables are reloaded to see it.
		db.addColumnIfMissing("Shot", "LineNumber", DataType.Int);
		db.execute("UPDATE Shot SET LineNumber = 1");
		project.reloadTables();
		importTable("Stations", new String[] { "Line", "Point", "Value" }, new double[][] { { 2, 1, 21 }, { 1, 1, 11 }, { 1, 2, 12 } });

		PointOverwriteDialog dialog = new PointOverwriteDialog("Shot") {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.display();
		dialog.tableCombo.setSelectedItem("Stations");
		dialog.lineNumberCombo.setSelectedItem("Line");
		dialog.pointNumberCombo.setSelectedItem("Point");
		dialog.valueCombo.setSelectedItem("Value");
		dialog.ignorePointIndexBox.setSelected(true);
		dialog.modifyColumnCombo.setSelectedItem("Elevation");
		assertEquals("Elevation", dialog.modifyColumnCombo.getSelectedString());
		dialog.importButton.doClick();
		DataTable shots = db.queryTable("Shot", "SELECT PointNumber, Elevation FROM Shot ORDER BY PointNumber", 0);
		assertEquals(11.0, shots.getDouble(0, 1), 1e-9);
		assertEquals(12.0, shots.getDouble(1, 1), 1e-9);
	}

	@Test
	void importedRowsTakeTheValueOfTheNearestShotOrReceiver() throws Exception {
		// WellsID orders the read-back; the wells lie near the shot at Easting 1000 and the
		// receiver at Easting 300.
		importTable("Wells", new String[] { "X", "Y", "Value", "WellsID" }, new double[][] { { 990, 500, 0, 1000 }, { 290, 510, 0, 1001 } });
		ImportOverwriteDialog dialog = new ImportOverwriteDialog("Wells") {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.showImportDialog();
		dialog.eastingColumnBox.setSelectedItem("X");
		dialog.northingColumnBox.setSelectedItem("Y");
		dialog.valueColumnBox.setSelectedItem("Value");
		// The source column is Easting, so each well's Value becomes its nearest station's
		// Easting.
		dialog.sourceColumnBox.setSelectedItem("Easting");
		dialog.importButton.doClick();
		DataTable wells = db.queryTable("Wells", "SELECT Value FROM Wells ORDER BY WellsID", 0);
		assertEquals(1000.0, wells.getDouble(0, 0), 1e-9);
		// The first well, 10 m west of the shot at 1000, gets 1000; the second, nearest the
		// receiver at 300, gets 300.
		assertEquals(300.0, wells.getDouble(1, 0), 1e-9);

		// a killed shot gives no value: the well beside it takes the nearest live receiver's
		db.execute("UPDATE Shot SET Killed = TRUE WHERE Easting = 1000");
		// Reloading lets the dialog see the kill before it runs again.
		project.reloadTables();
		dialog.importButton.doClick();
		wells = db.queryTable("Wells", "SELECT Value FROM Wells ORDER BY WellsID", 0);
		assertEquals(300.0, wells.getDouble(0, 0), 1e-9);
	}

	@Test
	void importFromAnotherProjectTakesTheNearestStationsValue() throws Exception {
		Path other = home.resolve("Line2.xtref");
		// Files.walk lists each directory before what it holds, so copying in that order creates
		// every folder of the copy before its files.
		try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(home.resolve("Line1.xtref"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				java.nio.file.Files.copy(file, other.resolve(home.resolve("Line1.xtref").relativize(file).toString()));
		}
		// Opens the copy's Default version geometry database directly to give it values Line1
		// lacks, and closes it before the dialog reads it.
		Database otherDb = com.BrasaLin.database.DatabaseHelper.open("SQLITE", false, other.resolve("Versions/Default/geometry.db").toString());
		otherDb.execute("UPDATE Receiver SET Elevation = Easting / 10");
		otherDb.execute("UPDATE Shot SET Elevation = 7");
		otherDb.close();
		ImportDataDialog dialog = new ImportDataDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.showDialog();
		dialog.projectCombo.setSelectedItem("Line2.xtref");
		dialog.columnCombo.setSelectedItem("Elevation");
		dialog.modifyColumnCombo.setSelectedItem("Elevation");
		dialog.importButton.doClick();
		assertArrayEquals(new double[] { 7, 7 }, shotElevations(), 1e-9);
		DataTable receivers = db.queryTable("Receiver", "SELECT Elevation FROM Receiver ORDER BY Easting", 0);
		// The easternmost receiver, at 300, takes 300 / 10 = 30 from the copy's receiver at the
		// same place.
		assertEquals(30.0, receivers.getDouble(2, 0), 1e-9);
	}

	@Test
	void readingTheOtherProjectsColumnsAndImportingLeaveNoConnectionOpen() throws Exception {
		Path other = home.resolve("Line2.xtref");
		try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(home.resolve("Line1.xtref"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				java.nio.file.Files.copy(file, other.resolve(home.resolve("Line1.xtref").relativize(file).toString()));
		}
		// Collects every version database the dialog opens, through the override below, so each
		// can be checked for an open connection after the import.
		java.util.List<Database> opened = new java.util.ArrayList<Database>();
		ImportDataDialog dialog = new ImportDataDialog() {
			@Override
			public void setVisible(boolean visible) { }

			@Override
			protected Database openVersionDatabase() {
				Database versionDb = super.openVersionDatabase();
				opened.add(versionDb);
				return versionDb;
			}
		};
		dialog.showDialog();
		// Toggling the sources check and importing must open version databases at least three
		// times, and every one must be closed afterwards.
		dialog.useSourcesCheck.doClick();
		dialog.columnCombo.setSelectedItem("Elevation");
		dialog.modifyColumnCombo.setSelectedItem("Elevation");
		dialog.importButton.doClick();
		assertTrue(opened.size() >= 3, "" + opened.size());
		for (Database versionDb : opened)
			assertFalse(versionDb.isConnected());
	}
}
