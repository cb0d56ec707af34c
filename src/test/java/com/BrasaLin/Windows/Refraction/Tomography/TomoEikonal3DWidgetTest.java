/*
 * Exercises the 3D Eikonal window, the FWI window, the tomography model dialog and the surface
 * tracker against project state held by the RefractionProject singleton. Most tests start from
 * openOnSlowModel, which imports a line into the temp home and saves a uniform 1000 m/s model
 * named eikonal before the widget is built. Travel times and statics therefore follow from
 * distance over velocity. Each test then calls one job method or clicks one button. It reads the
 * result back from the shot, receiver or pick tables, the current volume, a TomoModel reloaded by
 * name, or the file written.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.Broadcaster;
import com.BrasaLin.Action.Refraction.DelayTime.AnalysisMenuTest;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.Refraction.FWI.Fwi3DWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEvent;
import com.BrasaLin.core.tomo.SurfaceTracker;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.TomoModel;

import java.awt.event.MouseEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 3D Eikonal window's jobs, on a saved 1000 m/s model under a line imported from SEG-Y. */
class TomoEikonal3DWidgetTest {

	/**
	 * With JUnit's default per-method lifecycle, each test gets its own empty temporary directory.
	 */
	@TempDir
	Path home;

	/**
	 * The model is saved before the widget is constructed. At 1000 m/s everywhere, a 900 m path
	 * takes 900 ms, which the synthetics test relies on.
	 */
	TomoEikonal3DWidget openOnSlowModel() throws Exception {
		BatchTest.importLine(home);
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		model.save("eikonal");
		return new TomoEikonal3DWidget();
	}

	/**
	 * Linear scan using name.equals. A null name throws NullPointerException, and an empty combo
	 * gives false.
	 */
	static boolean listed(JComboBox<String> combo, String name) {
		for (int i = 0; i < combo.getItemCount(); i++)
			if (name.equals(combo.getItemAt(i)))
				return true;
		return false;
	}

	@Test
	void opensOnTheSavedModelAndComputesItsStatics() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		// The widget leaves the saved eikonal model as the project's current volume.
		assertEquals("eikonal", RefractionProject.getInstance().getCurrentVolume().getName());
		assertEquals("100.0", widget.m_horizontalSpacingLabel.getText());

