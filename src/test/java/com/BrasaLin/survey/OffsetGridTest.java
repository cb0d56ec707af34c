/*
 * Feeds three first breaks that lie on one straight time-offset line into a single offset bin. It
 * then checks the fitted value at mid-bin and the zero returned far from any fitted bin.
 */
package com.BrasaLin.survey;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** First-break trends fitted per offset bin and blended between cells. */
class OffsetGridTest {

	@Test
	void fitsTheLineThroughTheFirstBreaksOfABin() throws Exception {
		OffsetGrid grid = new OffsetGrid(5000, 30000, 1000);
		// t = 100 + offset / 2 within the bin 2000..3000
		for (double offset : new double[] {2100, 2400, 2800})
			grid.addValue(10, 20, offset, 100 + offset / 2, true);

		// The line gives 100 + 2500 / 2 = 1350 at offset 2500.
		assertEquals(1350.0, grid.weightedAverage(0, 0, 2500f, true), 1e-3);
		// No bin within four bins of 9500 has a fit.
		assertEquals(0.0, grid.weightedAverage(0, 0, 9500f, true), 0.0);
	}
}
