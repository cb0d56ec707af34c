/*
 * Restores a project's trace table from a CSV backup in batch mode and checks two runs that end in
 * failure. In one, the backup's last line carries an extra field; in the other, the backup does
 * not exist. After the first, the pick store still holds its six rows, both in memory and on disk.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.util.AppContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace table window's CSV restore, with actions run as in batch mode. */
class Action_ImportTraceTableFromCSVTest {

	@TempDir
	Path home;

	@Test
	void aRestoreThatFailsPartWayKeepsTheTraceTable() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// batchMode is a static flag shared with every other test, so the finally block resets it
		// even when an assertion throws.
		AppContext.batchMode = true;
		try {
			Action_ExportTraceTableToCSV export = new Action_ExportTraceTableToCSV();
			export.parameters.setString("Name", "Backup");
			project.runAction(export);
			// a hand-edited last line with one field more than the header names
			Path csv = home.resolve("Line1.xtref/TraceTable_CSV/Backup.csv");
			List<String> lines = Files.readAllLines(csv);
			// Repeating the last line with ",0" appended adds one data line with one field more
			// than the header names. The exported lines before it are left as they were.
			Files.writeString(csv, lines.get(lines.size() - 1) + ",0\n", StandardOpenOption.APPEND);

			Action_ImportTraceTableFromCSV restore = new Action_ImportTraceTableFromCSV();
			restore.parameters.setString("Name", "Backup");
			project.runAction(restore);
			assertTrue(restore.failed);
			// Six rows is what the imported line holds before the restore. The count is checked on
			// the project's session and again on a store opened fresh from the TraceTable
			// directory, so neither the in-memory table nor the stored one may be cut short.
			assertEquals(6, project.getPickStore().getSession().getRowCount());
			assertEquals(6, new PickDataStore(home.resolve("Line1.xtref/TraceTable").toString()).getSession().getRowCount());
		} finally {
			AppContext.batchMode = false;
		}
	}

	@Test
	void aRestoreWithoutABackupIsReportedFailed() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		AppContext.batchMode = true;
		try {
			Action_ImportTraceTableFromCSV restore = new Action_ImportTraceTableFromCSV();
			restore.parameters.setString("Name", "Backup");
			project.runAction(restore);
			// No Backup.csv was exported in this project, so the restore has nothing to read.
			// restore.name serves as the assertion message.
			assertTrue(restore.failed, restore.name);
		} finally {
			AppContext.batchMode = false;
		}
	}
}
