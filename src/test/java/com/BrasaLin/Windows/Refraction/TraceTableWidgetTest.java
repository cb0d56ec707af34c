/*
 * Opens the imported Line1 project with batch mode on, builds the trace table window, and checks
 * two paths that write the pick store: the backup menu's CSV backup and restore, and the SQL
 * trace-table action run through the project. Each check reads both the live store and a fresh
 * store opened from the project's TraceTable folder, which shows the change reached disk.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.JDBC.Action_TraceTableSQL;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.store.PickDataStore;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace table window: its backup menu and the SQL math its button runs, with actions run as in batch mode. */
class TraceTableWidgetTest {

	@TempDir
	Path home;

	RefractionProject project;

	TraceTableWidget widget;

	@BeforeEach
	void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// Batch mode is static state shared by every test, so it is set before the widget is built
		// and reset after each test.
		AppContext.batchMode = true;
		widget = new TraceTableWidget();
	}

	@AfterEach
	void close() {
		AppContext.batchMode = false;
		// Stopping the timer and removing the listener keep this widget from acting after its test
		// has ended.
		widget.backupTimer.stop();
		Broadcaster.removeListener(widget);
	}

	float pick(PickDataStore store, long row) {
		// Reads the user first-break pick of one trace row.
		return store.getFloat(row, store.getSession().getColumnIndex("FBP_User"));
	}

	@Test
	void csvBackupIsRestoredOverLaterPicks() throws Exception {
		PickDataStore store = project.getPickStore();
		int column = store.getSession().getColumnIndex("FBP_User");
		store.setFloat(2, column, 42.5f);
		store.save();
		widget.onItemSelected(widget.backupMenu, widget.csvBackupOption);
		assertTrue(Files.isRegularFile(home.resolve("Line1.xtref/TraceTable_CSV/Backup.csv")));

		// The later pick of 7 is the one the restore must undo.
		store.setFloat(2, column, 7f);
		store.save();
		widget.onItemSelected(widget.backupMenu, widget.csvRestoreOption);
		assertEquals(42.5f, pick(project.getPickStore(), 2));
		assertEquals(42.5f, pick(new PickDataStore(home.resolve("Line1.xtref/TraceTable").toString()), 2));
		// After the restore the table still shows all six traces.
		assertEquals(6, widget.table.getTable().getModel().getRowCount());
	}

	@Test
	void sqlMathSetsATraceColumnForEveryTrace() throws Exception {
		Action_TraceTableSQL action = new Action_TraceTableSQL();
		// The SQL sets one trace column from an expression over another column of the same trace.
		action.parameters.setString("SQL", "FBP_User = 10 * Channel");
		project.runAction(action);
		PickDataStore store = project.getPickStore();
		int channel = store.getSession().getColumnIndex("Channel");
		for (long row = 0; row < 6; row++)
			assertEquals(10f * store.getFloat(row, channel), pick(store, row));
		// Row 5 has channel 3, so its pick is 30.
		assertEquals(30f, pick(new PickDataStore(home.resolve("Line1.xtref/TraceTable").toString()), 5), "saved with the trace table");

		// a Double column keeps its fractions
		action = new Action_TraceTableSQL();
		// CdpX takes 0.5 × channel, and the check below shows the fraction survives; channel 3,
		// for example, gives 1.5.
		action.parameters.setString("SQL", "CdpX = 0.5 * Channel");
		project.runAction(action);
		int cdpX = store.getSession().getColumnIndex("CdpX");
		for (long row = 0; row < 6; row++)
			assertEquals(0.5f * store.getFloat(row, channel), store.getFloat(row, cdpX));
	}
}
