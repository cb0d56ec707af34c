/*
 * Builds each Database-menu dialog on a project freshly imported into a new temporary home,
 * without ever showing it, and then drives it through its fields and buttons. Most tests override
 * setVisible with an empty body so that building the dialog never blocks on a modal window. The
 * SEG-Y and batch tests instead put their button presses inside setVisible, so those presses run
 * when the dialog's construction shows it. Results are read back from the geometry database, from
 * files the dialogs write, or from the error logger's row count taken before the action.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionStatus;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_ProjectRequired;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Windows.Refraction.DefineGridWidget;
import com.BrasaLin.Windows.Shared.BatchJobDialog;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.Segy.SegyConversionDialog;
import com.BrasaLin.Windows.Segy.SegyHeaderFilterDialog;
import com.PecosCore.util.ErrorLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modal dialogs of the Database menu, built as the items build them (never shown) and driven through their buttons. */
class DatabaseDialogsTest {

	/**
	 * JUnit gives each test its own home folder, so each test starts from a newly imported Line1.
	 */
	@TempDir
	Path home;

	RefractionProject project;

	/**
	 * Imports Line1 into the new home and makes it the active project of the shared project
	 * singleton before each test.
	 */
	@BeforeEach
	void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
	}

	@Test
	void dropUnusedColumnsOffersOnlyOptionalColumnsAndDropsFromBothTables() throws Exception {
		// A scratch column is added to both station tables so that dropping it can be checked in
		// each of them.
		project.getGeometryDatabase().addColumnIfMissing("Shot", "Scratch", DataType.Double);
		project.getGeometryDatabase().addColumnIfMissing("Receiver", "Scratch", DataType.Double);
		DropColumnsDialog dialog = new DropColumnsDialog(null) {
			@Override
			public void setVisible(boolean visible) { }
		};
		// Required and position columns such as Easting, Killed and InitialEasting must not be
		// offered for dropping.
		assertFalse(dialog.columnNames.contains("Easting") || dialog.columnNames.contains("Killed") || dialog.columnNames.contains("InitialEasting"));
		dialog.columnList.setSelectedIndex(dialog.columnNames.indexOf("Scratch"));
		// The both-tables button drops the selected column from Shot and from Receiver in one
		// step, and removes it from the dialog's own list.
		dialog.bothButton.doClick();
		assertTrue(dialog.changed);
		assertFalse(project.getGeometryDatabase().hasColumn("Shot", "Scratch"));
		assertFalse(project.getGeometryDatabase().hasColumn("Receiver", "Scratch"));
		assertFalse(dialog.columnNames.contains("Scratch"));
	}

	@Test
	void defineGridCountsTheFoldOfEachMidpointBin() throws Exception {
		// An unchanged error-logger row count stands in for "no error was reported" here and in
		// the tests below.
		int errors = ErrorLogger.getInstance().getRowCount();
		// Apply, as the frame's first-open set-up runs it (without the closing message)
		new DefineGridWidget(false, null, false).computeStatistics(false);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		// six midpoints 50 m and more apart, each in a bin of its own
		List<String> statistics = Files.readAllLines(home.resolve("Line1.xtref/statistics.txt"));
		assertTrue(statistics.get(3).startsWith("1, 6, "), statistics.get(3));
		assertTrue(statistics.get(4).startsWith("2, 0, "), statistics.get(4));
	}

	@Test
	void segyToolsWriteAWindowedCopyAndAFilteredCopy() throws Exception {
		Path out = Files.createDirectories(home.resolve("converted"));
		// Database > SEG-Y > Convert SEG-Y files: every SEG-Y of the folder, 20 samples, windowed
		new SegyConversionDialog() {
			@Override
			public void setVisible(boolean visible) {
				inputDirWidget.setPath(home.toString());
				outputDirWidget.setPath(out.toString());
				outputSampleCountField.setText("20");
				windowedCheckBox.setSelected(true);
				convertButton.doClick();
			}
		};
		// Expected size of the windowed copy: a 3600-byte header plus six traces of 4 + 14 × 2
		// bytes each.
		assertEquals(3600 + 6 * (4 + 14 * 2), Files.size(out.resolve("line1.sgy_wcf")));
		// Database > SEG-Y > Create header-filtered SEG-Y file: the traces of FFID 2 (bytes 9-12)
		new SegyHeaderFilterDialog() {
			@Override
			public void setVisible(boolean visible) {
				inputFileWidget.setPath(home.resolve("line1.sgy").toString());
				outputFileWidget.setPath(out.resolve("shot2.sgy").toString());
				headerOffsetField.setText("9");
				minValueField.setText("2");
				maxValueField.setText("2");
				createButton.doClick();
			}
		};
		byte[] filtered = Files.readAllBytes(out.resolve("shot2.sgy"));
		// The filtered copy keeps three traces, each a 240-byte header plus 40 bytes of samples.
		// The first trace's bytes 9–12, read big-endian at offset 3608, hold 2.
		assertEquals(3600 + 3 * (240 + 40), filtered.length);
		assertEquals(2, java.nio.ByteBuffer.wrap(filtered).getInt(3600 + 8));
	}

	@Test
	void batchJobDialogRunsItsSequenceAsAJob() throws Exception {
		int errors = ErrorLogger.getInstance().getRowCount();
		// The finally block resets the flag even if the dialog throws, because other tests read
		// it.
		AppContext.batchMode = true;	// the job runs in a runner, not a Job tab
		try {
			new BatchJobDialog() {
				@Override
				public void setVisible(boolean visible) {
					// the sequence the user builds: the project's traces, exported to one SEG-Y file
					sequenceWidget.getSequence().addWorker(new EnsembleWorker_ScanProjectTraces());
					EnsembleWorker_ExportSegy_ProjectRequired export = new EnsembleWorker_ExportSegy_ProjectRequired();
					export.parameters.setString("OutFile", home.resolve("export.sgy").toString());
					export.parameters.setInt("NumSamp", 10);
					sequenceWidget.getSequence().addWorker(export);
					launchButton.doClick();
				}
			};
		} finally {
			AppContext.batchMode = false;
		}
		// The launched job is the first action in the project's sequence. It must be a
		// run-sequence action that finished without logging errors.
		ActionBase job = project.getActionSequence().getAction(0);
		assertTrue(job instanceof Action_RunSequence);
		assertEquals(ActionStatus.Finished, job.status);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		// The export writes six traces of 240 header bytes and 10 four-byte samples each.
		assertEquals(3600 + 6 * (240 + 40), Files.size(home.resolve("export.sgy")));
	}

	@Test
	void versionManagerListsTheVersionsAndOpensTheSelectedOne() throws Exception {
		// Asking for the Trial database makes a second version, so the manager lists Default and
		// Trial in that order.
		project.getDatabase("Trial");
		VersionManagerDialog dialog = new VersionManagerDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		assertEquals(java.util.List.of("Default", "Trial"), dialog.versionNames);
		dialog.versionList.setSelectedIndex(1);
		dialog.openButton.doClick();
		assertEquals("Trial", project.getCurrentVersionName());
		// Opens Default again so the project does not stay on Trial.
		project.openVersion("Default");
	}

	@Test
	void fileManagerSavesTheNewDirectoryOfTheSeismicFiles() throws Exception {
		FileManagerDialog dialog = new FileManagerDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		// Status is computed by the dialog. Changing the directory and reloading turns "Okay" into
		// "Not found".
		int status = dialog.fileList.getColumnIndex("Status");
		assertEquals("Okay", dialog.fileList.getString(0, status));
		dialog.fileList.setValue(0, dialog.fileList.getColumnIndex("Directory"), home.resolve("moved").toString());
		dialog.loadFileTable();
		assertEquals("Not found", dialog.fileList.getString(0, status));
		dialog.saveButton.doClick();
		DataTable saved = MemoryDataTable.load(project.getProjectPath(), "FileList");
		assertEquals(home.resolve("moved").toString(), saved.getString(0, saved.getColumnIndex("Directory")));
		// The saved FileList keeps the new directory but not the computed Status column.
		assertFalse(saved.hasColumn("Status"));
	}

	@Test
	void zeroMeanTakesOneMeanOverLiveShotsAndReceivers() throws Exception {
		ZeroMeanConversionDialog dialog = new ZeroMeanConversionDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		// Mean over all live stations: (1000 + 2000 + 100 + 200 + 300) / 5 = 720. The first shot
		// becomes 1000 − 720 = 280 and the first receiver becomes 100 − 720 = −620.
		dialog.columnCombo.setSelectedItem("Easting");
		dialog.convertButton.doClick();
		// shots at 1000 and 2000, receivers at 100, 200 and 300: mean 720
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Easting FROM Shot ORDER BY Easting", 0);
		assertEquals(280.0, shots.getDouble(0, 0), 1e-9);
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT Easting FROM Receiver ORDER BY Easting", 0);
		assertEquals(-620.0, receivers.getDouble(0, 0), 1e-9);
	}

	@Test
	void zeroMeanLeavesValuesOutsideTheRangeOutOfTheMeanAndAsTheyAre() throws Exception {
		ZeroMeanConversionDialog dialog = new ZeroMeanConversionDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.columnCombo.setSelectedItem("Easting");
		// With a maximum of 1500, the shot at 2000 is left out of the mean: (1000 + 100 + 200 +
		// 300) / 4 = 400. So 1000 becomes 600, 100 becomes −300, and 2000 stays as it is.
		dialog.maxField.setText("1500");
		dialog.convertButton.doClick();
		// the shot at 2000 is outside: mean of 1000, 100, 200 and 300 is 400
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Easting FROM Shot ORDER BY Easting", 0);
		assertEquals(600.0, shots.getDouble(0, 0), 1e-9);
		assertEquals(2000.0, shots.getDouble(1, 0), 1e-9);
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT Easting FROM Receiver ORDER BY Easting", 0);
		assertEquals(-300.0, receivers.getDouble(0, 0), 1e-9);
	}

	@Test
	void badValuesTakeTheInverseSquareMeanOfTheValuesInRange() throws Exception {
		DataTable receivers = project.getReceiverTable();
		int elevation = receivers.getColumnIndex("Elevation");
		double[] values = { 10, 5000, 30 };	// receivers at 100, 200 and 300 m
		// The value index comes from each row's easting (100 → 0, 200 → 1, 300 → 2), so the values
		// land on the right receivers whatever order the rows are in.
		for (int r = 0; r < 3; r++) receivers.setDouble(r, elevation, values[(int) (receivers.getDouble(r, receivers.getColumnIndex("Easting")) / 100) - 1]);
		InterpolateBadValuesDialog dialog = new InterpolateBadValuesDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.useShotCheck.doClick();
		dialog.shotTableCheck.doClick();
		dialog.columnCombo.setSelectedItem("Elevation");
		// With a maximum of 1000, the 5000 m elevation is treated as bad. Its neighbours at 100 m
		// and 300 m are equally far away, so the inverse-square mean weights them equally: (10 +
		// 30) / 2 = 20. The value at 100 m keeps 10.
		dialog.maxField.setText("1000");
		dialog.inverseSquareCheck.setSelected(true);
		dialog.interpolateButton.doClick();
		DataTable saved = project.getGeometryDatabase().queryTable("Receiver", "SELECT Elevation FROM Receiver ORDER BY Easting", 0);
		assertEquals(10.0, saved.getDouble(0, 0), 1e-9);
		assertEquals(20.0, saved.getDouble(1, 0), 1e-6);
	}

	@Test
	void setValueInsidePolygonChangesOnlyTheStationsInside() throws Exception {
		// The polygon covers eastings 0–1500, so the shot at 1000 and the third receiver row get
		// 75, while the shot at 2000 keeps 0.
		project.getPolygon().xs = new double[] { 0, 1500, 1500, 0 };
		project.getPolygon().ys = new double[] { 0, 0, 1000, 1000 };
		SetPolygonValueDialog dialog = new SetPolygonValueDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.columnList.setSelectedItem("Elevation");
		dialog.valueField.setText("75");
		dialog.applyButton.doClick();
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Elevation FROM Shot ORDER BY Easting", 0);
		assertEquals(75.0, shots.getDouble(0, 0), 1e-9);
		assertEquals(0.0, shots.getDouble(1, 0), 1e-9);
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT Elevation FROM Receiver", 0);
		assertEquals(75.0, receivers.getDouble(2, 0), 1e-9);
	}

	@Test
	void smoothInsidePolygonPullsTheStationsInsideTowardsAllOthers() throws Exception {
		// Only the shot at 2000, outside the polygon, is set to 100. The stations inside must move
		// toward it but stay below it.
		project.getGeometryDatabase().execute("UPDATE Shot SET Elevation = 100 WHERE Easting = 2000");
		project.reloadTables();
		project.getPolygon().xs = new double[] { 0, 1500, 1500, 0 };
		project.getPolygon().ys = new double[] { 0, 0, 1000, 1000 };
		InverseSquareSmoothDialog dialog = new InverseSquareSmoothDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		assertEquals("Elevation", dialog.columnList.getSelectedString());
		dialog.smoothButton.doClick();
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Elevation FROM Shot ORDER BY Easting", 0);
		double inside = shots.getDouble(0, 0);
		assertTrue(inside > 0 && inside < 100, "smoothed " + inside);
		assertEquals(100.0, shots.getDouble(1, 0), 1e-9, "the shot outside keeps its value");
		assertTrue(project.getGeometryDatabase().queryTable("Receiver", "SELECT Elevation FROM Receiver", 0).getDouble(0, 0) > 0);
	}

	/** Extrapolating outside the polygon, with no polygon drawn, changes nothing: the smoothed level elevations stay. */
	@Test
	void smoothWithExtrapolationButNoPolygonKeepsTheSmoothedValues() throws Exception {
		// With every station at the same elevation, any smoothing must give back 100. So turning
		// extrapolation on with no polygon must leave every value at 100 within 1e-6.
		project.getGeometryDatabase().fillColumn("Shot", "Elevation", 100);
		project.getGeometryDatabase().fillColumn("Receiver", "Elevation", 100);
		project.reloadTables();
		InverseSquareSmoothDialog dialog = new InverseSquareSmoothDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.extrapolateCheckBox.setSelected(true);
		dialog.smoothButton.doClick();
		for (String table : new String[] { "Shot", "Receiver" }) {
			DataTable stored = project.getGeometryDatabase().queryTable(table, "SELECT Elevation FROM " + table, 0);
			for (int row = 0; row < stored.getRowCount(); row++)
				assertEquals(100.0, stored.getDouble(row, 0), 1e-6, table + " " + row);
		}
	}

	@Test
	void spatialSmootherPullsAnOutlierTowardsItsNeighbours() throws Exception {
		// Every station starts at 50 and the shot at 2000 is raised to 500. A 2000 m radius must
		// pull that shot between the two values and lift the receivers above 50.
		project.getGeometryDatabase().fillColumn("Shot", "Static1", 50);
		project.getGeometryDatabase().fillColumn("Receiver", "Static1", 50);
		project.getGeometryDatabase().execute("UPDATE Shot SET Static1 = 500 WHERE Easting = 2000");
		project.reloadTables();
		SmoothColumnDialog dialog = new SmoothColumnDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		dialog.columnList.setSelectedItem("Static1");
		dialog.radiusField.setText("2000");
		dialog.smoothButton.doClick();
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Static1 FROM Shot ORDER BY Easting", 0);
		double outlier = shots.getDouble(1, 0);
		assertTrue(outlier > 50 && outlier < 500, "smoothed " + outlier);
		assertTrue(project.getGeometryDatabase().queryTable("Receiver", "SELECT Static1 FROM Receiver", 0).getDouble(0, 0) > 50);
	}

	@Test
	void planeThroughThreePointsFillsTheColumnAndTheyAreKept() throws Exception {
		project.getGeometryDatabase().fillColumn("Shot", "Static1", 0);
		project.getGeometryDatabase().fillColumn("Receiver", "Static1", 0);
		project.reloadTables();
		SmoothDatabaseValueDialog dialog = new SmoothDatabaseValueDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		// The three points fix the plane z = 10 + x / 100. The shot at 2000 gets 30 and the
		// receiver at 100 gets 11.
		double[][] points = { { 0, 0, 10 }, { 1000, 0, 20 }, { 0, 1000, 10 } };	// z = 10 + x / 100
		for (int i = 0; i < 3; i++) {
			dialog.xFields.get(i).setText(Double.toString(points[i][0]));
			dialog.yFields.get(i).setText(Double.toString(points[i][1]));
			dialog.valueFields.get(i).setText(Double.toString(points[i][2]));
		}
		dialog.columnCombo.setSelectedItem("Static1");
		dialog.updateButton.doClick();
		DataTable shots = project.getGeometryDatabase().queryTable("Shot", "SELECT Static1 FROM Shot ORDER BY Easting", 0);
		assertEquals(30.0, shots.getDouble(1, 0), 1e-6);
		DataTable receivers = project.getGeometryDatabase().queryTable("Receiver", "SELECT Static1 FROM Receiver ORDER BY Easting", 0);
		assertEquals(11.0, receivers.getDouble(0, 0), 1e-6);
		SmoothDatabaseValueDialog again = new SmoothDatabaseValueDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		// A second dialog shows the saved points again, so the second point's x reads back as
		// 1000.
		assertEquals(1000.0, Double.parseDouble(again.xFields.get(1).getText()), 1e-9);
	}
}
