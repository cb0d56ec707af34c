/*
 * Runs the synthetic 3D GLI dialog's create action on a line with picks of offset / 2 ms and
 * checks the file it writes. setVisible is overridden to do nothing, and batch mode is switched on
 * around the click and restored afterwards, so the action runs with no dialog shown. The test
 * reads the file's shot and trace lines in order and bounds every arrival time by the direct wave
 * at 3000 m/s.
 */
package com.BrasaLin.Windows.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.PecosCore.util.AppContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Synthetic > Synthetic 3D GLI file: the file holds the first arrivals of the refractor model, not the project's picks. */
class SyntheticGliDialogTest {

	@Test
	void createFileWritesTheModelledArrivals(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);	// user picks are offset / 2 ms
		SyntheticGliDialog dialog = new SyntheticGliDialog() {
			@Override
			public void setVisible(boolean visible) { }
		};
		Path gli = home.resolve("synthetic.gli");
		dialog.outputFileField.setText(gli.toString());
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			dialog.createFileButton.doClick();
		} finally {
			AppContext.batchMode = batch;
		}
		List<String> lines = Files.readAllLines(gli);
		// Two shots with three traces each.
		assertEquals(2, lines.stream().filter(l -> l.startsWith("shot ")).count());
		assertEquals(6, lines.stream().filter(l -> l.startsWith("trace ")).count());
		double shotX = 0;
		// A trace line is checked against the position of the shot line that last came before it.
		// Field 2 is the position and field 5 the time. Project picks would fail this: at 300 m,
		// offset / 2 gives 150 ms, above the 100 ms bound.
		for (String line : lines) {
			String[] f = line.trim().split(" ");
			if (f[0].equals("shot")) shotX = Double.parseDouble(f[2]);
			// no arrival is later than the direct wave through the 3000 m/s weathering layer
			else assertTrue(Double.parseDouble(f[5]) <= 1000 * Math.abs(shotX - Double.parseDouble(f[2])) / 3000 + 1e-3, line);
		}
	}
}
