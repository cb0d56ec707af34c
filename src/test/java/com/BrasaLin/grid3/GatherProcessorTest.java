/*
 * Checks that a gather reads amplitudes between samples by linear interpolation and gives zero
 * outside the trace. It also checks that stacking identical flat traces keeps their amplitude and
 * gives no NaN or infinite samples.
 */
package com.BrasaLin.grid3;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Amplitudes of a gather trace read between samples, as the NMO stack reads them. */
class GatherProcessorTest {

	@Test
	void amplitudesAreInterpolatedBetweenSamplesAndZeroOutsideTheTrace() throws Exception {
		GatherProcessor.Gather gather = new GatherProcessor.Gather();
		// The expected values read the two numbers as a start time of 100 and a 4 ms interval, so
		// sample k sits at time 100 + 4k and 104 falls exactly on sample 1.
		gather.setSamples(new float[] {0, 10, -10, 4}, 100, 4);

		assertEquals(10f, gather.amplitudeAt(104), 1e-6);
		// 101 is a quarter of the way from sample 0 (0) to sample 1 (10), giving 2.5; 107 is three
		// quarters of the way from 10 to -10, giving -5.
		assertEquals(2.5f, gather.amplitudeAt(101), 1e-6);
		assertEquals(-5f, gather.amplitudeAt(107), 1e-6);
		assertEquals(0f, gather.amplitudeAt(99), 0);
		// from the last sample on, the trace counts as padded
		assertEquals(0f, gather.amplitudeAt(112), 0);
	}

	@Test
	void stackOfEqualTracesKeepsTheirAmplitudeAndStaysFinite() throws Exception {
		DataSet gather = new DataSet();
		int offsetKey = gather.getHeaderTable().addColumn("Trace", "Offset", DataType.Double);
		for (double offset : new double[] {0, 100, 200}) {
			Trace trace = gather.addTrace();
			trace.getHeader().setDouble(offsetKey, offset);
			float[] samples = new float[40];
			Arrays.fill(samples, 1f);
			trace.getData().setSamples(samples, samples.length);
			trace.getData().setSampleInterval(4f);
		}
		float[] velocity = new float[40];
		Arrays.fill(velocity, 2000f);

		// All three traces are constant ones at 4 ms, and the velocity is a constant 2000 m/s, so
		// any sample that traces reach should average to exactly one.
		float[] stack = new GatherProcessor().stackTraces(gather, velocity, 0f, 4f, 30, 0, 1000);

		// at 80 ms the traces that add there average to one
		assertEquals(1f, stack[20], 1e-6);
		// A failure here prints the whole stack, which shows where a non-finite sample appeared.
		for (float sample : stack)
			assertTrue(Float.isFinite(sample), Arrays.toString(stack));
	}
}
