package com.BrasaLin.Action.Tomography;

import com.BrasaLin.survey.RefractionProjectTest;
import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.TomoModel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The eikonal tomography jobs of the 3D Eikonal window, over a line imported from SEG-Y. */
class EikonalTomographyTest {

	@TempDir
	Path home;

	static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** Saves the model as "eikonal" and runs one update pass of it on one thread. */
	static void updateOnce(TomoModel model) throws Exception {
		model.save("eikonal");
		Action_Eikonal_DiskBased action = new Action_Eikonal_DiskBased();
		action.model = model;
		action.numThreads = 1;
		action.iterations = 1;
		assertTrue(action.run2(QUIET));
	}

	/**
	 * Two shots into three receivers on flat ground, picks those of a 2000 m/s ground, and a
	 * model of 1000 m/s over it.
	 */
	TomoModel slowModelUnderPicks() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");

		DataTable shots = project.getShotTable(), receivers = project.getReceiverTable();
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		for (long row = 0; row < picks.getRowCount(); row++) {
			int s = project.getShotFilter().getRow(picks.getInt(row, picks.getColumnIndex("ShotID")));
			int r = project.getReceiverFilter().getRow(picks.getInt(row, picks.getColumnIndex("ReceiverID")));
			double offset = shots.getDouble(s, shots.getColumnIndex("Easting")) - receivers.getDouble(r, receivers.getColumnIndex("Easting"));
			picks.setFloat(row, pick, (float) (offset / 2.0));
		}

		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		model.save("eikonal");
		return model;
	}

	/** After the update the model is faster, and every shot and receiver has its residual. */
	static void assertSpedUp(TomoModel model) {
		model.computeTravelTime(1000, 500, 0, 100, 500, 0);
		assertTrue(model.travelTime < 900, "time along the surface " + model.travelTime);
		assertTrue(model.travelTime > 450, "time along the surface " + model.travelTime);
		assertEquals(2, model.shotResiduals.values().size());
		assertEquals(3, model.receiverResiduals.values().size());
		assertTrue(model.shotResiduals.values().get(0).delay > 0, "model times are still later than the picks");
	}


	/** Two threads, as the window's button runs it; each pass but the last speeds the whole model up by its damping factor. */
	@Test
	void diskBasedUpdate() throws Exception {
		Action_Eikonal_DiskBased action = new Action_Eikonal_DiskBased();
		action.model = slowModelUnderPicks();
		action.numThreads = 2;
		action.iterations = 3;
		assertTrue(action.run2(QUIET));
		assertSpedUp(action.model);
		// the dampings of passes 1 and 2 speed up even the deepest level, which the picks of a faster ground never slow
		double damped = 1000 * (1.015 - 0.014 / 3) * (1.015 - 2 * 0.014 / 3);
		assertTrue(1000 / new TomoModel("eikonal").getNodeValues()[5][0][2] > damped);
	}

	/** Levels 50 m apart under nodes 100 m apart: the rays that dive through the 50 m level update it, not the damping alone. */
	@Test
	void updateReachesLevelsCloserThanTheNodes() throws Exception {
		slowModelUnderPicks();
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 50.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 3000);
		updateOnce(model);
		// the one update pass damps every node by 1.015 - 0.014 / 2
		assertNotEquals(1500 * 1.008, 1000 / new TomoModel("eikonal").getNodeValues()[5][0][1], 0.5);
	}

	@Test
	void threadModelDiskUpdate() throws Exception {
		Action_Eikonal3D_NewThreadModel_Disk action = new Action_Eikonal3D_NewThreadModel_Disk();
		action.model = slowModelUnderPicks();
		action.iterations = 3;
		assertTrue(action.run2(QUIET));
		assertSpedUp(action.model);
	}

	@Test
	void threadModelUpdate() throws Exception {
		Action_Eikonal3D_NewThreadModel action = new Action_Eikonal3D_NewThreadModel();
		action.model = slowModelUnderPicks();
		action.threadCount = 1;
		action.iterations = 3;
		assertTrue(action.run2(QUIET));
		assertSpedUp(action.model);
	}

	/** The single-model update no window starts (a public call). */
	@Test
	void singleModelUpdate() throws Exception {
		Action_Eikonal3D action = new Action_Eikonal3D();
		action.model = slowModelUnderPicks();
		action.iterations = 3;
		assertTrue(action.run2(QUIET));
		assertSpedUp(action.model);
	}

	/** On 400 m nodes all of shot 1's rays (700 to 900 m) go straight: its residual is their own time less the pick. */
	@Test
	void straightRaysGiveTheirOwnResiduals() throws Exception {
		slowModelUnderPicks();
		for (boolean threads : new boolean[] { true, false }) {
			TomoModel model = new TomoModel(0.0, 200.0, 400.0, 100.0, false, false, 1500.0);
			model.setLinearVelocity(1000, 1000);
			model.save("eikonal");
			if (threads) {
				Action_Eikonal3D_NewThreadModel action = new Action_Eikonal3D_NewThreadModel();
				action.model = model;
				action.threadCount = 1;
				action.iterations = 1;
				assertTrue(action.run2(QUIET));
			} else {
				Action_Eikonal3D action = new Action_Eikonal3D();
				action.model = model;
				action.iterations = 1;
				assertTrue(action.run2(QUIET));
			}
			// the 1000 m/s model's times are twice the picks of 2000 m/s: the residual is their mean, 400 ms, give or take the model's small moves
			assertEquals(400, model.shotResiduals.get(1000).delay, 50);
		}
	}

	/** 20 node columns 100 m apart along the line, each a trace of 1000 m/s from 10 m down to -200 m. */
	@Test
	void velocityExportWritesOneTracePerNodeColumn() throws Exception {
		RefractionProject.getInstance().setTomoModel(slowModelUnderPicks());
		Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
		action.writeVelocityTraces = true;
		action.datum = 10;
		action.bottomDatum = -200;
		action.sampleInterval = 10;
		action.outputFileName = home.resolve("velocity.sgy").toString();
		assertTrue(action.run2(QUIET));

		java.nio.ByteBuffer file = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(home.resolve("velocity.sgy")));
		assertEquals(3600 + 20 * (240 + 4 * 22), file.capacity());
		assertEquals(1000f, file.getFloat(3600 + 240), 1e-3);
		assertEquals(1000f, file.getFloat(3600 + 240 + 4 * 21), 1e-3);
	}

	/** The project grid export: one trace for each inline and crossline of the grid, the last crossline included. */
	@Test
	void projectGridExportWritesEveryGridNode() throws Exception {
		RefractionProject.getInstance().setTomoModel(slowModelUnderPicks());
		com.BrasaLin.grid2.Grid3D grid = RefractionProject.getInstance().newGrid3D();
		Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
		action.useInlineCrossline = true;
		action.writeVelocityTraces = true;
		action.datum = 10;
		action.bottomDatum = -200;
		action.sampleInterval = 10;
		action.outputFileName = home.resolve("grid.sgy").toString();
		assertTrue(action.run2(QUIET));

		java.nio.ByteBuffer file = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(home.resolve("grid.sgy")));
		assertEquals(3600 + grid.getInlineCount() * grid.getCrosslineCount() * (240 + 4 * 22), file.capacity());
		assertEquals(1000f, file.getFloat(3600 + 240), 1e-3);
	}

	/** Rays shorter than five cells go straight, and count once in each node they pass, as the traced ones. */
	@Test
	void shortRaysCountOnceInEachNode() throws Exception {
		slowModelUnderPicks();
		TomoModel model = new TomoModel(0.0, 200.0, 200.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		updateOnce(model);
		// a node between the receivers and shot 1 lies under all six rays, shot 1's three (700 to 900 m) straight
		assertEquals(6f, model.getNodeHits()[3][0][0]);
	}

	/** The node counts export: how many rays crossed each node, not their length in metres. */
	@Test
	void countsExportGivesRayCountsPerNode() throws Exception {
		Action_Eikonal_DiskBased update = new Action_Eikonal_DiskBased();
		update.model = slowModelUnderPicks();
		update.numThreads = 1;
		update.iterations = 3;
		assertTrue(update.run2(QUIET));
		RefractionProject.getInstance().setTomoModel(update.model);
		Action_Eikonal3D_ExportSegy action = new Action_Eikonal3D_ExportSegy();
		action.writeModelTraces = true;
		action.datum = 0;
		action.bottomDatum = 0;
		action.sampleInterval = 10;
		action.outputFileName = home.resolve("counts.sgy").toString();
		assertTrue(action.run2(QUIET));

		java.nio.ByteBuffer file = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(home.resolve("counts.sgy")));
		// three updates: a column between the receivers and shot 1 lies under all six rays, one beyond shot 1 under shot 2's three
		assertEquals(18f, file.getFloat(3600 + 5 * (240 + 4) + 240), 1e-4);
		assertEquals(9f, file.getFloat(3600 + 15 * (240 + 4) + 240), 1e-4);
	}
}
