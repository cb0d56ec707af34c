/*
 * Checks the tomography export on the project built by RefractionProjectTest.importLine1: two
 * shots, three channels and one pick per trace. The first test writes picks, runs the export into
 * the temp directory and checks the line counts of shot.txt, rec.txt, picks.txt and grid.txt, plus
 * the shape of the pick lines. The second test moves every station below zero elevation and checks
 * the Z value written in grid.txt's first line.
 */
package com.BrasaLin.Action.Export;

import com.BrasaLin.survey.RefractionProjectTest;
import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.survey.RefractionProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tomography data export over a project made by the program's own SEG-Y import. */
class Action_ExportTomoDataTest {

	@TempDir
	Path home;

	/**
	 * A progress listener that drops every message, so run2 can run without a window.
	 */
	static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** Two shots of three channels; picks outside 5..7000 ms are left out of picks.txt. */
	@Test
	void writesLiveStationsAndTheValidPicksOfEachShot() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		// The project must be active before its pick store and tables are read or changed.
		project.setActiveProject("Line1");

		// Picks of 100, 200, 300 ms on every trace, except 8000 ms on the last trace.
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		// Rows cycle through 100, 200 and 300 ms by channel. The last row gets 8000 ms, which is
		// outside the 5..7000 ms range, so the export must leave it out.
		for (long row = 0; row < picks.getRowCount(); row++)
			picks.setFloat(row, pick, row == picks.getRowCount() - 1 ? 8000f : 100f * (row % 3 + 1));

		Action_ExportTomoData export = new Action_ExportTomoData();
		export.outputDir = home.toString();
		assertTrue(export.run2(QUIET));

		assertEquals(2, Files.readAllLines(home.resolve("shot.txt")).size());
		assertEquals(3, Files.readAllLines(home.resolve("rec.txt")).size());
		List<String> lines = Files.readAllLines(home.resolve("picks.txt"));
		assertEquals(7, lines.size());
		assertTrue(lines.get(0).matches("S \\d+ 3"));
		assertTrue(lines.get(4).matches("S \\d+ 2"));
		assertTrue(lines.get(1).matches("T \\d+ 100\\.0"));
		assertTrue(Files.readAllLines(home.resolve("grid.txt")).size() > 2);
	}

	/** The grid's Z, one above the highest live station, also when every station lies below the datum. */
	@Test
	void gridLevelLiesOneAboveTheHighestStationBelowTheDatum() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// Elevations go -250.4, -251.4 and so on for each row. The highest is -250.4, which rounds
		// up to -250, and one above that gives the expected -249.
		for (DataTable table : List.of(project.getShotTable(), project.getReceiverTable()))
			for (int row = 0; row < table.getRowCount(); row++)
				table.setDouble(row, table.getColumnIndex("Elevation"), -250.4 - row);

		Action_ExportTomoData export = new Action_ExportTomoData();
		export.outputDir = home.toString();
		assertTrue(export.run2(QUIET));
		// The fifth space-separated field of grid.txt's first line is the grid's Z.
		assertEquals("-249", Files.readAllLines(home.resolve("grid.txt")).get(0).split(" ")[4]);
	}
}
