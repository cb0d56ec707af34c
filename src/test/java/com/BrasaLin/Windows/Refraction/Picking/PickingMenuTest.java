package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Export.Action_ExportGLI;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;

import java.awt.Window;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Picking menu jobs on a small imported line (2 shots x 3 receivers, picks at half the offset). */
class PickingMenuTest {

	/** Acts as the user on each dialog the job opens, in turn: each step gets the next dialog that shows (within 20 s). */
	@SafeVarargs
	static void user(Consumer<JDialog>... steps) {
		Thread thread = new Thread(() -> {
			Set<Window> seen = new HashSet<Window>();
			int wait = 0;
			for (Consumer<JDialog> step : steps)
				for (JDialog dialog = null; dialog == null; wait++) {
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
					if (wait > 400) return;
					for (Window w : Window.getWindows())
						if (dialog == null && w instanceof JDialog && w.isShowing() && seen.add(w)) dialog = (JDialog) w;
					JDialog shown = dialog;
					if (shown != null) SwingUtilities.invokeLater(() -> step.accept(shown));
				}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The step that answers an option pane. */
	static Consumer<JDialog> answer(int option) {
		return dialog -> ((JOptionPane) dialog.getContentPane().getComponent(0)).setValue(option);
	}

	/** The step that runs a pick import/export dialog on the file for FBP_User, then closes it as a failed run leaves it open. */
	static Consumer<JDialog> run(Path file) {
		return dialog -> {
			PickImportDialog pickDialog = (PickImportDialog) dialog;
			pickDialog.fileWidget.setPath(file.toString());
			pickDialog.pickColumnCombo.setSelectedItem("FBP_User");
			pickDialog.importButton.doClick();
			pickDialog.dispose();
		};
	}

	/** Sets every FBP_User pick to 0 and returns the picks as they were. */
	static float[] clearPicks(PickDataSession picks) throws Exception {
		int pick = picks.getColumnIndex("FBP_User");
		float[] before = new float[(int) picks.getRowCount()];
		for (int row = 0; row < before.length; row++) {
			before[row] = picks.getFloat(row, pick);
			picks.setFloat(row, pick, 0f);
		}
		picks.flush();
		return before;
	}

	static void assertPicks(float[] expected, PickDataSession picks) {
		for (int row = 0; row < expected.length; row++)
			assertEquals(expected[row], picks.getFloat(row, picks.getColumnIndex("FBP_User")), 1e-3, "pick " + row);
	}

	@Test
	void importGli3dPutsEachShotsPicksOnThatShot(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		Action_ExportGLI export = new Action_ExportGLI();
		export.outputFile = home.resolve("picks.gli").toString();
		assertTrue(export.run2(new TaskMonitor()));
		PickDataSession picks = project.getPickStore().getSession();
		float[] before = clearPicks(picks);
		user(run(home.resolve("picks.gli")), answer(JOptionPane.OK_OPTION));
		new PickingMenu(new JMenuBar()).importGli3dItem.doClick();
		assertPicks(before, project.getPickStore().getSession());
	}

	/** Exports FBP_User with one item, clears it, imports it back with the other and finds every pick as it was. */
	static void assertRoundTrip(Path home, JMenuItem exportItem, JMenuItem importItem) throws Exception {
		RefractionProject project = RefractionProject.getInstance();
		user(run(home.resolve("picks.txt")));
		exportItem.doClick();
		float[] before = clearPicks(project.getPickStore().getSession());
		user(run(home.resolve("picks.txt")), answer(JOptionPane.OK_OPTION));
		importItem.doClick();
		assertPicks(before, project.getPickStore().getSession());
	}

	@Test
	void importByCoordinatesPutsEachShotsPicksOnThatShot(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportAsciiItem, menu.importAsciiItem);
	}

	@Test
	void combinedLinePointExportReadsBackThroughItsImport(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportCombinedLinePointItem, menu.importCombinedLinePointItem);
	}

	@Test
	void computeFoldCountsTracesPicksAndOffsetsPerShot(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		PickDataSession picks = project.getPickStore().getSession();
		int shotOfFirst = picks.getInt(0, picks.getColumnIndex("ShotID"));
		picks.setFloat(0, picks.getColumnIndex("FBP_User"), -9999f);
		picks.flush();
		PickingMenu menu = new PickingMenu(new JMenuBar());
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			menu.computeFoldItem.doClick();
		} finally {
			AppContext.batchMode = batch;
		}
		DataTable shots = project.getShotTable();
		int row = project.getShotFilter().getRow(shotOfFirst);
		assertEquals(3, shots.getInt(row, shots.getColumnIndex("Fold")));
		assertEquals(2, shots.getInt(row, shots.getColumnIndex("PickCount")));
		assertEquals(700, shots.getDouble(row, shots.getColumnIndex("MinOffset")), 1e-6);
		assertEquals(900, shots.getDouble(row, shots.getColumnIndex("MaxOffset")), 1e-6);
		DataTable receivers = project.getReceiverTable();
		assertEquals(2, receivers.getInt(0, receivers.getColumnIndex("Fold")));
	}

	@Test
	void killPicksInsideOffsetRangeSetsOnlyThoseToNoPick(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		// as the offset-range Kill picks dialog sets it up for FBP_User, 750 to 900 m
		FilterOutput filter = new FilterOutput();
		filter.index = pick;
		filter.useRange = true;
		filter.minRange = 750;
		filter.maxRange = 900;
		filter.process(picks, new KillPicksDialog(true));
		int killed = 0;
		for (long row = 0; row < picks.getRowCount(); row++) {
			float value = picks.getFloat(row, pick);
			if (value == -9999f) killed++;
			else assertTrue(value < 375 || value > 450, "pick " + value);
		}
		assertEquals(2, killed);
	}
}
