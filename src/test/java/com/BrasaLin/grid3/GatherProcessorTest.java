package com.BrasaLin.grid3;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Amplitudes of a gather trace read between samples, as the NMO stack reads them. */
class GatherProcessorTest {

	@Test
	void amplitudesAreInterpolatedBetweenSamplesAndZeroOutsideTheTrace() throws Exception {
		GatherProcessor.Gather gather = new GatherProcessor.Gather();
		gather.setSamples(new float[] {0, 10, -10, 4}, 100, 4);

		assertEquals(10f, gather.amplitudeAt(104), 1e-6);
		assertEquals(2.5f, gather.amplitudeAt(101), 1e-6);
		assertEquals(-5f, gather.amplitudeAt(107), 1e-6);
		assertEquals(0f, gather.amplitudeAt(99), 0);
		// from the last sample on, the trace counts as padded
		assertEquals(0f, gather.amplitudeAt(112), 0);
	}
}
