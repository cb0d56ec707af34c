package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Picking menu jobs on a small imported line (2 shots x 3 receivers, picks at half the offset). */
class PickingMenuTest {

	static volatile int turn;

	/** Acts as the user on each dialog the job opens, in turn: each step gets the next dialog that shows (within 20 s, and until the next call). */
	@SafeVarargs
	static void user(Consumer<JDialog>... steps) {
		int mine = ++turn;
		Thread thread = new Thread(() -> {
			Set<Window> seen = new HashSet<Window>();
			int wait = 0;
			for (Consumer<JDialog> step : steps)
				for (JDialog dialog = null; dialog == null; wait++) {
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
					if (wait > 400 || turn != mine) return;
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

	/** The step that picks the file in a file chooser, or runs a pick import/export dialog on it for FBP_User (and closes it, as a failed run leaves it open). */
	static Consumer<JDialog> give(Path file) {
		return dialog -> {
			if (!(dialog instanceof PickImportDialog)) {
				JFileChooser chooser = (JFileChooser) dialog.getContentPane().getComponent(0);
				chooser.setSelectedFile(file.toFile());
				chooser.approveSelection();
				return;
			}
			PickImportDialog pickDialog = (PickImportDialog) dialog;
			pickDialog.fileWidget.setPath(file.toString());
			pickDialog.pickColumnCombo.setSelectedItem("FBP_User");
			pickDialog.importButton.doClick();
			pickDialog.dispose();
		};
	}

	/** Clicks the item as the user does, its actions run in batch mode. */
	static void click(JMenuItem item) {
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			item.doClick();
		} finally {
			AppContext.batchMode = batch;
		}
	}

	/** Exports FBP_User with one item, sets every pick to 0, imports the file back with the other and finds every pick as it was. */
	static void assertRoundTrip(Path home, JMenuItem exportItem, JMenuItem importItem) throws Exception {
		Path file = home.resolve("picks.gli");
		user(give(file));
		click(exportItem);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		float[] before = new float[(int) picks.getRowCount()];
		for (int row = 0; row < before.length; row++) {
			before[row] = picks.getFloat(row, pick);
			picks.setFloat(row, pick, 0f);
		}
		picks.flush();
		user(give(file), answer(JOptionPane.OK_OPTION));
		click(importItem);
		picks = RefractionProject.getInstance().getPickStore().getSession();
		for (int row = 0; row < before.length; row++)
			assertEquals(before[row], picks.getFloat(row, pick), 1e-3, "pick " + row);
	}

	@Test
	void importGli3dPutsEachShotsPicksOnThatShot(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportGliItem, menu.importGli3dItem);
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
	void gliExportsWithoutADrawnPolygonWriteEveryPick(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		// "Apply polygon limit" is answered Yes should it be asked
		user(give(home.resolve("lpi.txt")), answer(JOptionPane.YES_OPTION));
		click(menu.exportGliLinePointItem);
		assertEquals(6, Files.readAllLines(home.resolve("lpi.txt")).stream().filter(l -> l.startsWith("trace")).count());
		user(give(home.resolve("gli")), answer(JOptionPane.YES_OPTION));
		click(menu.exportGliBinaryItem);
		assertEquals(6 * 12, Files.size(home.resolve("gli/pick.dat")));
	}

	@Test
	void binaryGliOfAllProjectsExportsOnlyTheProjectFolders(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		user(give(home.resolve("out")));
		Files.createDirectories(home.resolve("out"));
		click(new PickingMenu(new JMenuBar()).exportGliBinaryAllItem);
		try (java.util.stream.Stream<Path> exported = Files.list(home.resolve("out"))) {
			assertEquals(java.util.List.of(home.resolve("out/Line1")), exported.toList());
		}
		assertEquals(6 * 12, Files.size(home.resolve("out/Line1/pick.dat")));
		assertFalse(Files.exists(home.resolve("Jobs/Versions")));
	}

	static JButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			JButton found = c instanceof JButton && text.equals(((JButton) c).getText()) ? (JButton) c
					: c instanceof Container ? button((Container) c, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void syntheticBinaryGliWritesTheDialogsSurveyWithPicksKeyedByStationIds(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		// the default survey: 1000 shots, 2000 receivers, 500 receivers a shot
		user(dialog -> {
			button(dialog, "Select").doClick();
			button(dialog, "Okay").doClick();
		}, give(home.resolve("synthetic")));
		click(new PickingMenu(new JMenuBar()).exportSyntheticGliItem);
		assertEquals(1000 * 72, Files.size(home.resolve("synthetic/shot.dat")));
		assertEquals(2000 * 72, Files.size(home.resolve("synthetic/rec.dat")));
		ByteBuffer picks = ByteBuffer.wrap(Files.readAllBytes(home.resolve("synthetic/pick.dat"))).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer shots = ByteBuffer.wrap(Files.readAllBytes(home.resolve("synthetic/shot.dat"))).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1000 * 500 * 12, picks.capacity());
		assertEquals(shots.getInt(4), picks.getInt(0));
		assertEquals(shots.getInt(72 * 999 + 4), picks.getInt(12 * 500 * 999));
	}

	@Test
	void energyInATimeWindowFillsTheNamedTraceColumn(@TempDir Path home) throws Exception {
		// each trace's one spike lies at its channel's time in ms
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		user(dialog -> {
			EnergyPickDialog energy = (EnergyPickDialog) dialog;
			energy.maxTimeField.setText("1.2");
			energy.createPickColumnButton.doClick();
			energy.dispose();
		});
		click(new PickingMenu(new JMenuBar()).energyItem);
		PickDataSession traces = project.getPickStore().getSession();
		int energy = traces.getColumnIndex("Energy1"), channel = traces.getColumnIndex("Channel");
		for (long row = 0; row < traces.getRowCount(); row++)
			assertEquals(traces.getInt(row, channel) == 1 ? 100 : 0, traces.getFloat(row, energy), 1e-3);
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
