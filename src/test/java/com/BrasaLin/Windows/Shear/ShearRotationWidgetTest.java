/*
 * Imports a line, opens the shear rotation window from the P-SV menu, and checks three behaviours
 * that share the widget's model. These are the angle fields being saved on redraw and on Enter,
 * the P-SV export from the H1 and H2 files, and the trace slider choosing which trace the P
 * display shows first. A second ShearRotationWidget built mid-test reads the saved angles, so the
 * save must happen before it is created.
 */
package com.BrasaLin.Windows.Shear;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.ApplicationFrames.TabbedAppFrame;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shear2.ShearMenu;
import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.Broadcaster;

import java.awt.Component;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P-SV > Shear rotation display: the rotation window, which keeps the geophone angles for the next time, and its P-SV export. */
class ShearRotationWidgetTest {

	@Test
	void rotationItemOpensTheWindowWhichKeepsTheGeophoneAngles(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		// The anonymous frame exposes its tab pane; the menu item adds the window there as the
		// selected tab.
		var frame = new TabbedAppFrame() {
			@Override
			public void processEvent(Broadcaster.BroadcastEvent event, Object sender, Object data) { }
			JTabbedPane tabs() { return activeTabs; }
		};
		JMenuBar bar = new JMenuBar();
		new ShearMenu(bar);
		// The item is found by its text in the first menu of the bar.
		for (Component c : bar.getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Shear rotation display")) ((JMenuItem) c).doClick();
		ShearRotationWidget widget = (ShearRotationWidget) frame.tabs().getSelectedComponent();
		frame.dispose();

		// a redraw saves the angles the next window starts with, Enter in an angle field too
		widget.h2AngleField.setText("45");
		widget.h2AngleField.postActionEvent();
		assertEquals(45.0, Double.parseDouble(new ShearRotationWidget().h2AngleField.getText()));
		widget.h1AngleField.setText("0");
		widget.h2AngleField.setText("90");
		// Enter in the trace count field also redraws, which saves both angle fields.
		widget.traceCountField.postActionEvent();
		assertEquals(0.0, Double.parseDouble(new ShearRotationWidget().h1AngleField.getText()));
		// "Create" writes the P-SV file of the horizontal components, by default into the program's home folder;
		// both components read 1 in the line's IBM-float copy, whose receivers lie west of the shots
		String line = home.resolve("line1.sgy").toString();
		try (RandomAccessFile f = new RandomAccessFile(line, "rw")) {
			// Byte 3225 is the low byte of the binary header's format code, and 1 makes the
			// samples IBM floats.
			f.seek(3225);
			f.write(1);
			// Each trace is 280 bytes, a 240-byte header and ten 4-byte samples; the first sample
			// of each of the six traces is set to IBM 1.
			for (int trace = 0; trace < 6; trace++) {
				f.seek(3600 + 280 * trace + 240);
				f.writeInt(SegyFile.floatToIbm(1f));
			}
		}
		for (String field : new String[] { "Easting", "Northing" }) {
			// Shot and receiver coordinates come from the SEG-Y trace header bytes: X at 72 and
			// 80, Y at 76 and 84.
			widget.model.dictionary.addField("Shot", field, DataType.Int, DataType.Double, field.equals("Easting") ? 72 : 76, PreStackDictionary.Modification.None, 1);
			widget.model.dictionary.addField("Receiver", field, DataType.Int, DataType.Double, field.equals("Easting") ? 80 : 84, PreStackDictionary.Modification.None, 1);
		}
		// Both horizontal components read the same modified file.
		widget.model.h1File.open(line, false);
		widget.model.h2File.open(line, false);
		Path psv = home.resolve("Data/psv.sgy");
		// A stale file twice as long stands at the export path, so equal sizes afterwards show
		// that the export replaces it rather than writing over its start.
		Files.write(psv, new byte[2 * (int) Files.size(Path.of(line))]);	// a longer file from an earlier export
		widget.exportButton.doClick();
		assertEquals(Files.size(Path.of(line)), Files.size(psv));
		// rotated to the azimuth (west, pi) plus pi, that is east: H1 (0 degrees) gives 1000 x 1 and H2 (90) nothing
		try (RandomAccessFile f = new RandomAccessFile(psv.toFile(), "r")) {
			// Seeks to the first sample of the first trace, just past the 3600 bytes of file
			// headers and the 240-byte trace header.
			f.seek(3600 + 240);
			assertEquals(1000f, SegyFile.ibmToFloat(f.readInt()), 0.5f);
		}
		// the display opens at First = 1 on the file's first trace (shot at 1000 m, receiver at 100 m); First = 6 shows the sixth and last
		for (FileWidget file : new FileWidget[] { widget.pFileWidget, widget.h1FileWidget, widget.h2FileWidget }) {
			file.setPath(line);
			widget.onChange(file, line);
		}
		for (int first : new int[] { 1, 6 }) {
			widget.traceSlider.setValue(first);
			DataSet shown = widget.model.pGroup.processedTraces;
			// First = 1 gives shot 1000 + receiver 100 = 1100; First = 6 must sum to 2300.
			assertEquals(first == 1 ? 1100 : 2300, shown.getTrace(0).getHeader().getDouble(shown.getHeaderMap().indexOf("Shot", "Easting"))
				+ shown.getTrace(0).getHeader().getDouble(shown.getHeaderMap().indexOf("Receiver", "Easting")));
		}
	}
}
