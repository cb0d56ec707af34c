package com.BrasaLin.Action.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Refraction.DelayTime.AnalysisMenu;
import com.BrasaLin.survey.RecordStore;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;

import java.nio.file.Path;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DelayTime > Analysis submenu, clicked on the picked line of the velocity analysis test. */
public class AnalysisMenuTest {

	/** Clicks the Analysis item of the given index, the actions running in a runner as in batch mode. */
	public static void click(int item) {
		JMenu base = new JMenu("DelayTime");
		new AnalysisMenu(base);
		JMenu analysis = (JMenu) base.getItem(0);
		AppContext.batchMode = true;	// the actions run in a runner here, not in a Job tab
		try {
			analysis.getItem(item).doClick();
		} finally {
			AppContext.batchMode = false;
		}
	}

	/** The delay-time model line imported under home, after the default delay-time analysis (item 0). */
	public static void analysedModelLine(Path home) throws Exception {
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = home;
		line.modelLine();
		click(0);
	}

	/** Checks a column of both station tables against the expected value at each station's easting. */
	public static void assertColumn(String column, java.util.function.DoubleUnaryOperator expected, double tolerance) throws Exception {
		for (DataTable table : new DataTable[] { RefractionProject.getInstance().getShotTable(), RefractionProject.getInstance().getReceiverTable() }) {
			assertTrue(table.hasColumn(column), column);
			for (int row = 0; row < table.getRowCount(); row++) {
				double x = table.getDouble(row, table.getColumnIndex("Easting"));
				assertEquals(expected.applyAsDouble(x), table.getDouble(row, table.getColumnIndex(column)), tolerance, column + " at " + x);
			}
		}
	}

	@Test
	void defaultSequenceGivesTheModelsRefractorVelocityAndDelayTimes(@TempDir Path home) throws Exception {
		analysedModelLine(home);
		assertColumn(ColumnNames.velocityColumn(1), x -> 2500, 25);
		assertColumn(ColumnNames.delayTimeColumn(1), DelayTimeVelocityAnalysisTest::modelDelay, 0.2);
	}

	/** The pick error histograms, one for each pick field: a field picked 30 ms late shows its own errors, not those of FBP_User. */
	@Test
	void pickHistogramOfEachFieldCountsThatFieldsPicks(@TempDir Path home) throws Exception {
		analysedModelLine(home);
		RefractionProject project = RefractionProject.getInstance();
		PickDataSession picks = project.getPickStore().getSession();
		int user = picks.getColumnIndex("FBP_User"), late = picks.getColumnIndex("FBP_Back1");
		for (long row = 0; row < picks.getRowCount(); row++)
			picks.setFloat(row, late, picks.getFloat(row, user) + 30);
		AppContext.batchMode = true;
		try {
			project.runAction(new Action_DelayTime_PickHistogram());
		} finally {
			AppContext.batchMode = false;
		}
		RecordStore store = project.getRecordStore();
		int userUnder5 = 0, lateUnder5 = 0;
		for (int bin = 0; bin < 5; bin++) {
			userUnder5 += store.findEntry("FBP_User", 1, true).bins[bin];
			lateUnder5 += store.findEntry("FBP_Back1", 1, true).bins[bin];
		}
		assertEquals(120, userUnder5);
		assertEquals(0, lateUnder5);
	}

	@Test
	void linearFitItemWritesTheSlopeOfTimeAgainstOffsetAsEachBranchVelocity(@TempDir Path home) throws Exception {
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = home;
		line.modelLine();
		JMenu base = new JMenu("DelayTime");
		new AnalysisMenu(base);
		assertEquals("Velocity update: Linear least-squares fit, CMP based (Ignores delay times)", ((JMenu) base.getItem(0)).getItem(3).getText());
		click(3);
		// the delay times in the picks do not slow the refractor down
		assertColumn(ColumnNames.velocityColumn(1), x -> 2500, 25);
	}
}
