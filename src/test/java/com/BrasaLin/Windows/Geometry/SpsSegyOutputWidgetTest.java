/*
 * Runs the SEG-Y export end to end. It writes a three-trace input file carrying FFID and channel,
 * plus S, R and X records built by record(), and saves a project with layouts for all three record
 * types. Then it feeds the four file lists of SpsSegyOutputWidget and starts the export. The
 * output size and raw header integers show that only traces matched through the relation record
 * were written, each with its shot and receiver values.
 */
package com.BrasaLin.Windows.Geometry;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.io.segy.PreStackDictionary.Modification;
import com.PecosCore.io.segy.SegyWriter;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.grid.SpsReader;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** "SEG-Y export": each trace found through FFID and channel in the relation records gets the shot and receiver columns in its header; others are counted as errors. */
class SpsSegyOutputWidgetTest {

	/** An SPS record with each value right-aligned in its 1-based byte range. */
	static String record(char type, int... fields) {
		// Each triple is (first byte, last byte, value). Only the last byte is read, so every
		// value ends at its 1-based column, and a value longer than its range extends further
		// left. For example, ('S', 2, 11, 100) puts "100" in columns 9–11. Lines are 80 characters
		// wide.
		StringBuilder line = new StringBuilder(" ".repeat(80));
		line.setCharAt(0, type);
		for (int i = 0; i < fields.length; i += 3) {
			String v = Integer.toString(fields[i + 2]);
			line.replace(fields[i + 1] - v.length(), fields[i + 1], v);
		}
		return line.toString() + "\n";
	}

	/**
	 * A depth-first search for the "Add file(s)" button, or null if the container has none.
	 */
	static JButton addButton(Container panel) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton && "Add file(s)".equals(((JButton) c).getText())) return (JButton) c;
			JButton inner = c instanceof Container ? addButton((Container) c) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	@Test
	void startWritesTheMatchedTracesWithTheirGeometry() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		new File(home, "Swath04").mkdirs();
		File s = new File(home, "a.s"), r = new File(home, "a.r"), x = new File(home, "a.x"), sgy = new File(home, "in.sgy");
		Files.writeString(s.toPath(), record('S', 2, 11, 100, 12, 21, 200, 24, 24, 1, 47, 55, 5000, 56, 65, 7000, 66, 71, 320));
		Files.writeString(r.toPath(), record('R', 2, 11, 300, 12, 21, 400, 24, 24, 1, 47, 55, 5100, 56, 65, 7100, 66, 71, 330)
				+ record('R', 2, 11, 300, 12, 21, 401, 24, 24, 1, 47, 55, 5200, 56, 65, 7200, 66, 71, 340));
		Files.writeString(x.toPath(), record('X', 8, 15, 7, 18, 27, 100, 28, 37, 200, 38, 38, 1, 39, 43, 1, 44, 48, 2, 49, 49, 1,
				50, 59, 300, 60, 69, 400, 70, 79, 401, 80, 80, 1));

		DataSet traces = new DataSet();
		int ffid = traces.getHeader().addColumn("Trace", "FFID", DataType.Int);
		int chan = traces.getHeader().addColumn("Trace", "Channel", DataType.Int);
		// The keys 7/1 and 7/2 match the relation record, while FFID 8 has none. This gives 2
		// written traces and 1 unrecognized FFID.
		int[][] keys = { { 7, 1 }, { 7, 2 }, { 8, 1 } };
		for (int[] k : keys) {
			Trace t = traces.addTrace();
			t.getHeader().setValue(ffid, k[0]);
			t.getHeader().setValue(chan, k[1]);
			t.setSamples(new float[10], 10);
		}
		SegyWriter writer = new SegyWriter();
		writer.fileName = sgy.getPath();
		writer.sampleInterval = 2.0f;
		writer.sampleCount = 10;
		// The writer stores FFID and Channel at these header positions, where the export reads
		// them back to look the traces up.
		writer.dictionary.addEntry("Trace", "FFID", DataType.Int, DataType.Int, 8, Modification.None, 1);
		writer.dictionary.addEntry("Trace", "Channel", DataType.Int, DataType.Int, 12, Modification.None, 1);
		writer.open();
		writer.writeTraces(traces, false);

		SpsReader project = new SpsReader("Swath04");
		project.getAsciiTable(SpsReader.shotName).loadRecordColumnsA();
		project.getAsciiTable(SpsReader.shotName).loadStandardColumns();
		project.getAsciiTable(SpsReader.receiverName).loadRecordColumnsA();
		project.getAsciiTable(SpsReader.receiverName).loadStandardColumnsAlt();
		project.getAsciiTable(SpsReader.relationName).loadLongFfidColumns();
		project.saveAsciiTables();
		project.save();

		SpsSegyOutputWidget widget = new SpsSegyOutputWidget(new SpsReader("Swath04"));
		// each list is filled as "Add file(s)" fills it, and the window keeps it in the project
		MultipleFileSelectionWidget[] lists = { widget.segyFiles, widget.shotFiles, widget.receiverFiles, widget.relationFiles };
		File[] inputs = { sgy, s, r, x };
		for (int i = 0; i < 4; i++) {
			assertTrue(addButton(lists[i]).isEnabled());
			// The second argument to setFiles makes the list behave as an "Add file(s)" fill. The
			// next check shows the relation list stored in the project as InputFiles_Relation.
			lists[i].setFiles(new ArrayList<>(List.of(inputs[i].getPath())), true);
		}
		assertEquals(List.of(x.getPath()), new SpsReader("Swath04").getProperties().getList("InputFiles_Relation"));
		File out = new File(home, "out.sgy");
		widget.outputField.setText(out.getPath());
		widget.startButton.doClick();

		assertEquals("3 traces scanned, 2 traces written  Errors: 1 unrecognized FFID, 0 unrecognized CHAN", widget.summaryLabel.getText());
		// Each trace takes a 240-byte header plus 10 four-byte samples, giving 280 bytes. The file
		// is the 3600-byte file header plus the two written traces.
		int traceSize = 240 + 4 * 10;
		assertEquals(3600 + 2 * traceSize, out.length());
		try (RandomAccessFile file = new RandomAccessFile(out, "r")) {
			// Offsets are 0-based from each trace's start. Offset 180 of the first trace holds
			// 100, the shot value from S columns 9–11, and offset 196 of the second trace holds
			// its receiver point 401.
			file.seek(3600 + 180);
			assertEquals(100, file.readInt());
			file.seek(3600 + traceSize + 196);
			assertEquals(401, file.readInt());
			// shot coordinates at bytes 73 and 77, receiver coordinates at 81 and 85 and its elevation at 41
			int[][] expected = { { 72, 5000 }, { 76, 7000 }, { 80, 5100 }, { 84, 7100 }, { 40, 330 }, { traceSize + 80, 5200 } };
			for (int[] e : expected) {
				file.seek(3600 + e[0]);
				assertEquals(e[1], file.readInt());
			}
		}
	}
}
