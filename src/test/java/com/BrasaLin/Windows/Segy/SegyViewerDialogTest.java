/*
 * Writes a 12-trace SEG-Y file in which trace n has a single 1.0 at sample n mod 10, then drives
 * the SEG-Y viewer over it. The steps are choosing the file, stepping through trace headers, the
 * processed display, a sequence change, the dictionary editor's default post-stack map, the
 * threshold picker's batch run, and closing. The viewer's file, display, sequence and dictionary
 * are shared by these steps, so they run in this order, and the sequence is cleared before the
 * later ones.
 */
package com.BrasaLin.Windows.Segy;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_AzimuthSelector;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_TimeShift;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SEG-Y viewer as the project frame opens it: a file chosen in its file pane, its dictionary editor, the batch picker, and Window > Close. */
class SegyViewerDialogTest {

	@Test
	void viewerOpensTheFileAndItsEditorSavesTheDefaultPostStackMap(@TempDir Path dir) throws Exception {
		AppContext.getInstance().setHomeDirectory(dir.toString());	// the viewer's sequence is kept there
		String segy = dir.resolve("small.sgy").toString();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;	// 1000 us
			binary[21] = 10;								// 10 samples
			binary[25] = 5;									// IEEE floats
			out.write(binary);
			// Each trace is a zeroed 240-byte header and ten big-endian floats; traces 10 and 11
			// repeat the spikes of traces 0 and 1.
			for (int trace = 0; trace < 12; trace++) {
				out.write(new byte[240]);
				for (int s = 0; s < 10; s++) out.writeFloat(s == trace % 10 ? 1f : 0f);
			}
		}
		SegyViewerDialog viewer = new SegyViewerDialog(false);
		Segy_MainWidget main = viewer.mainWidget;
		// the file pane reports the chosen file
		main.fileWidget.setPath(segy);
		// The test reports the chosen path itself, as the file pane would, so the viewer opens the
		// file.
		main.onChange(main.fileWidget, segy);
		assertEquals(12, viewer.segyFile.getTraceCount());
		assertTrue(main.traceHeaderWidget.traceSlider.isEnabled());
		assertEquals(4, main.traceHeaderWidget.traceSlider.getMaximum());
		// a trace number that is no number changes nothing, the next moves the headers; one past the last window shows the last window
		Segy_TraceHeaderWidget headers = main.traceHeaderWidget;
		// "x" is not a number, "2" moves the slider to 1, and "9" leaves the field showing 5.
		for (String typed : new String[] { "x", "2", "9" }) {
			headers.traceNumberField.setText(typed);
			headers.traceNumberField.postActionEvent();
			if (typed.equals("2")) assertEquals(1, headers.traceSlider.getValue());
		}
		assertEquals("5", headers.traceNumberField.getText());
		// the "View seismic data" tab reads the traces and runs them through its sequence
		assertEquals(12, viewer.dataDisplayWidget.outputEnsemble.getTraceCount());
		// and plots them: the first 12 traces over the ten 1 ms samples
		assertEquals(9.0, viewer.dataDisplayWidget.ensembleDisplay.getPlot(0).getYRange().getRange(), 1e-6);

		// a change of the sequence reprocesses the traces and hands the plot the new set: a selector's copy, shifted 40 ms later
		EnsembleSource sequence = viewer.dataDisplayWidget.sequenceWidget.getSequence();
		sequence.addWorker(new EnsembleWorker_AzimuthSelector());
		EnsembleWorker_TimeShift shift = new EnsembleWorker_TimeShift();
		shift.parameters.setDouble("Shift", 40.0);
		sequence.addWorker(shift);
		// After the shift is added, the first displayed trace starts at 40 ms instead of 0.
		assertEquals(40.0, viewer.dataDisplayWidget.ensembleDisplay.getData(0).getTrace(0).getStartTime(), 1e-6);
		// Clearing empties the sequence before the picker is added later.
		sequence.clearWorkers();

		String map = dir.resolve("post." + PreStackDictionary.FILE_EXTENSION).toString();
		// The viewer's dictionary is saved to this path before the editor runs; after the editor's
		// save, the file read back from here must hold as many rows as the viewer's dictionary.
		viewer.dataDictionary.save(map);
		Segy_DictionaryEditorWidget editor = main.dictionaryEditor;
		editor.refreshState();
		editor.defaultStackMapButton.doClick();
		editor.saveButton.doClick();
		PreStackDictionary saved = new PreStackDictionary();
		assertTrue(saved.load(map));
		assertTrue(saved.getRowCount() > 0);
		assertEquals(viewer.dataDictionary.getRowCount(), saved.getRowCount());

		// the threshold picker's "Start batch picker" runs it over the whole file into <file>_FBP_TAP, one pick (ms) a trace
		EnsembleWorker_ThresholdPicker picker = new EnsembleWorker_ThresholdPicker();
		viewer.dataDisplayWidget.sequenceWidget.getSequence().addWorker(picker);
		// The picker's panel is searched for the button by its label text.
		JButton start = (JButton) StackComparisonWidgetTest.find(picker.getPanel(), c -> c instanceof JButton && ((JButton) c).getText().startsWith("Start batch picker"));
		start.doClick();
		List<String> picks = Files.readAllLines(Path.of(segy + "_FBP_TAP"));
		assertEquals(12, picks.size());
		// Trace 3 has its spike at sample 3, with samples 1 ms apart, so its pick is 3 ms.
		assertEquals(3.0, Double.parseDouble(picks.get(3)));

		viewer.closeItem.doClick();
		// Close disposes the viewer, so it is no longer displayable.
		assertFalse(viewer.isDisplayable());
	}
}
