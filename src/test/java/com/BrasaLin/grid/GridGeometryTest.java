/*
 * Feeds exact affine inline/crossline-to-coordinate samples into GridGeometry's least-squares fit,
 * then checks the corners it derives. Because the data has no noise, the fit must reproduce the
 * plane to 1e-6.
 */
package com.BrasaLin.grid;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The survey grid's least-squares fit of coordinates against inline and crossline numbers. */
class GridGeometryTest {

	@Test
	void fitRecoversTheCornersOfAnAffineGrid() {
		GridGeometry grid = new GridGeometry();
		grid.reset(12);
		for (int inline = 10; inline <= 13; inline++)
			for (int crossline = 100; crossline <= 102; crossline++)
				grid.accumulate(inline, crossline, 1000 + 25.0 * inline + 5.0 * crossline, 2000 - 3.0 * inline + 30.0 * crossline);
		grid.computeFit();

		// Corner 2 is the maximum inline and crossline.
		assertEquals(13, grid.getInline(2));
		assertEquals(102, grid.getCrossline(2));
		assertEquals(1000 + 25.0 * 13 + 5.0 * 102, grid.getX(2), 1e-6);
		assertEquals(2000 - 3.0 * 13 + 30.0 * 102, grid.getY(2), 1e-6);
		// Corner 0 is the minimum inline 10 and crossline 100: 1000 + 250 + 500 = 1750.
		assertEquals(1000 + 25.0 * 10 + 5.0 * 100, grid.getX(0), 1e-6);
	}
}
