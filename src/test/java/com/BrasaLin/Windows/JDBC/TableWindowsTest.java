/*
 * Drives the Database menu's table windows on one Line1 project imported once for the class. The
 * tests cover the shot table's query and kill toggle, a query after a version change and reload,
 * and CSV import of delay fields. They also cover the filter and sort query builder and its
 * history, the polygon flag, an imported ASCII table in its own window, and the drop, add and
 * column-math dialogs. Each test stores the table widget it opens in table, which the AfterEach
 * detaches from the Broadcaster. Dialogs are stubbed to stay hidden, and results are read from the
 * geometry database or the widget's currentResult.
 */
package com.BrasaLin.Windows.JDBC;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.ReceiverTableWidget;
import com.BrasaLin.Windows.Refraction.ShotTableWidget;
import com.BrasaLin.Windows.Refraction.Uphole.UpholeWidgetV2Test;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.BrasaLin.survey.VolumeSource;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.Broadcaster;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shot, receiver and imported table windows of the Database menu, on a project made by the SEG-Y import. */
class TableWindowsTest {

	/**
	 * Static so the import in openProject runs once and every test shares its project and
	 * database.
	 */
	@TempDir
	static Path home;

	static RefractionProject project;

	/**
	 * The widget the running test opens; closeWindow reads it after each test, so a test that
	 * leaves it unset passes null to removeListener.
	 */
	ElementTableBaseWidget table;

