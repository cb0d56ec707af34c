/*
 * Checks that the nearest-time picker, with snapping off, turns a time read on the displayed
 * traces back into each trace's recorded time before writing the pick header. The two traces are
 * alike except for a display shift, so their stored picks must differ by exactly that shift.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;

import org.junit.jupiter.api.Test;

/** The nearest-time picker without the event search: its time is read on the traces as shown, and each pick is stored at the trace's own time. */
class NearestTimePickerTest {

	@Test
	void pickOfTheGivenTimeIsStoredAtTheTracesOwnTimeAndKeptByTheTimeWindow() throws Exception {
		DataSet set = new DataSet();
		// two traces recorded from 100 ms at 2 ms; the second shown 50 ms earlier, as a moveout shift shows it
		for (int i = 0; i < 2; i++) {
			Trace t = set.addTrace();
			t.setSamples(new float[200], 200);
			t.getData().setSampleInterval(2);
			t.getData().setStartTime(100);
		}
		// A shift of -50 shows trace 1 50 ms early, so the 300 ms it is picked at is 350 ms on the
		// trace itself.
		set.getTrace(1).getData().setTimeShift(-50);
		EnsembleWorker_NearestTimePicker picker = new EnsembleWorker_NearestTimePicker();
		picker.parameters.setDouble("Time", 300);
		picker.parameters.setBoolean("Snap", false);
		// The window limit of 20 ms is on, yet both picks must still be stored, as the asserts
		// below check.
		picker.parameters.setBoolean("WindowLimit", true);
		picker.parameters.setDouble("WindowLimitTime", 20);
		picker.process(set);
		int pick = set.getSchema().getFieldIndex("Trace", "FBP_PickT");
		assertEquals(300, set.getTrace(0).getHeader().getFloat(pick), 1e-3);
		assertEquals(350, set.getTrace(1).getHeader().getFloat(pick), 1e-3);
	}
}
