package com.BrasaLin.Ensemble.Worker.Stacks;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;

import org.junit.jupiter.api.Test;

/** The Digistack 2D worker in a processing sequence: each trace mixed with its neighbours and with PercentOriginal of itself. */
class DigiStack2DTest {

	/** count like traces of 200 samples of 4 ms, a sine of 10 samples' period. */
	static DataSet likeTraces(int count) {
		DataSet ensemble = new DataSet();
		float[] samples = new float[200];
		for (int s = 0; s < samples.length; s++) samples[s] = (float) Math.sin(0.2 * Math.PI * s);
		for (int i = 0; i < count; i++) {
			Trace trace = ensemble.addTrace();
			trace.getData().setSamples(samples, samples.length);
			trace.getData().setSampleInterval(4f);
		}
		return ensemble;
	}

	@Test
	void eachTraceKeepsPercentOriginalOfItselfAndTakesTheRestFromItsNeighbours() throws Exception {
		DataSet ensemble = likeTraces(5);
		ensemble.getTrace(2).getData().scale(2f);
		EnsembleWorker_DigiStack2D worker = new EnsembleWorker_DigiStack2D();
		worker.parameters.setDouble("PercentOriginal", 50.0);
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(worker);
		sequence.process(ensemble);
		// the middle trace's four neighbours (radius 2) and itself average 1.2 times the sine; half of that and half of its own 2
		float sine = (float) Math.sin(0.2 * Math.PI * 52);
		assertEquals(1.6f * sine, ensemble.getTrace(2).getData().getSamples()[52], 1e-4f);
	}

	@Test
	void aGatherOfTwoTracesIsTooSmallToStackAndIsLeftAsItIs() throws Exception {
		DataSet ensemble = likeTraces(2);
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(new EnsembleWorker_DigiStack2D());
		sequence.process(ensemble);
		assertEquals(200, ensemble.getTrace(1).getData().length());
		assertEquals((float) Math.sin(0.2 * Math.PI * 52), ensemble.getTrace(1).getData().getSamples()[52], 1e-6f);
	}
}