	@BeforeAll
	static void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
	}

	@AfterEach
	void closeWindow() {
		Broadcaster.removeListener(table);
	}

	static void choose(PopupMenuButton button, String item) {
		// Acts as a pick of the menu entry named item: the event's source is a menu item with that
		// label, and its command is the label.
		button.actionPerformed(new ActionEvent(new JMenuItem(item), ActionEvent.ACTION_PERFORMED, item));
	}

	@Test
	void shotTableQueriesThenKillsAndResurrectsTheSelectedShot() {
		table = new ShotTableWidget().tableTab;
		table.runQueryButton.doClick();
		assertEquals(2, table.currentResult.getRowCount());
		// Row 1 is the second of the two shots; its ID is used to find it again after reloads.
		int id = table.currentResult.getInt(1, table.currentResult.getColumnIndex("ShotID"));

		table.dataTable.getTable().setRowSelectionInterval(1, 1);
		assertTrue(table.killResurrectButton.isEnabled());
		table.killResurrectButton.doClick();
		// The kill is written to the database; reloading refreshes the memory shot table the
		// assertion reads, where getShotFilter maps the ID to its row.
		project.reloadTables();
		DataTable shots = project.getShotTable();
		assertTrue(shots.getBoolean(project.getShotFilter().getRow(id), shots.getColumnIndex("Killed")));
		assertTrue(table.killResurrectButton.isEnabled(), "the shot stays selected after the table is queried again");
		// A second click on the same selection resurrects the shot.
		table.killResurrectButton.doClick();
		project.reloadTables();
		assertFalse(project.getShotTable().getBoolean(project.getShotFilter().getRow(id), shots.getColumnIndex("Killed")));
	}

	@Test
	void anOpenShotWindowQueriesTheOpenVersionAfterAVersionChangeAndAReload() {
		table = new ShotTableWidget().tableTab;
		// Switching to Trial and back to Default and then reloading must leave the open window
		// querying the Default version's two shots.
		project.openVersion("Trial");
		project.openVersion("Default");
		project.load(project.getProjectPath(), false);	// as Add SEG-Y files and the file manager reload it
		table.runQueryButton.doClick();
		assertEquals(2, table.currentResult.getRowCount());
	}

	@Test
	void aCsvFileOverwritesTheDelayTimeFieldsOfTheMatchingReceivers() throws Exception {
		Path csv = home.resolve("delay.csv");
		Files.write(csv, List.of("LineNumber,PointNumber,DelayTime_1,Velocity_1", "0,2,12.5,1800"));
		table = new ReceiverTableWidget().tableTab;
		UpholeWidgetV2Test.importThrough(() -> choose(table.columnMenuButton, table.importCsvLabel), csv);
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT DTA_DelayTime_1, DTA_Velocity_1 FROM Receiver ORDER BY PointNumber", 0);
		// Ordered by PointNumber, row 1 is point 2.
		assertEquals(12.5, receivers.getDouble(1, 0), 1e-9);
		assertEquals(1800.0, receivers.getDouble(1, 1), 1e-9);
	}

	@Test
	void filterAndSortChoicesBuildTheQuery() {
		table = new ElementTableBaseWidget(project.getGeometryDatabase(), "Receiver", VolumeSource.Geometry);
		table.filterColumnCombo.setSelectedItem("Easting");
		table.filterMinField.setText("150");
		table.filterMaxField.setText("1000");
		table.useFilterBox.doClick();
		table.primarySortCombo.setSelectedItem("Easting");
		table.descendPrimaryBox.setSelected(true);
		table.usePrimarySortBox.doClick();
		// The expected text keeps the doubled space before ORDER BY and the trailing space exactly
		// as the builder writes them.
		assertEquals("SELECT * FROM Receiver WHERE Easting >= 150 AND Easting <= 1000  ORDER BY Easting DESC ", table.sqlField.getText());
		table.runQueryButton.doClick();
		// Two receivers fall between 150 and 1000, and in descending order the first has Easting
		// 300.
		assertEquals(2, table.currentResult.getRowCount());
		assertEquals(300.0, table.currentResult.getDouble(0, table.currentResult.getColumnIndex("Easting")), 1e-9);

		// the query is kept in the table's history, which the next window reads back
		ElementTableBaseWidget next = new ElementTableBaseWidget(project.getGeometryDatabase(), "Receiver", VolumeSource.Geometry);
		Broadcaster.removeListener(next);
		// The second window reads the history the first one kept; its last entry holds the query
		// just run and its row count as text.
		ElementTableBaseWidget.HistoryEntry last = next.queryHistory.get(next.queryHistory.size() - 1);
		assertEquals(table.sqlField.getText(), last.sql);
		assertEquals("2 rows", last.result);
	}

	@Test
	void flagsTheShotsAndReceiversInsideTheProjectPolygon() throws Exception {
		// The polygon is set in memory only, covering Easting 0 to 1500 and Northing 0 to 1000,
		// and it stays on the shared project for later tests.
		project.getPolygon().xs = new double[] { 0, 1500, 1500, 0 };
		project.getPolygon().ys = new double[] { 0, 0, 1000, 1000 };
		table = new ShotTableWidget().tableTab;
		choose(table.columnMenuButton, table.flagPolygonLabel);
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Easting, InsidePolygon FROM Shot ORDER BY Easting", 0);
		// The western shot lies inside and gets 1; the eastern shot lies outside and gets 0.
		assertEquals(1, shots.getInt(0, 1));
		assertEquals(0, shots.getInt(1, 1));
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT InsidePolygon FROM Receiver", 0);
		assertEquals(3, receivers.getRowCount());
		assertEquals(1, receivers.getInt(2, 0));
	}

	@Test
	void anAsciiTableIsImportedAndOpensInItsOwnWindow() throws Exception {
		Path csv = home.resolve("statics.csv");
		Files.write(csv, List.of("FFID, Static", "1, 0", "2, 2.5", "3, 5"));
		Database db = project.getGeometryDatabase();
		AsciiImportDialog importer = new AsciiImportDialog(null, "Import column-delimited table", db, false) {
			@Override
			public void setVisible(boolean visible) { }
		};
		importer.tableNameField.setText("Statics");
		importer.fileWidget.setPath(csv.toString());
		importer.validateInputs();
		importer.importButton.doClick();
		assertTrue(db.hasTable("Statics"));

		TableWrapperWidget window = new TableWrapperWidget(db, "Statics", VolumeSource.Import);
		table = window.tableTab;
		assertEquals(3, window.getTabCount());
		table.sqlField.setText("SELECT * FROM Statics WHERE Static > 1");
		table.runQueryButton.doClick();
		assertEquals(2, table.currentResult.getRowCount());
		// The import adds a StaticsID column; the first row with Static above 1, the file's second
		// data row, has ID 1001.
		assertEquals(1001, table.currentResult.getInt(0, table.currentResult.getColumnIndex("StaticsID")));
		// The kill/resurrect button stays disabled for an imported table even after a query.
		assertFalse(table.killResurrectButton.isEnabled());
	}

	@Test
	void dropNonrequiredColumnsOffersNoInitialPositionAndDropsFromBothTables() throws Exception {
		Database db = project.getGeometryDatabase();
		db.addColumnIfMissing("Shot", "Scratch", DataType.Double);
		db.addColumnIfMissing("Receiver", "Scratch", DataType.Double);
		DropColumnDialog drop = new DropColumnDialog("Shot", null, "Drop columns", db) {
			@Override
			public void setVisible(boolean visible) { }
		};
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < drop.columnList.getItemCount(); i++) offered.add(drop.columnList.getItemAt(i));
		assertTrue(offered.contains("Scratch"));
		// The added Scratch column is offered, but neither Easting nor InitialEasting is.
		assertFalse(offered.contains("InitialEasting") || offered.contains("Easting"), offered.toString());
		drop.columnList.setSelectedItem("Scratch");
		drop.dropFromShotCheckBox.setSelected(true);
		drop.dropFromReceiverCheckBox.setSelected(true);
		// With both boxes checked, one click drops Scratch from the shot and the receiver tables.
		drop.dropButton.doClick();
		assertFalse(db.hasColumn("Shot", "Scratch") || db.hasColumn("Receiver", "Scratch"));
	}

	@Test
	void addColumnAndColumnMathChangeBothGeometryTables() throws Exception {
		Database db = project.getGeometryDatabase();
		AddColumnDialog add = new AddColumnDialog("Shot", null, "Add column", db, project.getShotTable(), project.getReceiverTable()) {
			@Override
			public void setVisible(boolean visible) { }
		};
		add.columnNameField.setText("Static1");
		add.addButton.doClick();
		// Adding from the shot dialog puts Static1 in both database tables and in the memory shot
		// table.
		assertTrue(db.hasColumn("Shot", "Static1") && db.hasColumn("Receiver", "Static1"));
		assertTrue(project.getShotTable().hasColumn("Static1"));

		SqlUpdateDialog math = new SqlUpdateDialog("Receiver", null, "Column math", db) {
			@Override
			public void setVisible(boolean visible) { }
		};
		math.statementField.setText("ReceiverID = 0");
		// A statement assigning an ID column leaves the receiver update button disabled.
		assertFalse(math.updateReceiverButton.isEnabled(), "the ID columns are protected");
		math.statementField.setText("Static1 = Easting / 100");
		// The dialog prefixes the statement with UPDATE and the table name.
		assertEquals("UPDATE Receiver SET Static1 = Easting / 100", math.receiverStatementField.getText());
		math.showWarningCheckBox.setSelected(false);
		math.updateReceiverButton.doClick();
		DataTable receivers = db.queryTable("Receiver", "SELECT Static1 FROM Receiver ORDER BY Easting", 0);
		// The easternmost receiver, at 300, gets 300 / 100 = 3.
		assertEquals(3.0, receivers.getDouble(2, 0), 1e-9);
	}

	@Test
	void aColumnTheDatabaseCannotTakeStaysOutOfTheMemoryTables() {
		AddColumnDialog add = new AddColumnDialog("Shot", null, "Add column", project.getGeometryDatabase(), project.getShotTable(), project.getReceiverTable()) {
			@Override
			public void setVisible(boolean visible) { }
		};
		add.columnNameField.setText("Group");	// a word SQL keeps, so no table takes a column of that name
		Thread closer = new Thread(() -> {	// the failure's message box blocks the click until it is closed
			try {
				// Polls every 50 ms and disposes, on the event thread, any showing dialog titled
				// Add column failed; only an exception ends the loop.
				while (true) {
					Thread.sleep(50);
					for (Window window : Window.getWindows())
						if (window instanceof JDialog && window.isShowing() && "Add column failed".equals(((JDialog) window).getTitle()))
							SwingUtilities.invokeAndWait(window::dispose);
				}
			} catch (Exception e) { }
		});
		// A daemon thread, so its endless loop does not keep the JVM running after the tests.
		closer.setDaemon(true);
		closer.start();
		add.addButton.doClick();
		// Neither memory table may gain the column once the database rejected it.
		assertFalse(project.getShotTable().hasColumn("Group") || project.getReceiverTable().hasColumn("Group"));
	}
}
