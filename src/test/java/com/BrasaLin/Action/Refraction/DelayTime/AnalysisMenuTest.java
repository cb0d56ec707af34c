package com.BrasaLin.Action.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.DelayTime.AnalysisMenu;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;

import java.nio.file.Path;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DelayTime > Analysis submenu, clicked on the picked line of the velocity analysis test. */
class AnalysisMenuTest {

	@Test
	void linearFitItemWritesEachBranchVelocityToTheStationTables(@TempDir Path home) throws Exception {
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = home;
		line.lineWithPicks();
		JMenu base = new JMenu("DelayTime");
		new AnalysisMenu(base);
		JMenu analysis = (JMenu) base.getItem(0);
		assertEquals("Velocity update: Linear least-squares fit, CMP based (Ignores delay times)", analysis.getItem(3).getText());
		AppContext.batchMode = true;	// the actions run in a runner here, not in a Job tab
		try {
			analysis.getItem(3).doClick();
		} finally {
			AppContext.batchMode = false;
		}
		// the refractor velocity lands in the column its readers take it from
		String velocity = ColumnNames.velocityColumn(1);
		for (DataTable table : new DataTable[] { RefractionProject.getInstance().getShotTable(), RefractionProject.getInstance().getReceiverTable() }) {
			assertTrue(table.hasColumn(velocity), velocity);
			int column = table.getColumnIndex(velocity);
			for (int row = 0; row < table.getRowCount(); row++)
				assertEquals(2000.0, table.getDouble(row, column), 1.0);
		}
	}
}
