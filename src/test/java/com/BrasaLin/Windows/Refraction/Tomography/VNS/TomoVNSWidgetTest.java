/*
 * Tests the TomoVNS window against ModelGrid files saved under the temp home of an imported line.
 * openOnFlatModel saves a uniform 2000 m/s grid named flat, builds the widget on it, and fills the
 * iteration and offset fields. Tests then run an inversion, an export, an import or a model edit.
 * They read the result back from a ModelGrid reloaded by name, the shot and receiver tables, or
 * the bytes of the written SEG-Y file. Jobs are run with AppContext.batchMode switched on, and the
 * earlier flag is restored in a finally block so a failing job cannot leave it set for later
 * tests.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.Data.ParamFile;
import com.BrasaLin.Batch.BatchMain;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

import java.awt.event.ActionEvent;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TomoVNS window's statics, computed through the model it opens. */
class TomoVNSWidgetTest {

	@Test
	void staticsRunThroughTheModelToTheDatumsAndAddTheShotResidual(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// The same grid openOnFlatModel builds. Here it is saved only after a residual delay of
		// 2.5 is attached to the first shot.
		ModelGrid model = new ModelGrid(0, 50, ModelGrid.createNodeSpacing(300, 10, 50), true, false, 1500);
		model.setLinearVelocity(2000, 2000);
		DataTable shots = project.getShotTable();
		int shotId = shots.getInt(0, shots.getColumnIndex("ShotID"));
		SpatialGrid<ModelGrid.Residual> residuals = new SpatialGrid<ModelGrid.Residual>();
		ModelGrid.Residual residual = new ModelGrid.Residual(shotId);
		residual.delay = 2.5;
		// Residuals are stored in a SpatialGrid keyed by the shot's ID, as read from the shot
		// table.
		residuals.put(residual, shotId);
		model.shotResiduals = residuals;
		model.save("flat");

		// opens the model; the defaults take the intermediate datum at -200, the final at 2000, 10000 m/s below it
		TomoVNSWidget widget = new TomoVNSWidget();
		assertEquals("50.0", widget.nodeSpacingLabel.getText());
		// Static values are read from the shot table fetched afresh afterwards.
		widget.computeStatics();

		shots = project.getShotTable();
		int statics = shots.getColumnIndex("STATICS_TomoVNS");
		// 200 m at 2000 m/s down, then 2200 m up at 10000 m/s
		assertEquals(-100.0 + 220.0 + 2.5, shots.getDouble(0, statics), 0.5);
		// The second shot has no residual, so only the path terms remain: -100 + 220 = 120 ms.
		assertEquals(-100.0 + 220.0, shots.getDouble(1, statics), 0.5);
		DataTable receivers = project.getReceiverTable();
		// Receivers get the intermediate datum column as well, holding the -200 default itself.
		assertEquals(-200.0, receivers.getDouble(0, receivers.getColumnIndex("DatumInt_TomoVNS")), 1e-6);
	}

	/** A 2000 m/s model, nodes 50 m apart, saved as "flat" under the imported line; the window opened on it. */
	static TomoVNSWidget openOnFlatModel(Path home) throws Exception {
		BatchTest.importLine(home);
		ModelGrid model = new ModelGrid(0, 50, ModelGrid.createNodeSpacing(300, 10, 50), true, false, 1500);
		model.setLinearVelocity(2000, 2000);
		model.save("flat");
		TomoVNSWidget widget = new TomoVNSWidget();
		widget.iterationsField.setText("2");
		widget.minOffsetField.setText("0");
		widget.maxOffsetField.setText("5000");
		return widget;
	}

