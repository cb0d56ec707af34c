package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Picking menu jobs on a small imported line (2 shots x 3 receivers, picks at half the offset). */
class PickingMenuTest {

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

	/** Multi-panel profile display: a saved profile put in panel 1 with key 1 shows its first offset bin (0 - 1000 m). */
	@Test
	void multiPanelProfileDisplayShowsTheOffsetBinOfTheProfileInEachPanel(@TempDir Path home) throws Exception {
		StackComparisonWidgetTest.profileOnLine1(home);
		RefractionProject.getInstance().getProjectSettings().setInt("OffsetBinSize", 1000);

		BasicPickWidget_MultipleProfilePanel[] opened = new BasicPickWidget_MultipleProfilePanel[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new BasicPickWidget_MultipleProfilePanel();
			frame.add(opened[0]);
			frame.setSize(1400, 900);
			frame.setVisible(true);
		});
		BasicPickWidget_MultipleProfilePanel panel = opened[0];
		try {
			Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(panel.profileSelector, c -> c instanceof Java2D_Widget);
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				int x = map.getTransform().toPixelX(1000), y = map.getTransform().toPixelY(500);
				map.mouseMoved(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
				map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
			});
			// the first shot's three traces, 700 to 900 m, over the line's ten 1 ms samples
			assertEquals(3, panel.slots.get(0).displayPicks.getTraceCount());
			assertEquals(9.0, panel.stackedDisplay.getPlot(0).getYRange().getRange(), 1e-6);
		} finally {
			Broadcaster.removeListener(panel);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
