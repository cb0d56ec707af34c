/*
 * Builds a tiny SEG-Y line on disk, imports it into a refraction project through the pre-stack
 * importer with a hand-made header dictionary, then drives the geometry export dialog and reads
 * its CSV back. The dictionary decides which trace header bytes become shot, receiver and trace
 * columns. The dialog fills its column lists from the active project, so the import, the
 * activation and loadColumnLists must happen in that order.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.survey.RefractionProject;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Export geometry": the dialog writes one CSV row per trace with the chosen shot, receiver and trace columns. */
class TraceExportDialogTest {

	/**
	 * The home folder is the temporary directory, so the project and the CSV are written there and
	 * removed after the test.
	 */
	@TempDir
	Path home;

	@Test
	void exportsOneRowPerTraceWithItsShotAndReceiverColumns() throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("line.sgy").toString();
		// Two shots of two channels each: a 3200-byte text header, the 400-byte binary header,
		// then four traces, each a 240-byte header plus four 4-byte samples.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;	// sample interval 1000 us
			binary[21] = 4;									// 4 samples
			binary[25] = 5;									// IEEE floats
			out.write(binary);
			for (int shot = 1; shot <= 2; shot++)
				for (int channel = 1; channel <= 2; channel++) {
					// ByteBuffer writes big-endian, as SEG-Y expects; shot 2, channel 1 gets shot
					// easting 2000 at byte 72 and receiver easting 100 at byte 80.
					java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(240);
					b.putInt(8, shot);
					b.putInt(12, channel);
					b.putInt(72, 1000 * shot);
					b.putInt(80, 100 * channel);
					b.putShort(114, (short) 4);
					b.putShort(116, (short) 1000);
					out.write(b.array());
					// These 16 zero bytes are the trace's four float samples.
					out.write(new byte[16]);
				}
		}
		PreStackDictionary dictionary = new PreStackDictionary();
		dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		// Receiver point numbers are read from the channel bytes, so each channel number is also
		// its receiver's point number.
		dictionary.addField("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
		Action_ImportPreStackSegy importer = new Action_ImportPreStackSegy();
		importer.presetDictionary = dictionary;
		importer.parameters.setString("Units", "Meters");
		importer.parameters.setString("Dimension", "2D");
		importer.parameters.setString("ProjectName", "Line");
		importer.parameters.setString("ParentPath", home.toString());
		ArrayList<String> files = new ArrayList<String>();
		files.add(segy);
		importer.parameters.setList("FileList", files);
		// run2 returns false on failure, and the importer's name is then shown as the assertion
		// message.
		assertTrue(importer.run2(new ProgressListener() {
			public void setProgress(double percent) { }
			public void setMessage(String text) { }
		}), importer.name);
		// The dialog reads its columns from the active project, so the imported line must be made
		// active first.
		RefractionProject.getInstance().setActiveProject("Line");

		TraceExportDialog dialog = new TraceExportDialog();
		dialog.loadColumnLists();
		// Only the Easting columns are chosen, so each CSV row holds two values.
		dialog.shotList.setSelectedIndex(dialog.shotNames.indexOf("Easting"));
		dialog.receiverList.setSelectedIndex(dialog.receiverNames.indexOf("Easting"));
		String csv = home.resolve("geometry.csv").toString();
		dialog.fileWidget.setPath(csv);
		dialog.exportButton.doClick();

		assertTrue(dialog.finished);
		List<String> lines = Files.readAllLines(Path.of(csv));
		assertEquals("Shot_Easting, Rec_Easting", lines.get(0));
		// One header line plus one row for each of the four traces.
		assertEquals(5, lines.size());
		// Shot 2, channel 1 gives 1000 × 2 and 100 × 1; either number format is accepted.
		assertTrue(lines.contains("2000.0, 100.0") || lines.contains("2000, 100"), lines.toString());
	}
}
