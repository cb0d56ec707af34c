/*
 * Walks a pattern-based geometry schema from start to finish. The creation dialog records the shot
 * and receiver files, and column layouts are added and saved. The SPS top-level window lists the
 * schema, and selecting it opens its PatternProjectWidget, whose rescan groups the shot rows and
 * orders the receivers by peg. A second test feeds SurveyProject.loadReceivers a table directly to
 * show that Double columns keep their fractions.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.ASCII.ColumnTableModel;
import com.BrasaLin.grid.SurveyDataset;
import com.BrasaLin.grid.SurveyProject;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** "Create new pattern-based schema", the schema opened from the Geom/SPS list, then "Binning": "Rescan shot/receiver data" groups the shot rows and orders the receivers by peg. */
class PatternProjectTest {

	@Test
	void createdProjectRescansItsShotAndReceiverFiles() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		File shots = new File(home, "shots.txt"), receivers = new File(home, "receivers.txt");
		// FFID ShotPeg SkidI SkidC Depth Ch1 Ch2 Ch3 Ch4 Peg1 Peg2 Peg3 Peg4, five columns each; a row without a peg continues the shot
		Files.writeString(shots.toPath(), "    7   12    0    0    3    1    2    0    0   10   11    0    0\n"
				+ "    0    0    0    0    0    3    4    0    0   13   14    0    0\n");
		// Peg Distance Elevation Easting Northing Increment
		Files.writeString(receivers.toPath(), "   13  300  100 1300  500    1\n   10    0  100 1000  500    1\n   11  100  100 1100  500    1\n");

		// The one-element arrays carry the dialog and widget out of the invokeAndWait lambdas to
		// the test thread.
		NewProjectDialog[] created = new NewProjectDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			NewProjectDialog dialog = created[0] = new NewProjectDialog(null);
			dialog.projectNameWidget.setProjectName("Pattern01");
			dialog.shotFileRow.pathField.setText(shots.getPath());
			dialog.receiverFileRow.pathField.setText(receivers.getPath());
			dialog.createButton.doClick();
		});
		assertTrue(created[0].confirmed);

		SurveyProject saved = new SurveyProject("Pattern01");
		assertEquals(shots.getPath(), saved.getAsciiFile(SurveyDataset.shotName));
		ColumnTableModel shotColumns = saved.getAsciiTable(SurveyDataset.shotName);
		String[] names = { "FFID", "ShotPeg", "SkidI", "SkidC", "Depth", "Ch1", "Ch2", "Ch3", "Ch4", "Peg1", "Peg2", "Peg3", "Peg4" };
		// Every field is five characters wide, so column i spans bytes 5i+1 to 5i+5. For example,
		// ShotPeg (i=1) reads bytes 6–10, giving 12 on the first row. The layouts must be saved
		// before the schema is opened, because the rescan reads the files with them.
		for (int i = 0; i < names.length; i++) shotColumns.addSimpleColumn(DataType.Int, names[i], 5 * i + 1, 5 * i + 5);
		ColumnTableModel receiverColumns = saved.getAsciiTable(SurveyDataset.receiverName);
		names = new String[] { "Peg", "Distance", "Elevation", "Easting", "Northing", "Increment" };
		for (int i = 0; i < names.length; i++) receiverColumns.addSimpleColumn(DataType.Int, names[i], 5 * i + 1, 5 * i + 5);
		saved.saveAsciiTables();

		// the Geom/SPS tab lists the schema; selecting its row opens the pattern project's tab
		PatternProjectWidget[] opened = new PatternProjectWidget[1];
		SwingUtilities.invokeAndWait(() -> {
			SPSTopLevelWidget top = new SPSTopLevelWidget();
			top.projectManager.projectTable.getTable().setRowSelectionInterval(0, 0);
			// Row 0 is the only schema in this temporary home, and selecting it opens the tab
			// titled by its name and type.
			assertEquals("Pattern01(Pattern)", top.tabs.getTitleAt(0));
			opened[0] = (PatternProjectWidget) top.tabs.getComponentAt(0);
			opened[0].binningWidget.rescanButton.doClick();
		});
		SurveyProject binned = opened[0].dataSource;
		// The second shot row has FFID 0 and ShotPeg 0, so it continues shot 7 instead of starting
		// a group. This leaves one group with FFID 7 and peg 12.
		assertEquals(1, binned.shotGroups.size());
		assertEquals(7, binned.shotGroups.get(0).ffid);
		assertEquals(12, binned.shotGroups.get(0).peg);
		assertEquals(2, binned.shotGroups.get(0).channels.size());
		assertEquals(3, binned.receivers.size());
		// The receiver file lists pegs 13, 10, 11. After sorting, peg 10 comes first and peg 13
		// comes last, with its easting 1300.
		assertEquals(10, binned.receivers.get(0).peg);
		assertEquals(1300.0, binned.receivers.get(2).easting);
	}

	@Test
	void binnedReceiversKeepTheFractionsOfTheirMeasurements() throws Exception {
		AppContext.getInstance().setHomeDirectory(Files.createTempDirectory("home").toString());
		DataTable receivers = new MemoryDataTable();
		String[] names = { "Peg", "Distance", "Elevation", "Easting", "Northing", "Increment" };
		for (String name : names) receivers.addColumn(name, name.equals("Peg") ? DataType.Int : DataType.Double);
		int row = receivers.addRow();
		receivers.setInt(row, 0, 10);
		// Each Double column c gets 100c + 0.5, so Distance (c=1) is 100.5 and Easting (c=3) is
		// 300.5. Only Peg is an Int.
		for (int c = 1; c < names.length; c++) receivers.setDouble(row, c, 100 * c + 0.5);

		SurveyProject project = new SurveyProject("Pattern02");
		assertTrue(project.loadReceivers(receivers));
		assertEquals(100.5, project.receivers.get(0).distance);
		assertEquals(300.5, project.receivers.get(0).easting);
	}
}
