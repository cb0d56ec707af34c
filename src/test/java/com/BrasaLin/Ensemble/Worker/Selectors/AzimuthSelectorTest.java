/*
 * Runs the azimuth selector alone in a processing sequence over four traces. It checks which
 * traces survive, in what order, and that the ensemble passed in keeps all of its traces.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.processing.EnsembleSource;

import org.junit.jupiter.api.Test;

/** The azimuth selector in a processing sequence keeps the traces whose azimuth lies in its arc or, symmetric, the opposite one. */
class AzimuthSelectorTest {

	@Test
	void keepsTracesInTheArcAndItsMirror() throws Exception {
		DataSet ensemble = new DataSet();
		int azimuth = ensemble.getHeader().addColumn("Trace", "Azimuth", DataType.Double);
		// As radians, 0.1 and 0.1+π lie about 6° from 0° and from 180°. 1.0 and 2.0 (about 57° and
		// 115°) lie outside a 45° arc at 0° and outside its mirror, so two of the four are
		// expected to survive.
		for (double a : new double[] { 0.1, 1.0, 0.1 + Math.PI, 2.0 })
			ensemble.addTrace().getHeader().setDouble(azimuth, a);

		EnsembleWorker_AzimuthSelector selector = new EnsembleWorker_AzimuthSelector();
		selector.parameters.setDouble("Angle", 0);
		selector.parameters.setDouble("Width", 45);
		// The symmetry flag is what lets the trace near 180° through as well as the one near 0°.
		selector.parameters.setBoolean("m_chkSymmetry", true);
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(selector);
		DataSet out = sequence.process(ensemble);

		assertEquals(2, out.getTraceCount());
		// The kept traces keep their input order; the column index is looked up in the output's
		// own header.
		assertEquals(0.1, out.getTrace(0).getHeader().getDouble(out.getHeader().getColumnIndex("Trace", "Azimuth")), 1e-9);
		assertEquals(0.1 + Math.PI, out.getTrace(1).getHeader().getDouble(out.getHeader().getColumnIndex("Trace", "Azimuth")), 1e-9);
		// The selector filters a copy: the ensemble it was given keeps all its traces.
		assertEquals(4, ensemble.getTraceCount());
	}
}
