/*
 * Checks how the synthetic NMO panel turns the text of its velocity and time fields into the V and
 * T0 parameters when either field fires its action.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The worker's fields are read with their defaults and bounds when the user presses Enter. */
class EnsembleWorker_SyntheticNMOTest {

	@Test
	void textThatIsNoNumberGivesTheDefaultAndANumberOutOfRangeIsHeldAtItsBound() throws Exception {
		EnsembleWorker_SyntheticNMO worker = new EnsembleWorker_SyntheticNMO();
		worker.buildPanel();

		worker.velocityField.setText("fast");
		worker.timeField.setText(" 25000 ");
		// One action stores both fields. "fast" is no number, so V gets its default 2000. " 25000
		// " is read with its spaces trimmed and held at the T0 bound, 10000.
		worker.timeField.postActionEvent();
		assertEquals(2000.0, worker.parameters.getDouble("V", -1.0));
		assertEquals(10000.0, worker.parameters.getDouble("T0", -1.0));

		worker.velocityField.setText("50");
		worker.timeField.setText("750.5");
		// Fired from the velocity field this time: 50 is held at the lower V bound, 100, and 750.5
		// keeps its fraction.
		worker.velocityField.postActionEvent();
		assertEquals(100.0, worker.parameters.getDouble("V", -1.0));
		assertEquals(750.5, worker.parameters.getDouble("T0", -1.0));
	}
}
