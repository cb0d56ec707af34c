/*
 * Filters a trace that is the sum of two sines and checks that only the lower sine remains. Both
 * sines complete whole cycles over the 512 samples, so each falls exactly on one frequency bin,
 * and the 1e-3 tolerance can hold at every sample.
 */
package com.BrasaLin.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import org.junit.jupiter.api.Test;

/** The low-pass filter of the stack and picking views, on the spectrum of known sines. */
class FilterDesignerTest {

	@Test
	void passesTheSineBelowTheBandAndRemovesTheOneAbove() {
		// 512 samples at 2 ms: bins 5 (4.9 Hz) and 128 (125 Hz) of the transform.
		int n = 512;
		float dt = 2.0f;
		float[] low = new float[n], mixed = new float[n];
		for (int k = 0; k < n; k++) {
			low[k] = (float) Math.sin(2 * Math.PI * 5 * k / n);
			mixed[k] = low[k] + (float) Math.sin(2 * Math.PI * 128 * k / n);
		}
		DataSet ds = new DataSet();
		Trace t = ds.addTrace();
		t.setSamples(mixed, n);
		t.setSampleInterval(dt);

		FilterDesigner filter = new FilterDesigner();
		// The 20 to 25 Hz band lies between 4.9 Hz and 125 Hz, so one sine is far below it and the
		// other far above.
		filter.setBand(20, 25);
		filter.apply(ds);

		float[] out = ds.getTrace(0).getData().getSamples(null);
		for (int k = 0; k < n; k++) assertEquals(low[k], out[k], 1e-3);
	}
}