		widget.computeStatics();
		DataTable shots = RefractionProject.getInstance().getShotTable();
		// 200 m at 1000 m/s down to the intermediate datum at -200, then 2200 m up at 10000 m/s
		assertEquals(-200.0 + 220.0, shots.getDouble(0, shots.getColumnIndex("STATICS_Tomo3D")), 0.5);
		assertEquals(-200.0, shots.getDouble(0, shots.getColumnIndex("DatumInt_Tomo3D")), 1e-6);
	}

	@Test
	void weatheringVelocityNeedsBranchesThenTakesTheModelVelocity() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		RefractionProject project = RefractionProject.getInstance();
		// The test name says the job needs branches. One location and one branch entry are added
		// so it has them.
		project.getDelayTimeModel().getBranches().selectOrAddLocation(0, 0, 1000, 500, false);
		project.getDelayTimeModel().getBranches().setBranchEntry(1, 0, 5000, 0, 5000);
		// the delay-time analysis left a 10 ms delay over a 3000 m/s refractor at every receiver
		DataTable receivers = project.getReceiverTable();
		// Layer 1 delay and velocity columns are added to the receiver table and filled for every
		// row.
		int delay = receivers.addColumn(ColumnNames.delayTimeColumn(1), com.PecosCore.Data.DataType.Double);
		int velocity = receivers.addColumn(ColumnNames.velocityColumn(1), com.PecosCore.Data.DataType.Double);
		for (int row = 0; row < receivers.getRowCount(); row++) {
			receivers.setDouble(row, delay, 10);
			receivers.setDouble(row, velocity, 3000);
		}
		widget.computeWeatheringVelocity();
		// The table is fetched again after the job. The expected elevation works out to -10 * 3000
		// / 2828.4 = -10.61 m.
		receivers = project.getReceiverTable();
		assertEquals(1000.0, receivers.getDouble(2, receivers.getColumnIndex(ColumnNames.velocityColumn(0))), 1e-3);
		// and the refractor lies 10 ms * 1000 * 3000 / sqrt(3000^2 - 1000^2) m below the ground
		assertEquals(-10.0 * 3000 / Math.sqrt(3000.0 * 3000 - 1000.0 * 1000), receivers.getDouble(2, receivers.getColumnIndex(ColumnNames.elevationColumn(1))), 1e-3);
	}

	/** The FWI window beside it, on the analysed delay-time model line: a new 800 to 2500 m/s model, its weathering velocity, its statics. */
	@Test
	void fwiWeatheringVelocityPutsTheRefractorUnderTheDelayTimesAndStaticsUseIt() throws Exception {
		// Starts from the delay-time model line with its analysis already run, not from
		// openOnSlowModel.
		AnalysisMenuTest.analysedModelLine(home);
		TomographyDialog dialog = new TomographyDialog(TomographyDialog.TomographyType.FWI3D, TomographyDialog.ModelKind.Linear);
		dialog.nameField.setText("fwi");
		dialog.surfaceVelocityField.setText("800");
		dialog.maxDepthVelocityField.setText("2500");
		dialog.createModel();
		// "Set weathering velocity" over the top 10 m, the refractor updated; "Compute statics" from 10 m down up to 0 at 2500 m/s
		new Fwi3DWidget() { {
			// Unregisters this widget instance from Broadcaster before any button is clicked.
			Broadcaster.removeListener(this);
			weatheringDepthField.setText("10");
			setWeatheringButton.doClick();
			intermediateElevationField.setText("-10");
			finalDatumField.setText("0");
			replacementVelocityField.setText("2500");
			computeStaticsButton.doClick();
		} };
		DataTable receivers = RefractionProject.getInstance().getReceiverTable();
		for (int row = 0; row < receivers.getRowCount(); row++) {
			// Every receiver row is checked on its own layer 0 and layer 1 velocities and its
			// layer 1 delay.
			double v0 = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.velocityColumn(0)));
			double v1 = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.velocityColumn(1)));
			double delay = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.delayTimeColumn(1)));
			assertEquals(821, v0, 5);	// 800 + 4.25 m/s per m, time-averaged over 10 m
			// Delay is in ms, so 0.001 turns it into seconds before it is divided by the slowness
			// difference sqrt(1/v0^2 - 1/v1^2).
			assertEquals(-0.001 * delay / Math.sqrt(1 / (v0 * v0) - 1 / (v1 * v1)), receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.elevationColumn(1))), 0.01);
			// 10 m at v0 takes 10000 / v0 ms, and 10 m at 2500 m/s takes 4 ms. With v0 = 821 that
			// gives -12.18 + 4 = -8.18 ms.
			assertEquals(-10000 / v0 + 4, receivers.getDouble(row, receivers.getColumnIndex("STATICS_Tomo3D")), 0.01);
		}
	}

	@Test
	void smoothedModelIsSavedUnderItsNameAndBecomesCurrent() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		// The smoothed model gets its name from the field. It is checked as the current volume, in
		// the model combo and as a file.
		widget.m_smoothedNameField.setText("smooth");
		widget.createSmoothedModel();
		assertEquals("smooth", RefractionProject.getInstance().getCurrentVolume().getName());
		assertTrue(listed(widget.m_modelCombo, "smooth"));
		// Node values are 1000 divided by velocity, so 1.0 at 1000 m/s. The check is that
		// smoothing the uniform model leaves node [5][0][1] at 1000 m/s.
		assertEquals(1000.0, 1000.0 / new TomoModel("smooth").getNodeValues()[5][0][1], 1e-3);
	}

	@Test
	void syntheticsWriteTheModelTimesAsUserPicks() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		widget.createSynthetics();
		// The synthetic times are read from the project's pick store session, in its FBP_User
		// column.
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		// shot 1 at easting 1000 into channel 1 at 100: 900 m at 1000 m/s
		assertEquals(900f, picks.getDouble(0, picks.getColumnIndex("FBP_User")), 1);
	}

	@Test
	void mpiExportWritesTheModelFile() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		// The export writes tomo.data into the folder given in this field, here the temp home.
		widget.m_mpiPathField.setText(home.toString());
		widget.exportMpiData();
		assertTrue(Files.size(home.resolve("tomo.data")) > 0);
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(home.resolve("tomo.data"))).order(ByteOrder.LITTLE_ENDIAN);
		// magic, version, the two header counts, 5 ints and 7 doubles, then the node velocities, not node numbers
		int velocities = 16 + 5 * 4 + 7 * 8;
		assertEquals(1000f, file.getFloat(velocities), 1e-2);
		assertEquals(1000f, file.getFloat(velocities + 4), 1e-2);
	}

	/** "Interpolate inside polygon" hands its polygon and the current model to the tracker. */
	@Test
	void aPolygonAroundTheWholeModelHasNothingToFillFromAndLeavesItAsItWas() throws Exception {
		BatchTest.importLine(home);
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		// rays have reached every node, so every column is filled down to its bottom level
		for (float[][] plane : model.getInputData())
			for (float[] column : plane)
				java.util.Arrays.fill(column, 1f);
		// A square 2e7 on a side, centred on the origin, so every model node lies inside it.
		ExclusionPolygon all = new ExclusionPolygon();
		all.xs = new double[] { -1e7, 1e7, 1e7, -1e7 };
		all.ys = new double[] { -1e7, -1e7, 1e7, 1e7 };
		// The preemptive 30 s timeout makes a track call that never returns fail the test.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new SurfaceTracker().track(all, model));
		// 1.0 is the value the test expects still at node [0][0][0] of the 1000 m/s model after
		// tracking.
		assertEquals(1.0f, model.getModelData()[0][0][0], 1e-6);
	}

	@Test
	void newModelFromTheDialogIsSavedAndListed() throws Exception {
		TomoEikonal3DWidget widget = openOnSlowModel();
		TomographyDialog dialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.Linear);
		dialog.nameField.setText("fresh");
		dialog.createModel();
		assertTrue(dialog.modelCreated);
		// The widget's list is reloaded after the dialog has saved the model, and only then is
		// fresh looked up in its combo.
		widget.loadModelList();
		assertTrue(listed(widget.m_modelCombo, "fresh"));
		assertEquals("fresh", new TomoModel("fresh").getName());
	}

	@Test
	void lookupChoiceIsLockedToTheGradientWithoutAssignedBranches() throws Exception {
		BatchTest.importLine(home);
		TomographyDialog dialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.Linear);
		// as showDialog does before it shows the dialog
		dialog.refreshVersions();
		assertFalse(dialog.velocityModelCombo.isEnabled());
		// Index 0 is the entry the disabled combo must stay on.
		assertEquals(0, dialog.velocityModelCombo.getSelectedIndex());
	}

	/**
	 * Builds a UserEvent at world coordinates offset and time, with a left-button MouseEvent on an
	 * unshown panel. The click count passed in separates moves (0), single presses (1) and the
	 * double-click (2) that ends a path.
	 */
	static UserEvent mouse(EventType type, double offset, double time, int clicks) {
		UserEvent event = new UserEvent();
		event.type = type;
		event.worldX = offset;
		event.worldY = time;
		event.mouseEvent = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, clicks, false, MouseEvent.BUTTON1);
		return event;
	}

	/** A location clicked on the basemap, a path of 2000, 2222 and 2500 m/s picked on its gather, then "Create standard tomo model". */
	@Test
	void interactiveModelTakesThePickedPathsVelocities() throws Exception {
		BatchTest.importLine(home);
		TomoInteractiveModelWidget_DT widget = new TomoInteractiveModelWidget_DT();
		// The basemap click is made by setting the click handler's world position to 600, 500 and
		// passing the handler to onChange.
		widget.clickHandler.worldX = 600;
		widget.clickHandler.worldY = 500;
		widget.onChange(widget.clickHandler, null);
		// Offsets in m and times in ms. Slopes are 200 m / 100 ms = 2000 m/s, 200 / 90 = 2222 m/s
		// and 200 / 80 = 2500 m/s.
		double[][] path = { { 200, 100 }, { 400, 190 }, { 600, 270 } };
		for (int p = 0; p < path.length; p++) {
			// Each point is a move to it followed by a single press at the same place.
			widget.velocityPicker.handleEvent(mouse(EventType.MouseMoved, path[p][0], path[p][1], 0));
			widget.velocityPicker.handleEvent(mouse(EventType.MousePressed, path[p][0], path[p][1], 1));
		}
		// a double-click ends the path
		widget.velocityPicker.handleEvent(mouse(EventType.MousePressed, 600, 270, 2));
		// the button's own checks and conversion, then the dialog's "Create model"
		RefractionProject.getInstance().getDelayTimeModels().convertToSurface();
		TomographyDialog dialog = new TomographyDialog(TomographyDialog.TomographyType.Eikonal3D, TomographyDialog.ModelKind.InteractivePicks);
		dialog.nameField.setText("picked");
		dialog.createModel();
		// First column of the new model. 1000 divided by its top and bottom node values gives back
		// the first and last picked velocities.
		float[] column = new TomoModel("picked").getNodeValues()[0][0];
		assertEquals(2000.0, 1000.0 / column[0], 1);
		assertEquals(2500.0, 1000.0 / column[column.length - 1], 1);
	}
}
