/*
 * Runs workers through an interactive EnsembleSource, the object that holds a worker list and
 * applies it to a DataSet in process. The tests cover RMS balancing with a killed trace, listener
 * notices after a broken sequence file, a reflection scan over every registered worker for a
 * processing method, and the order in which a synthetic generator and a time shift run.
 */
package com.BrasaLin.Ensemble.Worker;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticNMO;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_TimeShift;
import com.PecosCore.Application.AppArguments;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An interactive processing sequence, as the display windows build it, run over an ensemble. */
class EnsembleWorkerSequenceTest {

	@Test
	void sequenceRunsItsWorkerOverTheEnsemble() throws Exception {
		EnsembleSource loaded = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		// One RMS worker, applied to a two-trace sine ensemble whose amplitudes are 3 and 4.
		loaded.addWorker(new EnsembleWorker_RMS());

		DataSet ensemble = new DataSet();
		for (int i = 0; i < 2; i++) {
			float[] s = new float[200];
			for (int k = 0; k < s.length; k++) s[k] = (float) ((i + 3) * Math.sin(k * 0.2));
			Trace t = ensemble.addTrace();
			t.setSamples(s, s.length);
			t.setSampleInterval(2f);
		}
		// Trace 1, amplitude 4, is marked dead, so it should pass through unscaled.
		ensemble.getTrace(1).killed = true;
		DataSet out = loaded.process(ensemble);

		// Live traces come out balanced to unit root mean square; dead ones are left alone.
		assertEquals(1.0, out.getTrace(0).getRms(0), 1e-4);
		// The RMS of a sine of amplitude 4 is about 4/√2. The 0.05 tolerance allows for 200
		// samples not spanning whole periods.
		assertEquals(4.0 / Math.sqrt(2), out.getTrace(1).getRms(0), 0.05);
	}

	/** A sequence file that can't be read leaves the sequence telling its window of the next change. */
	@Test
	void unreadableSequenceFileLeavesTheSequenceReportingChanges(@TempDir Path home) throws Exception {
		// A truncated root tag, so the XML cannot parse.
		Path file = Files.writeString(home.resolve("broken.xml"), "<EnsembleWorkerSequence");
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		List<Object> changes = new ArrayList<Object>();
		// Records the argument of every change notice the sequence sends.
		sequence.addListener((source, argument) -> changes.add(argument));
		EnsembleWorkerSequenceIO.loadSequence(sequence, file.toString());
		sequence.addWorker(new EnsembleWorker_RMS());
		// Exactly one notice, the one from addWorker. The failed load must neither send extra
		// notices nor detach the listener.
		assertEquals(1, changes.size());
	}

	@Test
	void everyRegisteredModuleDoesItsWorkInAStepTheSequenceCalls() throws Exception {
		// a stage is given each ensemble through process, processEnsemble or performWork; an input reads them with readNextGather, processNext or step
		List<String> steps = List.of("process", "processEnsemble", "performWork", "readNextGather", "processNext", "step");
		// The developer flag is set only while the registry is built, then cleared with null so
		// later tests see the default arguments.
		AppArguments.apply(new String[] {"-developer"});
		EnsembleWorkerRegistry registry = new EnsembleWorkerRegistry();
		AppArguments.apply(null);
		assertTrue(registry.workers.size() > 60);
		for (EnsembleWorker worker : registry.workers) {
			if (worker.getClass().isAnonymousClass()) continue;	// a test plug-in's
			boolean reached = false;
			// Walks from the worker's own class up to, but not including, EnsembleWorker, so
			// methods declared only on the base class never count.
			for (Class<?> c = worker.getClass(); c != EnsembleWorker.class; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods())
					reached |= steps.contains(m.getName());
			assertTrue(reached, worker.getClass().getSimpleName());
		}
	}

	@Test
	void syntheticEventIsShiftedByTheTimeShiftAfterIt() throws Exception {
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Interactive);
		sequence.addWorker(new EnsembleWorker_SyntheticNMO());
		EnsembleWorker_TimeShift shift = new EnsembleWorker_TimeShift();
		shift.parameters.setDouble("Shift", 40.0);
		sequence.addWorker(shift);

		DataSet ensemble = new DataSet();
		// The synthetic event time depends on this Offset column; traces are at offsets 0 and
		// 1000.
		int offset = ensemble.getHeader().addColumn("Trace", "Offset", DataType.Double);
		ensemble.addTrace().getHeader().setDouble(offset, 0.0);
		ensemble.addTrace().getHeader().setDouble(offset, 1000.0);
		DataSet out = sequence.process(ensemble);

		// the event at sqrt(T0² + (offset/V)²), 500 ms and 707 ms at T0 500 ms and V 2000 m/s, comes out 40 ms later
		for (int i = 0; i < 2; i++) {
			float[] samples = out.getTrace(i).getData().getSamples();
			int peak = 0;
			for (int k = 0; k < samples.length; k++) if (samples[k] > samples[peak]) peak = k;
			// Peak index times 4 ms plus start time gives the event time. At offset 1000 and V
			// 2000, offset/V is 500 ms, and sqrt(500² + 500²) ≈ 707.1, plus 40 gives 747.1.
			assertEquals(i == 0 ? 540.0 : 747.1, out.getTrace(i).getStartTime() + 4.0 * peak, 2.0);
		}
	}
}
