package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;

import java.nio.file.Path;

import javax.swing.JMenuBar;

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
}
