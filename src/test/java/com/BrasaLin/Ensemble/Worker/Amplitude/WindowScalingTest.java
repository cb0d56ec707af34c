/*
 * Scales two traces of 200 samples at 4 ms, each all ones, with a 500 ms window, and checks that a
 * sample inside the first window keeps its value while a later one drops to the 0.2 floor.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import org.junit.jupiter.api.Test;

/** The window scaling worker on traces shorter than twice its window: every sample past the first window takes the 0.2 floor. */
class WindowScalingTest {

	@Test
	void tracesShorterThanTwoWindowsAreScaledToTheFloor() throws Exception {
		DataSet set = new DataSet();
		for (int i = 0; i < 2; i++) {
			float[] s = new float[200];
			java.util.Arrays.fill(s, 1f);
			Trace t = set.addTrace();
			t.setSamples(s, s.length);
			t.setSampleInterval(4f);
		}
		EnsembleWorker_WindowScaling worker = new EnsembleWorker_WindowScaling();
		// 500 ms at 4 ms per sample is 125 samples, so sample 100 falls in the first window and
		// sample 150 falls after it.
		worker.parameters.setDouble("Window", 500.0);
		worker.process(set);
		assertTrue(worker.success, worker.errorMessage);
		for (int i = 0; i < 2; i++) {
			assertEquals(1f, set.getTrace(i).getData().getSamples()[100], 1e-6);
			assertEquals(0.2f, set.getTrace(i).getData().getSamples()[150], 1e-6);
		}
	}
}
