/*
 * Builds a one-crossline tomography grid over a 100 m flat line and checks travel times and
 * straight and bent ray updates. It also covers damping and smoothing, saving and reopening,
 * statics, profiles, sampling, filling of empty cells and stacked section spacing. Slowness is
 * indexed [inline][crossline][depth level]. As the expected numbers show, it is in ms per metre,
 * so 1000 m/s is 1 and 2000 m/s is 0.5.
 */
package com.BrasaLin.survey.tomo.vns;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.TomoModel;
import com.BrasaLin.survey.tomo.fill.ModelColumn;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A tomography grid over a 100 m line of flat ground at elevation 100, nodes 10 m apart. */
class ModelGridTest {

	static ModelGrid line(float[] depths) {
		ModelGrid grid = new ModelGrid();
		// With nodes 10 m apart along the 0..100 line, the grid gets 11 inline nodes and a single
		// crossline.
		grid.build(0.0, 10.0, depths, new double[] { 0, 100 }, new double[] { 0, 0 }, new double[] { 100, 100 });
		return grid;
	}

	@Test
	void straightRayUpdateMakesTheCellsFitThePick() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		assertEquals(11, grid.getInlineCount());
		assertEquals(1, grid.getCrosslineCount());
		// Velocity rises linearly from 1000 at the top level to 3000 at the 20 m level. The 10 m
		// level is therefore 2000 m/s, which is 0.5 ms/m.
		grid.setLinearVelocity(1000, 3000);
		assertEquals(0.5f, grid.slowness[5][0][1], 1e-6);

