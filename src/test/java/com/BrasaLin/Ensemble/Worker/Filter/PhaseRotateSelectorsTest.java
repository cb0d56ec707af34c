/*
 * Rotates three identical sine traces by 180° with one range selector on the Trace header Error,
 * and checks sample 10 to see which traces were negated. A second run with a shifted range shows
 * that flags from the first run are cleared and that earlier rotations stay in the data.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import org.junit.jupiter.api.Test;

/** The phase rotation worker with a range selector: only the traces whose header lies in the range are rotated. */
class PhaseRotateSelectorsTest {

	@Test
	void rotatesOnlyTheTracesTheSelectorFlags() throws Exception {
		DataSet set = new DataSet();
		int error = set.getHeader().addColumn("Trace", "Error", DataType.Double);
		for (int i = 0; i < 3; i++) {
			float[] s = new float[512];
			// Eight whole cycles over 512 samples; a 180° rotation of a sine is its negative.
			for (int k = 0; k < s.length; k++) s[k] = (float) Math.sin(2 * Math.PI * 8 * k / 512);
			Trace t = set.addTrace();
			t.setSamples(s, s.length);
			// Error is 0, 10 and 20, so only trace 1 lies in the range 5 to 15.
			t.getHeader().setDouble(error, 10 * i);
		}
		EnsembleWorker_PhaseRotate worker = new EnsembleWorker_PhaseRotate();
		worker.m_useTraceSelectors = true;
		worker.m_settings.setDouble("Phase", 180.0);
		ParamFile selector = worker.m_settings.getSection("TraceFlagger1");
		selector.setBoolean("On", true);
		selector.setString("Table", "Trace");
		selector.setString("Column", "Error");
		selector.setDouble("Minimum", 5);
		selector.setDouble("Maximum", 15);
		worker.process(set);

		float before = (float) Math.sin(2 * Math.PI * 8 * 10 / 512);
		assertEquals(before, set.getTrace(0).getData().getSamples()[10], 1e-3);
		assertEquals(-before, set.getTrace(1).getData().getSamples()[10], 1e-3);
		assertEquals(before, set.getTrace(2).getData().getSamples()[10], 1e-3);

		// A second run starts from cleared flags: the trace flagged before is left alone.
		selector.setDouble("Minimum", 15);
		selector.setDouble("Maximum", 25);
		worker.process(set);
		assertEquals(-before, set.getTrace(1).getData().getSamples()[10], 1e-3);
		assertEquals(-before, set.getTrace(2).getData().getSamples()[10], 1e-3);
	}
}
