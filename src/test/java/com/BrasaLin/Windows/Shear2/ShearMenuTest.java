/*
 * Checks the P-SV menu's two steps on a receiver table: shear weathering velocity from elevations,
 * refractor velocity and delay times, then shear statics to a datum set in a statics dialog. The
 * first test builds a one-refractor model by hand with three receivers, one of them killed. The
 * second takes delay times imported from another project whose P-wave model was analysed.
 * computeShearVelocities runs before computeStatics, which reads the converted velocity column it
 * writes, and both run after the helper sets the menu's dialog.
 */
package com.BrasaLin.Windows.Shear2;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Refraction.DelayTime.AnalysisMenuTest;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeImportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelWidget;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ColumnNames;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The P-SV menu: shear weathering velocity and statics from a one-refractor model */
class ShearMenuTest {

	@Test
	void shearVelocityFromDelayTimesThenStaticsToTheDatum(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// A single branch location with one refractor-1 entry gives the delay-time model one
		// refractor.
		RefractorBranch branches = new RefractorBranch();
		RefractorBranch.BranchLocation location = new RefractorBranch.BranchLocation();
		RefractorBranch.BranchEntry entry = new RefractorBranch.BranchEntry();
		entry.refractor = 1;
		location.entries.add(entry);
		branches.addLocations(new ArrayList<>(List.of(location)));
		project.getDelayTimeModel().setBranches(branches);

		DataTable receivers = project.getReceiverTable();
		// Surface at 100 m, refractor at 80 m, 600 m/s weathering, 2000 m/s refractor, and delays
		// of 20, 30 and 40 ms for receivers 0, 1 and 2.
		String[] names = { ColumnNames.elevationColumn(0), ColumnNames.elevationColumn(1), ColumnNames.velocityColumn(0),
				ColumnNames.velocityColumn(1), ColumnNames.delayTimeColumn(1) };
		double[] values = { 100, 80, 600, 2000, 20 };
		for (int c = 0; c < names.length; c++) {
			int column = receivers.addColumn(names[c], DataType.Double);
			for (int row = 0; row < 3; row++) receivers.setDouble(row, column, values[c] + (c == 4 ? 10 * row : 0));
		}
		// The last receiver is killed, so its velocity must come from the live ones.
		int killed = receivers.getColumnIndex("Killed");
		receivers.setBoolean(0, killed, false);
		receivers.setBoolean(1, killed, false);
		receivers.setBoolean(2, killed, true);

		ShearMenu menu = new ShearMenu(new JMenuBar());
		menu.computeShearVelocities(receivers);
		// 20 m of weathering over a 2000 m/s refractor with a 20 ms delay: Vs = z V / sqrt(z^2 + V^2 t^2)
		int vs = receivers.getColumnIndex(ColumnNames.convertedVelocityColumn(0));
		// Receiver 0: 20·2000/sqrt(400 + 4e6·0.0004) = 40000/sqrt(2000) ≈ 894.4 m/s.
		double vs0 = 20 * 2000 / Math.sqrt(400 + 4e6 * 0.02 * 0.02), vs1 = 20 * 2000 / Math.sqrt(400 + 4e6 * 0.03 * 0.03);
		assertEquals(vs0, receivers.getDouble(0, vs), 1e-6);
		assertEquals(vs1, receivers.getDouble(1, vs), 1e-6);
		// the killed receiver takes the distance-weighted mean of the live ones (100 m and 200 m away)
		double w0 = 100.0 / (100 + 200 * 200), w1 = 100.0 / (100 + 100 * 100);
		assertEquals((vs0 * w0 + vs1 * w1) / (w0 + w1), receivers.getDouble(2, vs), 1e-3);

		staticsDialog(menu, "50");
		menu.computeStatics(receivers);
		int statics = receivers.getColumnIndex("STATICS_Sv");
		// Receiver 0: 1000·(50 − 80)/2000 = −15 ms down to the datum, minus 1000·20/894.4 ≈ 22.4
		// ms through the weathering.
		assertEquals(1000.0 * (50 - 80) / 2000 - 1000.0 * 20 / vs0, receivers.getDouble(0, statics), 1e-6);
		// The statics column is also stored in the project's geometry database under the receiver
		// table's name.
		assertTrue(project.getGeometryDatabase().hasColumn(receivers.getName(), "STATICS_Sv"));
	}

	@Test
	void shearStepsOnALineThatImportedTheAnalysedPWaveModel(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);	// the P-SV line
		// A second project with an analysed P-wave model is built alongside; the import dialog
		// below selects it by name.
		AnalysisMenuTest.analysedModelLine(home);
		// the model window puts the refractor under each station at the weathering velocity of 800 m/s
		project.getGeometryDatabase().fillColumn("Shot", ColumnNames.velocityColumn(0), 800);
		project.getGeometryDatabase().fillColumn("Receiver", ColumnNames.velocityColumn(0), 800);
		project.reloadTables();
		// The window is built in batch mode, then removed from the broadcaster so it does not
		// react to the later steps.
		AppContext.batchMode = true;
		DelayTimeModelWidget window = new DelayTimeModelWidget();
		AppContext.batchMode = false;
		Broadcaster.removeListener(window);
		window.onItemSelected(null, "Recompute refractor elevations using current weathering velocity");

		// P-SV 1) the P-wave delay times, by point number; 4) the weathering velocity; 5) statics to 50 m down at 2000 m/s
		project.setActiveProject("Line1");
		// The instance initializer runs after the dialog's constructor: it loads the projects,
		// selects the other one, sets lineNumberRadio and imports the delay times.
		new DelayTimeImportDialog(false) { {
			loadProjects();
			otherProjectCombo.selectItem("Line.xtref");
			lineNumberRadio.setSelected(true);
			importButton.doClick();
		} };
		DataTable receivers = project.getReceiverTable();
		ShearMenu menu = new ShearMenu(new JMenuBar());
		menu.computeShearVelocities(receivers);
		// The datum is 50 m down, given as -50.
		staticsDialog(menu, "-50");
		menu.computeStatics(receivers);
		for (int row = 0; row < receivers.getRowCount(); row++) {
			// the P delays give back the P weathering velocity
			assertEquals(800, receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.convertedVelocityColumn(0))), 0.01);
			double refractor = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.elevationColumn(1)));
			assertTrue(refractor < -10, "refractor at " + refractor);
			// The statics are the drop to the datum at 2000 m/s plus the refractor elevation over
			// the weathering velocity; a refractor at -20 m gives 1000·(−50 + 20)/2000 +
			// 1000·(−20)/800 = −15 − 25 = −40 ms.
			assertEquals(1000 * (-50 - refractor) / 2000 + 1000 * refractor / 800, receivers.getDouble(row, receivers.getColumnIndex("STATICS_Sv")), 0.01);
		}
	}

	/** The statics dialog as the menu shows it, filled on the event thread: name Sv, the datum given, 2000 m/s. */
	static void staticsDialog(ShearMenu menu, String datum) throws Exception {
		// The dialog is built on the event thread, as Swing requires. setVisible does nothing, so
		// when the menu shows the dialog it never appears and its fields keep these values.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			menu.staticsDialog = new ShearStaticsDialog() {
				@Override
				public void setVisible(boolean visible) { }
			};
			menu.staticsDialog.nameField.setText("Sv");
			menu.staticsDialog.datumField.setText(datum);
			menu.staticsDialog.repVelField.setText("2000");
		});
	}
}
