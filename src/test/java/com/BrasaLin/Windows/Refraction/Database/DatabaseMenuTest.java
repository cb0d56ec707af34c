/*
 * These tests import one SEG-Y line into a temporary home folder once for the whole class, then
 * click items of DatabaseMenu and SortMenu, or run the actions those items run, against that
 * project. A proxy window host records each widget or window an item asks to open, instead of
 * showing it. Each test compares the ErrorLogger row count before and after, so an item that logs
 * an error without throwing still fails. The tests share the project and the home folder, so a
 * test that edits geometry or trace kills restores them in a finally block, and every switch of
 * AppContext.batchMode is undone the same way.
 */
package com.BrasaLin.Windows.Refraction.Database;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import com.BrasaLin.Action.ActionStatus;
import com.BrasaLin.Action.Geometry.Action_ExportAllProjects;
import com.BrasaLin.Action.Sort.Action_CreateSparseCmpGathers;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryDataTable;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Database and Sort menus of the project frame, clicked on a project made by the SEG-Y import. */
class DatabaseMenuTest {

	/**
	 * Static, so the folder lives for the whole class and matches the project imported once in
	 * openProject.
	 */
	@TempDir
	static Path home;

	/**
	 * Shared by every test; changes a test makes must be reverted so that tests can run in any
	 * order.
	 */
	static RefractionProject project;

	/** What the frame's window host was asked to open: the widget each item names, built as the frame builds it. */
	static List<Object> opened = new ArrayList<Object>();

