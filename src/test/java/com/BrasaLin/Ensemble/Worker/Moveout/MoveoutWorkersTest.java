/*
 * Runs each moveout worker alone in a processing sequence over a one-trace gather, first with no
 * parameters set and then with the Apply box cleared. The static builder and the run helper give
 * every run a fresh gather and sequence, so a shift from one run never reaches the next.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;

import org.junit.jupiter.api.Test;

/** The moveout workers in a processing sequence, as the user adds them: with the velocity and Apply box the panel shows. */
class MoveoutWorkersTest {

	/** One trace of 800 ms at 1000 m offset. */
	static DataSet gather() {
		DataSet gather = new DataSet();
		// addColumn returns the column's index, and the trace header is written through that index
		// below.
		int offset = gather.getHeader().addColumn("Trace", "Offset", DataType.Double);
		Trace trace = gather.addTrace();
		trace.getHeader().setDouble(offset, 1000);
		trace.getData().setSamples(new float[200], 200);
		trace.getData().setSampleInterval(4f);
		return gather;
	}

	static DataSet run(EnsembleWorker worker) {
		EnsembleSource sequence = new EnsembleSource(EnsembleSource.RunMode.Processing);
		sequence.addWorker(worker);
		return sequence.process(gather());
	}

	@Test
	void aNewWorkerRunsWithThePanelsVelocityOf2000() {
		EnsembleWorker_ApplySingleNMO nmo = new EnsembleWorker_ApplySingleNMO();
		// The NMO worker is only checked to come out valid; its shift is not measured.
		run(nmo);
		assertTrue(nmo.valid, nmo.errorMessage);

		EnsembleWorker_ApplyLinearMoveout lmo = new EnsembleWorker_ApplyLinearMoveout();
		DataSet out = run(lmo);
		assertTrue(lmo.valid, lmo.errorMessage);
		// -500 ms fits a linear shift of offset over velocity: 1000 m / 2000 m/s = 0.5 s, applied
		// earlier.
		assertEquals(-500f, out.getTrace(0).getData().getStartTime(), 1e-3f);
	}

	@Test
	void untickingApplyLeavesTheGatherAsItIs() throws Exception {
		EnsembleWorker_ApplyLinearMoveout lmo = new EnsembleWorker_ApplyLinearMoveout();
		// The panel must be built before the box can be reached; it starts ticked, and the click
		// clears it.
		lmo.createPanel(true);
		assertTrue(lmo.applyCheckBox.isSelected());
		lmo.applyCheckBox.doClick();
		// With Apply cleared, the start time stays at 0, where the gather left it.
		assertEquals(0f, run(lmo).getTrace(0).getData().getStartTime(), 1e-3f);
	}
}
