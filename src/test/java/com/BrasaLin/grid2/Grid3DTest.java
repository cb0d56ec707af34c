/*
 * Lays Grid3D value grids on survey Grid objects sized by addPoint. The tests cover node lookup on
 * a rotated grid, damping during smoothing, committing to the loading file, an inline step of 2,
 * and a plane fit that cannot be solved. Each grid is built from a survey grid, or loaded from a
 * file it was saved to, before its values array is written or read.
 */
package com.BrasaLin.grid2;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.grid.Grid;

import org.junit.jupiter.api.Test;

/** A value grid laid on a rotated survey grid that was sized from station positions. */
class Grid3DTest {

	@Test
	void nodesOfARotatedGridAreFoundAgainFromTheirCoordinates() throws Exception {
		Grid survey = new Grid();
		survey.setOrigin(1000, 2000);
		survey.setAngle(Math.PI / 6);
		survey.setCellSize(25, 50);
		survey.clear();
		// two stations, 4 inlines and 2 crosslines apart along the rotated axes
		double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		// In local axes the points lie at (25, 50) and (125, 150). With cells of 25 by 50 m that
		// is inline 1, crossline 1 and inline 5, crossline 3, matching the range checked below.
		survey.addPoint(1000 + c * 25 - s * 50, 2000 + s * 25 + c * 50, 0);
		survey.addPoint(1000 + c * 125 - s * 150, 2000 + s * 125 + c * 150, 0);

		Grid3D values = new Grid3D(survey);
		assertEquals(1, values.getInlineMin());
		assertEquals(5, values.getInlineMax());
		assertEquals(1, values.getCrosslineMin());
		assertEquals(3, values.getCrosslineMax());
		float[][] v = values.getValues();
		for (int row = 0; row < v.length; row++)
			for (int col = 0; col < v[row].length; col++)
				v[row][col] = 100 * row + col;

		// every node is read back at its own coordinates, also a little off the node
		for (int row = 0; row < v.length; row++)
			for (int col = 0; col < v[row].length; col++) {
				double x = values.getXCoordinate(row, col), y = values.getYCoordinate(row, col);
				// 5 m is under half of either cell size. The zero tolerance shows that valueAt
				// returns the nearest node's value there, without blending in its neighbours.
				assertEquals(100 * row + col, values.valueAt(x + 5, y - 5), 0);
			}
	}

	@Test
	void dampingHoldsANodeNearerItsOwnValueWhenSmoothed() throws Exception {
		Grid survey = new Grid();
		survey.setCellSize(10, 10);
		survey.clear();
		survey.addPoint(0, 0, 0);
		survey.addPoint(40, 40, 0);
		// A 0 to 40 m extent with 10 m cells gives 5 by 5 nodes, and [2][2] is the centre, so a
		// radius-2 window reaches all of it.
		Grid3D plain = new Grid3D(survey), damped = new Grid3D(survey);
		plain.getValues()[2][2] = 100;
		damped.getValues()[2][2] = 100;
		damped.setDamping(30);
		plain.smooth(2);
		damped.smooth(2);
		// the weights of a radius-2 window sum to about 11, so 30 more on the node keeps most of its value
		assertTrue(plain.getValues()[2][2] < 15, "" + plain.getValues()[2][2]);
		assertTrue(damped.getValues()[2][2] > 70, "" + damped.getValues()[2][2]);
		// The neighbour still receives part of the spike, but less than without damping, because
		// the damped centre node gives away less of its value.
		assertTrue(damped.getValues()[1][2] > 0 && damped.getValues()[1][2] < plain.getValues()[1][2]);
	}

	@Test
	void commitWritesTheGridBackWhereItWasLoadedFrom(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		Grid survey = new Grid();
		survey.setCellSize(10, 10);
		survey.clear();
		survey.addPoint(0, 0, 0);
		survey.addPoint(30, 20, 0);
		String path = dir.resolve("values" + Grid3D.EXTENSION).toString();
		// The grid of zeros is saved first so there is a file to load from; 30 by 20 m with 10 m
		// cells gives 4 by 3 nodes.
		new Grid3D(survey).save(path);

		Grid3D loaded = new Grid3D(path);
		loaded.fill(7);
		loaded.commit();
		float[][] v = new Grid3D(path).getValues();
		assertEquals(4, v.length);
		// v[3][2] is the last node, so the whole filled grid reached the file through commit.
		assertEquals(7f, v[3][2]);
	}

	@Test
	void aGridWithAnInlineStepOfTwoHasOneRowPerStep() throws Exception {
		Grid survey = new Grid();
		// With a step of 2, 40 m in 10 m cells numbers the inlines 0 to 8, but only 5 rows are
		// stored. Row 4 then lies at x = 40.
		survey.inlineStep = 2;
		survey.setCellSize(10, 10);
		survey.clear();
		survey.addPoint(0, 0, 0);
		survey.addPoint(40, 20, 0);
		assertEquals(8, survey.getInlineMax());
		Grid3D values = new Grid3D(survey);
		assertEquals(5, values.getValues().length);
		assertEquals(40, values.getXCoordinate(4, 0), 1e-9);
	}

	@Test
	void planeFitWithEqualValuesEverywhereFailsInsteadOfFillingForever() throws Exception {
		Grid survey = new Grid();
		survey.setCellSize(10, 10);
		survey.clear();
		survey.addPoint(0, 0, 0);
		survey.addPoint(20, 20, 0);
		Grid3D grid = new Grid3D(survey);
		grid.allocateRegressionArrays();
		// six picks at one offset give every node a singular fit
		for (int i = 0; i < 6; i++) grid.addRegressionSample(1, 1, 5, 1500, 750 + i, 1);
		// Preemptive timeout: if fitPlanes loops instead of throwing, the test fails after 10 s
		// rather than hanging the run.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(Exception.class, () -> grid.fitPlanes(1.0, false)));
	}
}
