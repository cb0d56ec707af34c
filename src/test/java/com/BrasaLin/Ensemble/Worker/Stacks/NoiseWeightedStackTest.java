/*
 * Runs the brute stack and the receiver-line mixer, each with noise weighting on, over five
 * identical traces of one receiver line. It checks that a sample in the part at 1 is still 1 on
 * every trace. Each worker gets a freshly built line, so the first run cannot change the second's
 * input. Since the traces are alike, weights that sum to one give back 1, while a plain sum of
 * five would give 5.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;

import org.junit.jupiter.api.Test;

/** With noise weighting on, the stack and the trace mixer give a weighted average: like traces come out as they went in. */
class NoiseWeightedStackTest {

	/** Five like traces of one receiver line, 200 samples of 4 ms: quiet for the first 20 samples, then 1. */
	static DataSet receiverLine() {
		DataSet ensemble = new DataSet();
		int line = ensemble.getHeader().addColumn("Receiver", "LineNumber", DataType.Int);
		int point = ensemble.getHeader().addColumn("Receiver", "PointNumber", DataType.Int);
		float[] samples = new float[200];
		// Samples 0 to 19 hold 0.01 and the rest 1.0, so sample 100, checked below, lies in the
		// part at 1.
		for (int s = 0; s < samples.length; s++) samples[s] = s < 20 ? 0.01f : 1.0f;
		for (int i = 0; i < 5; i++) {
			Trace trace = ensemble.addTrace();
			trace.getHeader().setValue(line, 7);
			trace.getHeader().setValue(point, 100 + i);
			trace.getData().setSamples(samples, samples.length);
			trace.getData().setSampleInterval(4f);
		}
		return ensemble;
	}

	static void assertUnchangedAfter(EnsembleWorker worker) throws Exception {
		DataSet ensemble = receiverLine();
		// Noise weighting is switched on through the parameters before the worker joins the
		// sequence.
		worker.parameters.setBoolean("Noise", true);
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(worker);
		sequence.process(ensemble);
		for (int i = 0; i < 5; i++)
			assertEquals(1.0f, ensemble.getTrace(i).getData().getSamples()[100], 1e-3f, worker.getClass().getSimpleName() + " trace " + i);
	}

	@Test
	void noiseWeightedStackAndMixKeepTheAmplitudeOfLikeTraces() throws Exception {
		assertUnchangedAfter(new EnsembleWorker_BruteStack());
		assertUnchangedAfter(new EnsembleWorker_RecLineMixer());
	}
}
