/*
 * Tests the binary pick import, which reads shot.dat, rec.dat and pick.dat from one directory into
 * a new project. The first test builds the three files by hand. The second exports an existing
 * project with the binary GLI export and imports it back, comparing station ids, lines and points.
 * The third leaves pick.dat out and checks that the import fails before any project folder is
 * written. stations(DataTable) turns table rows into a string so the station lists can be
 * compared.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.PecosCore.Data.DataTable;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.RefractionProject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binary pick import as the launcher's dialog sets it up: all three input files are required. */
class ImportBinaryPickFilesTest {

	@TempDir
	Path dir;

	/** 72-byte little-endian station records: marker, id, line, point, index, killed, six doubles. */
	static byte[] stations(int first, int count) {
		// Each record takes 6 ints (24 bytes) and 6 doubles (48 bytes), which makes 72. Ids,
		// points and index count up from first and 0, and the killed flag is always 0.
		ByteBuffer b = ByteBuffer.allocate(72 * count).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			b.putInt(90909).putInt(first + i).putInt(1).putInt(first + i).putInt(i).putInt(0);
			// Eastings step 25 from record to record, so ten receivers span 225.
			b.putDouble(500000 + 25 * i).putDouble(3000000).putDouble(100).putDouble(0).putDouble(0).putDouble(0);
		}
		return b.array();
	}

	@Test
	void everyPickOfKnownStationsBecomesATraceOfTheNewProject() throws Exception {
		// Setting the home directory points AppContext.getDefaultPath at the temp directory, so
		// the project lands there.
		AppContext.getInstance().setHomeDirectory(dir.toString());
		Path input = Files.createDirectories(dir.resolve("input"));
		Files.write(input.resolve("rec.dat"), stations(1, 10));
		Files.write(input.resolve("shot.dat"), stations(101, 3));
		// Each pick is 12 bytes: shot id, receiver id and a float time of 10*r. The three shots
		// 101..103 and ten receivers 1..10 written above make all 30 picks refer to known
		// stations.
		ByteBuffer picks = ByteBuffer.allocate(12 * 30).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 101; s <= 103; s++)
			for (int r = 1; r <= 10; r++)
				picks.putInt(s).putInt(r).putFloat(10 * r);
		Files.write(input.resolve("pick.dat"), picks.array());

		// as ImportGliDialog's launch button sets it up
		Action_ImportBinaryPickFiles action = new Action_ImportBinaryPickFiles();
		action.parameters.setString("Decimation", "1");
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", "Picks");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setString("Directory", input.toString());
		assertTrue(action.run2(LauncherImportsTest.quiet), action.name);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Picks");
		// Three shot records and 30 picks give 3 shots and 30 trace records.
		assertEquals(3, project.getShotTable().getRowCount());
		assertEquals(30, project.getPickStore().getSession().getRecordCount());
	}

	@Test
	void binaryGliExportOfAProjectReadsBackAsANewProjectWithTheSameStations() throws Exception {
		RefractionProject project = BatchTest.importLine(dir);
		Action_ExportBinaryGLI export = new Action_ExportBinaryGLI();
		export.outputFolder = dir.resolve("gli").toString();
		assertTrue(export.run2(LauncherImportsTest.quiet));
		String[] tables = { "Shot", "Receiver" };
		List<String> before = new ArrayList<String>();
		// Each table's ids, lines and points are captured before the import changes the active
		// project.
		for (String table : tables) before.add(stations(project.getGeometryDatabase().queryTable(table, "SELECT " + table + "ID, LineNumber, PointNumber FROM " + table, 0)));

		Action_ImportBinaryPickFiles action = new Action_ImportBinaryPickFiles();
		action.parameters.setString("ParentPath", dir.toString());
		action.parameters.setString("ProjectName", "Picks");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setString("Directory", export.outputFolder);
		// No Decimation parameter is set here, unlike the dialog's setup in the other two tests.
		assertTrue(action.run2(LauncherImportsTest.quiet), action.name);
		project.setActiveProject("Picks");
		// The string comparison also checks row order, since stations() joins the rows in table
		// order.
		for (int t = 0; t < 2; t++)
			assertEquals(before.get(t), stations(project.getGeometryDatabase().queryTable(tables[t], "SELECT " + tables[t] + "ID, LineNumber, PointNumber FROM " + tables[t], 0)));
	}

	/** id:line/point of each row. */
	static String stations(DataTable table) {
		String text = "";
		// Columns 0..2 are read as id, line and point, following the SELECT order used by the
		// callers.
		for (int r = 0; r < table.getRowCount(); r++) text += table.getInt(r, 0) + ":" + table.getInt(r, 1) + "/" + table.getInt(r, 2) + " ";
		return text;
	}

	@Test
	void missingPickFileStopsTheImportBeforeAnyProjectIsCreated() throws Exception {
		Path input = Files.createDirectories(dir.resolve("input"));
		// Zero-filled records make shot.dat and rec.dat exist; only pick.dat is missing.
		Files.write(input.resolve("shot.dat"), new byte[72]);
		Files.write(input.resolve("rec.dat"), new byte[72]);

		Action_ImportBinaryPickFiles action = new Action_ImportBinaryPickFiles();
		action.parameters.setString("Decimation", "1");
		action.parameters.setString("ParentPath", dir.toString());
		action.parameters.setString("ProjectName", "Picks");
		action.parameters.setString("Dimension", "3D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setString("Directory", input.toString());

		// A null progress listener is passed; the check for missing files fails before any
		// progress is reported.
		assertFalse(action.run2(null));
		assertEquals("Files not present", action.name);
		assertTrue(action.failed);
		// No Picks.xtref folder shows that the failure came before project creation.
		assertFalse(Files.exists(dir.resolve("Picks.xtref")));
	}
}