		// A straight 100 m surface ray at 1000 m/s takes 100 ms. Updating toward a 50 ms pick
		// halves the slowness the ray crossed, so the top level becomes 0.5 while the 20 m level
		// keeps 1/3.
		grid.computeTravelTime(0, 0, 100, 100, 0, 100);
		assertEquals(100.0, grid.travelTime, 1e-6);
		grid.updateStraightRay(50f, 1f);
		grid.applyUpdate(100f);
		grid.computeTravelTime(0, 0, 100, 100, 0, 100);
		assertEquals(50.0, grid.travelTime, 1e-4);
		assertEquals(0.5f, grid.slowness[3][0][0], 1e-6);
		assertEquals(1000f / 3000f, grid.slowness[3][0][2], 1e-6);
	}

	@Test
	void horizontalRayIsFasterByEpsilon() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(1000, 1000);
		// An isotropic 100 m horizontal ray would take 100 ms, and the expected time is 10%
		// faster, 100 / 1.1 ms.
		grid.setAnisotropy(0.2, 0.1);
		grid.computeTravelTime(0, 0, 100, 100, 0, 100);
		assertEquals(100.0 / 1.1, grid.travelTime, 1e-4);
		// This ray runs vertically from elevation 100 to 80, 20 m at 1000 m/s, and the anisotropy
		// leaves its 20 ms unchanged.
		grid.computeTravelTime(50, 0, 100, 50, 0, 80);
		assertEquals(20.0, grid.travelTime, 1e-4);
	}

	@Test
	void updateStopsAtTheGivenDepth() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(1000, 1000);
		grid.computeTravelTime(0, 0, 80, 100, 0, 80);
		grid.updateStraightRay(50f, 1f);
		assertEquals(20f, grid.getMaxReflector());
		// The ray ends 20 m down, so the deepest reflector is 20. Applying with a 10 m limit
		// leaves the 20 m level at its starting slowness of 1.
		grid.applyUpdate(10f);
		assertEquals(1f, grid.slowness[5][0][2], 1e-6);
	}

	@Test
	void sectionSolvesFirstArrivalBelowTheGround() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(2000, 2000);
		ModelColumn section = grid.createGrid();
		grid.setupGrid(section, 0, 0, 100, 0);
		section.setSourceElevation(100f);
		// At 2000 m/s a 100 m surface path takes 50 ms, and the solved path stays at the ground,
		// so maxDepth is 0.
		section.solveReceiver(100.0, 0f);
		assertEquals(50.0, section.travelTime, 1e-6);
		assertEquals(0.0, section.maxDepth, 1e-6);
	}

	@Test
	void bentRayUpdateSpeedsUpTheNodesItCrosses() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(2000, 2000);
		ModelColumn section = grid.createGrid();
		grid.setupGrid(section, 0, 0, 100, 0);
		section.setSourceElevation(100f);
		section.solveReceiver(100.0, 0f);
		// After updating toward a 40 ms pick and re-solving, the time lands at 40.5 ms, near the
		// pick but not on it.
		grid.updateAlongRay(section, 40f, 1f, 0, 1f);
		grid.applyUpdate(100f);
		grid.setupGrid(section, 0, 0, 100, 0);
		section.setSourceElevation(100f);
		section.solveReceiver(100.0, 0f);
		assertEquals(40.5, section.travelTime, 1e-4);
	}

	@Test
	void mergedUpdateIsDampedAndKeepsVelocityFromFallingWithDepth() throws Exception {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(1000, 1000);
		// The ray update is made on a duplicate and merged back, and damping is set to 50 percent
		// before smoothing. The expected 0.75 lies half way between the starting 1 and 0.5, while
		// the node at inline 10, 10 m deep, keeps 1.
		ModelGrid copy = grid.duplicate();
		ModelColumn section = copy.createGrid();
		copy.setupGrid(section, 0, 0, 100, 0);
		section.setSourceElevation(100f);
		section.solveReceiver(100.0, 0f);
		copy.updateAlongRay(section, 50f, 1f, 0, 1f);
		grid.merge(copy);
		grid.dampingPercent = 50;
		grid.smoothUpdate(null, 0, 0.2, 0, 1.04f, 0.6f, 0f, 2, 1, 0f, true, false);
		grid.applyUpdates();
		assertEquals(0.75f, grid.getNodeValues()[5][0][0], 1e-4);
		assertEquals(0.75f, grid.getNodeValues()[5][0][1], 1e-4);
		assertEquals(1f, grid.getNodeValues()[10][0][1], 1e-4);
	}

	@Test
	void savedModelReopensAsATomoModelWhoseUpdatesAreLimited(@TempDir Path dir) throws Exception {
		RefractionProject.getInstance().load(dir.toString(), false);
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(1000, 1000);
		grid.save("flat");

		// TomoModel reopens by name the grid that save wrote into the project loaded from the temp
		// folder.
		TomoModel model = new TomoModel("flat");
		model.computeTravelTime(0, 0, 100, 100, 0, 100);
		model.updateStraightRay(50f, 1f);
		model.smoothModel(0, 0, 1.04f, 0.96f, 0.5f, 1, 0, 10f);
		model.applyUpdate(100f);
		model.computeTravelTime(0, 0, 100, 100, 0, 100);
		// 96 ms is 100 ms times the 0.96 passed to smoothModel. So despite the 50 ms pick,
		// slowness fell by no more than that factor.
		assertEquals(96.0, model.travelTime, 1e-3);
	}

	@Test
	void seismicModelStaticRunsThroughTheModelThenAtReplacementVelocity(@TempDir Path dir) throws Exception {
		RefractionProject.getInstance().load(dir.toString(), false);
		ModelGrid grid = line(new float[] { 0, 10, 20, 30 });
		grid.setLinearVelocity(2000, 2000);
		grid.save("fwi");

		com.BrasaLin.core.fwi.SeismicModel model = new com.BrasaLin.core.fwi.SeismicModel("fwi");
		model.computeStatic(50, 0, 100, 80, 50, 2500);
		// The expected 22 ms equals 20 m at the model's 2000 m/s (10 ms) plus 30 m at the 2500 m/s
		// replacement velocity (12 ms), taken negative.
		assertEquals(-22.0, model.computedStatic, 1e-6);
	}

	@Test
	void profileIsEmptyAboveTheGround() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(2000, 2000);
		com.BrasaLin.survey.tomography.vns.ProfileObject profile = grid.createProfile(1);
		grid.computeProfileObject(profile, 0, 0, 100, 0, true);
		// At elevation 100 the profile returns the model's 2000 m/s; at 110, above the ground, it
		// returns -1.
		assertEquals(2000.0, profile.velocityAt(50, 100), 1e-6);
		assertEquals(-1.0, profile.velocityAt(50, 110), 1e-6);
	}

	@Test
	void sampledTraceBlendsTheNeighbouringColumns() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		grid.setLinearVelocity(1000, 1000);
		// Inline 3 (x 30) gets 0.5 at 10 m. Sampling at x 35, half way to inline 4, blends it with
		// 1 to give 0.75, and the 10 m level below ground at 100 is reported as elevation 90.
		grid.slowness[3][0][1] = 0.5f;
		grid.sampleAt(35, 0, true, true, true, true);
		assertEquals(0.75f, grid.traceSlowness[1], 1e-6);
		assertEquals(90f, grid.traceDepths[1], 1e-6);
		grid.sampleAt(35, 0, false, false, true, false);
		assertEquals(1000f, grid.traceVelocity[1], 1e-3);
	}

	@Test
	void emptyCellsTakeTheCellAbove() {
		ModelGrid grid = line(new float[] { 0, 10, 20 });
		// Only inline 2 has a set cell. buildModel copies it down through the zero cells below it
		// to 20 m, while inline 3 stays 0.
		grid.slowness[2][0][0] = 0.4f;
		grid.buildModel();
		assertEquals(0.4f, grid.slowness[2][0][2]);
		assertEquals(0f, grid.slowness[3][0][1]);
	}

	@Test
	void sectionSpacingStacksThreeSections() {
		// The pairs (10, 20), (20, 40) and (50, 100) each add levels of that step over that
		// thickness: 0, 10 and 20, then 40 and 60, then 110 and 160.
		assertArrayEquals(new float[] { 0, 10, 20, 40, 60, 110, 160 }, ModelGrid.createSectionSpacing(10, 20, 20, 40, 50, 100));
	}
}
