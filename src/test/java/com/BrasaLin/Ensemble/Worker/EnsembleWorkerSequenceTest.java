package com.BrasaLin.Ensemble.Worker;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;

import org.junit.jupiter.api.Test;

/** An interactive processing sequence, as the display windows build it, run over an ensemble. */
class EnsembleWorkerSequenceTest {

	@Test
	void sequenceRunsItsWorkerOverTheEnsemble() throws Exception {
		EnsembleSource loaded = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		loaded.addWorker(new EnsembleWorker_RMS());

		DataSet ensemble = new DataSet();
		for (int i = 0; i < 2; i++) {
			float[] s = new float[200];
			for (int k = 0; k < s.length; k++) s[k] = (float) ((i + 3) * Math.sin(k * 0.2));
			Trace t = ensemble.addTrace();
			t.setSamples(s, s.length);
			t.setSampleInterval(2f);
		}
		ensemble.getTrace(1).killed = true;
		DataSet out = loaded.process(ensemble);

		// Live traces come out balanced to unit root mean square; dead ones are left alone.
		assertEquals(1.0, out.getTrace(0).getRms(0), 1e-4);
		assertEquals(4.0 / Math.sqrt(2), out.getTrace(1).getRms(0), 0.05);
	}
}
