package com.BrasaLin.Ensemble.Worker.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The synthetic line's weathering: its maximum V0 before 5000 m, its minimum V0 across the wavelength after the ramp. */
class EnsembleWorker_Simple2DSyntheticTest {

	@Test
	void weatheringIsFastAtTheLinesStartAndSlowAcrossTheWavelength() throws Exception {
		EnsembleWorker_Simple2DSynthetic worker = new EnsembleWorker_Simple2DSynthetic();
		worker.buildPanel();
		worker.minV0Field.setText("1000");
		worker.maxV0Field.setText("1250");
		worker.thicknessField.setText("50");
		assertTrue(worker.prepare());
		// shot-list stations every 50 m: at 0 m and at 10000 m, on the plateau from 6000 m
		assertEquals(1250, worker.shots.get(0).velocity, 1e-9);
		assertEquals(40, worker.shots.get(0).time, 1e-9);
		assertEquals(1000, worker.shots.get(200).velocity, 1e-9);
		assertEquals(50, worker.shots.get(200).time, 1e-9);
		// receiver-list stations from 25 m
		assertEquals(1250, worker.receivers.get(0).velocity, 1e-9);
		assertEquals(1000, worker.receivers.get(200).velocity, 1e-9);
	}
}
