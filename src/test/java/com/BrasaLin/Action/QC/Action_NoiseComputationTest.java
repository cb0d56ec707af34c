/*
 * Builds a one-shot SEG-Y file in the temp directory and imports it with a hand-made dictionary.
 * It then runs the noise computation with a window, a threshold and killing on, as the picking
 * menu's dialog sets them up. The test expects the always-alternating channel 4 to get a receiver
 * NoiseLevel of 100 and to be the only trace killed, while the three channels that stay at zero
 * outside their arrival get 0.
 */
package com.BrasaLin.Action.QC;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.survey.RefractionProject;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shot and receiver noise levels from the traces of a project, as the picking menu's noise dialog runs it. */
class Action_NoiseComputationTest {

	@TempDir
	Path home;

	static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** One shot of four channels, 200 samples of 1 ms: three quiet until an arrival at 150 ms, the last noisy throughout. */
	@Test
	void noisyTraceGetsTheHighLevelAndIsKilled() throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("shot.sgy").toString();
		// DataOutputStream writes big-endian, both for the 400-byte binary header and for the
		// float samples written with writeFloat.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;
			binary[21] = (byte) 200;
			binary[25] = 5;
			out.write(binary);
			for (int channel = 1; channel <= 4; channel++) {
				// Only the header values the dictionary reads are set: shot point 1 at offset 8,
				// the channel at 12, shot easting 0 at 72 and receiver easting 100*channel at 80.
				java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(240);
				b.putInt(8, 1);
				b.putInt(12, channel);
				b.putInt(72, 0);
				b.putInt(80, 100 * channel);
				b.putShort(114, (short) 200);
				b.putShort(116, (short) 1000);
				out.write(b.array());
				for (int s = 0; s < 200; s++)
					out.writeFloat(channel == 4 ? (s % 2 == 0 ? 1f : -1f) : (s >= 150 && s < 160 ? 1f : 0f));
			}
		}
		PreStackDictionary dictionary = new PreStackDictionary();
		dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		// Receiver PointNumber reads the same offset as Channel, so receiver point numbers equal
		// channels 1 to 4, which is what the receiver assertion keys on.
		dictionary.addField("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
		Action_ImportPreStackSegy importer = new Action_ImportPreStackSegy();
		importer.presetDictionary = dictionary;
		importer.parameters.setString("Units", "Meters");
		importer.parameters.setString("Dimension", "2D");
		importer.parameters.setString("ProjectName", "Noise");
		// ParentPath is the temp directory, so the "Noise" project is written there.
		importer.parameters.setString("ParentPath", home.toString());
		ArrayList<String> files = new ArrayList<String>();
		files.add(segy);
		importer.parameters.setList("FileList", files);
		assertTrue(importer.run2(QUIET), importer.name);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Noise");

		Action_NoiseComputation noise = new Action_NoiseComputation();
		noise.parameters.setDouble("Window", 40);
		noise.parameters.setDouble("Threshold", 5);
		noise.parameters.setBoolean("Kill", true);
		// Killing is on, so traces whose level passes the threshold of 5 are also flagged Killed
		// in the pick store.
		assertTrue(noise.run2(QUIET));

		DataTable receivers = project.getReceiverTable();
		int level = receivers.getColumnIndex("NoiseLevel"), id = receivers.getColumnIndex("PointNumber");
		// Receiver 4 must read 100 and the others 0, within 0.01.
		for (int r = 0; r < receivers.getRowCount(); r++)
			assertEquals(receivers.getInt(r, id) == 4 ? 100.0 : 0.0, receivers.getDouble(r, level), 0.01);
		PickDataSession picks = project.getPickStore().getSession();
		int killed = picks.getColumnIndex("Killed"), channel = picks.getColumnIndex("Channel");
		// Only the channel 4 trace is flagged killed; the other three keep 0.
		for (long row = 0; row < picks.getRowCount(); row++)
			assertEquals(picks.getInt(row, channel) == 4 ? 1 : 0, picks.getInt(row, killed));
	}
}
