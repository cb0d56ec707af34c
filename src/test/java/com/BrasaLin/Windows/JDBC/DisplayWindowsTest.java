/*
 * Exercises several geometry windows against one Line1 project imported once for the whole class.
 * It covers the basemap's polygon, drag and pick handling, the fold map, column comparison,
 * outlier analysis, stacked 2D plots, the receiver window's crossplot and duplicate tabs, and the
 * interpolation test. Widgets are built directly, mostly taken off the Broadcaster, and driven
 * through their buttons, combos and pick-handler fields. All tests share the project's database,
 * so columns, flags and tables one test writes stay for the others.
 */
package com.BrasaLin.Windows.JDBC;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.ReceiverTableWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs inside the basemap, outlier, interpolation test and duplicate-entry windows, on a project made by the SEG-Y import. */
class DisplayWindowsTest {

	/**
	 * Static so the single import in openProject serves every test of the class.
	 */
	@TempDir
	static Path home;

	static RefractionProject project;

	@BeforeAll
	static void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
	}

	@Test
	void basemapClearsTheSavedProjectPolygon() {
		project.getPolygon().xs = new double[] { 0, 3000, 3000 };
		project.getPolygon().ys = new double[] { 0, 0, 1000 };
		project.savePolygon();
		BasemapWidget basemap = new BasemapWidget();
		// Detaches the new widget from the Broadcaster so later broadcasts in the class do not
		// reach it.
		Broadcaster.removeListener(basemap);
		basemap.clearPolygonButton.doClick();
		// Reopening the project re-reads the polygon, so the assertion checks what was saved, not
		// just the widget's memory.
		project.setActiveProject("Line1");
		assertFalse(project.getPolygon().isValid());
	}

	@Test
	void shiftClickOnAShotOpensTheDragDialogOnThatShot() throws Exception {
		BasemapWidget basemap = new BasemapWidget();
		Broadcaster.removeListener(basemap);
		// Columns are 0 ShotID, 1 Easting, 2 Northing, ordered by ID; row 1 is the second shot,
		// whose position becomes the pick point.
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT ShotID, Easting, Northing FROM Shot ORDER BY ShotID", 0);
		basemap.pickHandler.worldX = shots.getDouble(1, 1);
		basemap.pickHandler.worldY = shots.getDouble(1, 2);
		basemap.pickHandler.shiftDown = true;
		// The pick runs later on the event-dispatch thread, leaving the test thread free to poll
		// for the dialog it opens.
		SwingUtilities.invokeLater(() -> basemap.onChange(basemap.pickHandler, null));
		JLabel status = null;
		// Polls every 100 ms for at most 200 rounds, about 20 s, until a showing dialog with the
		// drag title holds a label starting with Dragging.
		for (int wait = 0; status == null && wait < 200; wait++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog && "Drag to new location".equals(((JDialog) window).getTitle()))
					status = label((JDialog) window, "Dragging");
		}
		// Hides every window on the event thread before the asserts, so no dialog stays open for
		// the tests that follow even when an assert fails.
		for (Window window : Window.getWindows()) SwingUtilities.invokeAndWait(() -> window.setVisible(false));
		assertNotNull(status);
		assertEquals("Dragging shot " + shots.getInt(1, 0), status.getText());
	}

	@Test
	void clickOnAShotHighlightsItsGatherAndCtrlClickSelectsIt() throws Exception {
		BasemapWidget basemap = new BasemapWidget();
		Broadcaster.removeListener(basemap);
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT ShotID, Easting, Northing FROM Shot ORDER BY ShotID", 0);
		basemap.pickHandler.worldX = shots.getDouble(1, 1);
		basemap.pickHandler.worldY = shots.getDouble(1, 2);
		// Without shift or ctrl the pick fills the overlay with the picked shot's gather: three
		// traces whose ShotID header is that shot's.
		basemap.onChange(basemap.pickHandler, null);
		assertEquals(3, basemap.overlay.getTraceCount());
		assertEquals(shots.getInt(1, 0), basemap.overlay.getTrace(0).getHeader().getInt(basemap.overlay.getHeader().getColumnIndex("Trace", "ShotID")));
		// The same pick with ctrl down makes that shot the Broadcaster's selected shot.
		basemap.pickHandler.ctrlDown = true;
		basemap.onChange(basemap.pickHandler, null);
		assertEquals(shots.getInt(1, 0), Broadcaster.getSelectedShotId());
	}

	/**
	 * Depth-first search of the component tree for the first label whose text starts with the
	 * prefix; labels without text are skipped, and null comes back when none matches.
	 */
	static JLabel label(Container panel, String start) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith(start)) return (JLabel) c;
			JLabel inner = c instanceof Container ? label((Container) c, start) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	@Test
	void foldMapCountsEachTraceOnceOnEveryRun() {
		FoldMapWidget fold = new FoldMapWidget();
		// Computing twice checks that the second run starts from an empty map: each run's cells
		// sum to 6, two shots times three receivers, not 12.
		for (int run = 0; run < 2; run++) {
			fold.computeButton.doClick();
			double total = 0;
			for (float[] row : fold.getFoldMap().getGrid()) for (float count : row) total += count;
			assertEquals(6, total);
		}
	}

	@Test
	void basemapKeepsItsColourColumnWhenTheTablesChange() {
		BasemapWidget basemap = new BasemapWidget();
		Broadcaster.removeListener(basemap);
		basemap.colorColumnCombo.setSelectedItem("Elevation");
		// The error log's row count before the broadcast is the baseline, so any error logged
		// while the widget reacts would raise it.
		int errors = ErrorLogger.getInstance().getRowCount();
		basemap.onBroadcast(Broadcaster.BroadcastEvent.ColumnsModified, null, null);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		assertEquals("Elevation", basemap.colorColumnCombo.getSelectedString());
	}

	@Test
	void columnDifferenceOfTwoVersionsPlotsEachStation() {
		int errors = ErrorLogger.getInstance().getRowCount();
		ColumnComparisonWidget diff = new ColumnComparisonWidget();
		Broadcaster.removeListener(diff);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		// With no choice made, the widget compares Easting of the Default version with itself, so
		// every station's difference is 0 and the plot's maximum is 0.
		assertEquals("Default:Easting - Default:Easting", diff.titleLabel.getText());
		assertEquals(2, diff.shotTable.getRowCount());
		assertEquals(3, diff.receiverTable.getRowCount());
		diff.plotComposite.getWidget().recomputeScene();
		assertEquals(0.0, diff.plotComposite.getWidget().getDataRange().getMax(), "the plot holds the stations' differences");
		// shotTable columns 1 and 2 hold the position used as the pick point, and column 0 holds
		// the ID the pick must select.
		diff.eventHandler.worldX = diff.shotTable.getDouble(1, 1);
		diff.eventHandler.worldY = diff.shotTable.getDouble(1, 2);
		diff.onChange(diff.eventHandler, null);
		assertEquals(diff.shotTable.getInt(1, 0), Broadcaster.getSelectedShotId());
	}

	@Test
	void outlierAnalysisSavesTheResidualsOfLiveStations() throws Exception {
		OutlierMeasurementWidget outliers = new OutlierMeasurementWidget();
		Broadcaster.removeListener(outliers);
		outliers.nameCombo.setSelectedItem("Easting");
		// Saving writes the residuals to a new EastingOutlier column, checked below in both the
		// shot and the receiver tables.
		outliers.saveCheckBox.doClick();
		outliers.columnNameField.setText("EastingOutlier");
		outliers.performAnalysisButton.doClick();
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT EastingOutlier FROM Shot", 0);
		assertEquals(2, shots.getRowCount());
		for (int r = 0; r < 2; r++) {
			double residual = shots.getDouble(r, 0);
			// Each shot's residual must differ from -9999999 and lie within 2000 of zero.
			assertTrue(residual != -9999999 && Math.abs(residual) < 2000, "residual " + residual);
		}
		assertTrue(project.getReceiverTable().hasColumn("EastingOutlier"));
		// shotData columns 0 and 1 are the shot's plotted position.
		outliers.eventHandler.worldX = outliers.shotData.getDouble(1, 0);
		outliers.eventHandler.worldY = outliers.shotData.getDouble(1, 1);
		outliers.onChange(outliers.eventHandler, null);
		assertEquals(outliers.shotData.getInt(1, outliers.shotData.getColumnIndex("ShotID")), Broadcaster.getSelectedShotId());
	}

	@Test
	void twoDPlotOfAColumnHoldsOnlyThatColumnAfterAnotherWasPlotted() {
		TwoDStackedDatabaseWidget plots = new TwoDStackedDatabaseWidget();
		Broadcaster.removeListener(plots.plotStack);
		// Easting is plotted first and Northing replaces it; had Easting's values stayed, the Y
		// range would stretch toward 100 and 2000 instead of staying at 500.
		for (String column : new String[] { "Easting", "Northing" }) {
			plots.selections.get(0).columnCombo.setSelectedItem(column);
			plots.reloadPlotButton.doClick();
		}
		plots.plotStack.getWidget(0).recomputeScene();
		// the stations all lie at Northing 500, and Easting runs from 100 to 2000
		assertEquals(500.0, plots.plotStack.getWidget(0).getYRange().getMin(), 1e-9);
		assertEquals(500.0, plots.plotStack.getWidget(0).getYRange().getMax(), 1e-9);
	}

	@Test
	void crossplotAndDuplicateFinderOfTheReceiverTable() throws Exception {
		TableWrapperWidget window = new ReceiverTableWidget();
		// Only the table tab is detached; the crossplot and duplicate tabs are driven through the
		// same window.
		Broadcaster.removeListener(window.tableTab);
		// the Crossplots tab of the same window, limited to one range of a column
		SimpleTablePlotterWidget crossplot = window.plotterTab;
		crossplot.xColumnCombo.setSelectedItem("Easting");
		crossplot.yColumnCombo.setSelectedItem("Northing");
		crossplot.limitColumnCombo.setSelectedItem("Easting");
		crossplot.minLimitField.setText("150");
		crossplot.limitCheckBox.setSelected(true);
		crossplot.reloadPlotButton.doClick();
		// With only a minimum of 150 on Easting, two of the three receivers pass the limit.
		assertEquals(2, crossplot.plotData.getRowCount());

		DuplicateEntryWidget duplicates = window.duplicatesTab;
		duplicates.column1Combo.setSelectedItem("Northing");
		duplicates.findButton.doClick();
		// All receivers share Northing 500, so they form one duplicate group.
		assertEquals(1, duplicates.groupTableModel.groups.size());
		DataTable flags = project.getGeometryDatabase().queryTable("Receiver", "SELECT Duplicate FROM Receiver ORDER BY ReceiverID", 0);
		// The group's first receiver by ID keeps Duplicate 0, and the other two are flagged 1.
		assertEquals(0, flags.getInt(0, 0));
		assertEquals(1, flags.getInt(1, 0));
		assertEquals(1, flags.getInt(2, 0));
	}

	@Test
	void interpolationTestGridsTheImportedTableAndKeepsOnlyTheNewestResult() throws Exception {
		DataTable samples = new MemoryDataTable();
		samples.setName("Samples");
		for (String name : new String[] { "X", "Y", "Z1" }) samples.addColumn(name, DataType.Double);
		// The four rows lie on the corners of a 1000 m square: i from 0 to 3 gives (0,0),
		// (1000,0), (0,1000) and (1000,1000), each with Z1 of 5.
		for (int i = 0; i < 4; i++) {
			int row = samples.addRow();
			samples.setDouble(row, 0, 1000 * (i % 2));
			samples.setDouble(row, 1, 1000 * (i / 2));
			samples.setDouble(row, 2, 5);
		}
		project.getGeometryDatabase().createTable(samples);
		// createTable makes the empty table and appendTable writes the rows into it.
		project.getGeometryDatabase().appendTable(samples, 0);
		KrigingTestWidget test = new KrigingTestWidget();
		Broadcaster.removeListener(test);
		// Reload re-reads the database's tables so the combo can offer Samples.
		test.reloadButton.doClick();
		test.tableCombo.setSelectedItem("Samples");
		test.inverseSquareButton.doClick();
		// Inverse-square weighting of four equal values gives 5 at any point, such as 400,700.
		assertEquals(5.0, test.inverseSquareResult.idwValue(400, 700), 1e-9);
		test.krigeButton.doClick();
		assertNotNull(test.krigingResult);
		// Running kriging discards the earlier inverse-square result, so only the newest grid is
		// kept.
		assertNull(test.inverseSquareResult);
	}

	@Test
	void krigingHonoursItsDataPointsWithoutNugget() throws Exception {
		DataTable samples = new MemoryDataTable();
		// A table name of its own, because the shared database may already hold Samples from the
		// test above.
		samples.setName("KrigeSamples");
		for (String name : new String[] { "X", "Y", "Z1" }) samples.addColumn(name, DataType.Double);
		// The corner values differ, so an exact match at each corner shows the kriged surface
		// passes through its data.
		double[][] points = { { 0, 0, 1000 }, { 1000, 0, 1010 }, { 0, 1000, 1030 }, { 1000, 1000, 1048 } };
		for (double[] point : points) {
			int row = samples.addRow();
			for (int c = 0; c < 3; c++) samples.setDouble(row, c, point[c]);
		}
		project.getGeometryDatabase().createTable(samples);
		project.getGeometryDatabase().appendTable(samples, 0);
		KrigingTestWidget test = new KrigingTestWidget();
		Broadcaster.removeListener(test);
		test.reloadButton.doClick();
		test.tableCombo.setSelectedItem("KrigeSamples");
		test.krigeButton.doClick();
		for (double[] point : points) assertEquals(point[2], test.krigingResult.krigeValue(point[0], point[1]), 1e-6);
	}
}
