/*
 * Both tests build a model from two picks, solve the delay-time model, then trace travel times.
 * One checks each traced time against minTravelTime at the same distance; the other checks that
 * results are still produced with debug off.
 */
package com.BrasaLin.velocity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Travel times traced through the model's velocity grid. */
class DelayTimeModelTest {

	@Test
	void travelTimesInTwoLayersFollowTheDirectAndHeadWaves() {
		DelayTimeModel model = new DelayTimeModel();
		// 1000 m/s to the crossover at 150 m, then 3000 m/s.
		model.addPick(150, 150);
		// 300 m beyond the crossover arrives 100 later, which gives the 3000 m/s second layer.
		model.addPick(450, 250);
		model.computeDelayTimeModel();
		assertTrue(model.isModelValid(), model.getMessage());
		model.computeTravelTimes();

		assertTrue(model.travelTimesValid);
		for (int i = 0; i < model.travelTimes.length; i++) {
			double expected = model.minTravelTime(model.travelDistances[i]);
			// The tolerance is 1% of the expected time.
			assertEquals(expected, model.travelTimes[i], 0.01 * expected);
		}
	}

	@Test
	void travelTimesAreComputedWithTheConsoleOutputOff() {
		DelayTimeModel model = new DelayTimeModel();
		model.debug = false;
		model.addPick(150, 150);
		model.addPick(450, 250);
		model.computeDelayTimeModel();
		model.computeTravelTimes();

		assertTrue(model.travelTimesValid);
	}
}