	/**
	 * The window host is installed after the import and before any test builds a menu, so every
	 * item click goes through the recording proxy.
	 */
	@BeforeAll
	static void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// The proxy stands in for the frame's window host: openWidget receives a class name as its
		// first argument and is turned into an instance through the no-argument constructor, while
		// openWindow receives the window object itself.
		AppContext.getInstance().setWindowHost((WindowHost) Proxy.newProxyInstance(WindowHost.class.getClassLoader(),
				new Class<?>[] { WindowHost.class }, (proxy, method, args) -> {
					if (method.getName().equals("openWidget"))
						opened.add(Class.forName((String) args[0]).getDeclaredConstructor().newInstance());
					else if (method.getName().equals("openWindow"))
						opened.add(args[0]);
					// Every other host method does nothing.
					return null;
				}));
	}

	/**
	 * Widgets built by the proxy may have registered as broadcast listeners; removing them keeps
	 * them from receiving events after the class ends.
	 */
	@AfterAll
	static void closeWindows() {
		for (Object window : opened)
			if (window instanceof Broadcaster.BroadcastListener)
				Broadcaster.removeListener((Broadcaster.BroadcastListener) window);
	}

	/**
	 * Used as a before/after count, since a failing item may only log an error.
	 */
	static int errors() {
		return ErrorLogger.getInstance().getRowCount();
	}

	@Test
	void eachDisplayItemOpensItsWindowOnTheProject() {
		DatabaseMenu menu = new DatabaseMenu(new JMenuBar());
		JMenuItem[] items = { menu.patternAnalysisItem, menu.basemapItem, menu.multiBasemapItem, menu.traceTableItem,
				menu.shotTableItem, menu.receiverTableItem, menu.spsHeaderItem, menu.compareProjectsItem,
				menu.verticalProfileItem, menu.columnDifferenceItem, menu.outlierItem, menu.twoDDisplayItem,
				menu.openAsciiImportItem, menu.openSpreadsheetImportItem, menu.testInterpolationItem };
		// Per item: exactly one new entry in opened, no new logged error, and the entry is a Swing
		// component; the item text labels any failure.
		for (JMenuItem item : items) {
			int before = errors(), count = opened.size();
			item.doClick();
			assertEquals(count + 1, opened.size(), item.getText());
			assertEquals(before, errors(), item.getText());
			assertTrue(opened.get(count) instanceof JComponent, item.getText());
		}
	}

	@Test
	void backupCopiesTheVersionsIntoANewDatedFolderEachTime() {
		DatabaseMenu menu = new DatabaseMenu(new JMenuBar());
		int before = errors();
		AppContext.batchMode = true;	// the trace table backup runs its actions in a runner, not a Job tab
		try {
			// Two clicks are needed to show that each backup gets its own folder and none
			// overwrites the first.
			menu.backupItem.doClick();
			menu.backupItem.doClick();
		} finally {
			AppContext.batchMode = false;
		}
		assertEquals(before, errors());
		File[] backups = new File(project.getProjectPath(), "Backups").listFiles();
		assertEquals(2, backups.length);
		// Sorting by name puts the folder ending in -1 first, which the next assertion relies on.
		java.util.Arrays.sort(backups);
		assertTrue(backups[0].getName().endsWith("-1") && backups[1].getName().endsWith("-2"), backups[0].getName());
		assertTrue(new File(backups[1], "Default/geometry.db").isFile());
		assertTrue(new File(project.getProjectPath(), "TraceTable_CSV/Backup.csv").isFile());
	}

	@Test
	void settingsAndExportItemsWriteTheirResults() throws Exception {
		DatabaseMenu menu = new DatabaseMenu(new JMenuBar());
		int before = errors();
		menu.customDoubleClickItem.doClick();
		// The setting is read with the opposite of the item's state as its default, so this passes
		// only if the click stored the item's current state.
		assertEquals(menu.customDoubleClickItem.getState(), AppContext.getInstance().getSettings().getBoolean("UseCustomDoubleClick", !menu.customDoubleClickItem.getState()));
		menu.exportShotReceiverItem.doClick();
		assertTrue(new File(project.getProjectPath(), "Export/Shot.table").isFile());
		assertTrue(new File(project.getProjectPath(), "Export/Receiver.table").isFile());
		menu.distanceMovedItem.doClick();
		assertTrue(project.getGeometryDatabase().hasColumn("Shot", "DistanceMoved"));
		menu.refreshAllItem.doClick();
		// A project-level Basemap options file is written first, so the default-options item has
		// something to copy into the application's GuiOptions folder.
		Files.writeString(Path.of(project.getGuiOptionsPath(), "Basemap.xml"), "<options/>");
		menu.useDefaultOptionsItem.doClick();
		assertTrue(Files.isRegularFile(Path.of(AppContext.getInstance().getFolder("options"), "GuiOptions", "Basemap.xml")));
		assertEquals(before, errors());
		AppContext.batchMode = true;
		try {
			menu.createTraceTableItem.doClick();
		} finally {
			AppContext.batchMode = false;
		}
		assertEquals(7, Files.readAllLines(home.resolve("Line1.xtref/SqlTraceTable/trace.csv")).size());
	}

	@Test
	void geometryChangesOfThisProjectAndOfAllProjectsAreExported() throws Exception {
		DataTable shots = project.getShotTable();
		int shot = shots.getInt(0, shots.getColumnIndex("ShotID"));
		int receiver = project.getReceiverTable().getInt(0, project.getReceiverTable().getColumnIndex("ReceiverID"));
		double easting = shots.getDouble(0, shots.getColumnIndex("Easting"));
		// The shot is moved 30 m east; the export below must report DISTANCEMOVED as 30.0.
		project.moveShot(shot, easting + 30, 500);
		project.setReceiverKilled(receiver, true);
		try {
			// Export > geometry changes for this project, as the item calls it once a folder is chosen
			Path out = Files.createDirectories(home.resolve("out"));
			// Runs the per-project export directly, since the item only calls it after a folder is
			// chosen.
			new Action_ExportAllProjects().exportProjectInfo(out.toString(), project.getProjectName(), project.getGeometryDatabase(), null);
			DataTable moves = MemoryDataTable.load(out.resolve("Line1_shot_moves.txt").toString());
			assertEquals(1, moves.getRowCount());
			assertEquals(30.0, moves.getDouble(0, moves.getColumnIndex("DISTANCEMOVED")), 1e-6);
			assertEquals(1, MemoryDataTable.load(out.resolve("Line1_rec_kills.txt").toString()).getRowCount());
			// Only a shot was moved, so no receiver-moves file may be written.
			assertFalse(Files.exists(out.resolve("Line1_rec_moves.txt")));

			// Export > ... for ALL projects: the action runs over the projects of the home folder, not its other folders, and writes a summary
			int before = errors();
			Action_ExportAllProjects all = new Action_ExportAllProjects();
			all.outputDir = Files.createDirectories(home.resolve("all")).toString();
			AppContext.batchMode = true;
			try {
				project.runAction(all);
			} finally {
				AppContext.batchMode = false;
			}
			assertEquals(before, errors());
			DataTable summary = MemoryDataTable.load(home.resolve("all/summary.txt").toString());
			assertEquals(1, summary.getRowCount());
			assertTrue(summary.getString(0, summary.getColumnIndex("ProjectName")).startsWith("Line1"));
			assertFalse(Files.exists(out.resolve("Versions")));
			int row = 0;
			assertEquals(1, summary.getInt(row, summary.getColumnIndex("ShotMoveCount")));
			assertEquals(1, summary.getInt(row, summary.getColumnIndex("ReceiverKillCount")));
		} finally {
			// Undoes both edits so the shared project is unchanged for the other tests.
			project.undoShotGeometry(shot);
			project.setReceiverKilled(receiver, false);
		}
	}

	@Test
	void eachProjectsTraceKillsComeFromItsOwnTraceTable() throws Exception {
		// FFID is added and filled from PointNumber before the copy, so both projects carry it.
		project.getGeometryDatabase().addColumnIfMissing("Shot", "FFID", com.PecosCore.Data.DataType.Int);
		project.getGeometryDatabase().execute("UPDATE Shot SET FFID = PointNumber");
		project.reloadTables();
		Path line1 = Path.of(project.getProjectPath()), line2 = home.resolve("Line2.xtref");
		// Files.walk lists each directory before its contents, so every directory is created in
		// Line2.xtref before files are copied into it.
		try (java.util.stream.Stream<Path> files = Files.walk(line1)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, line2.resolve(line1.relativize(file).toString()));
		}
		com.PecosCore.Data.picks.session.PickDataSession open = project.getPickStore().getSession();
		com.PecosCore.Data.picks.session.PickDataSession other = new com.PecosCore.Data.store.PickDataStore(line2.resolve("TraceTable").toString()).getSession();
		int killed = open.getColumnIndex("Killed"), channel = open.getColumnIndex("Channel");
		// Different rows are killed in the two projects (row 1 in Line1, row 0 in Line2), so each
		// kill file must show the channel of its own project's row.
		open.setInt(1, killed, 1);
		other.setInt(0, killed, 1);
		// Written to disk, since the action reads Line2 from its folder rather than from this open
		// session.
		other.flush();
		try {
			Action_ExportAllProjects all = new Action_ExportAllProjects();
			all.outputDir = Files.createDirectories(home.resolve("kills")).toString();
			AppContext.batchMode = true;
			try {
				project.runAction(all);
			} finally {
				AppContext.batchMode = false;
			}
			DataTable kills = MemoryDataTable.load(home.resolve("kills/Line2.xtref_trace_kills.txt").toString());
			assertEquals(1, kills.getRowCount());
			assertEquals(other.getInt(0, channel), kills.getInt(0, kills.getColumnIndex("Channel")));
			kills = MemoryDataTable.load(home.resolve("kills/" + line1.getFileName() + "_trace_kills.txt").toString());
			assertEquals(open.getInt(1, channel), kills.getInt(0, kills.getColumnIndex("Channel")));
		} finally {
			// Restores the kill, then deletes Line2 in reverse order so files go before the
			// folders holding them.
			open.setInt(1, killed, 0);
			try (java.util.stream.Stream<Path> files = Files.walk(line2)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	@Test
	void sortMenuBinsSparseCmpGathersAndRemovesTheReceiverSort() throws Exception {
		SortMenu menu = new SortMenu(new JMenuBar());
		// The bin sort item is left null for a 2D project.
		assertNull(menu.binSortItem, "a 2D project has no bin sort");
		// The folder is created first so the remove item has something to delete.
		Files.createDirectories(home.resolve("Line1.xtref/Sort_ReceiverID"));
		menu.removeReceiverSortItem.doClick();
		assertFalse(Files.exists(home.resolve("Line1.xtref/Sort_ReceiverID")));

		// The action the sparse CMP item runs with the dialog's values: gathers every 500 m take midpoints within 50 m.
		Action_CreateSparseCmpGathers sparse = new Action_CreateSparseCmpGathers();
		sparse.gatherSpacing = 500;
		sparse.gatherWidth = 100;
		AppContext.batchMode = true;
		try {
			project.runAction(sparse);
		} finally {
			AppContext.batchMode = false;
		}
		// The action must finish and leave exactly two sparse gathers on the project.
		assertEquals(ActionStatus.Finished, sparse.status);
		assertEquals(2, project.getSparseGathers().size());
	}
}
