/*
 * Checks the Tomo3D and TomoVNS stack windows through anonymous subclasses whose instance
 * initialisers run after the widget constructor, which lets them reach the widget's gather, fields
 * and buttons. The first two tests do the same steps: import a line, save a model and make it
 * current, add a user pick for the first shot to the gather, and call shotPicksChanged. They then
 * expect the pick time in that shot's row of the project's shot table. The third test builds
 * stacks on a modelled delay-time line and checks the time at which each shot stack peaks.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeVelocityAnalysisTest;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.SolutionStacksWidget_TomoVNS;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.TomoModel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stack pick in the Tomo3D and TomoVNS stack windows: the first shot's stack picked at 12.5 ms. */
class SolutionStacksWidgetsTest {

	/**
	 * Adds an FBP_User Double column to the gather's trace header definition and one trace whose
	 * id is the first shot's ShotID. That trace's pick of 12.5 is the value the tests then read
	 * back from row 0 of the shot table.
	 */
	static void pickFirstShot(DataSet gather) {
		DataTable shots = RefractionProject.getInstance().getShotTable();
		int pick = gather.getHeaderDefinition().addColumn("Trace", "FBP_User", DataType.Double);
		Trace trace = gather.addTrace();
		trace.id = shots.getInt(0, shots.getColumnIndex("ShotID"));
		trace.getHeaders().setDouble(pick, 12.5);
	}

	/**
	 * Runs before any widget is built: it imports the test line into home, saves a TomoModel under
	 * the name eikonal and sets it as the project's model.
	 */
	static void openModel(Path home) throws Exception {
		BatchTest.importLine(home);
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.save("eikonal");
		RefractionProject.getInstance().setTomoModel(model);
	}

	@Test
	void tomo3DStackPickIsWrittenToItsShot(@TempDir Path home) throws Exception {
		openModel(home);
		// The braces after the constructor call are an instance initialiser, so the pick is made
		// on the gather this widget built.
		new SolutionStacksWidget_Tomo3D() {
			{
				pickFirstShot(gather);
				shotPicksChanged();
			}
		};
		DataTable shots = RefractionProject.getInstance().getShotTable();
		// The delta of 1e-9 means the stored time must equal the 12.5 picked on the trace.
		assertEquals(12.5, shots.getDouble(0, shots.getColumnIndex("Tomo3D_StackPickTime")), 1e-9);
	}

	@Test
	void vnsStackPickIsWrittenToItsShot(@TempDir Path home) throws Exception {
		openModel(home);
		new SolutionStacksWidget_TomoVNS() {
			{
				pickFirstShot(gather);
				shotPicksChanged();
			}
		};
		DataTable shots = RefractionProject.getInstance().getShotTable();
		assertEquals(12.5, shots.getDouble(0, shots.getColumnIndex("TomoVNS_StackPickTime")), 1e-9);
	}

	/** The stacks of Tomography > Shot and receiver stacks on the delay-time model line (picks: delays + offset / 2500 m/s) under a new 2500 m/s model. */
	@Test
	void tomo3DStacksAreFlattenedByTheModelTimes(@TempDir Path home) throws Exception {
		// Builds the delay-time model line in home with 250 samples per trace before any model
		// exists.
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = home;
		line.samples = 250;
		line.modelLine();
		// A uniform 2500 m/s linear model, the same velocity the javadoc gives for the line's
		// picks.
		TomographyDialog dialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.Linear);
		dialog.surfaceVelocityField.setText("2500");
		dialog.maxDepthVelocityField.setText("2500");
		dialog.createModel();
		new SolutionStacksWidget_Tomo3D() {
			{
				// The minimum offset is set before the create button is clicked, so the stacks are
				// built with it.
				minOffsetField.setText("50");
				createButton.doClick();
				for (Object stack : shotStacks.values()) {
					float[] samples = ((StackData) stack).samples;
					// Index of the largest sample; because the comparison is strict, the first of
					// equal maxima wins.
					int peak = 0;
					for (int k = 1; k < samples.length; k++)
						if (samples[k] > samples[peak]) peak = k;
					// each trace moved up by its model time leaves the shot's and receiver's delays, 24 to 38 ms
					assertEquals(31, timeStart + peak * timeStep, 7);
				}
			}
		};
	}
}