	@Test
	void standardInversionLeavesTheResidualsOnTheSavedModel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		// The previous flag is kept so the finally block can put it back.
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			widget.runStandardInversion(true);
		} finally {
			AppContext.batchMode = batch;
		}
		// Reloading flat from disk shows the residuals were saved with it: 2 shot and 3 receiver
		// residuals are expected.
		ModelGrid saved = new ModelGrid("flat");
		assertEquals(2, saved.shotResiduals.size());
		assertEquals(3, saved.receiverResiduals.size());
	}

	/** After a standard inversion the node-count export writes how many rays crossed each node of the tomography grid. */
	@Test
	void countExportWritesTheRayCountsOfTheNodes(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		widget.exportTopDatumField.setText("0");
		widget.exportBottomDatumField.setText("-300");
		widget.exportSampleField.setText("10");
		widget.segyOutputFile.setPath(home.resolve("counts.sgy").toString());
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			widget.runStandardInversion(true);
			// The export is triggered through actionPerformed, with the count button as the event
			// source.
			widget.actionPerformed(new ActionEvent(widget.exportCountTomoButton, ActionEvent.ACTION_PERFORMED, ""));
		} finally {
			AppContext.batchMode = batch;
		}
		float[][][] hits = RefractionProject.getInstance().getTomoModel().getNodeHits();
		// The file is read big-endian, which is ByteBuffer's default order.
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(home.resolve("counts.sgy")));
		// node column 5 at the surface, where the six rays of the flat ground run: the first sample of the sixth trace
		assertEquals(6f, hits[5][0][0]);
		// Each trace is a 240-byte header plus 31 float samples, 0 to -300 m every 10 m. Trace
		// index 5 starts at 3600 + 5 * 364 = 5420, and its first sample is at 5660.
		assertEquals(6f, file.getFloat(3600 + 5 * (240 + 4 * 31) + 240), 1e-6);
	}

	/** The user-grid export, set up as its button sets it from the corner dialog, writes every point up to both far corners. */
	@Test
	void userGridExportReachesBothFarCorners(@TempDir Path home) throws Exception {
		openOnFlatModel(home);
		com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_ExportSegy action = new com.BrasaLin.Action.Tomography.VNS.Action_TomoVNS_ExportSegy();
		// Three corners: (100, 500) is inline 1 crossline 1, (300, 500) is inline 1 crossline 5,
		// and (100, 520) is inline 3 crossline 1. That spans 3 by 5 = 15 points.
		action.x = new double[] {100, 300, 100};
		action.y = new double[] {500, 500, 520};
		action.cornerInlines = new int[] {1, 1, 3};
		action.cornerCrosslines = new int[] {1, 5, 1};
		action.exportNodeCounts = true;
		action.useSurveyPoints = true;
		action.depthStep = 10;
		action.startDepth = 0;
		action.endDepth = -300;
		action.fileName = home.resolve("points.sgy").toString();
		assertTrue(action.run2(com.BrasaLin.Action.Refraction.DelayTime.DelayTimeVelocityAnalysisTest.QUIET));
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(home.resolve("points.sgy")));
		// 240 header bytes plus 31 four-byte samples for 0 to -300 m at a 10 m step.
		int traceBytes = 240 + 4 * 31;
		// three cross lines of five points, numbered 1 to 15 without a gap
		assertEquals(3600 + 15 * traceBytes, file.capacity());
		// The int at byte 20 of the last trace's header, trace index 14, must be 15.
		assertEquals(15, file.getInt(3600 + 14 * traceBytes + 20));
	}

	@Test
	void batchParametersOfTheWindowRunTheBatchProcessor(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		ParamFile params = widget.buildRunParameters(false);
		// The processor name and output model are set on top of the window's parameters, so the
		// result can be loaded as flat-update.
		params.setString("batch.processor", "VNS-Tomography");
		params.setString("OutputModel", "flat-update");
		assertTrue(BatchMain.run(params, null));
		assertEquals(3, new ModelGrid("flat-update").receiverResiduals.size());
	}

	/** The MPI options dialog finds the folder of XtgeoMPI.jar from three folders above the program's own. */
	@Test
	void mpiDialogFindsTheFolderOfTheMpiJar(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		// An empty jar is written beside the path AppContext gives as its canonical name, and
		// deleted again in the finally block.
		Path jar = Path.of(AppContext.getInstance().getCanonName()).resolveSibling("XtgeoMPI.jar");
		Files.write(jar, new byte[0]);
		// the modal dialog is closed as a user would
		javax.swing.Timer closer = new javax.swing.Timer(200, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog) w.dispose();
		});
		closer.start();
		try {
			widget.actionPerformed(new ActionEvent(widget.mpiButton, ActionEvent.ACTION_PERFORMED, ""));
			ParamFile options = new ParamFile();
			assertTrue(options.load(home.resolve("mpi_options").toString()));
			// The second argument is the failure message, the folder the dialog recorded in
			// mpi_options.
			assertTrue(Files.exists(Path.of(options.getString("m_path_jar_file", ""), "XtgeoMPI.jar")), options.getString("m_path_jar_file", ""));
		} finally {
			closer.stop();
			Files.delete(jar);
		}
	}

	/** The velocity export of the 2000 m/s model, imported into a new model made from a 1000 m/s one. */
	@Test
	void exportedVelocityImportsIntoANewModel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		widget.exportTopDatumField.setText("0");
		widget.exportBottomDatumField.setText("-300");
		widget.exportSampleField.setText("10");
		widget.segyOutputFile.setPath(home.resolve("vns.sgy").toString());
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			widget.actionPerformed(new ActionEvent(widget.exportVelocityTomoButton, ActionEvent.ACTION_PERFORMED, ""));
		} finally {
			AppContext.batchMode = batch;
		}
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(home.resolve("vns.sgy")));
		// The first trace's second sample, 4 bytes after its 240-byte header, holds the 2000 m/s
		// of the flat model.
		assertEquals(2000f, file.getFloat(3600 + 240 + 4), 1e-2);

		// The dictionary reads CdpX and CdpY as ints from trace header bytes 200 and 204 of the
		// exported file.
		PreStackDictionary dictionary = new PreStackDictionary();
		dictionary.addField("Trace", "CdpX", DataType.Int, DataType.Int, 200, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "CdpY", DataType.Int, DataType.Int, 204, PreStackDictionary.Modification.None, 1);
		dictionary.save(home.resolve("vns.dict").toString());
		// The current model is changed to 1000 m/s, so any 2000 m/s found after import comes from
		// the file.
		RefractionProject.getInstance().getTomoModel().setLinearVelocity(1000, 1000);
		widget.segyModelFile.setPath(home.resolve("vns.sgy").toString());
		widget.segyDictionaryFile.setPath(home.resolve("vns.dict").toString());
		widget.segyTopDatumField.setText("0");
		widget.segySampleField.setText("10");
		widget.importSegyNewModelCheck.setSelected(true);
		widget.segyNameField.setText("imported");
		widget.importSegy();
		// 0.5 is 1000 / 2000, so the imported model holds the exported velocity, not the 1000 m/s
		// it was made from.
		assertEquals(0.5f, new ModelGrid("imported").getNodeValues()[2][0][1], 1e-5);
	}

	/** A 1000 m/s layer over a 3000 m/s refractor 45 m down at every station: the velocities and refractor elevation the delay-time analysis writes. */
	@Test
	void delayTimeModelImportsItsLayersAsANewModel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		RefractionProject project = RefractionProject.getInstance();
		// Both tables get layer 0 and 1 velocities and a layer 1 elevation of -45 on every row.
		for (DataTable table : new DataTable[] { project.getShotTable(), project.getReceiverTable() }) {
			int v0 = table.addColumn(ColumnNames.velocityColumn(0), DataType.Double);
			int v1 = table.addColumn(ColumnNames.velocityColumn(1), DataType.Double);
			int d1 = table.addColumn(ColumnNames.elevationColumn(1), DataType.Double);
			for (int row = 0; row < table.getRowCount(); row++) {
				table.setDouble(row, v0, 1000);
				table.setDouble(row, v1, 3000);
				table.setDouble(row, d1, -45);
			}
		}
		widget.delayTimeNameField.setText("layers");
		widget.importDelayTimeModel();
		ModelGrid layers = new ModelGrid("layers");
		float[] column = layers.getNodeValues()[10][0];
		float[] depths = layers.getDepths();
		for (int k = 0; k < depths.length; k++)
			assertEquals(depths[k] <= 45 ? 1f : 1f / 3f, column[k], 1e-4, "depth " + depths[k]);
	}

	/** Two upholes of 1000 m/s, imported as the uphole window imports them, replace the 2000 m/s down to the third level. */
	@Test
	void upholeSurveyImportsItsVelocityDownToTheChosenLevel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		Path csv = Files.writeString(home.resolve("upholes.csv"), "100,500,10,10\n100,500,20,20\n100,500,30,30\n1000,500,10,10\n1000,500,20,20\n1000,500,30,30\n");
		// The curves are loaded into the project, where the uphole import takes them from.
		RefractionProject.getInstance().getUpholeCurves().loadFourColumns(csv.toString());
		widget.upholeNameField.setText("upholes");
		// Index 2 is the third level chosen in the combo.
		widget.upholeDepthCombo.setSelectedIndex(2);
		widget.importUpholeModel();
		float[] column = new ModelGrid("upholes").getNodeValues()[10][0];
		assertEquals(1f, column[2], 1e-5);
		// Level 3 keeps 0.5, the flat model's 2000 m/s, so level 2 is the deepest one replaced.
		assertEquals(0.5f, column[3], 1e-6);
	}

	@Test
	void constraintOnSelectedLayersIsSavedWithTheModel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		widget.firstLayerCombo.setSelectedIndex(0);
		widget.secondLayerCombo.setSelectedIndex(1);
		widget.constraintValueField.setText("0.5");
		widget.setSelectedLayersConstraint();
		// The constraint is read back from flat as saved on disk, not from the widget.
		float[][][] constraint = new ModelGrid("flat").getConstraintNodes();
		assertEquals(0.5f, constraint[0][0][1]);
		assertEquals(0f, constraint[0][0][2]);
	}

	@Test
	void smoothedVelocityGoesToANewModel(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		// With the new-model box ticked, the smoothed result is saved under the name from the
		// field.
		widget.smoothNewModelCheck.setSelected(true);
		widget.smoothNameField.setText("smooth");
		widget.smoothVelocity();
		assertEquals("smooth", RefractionProject.getInstance().getTomoModel().getName());
		// Smoothing a uniform 2000 m/s model leaves node value 0.5, that is 1000 / 2000.
		assertEquals(0.5f, new ModelGrid("smooth").getNodeValues()[2][0][1], 1e-6);
	}

	@Test
	void newModelFromTheDialogIsSaved(@TempDir Path home) throws Exception {
		TomoVNSWidget widget = openOnFlatModel(home);
		CreateModelDialog dialog = new CreateModelDialog(CreateModelDialog.ModelMode.Linear);
		dialog.nameField.setText("fresh");
		dialog.createModel();
		// The widget's model list is refreshed after the dialog has saved the new model.
		widget.refreshModelList();
		assertEquals("fresh", new ModelGrid("fresh").getName());
	}
}
