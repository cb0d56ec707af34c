/*
 * Filters a sine at about 23.8 Hz, inside the pass band, and checks that mid-trace samples come
 * out within 1e-3 of the input, with no change in amplitude or phase.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import org.junit.jupiter.api.Test;

/** The bandpass filter worker with its default 5-10-35-45 Hz corners and 21 taps. */
class BandpassFilterTest {

	@Test
	void passesASineInsideTheBandAtItsOwnAmplitude() throws Exception {
		// 4 ms samples: 2000 / (4 * 21) Hz, about 24 Hz, is one of the frequencies the kernel samples
		double hz = 2000.0 / (4 * 21);
		float[] s = new float[256];
		for (int k = 0; k < s.length; k++) s[k] = (float) Math.sin(2 * Math.PI * hz * k * 0.004);
		DataSet set = new DataSet();
		Trace t = set.addTrace();
		t.setSamples(s, s.length);
		t.setSampleInterval(4);
		new EnsembleWorker_Bandpass().process(set);
		// Only samples 100 to 109 are checked, well inside the 256-sample trace, away from both
		// ends where the kernel runs out of samples.
		for (int k = 100; k < 110; k++)
			assertEquals(s[k], set.getTrace(0).getData().getSamples()[k], 1e-3);
	}
}
