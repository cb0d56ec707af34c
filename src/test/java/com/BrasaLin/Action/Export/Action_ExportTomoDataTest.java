package com.BrasaLin.Action.Export;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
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

/** The tomography data export over a project made by the program's own SEG-Y import. */
class Action_ExportTomoDataTest {

	@TempDir
	Path home;

	static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** Two shots of three channels; picks outside 5..7000 ms are left out of picks.txt. */
	@Test
	void writesLiveStationsAndTheValidPicksOfEachShot() throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("line1.sgy").toString();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;
			binary[21] = 10;
			binary[25] = 5;
			out.write(binary);
			for (int shot = 1; shot <= 2; shot++)
				for (int channel = 1; channel <= 3; channel++) {
					java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(240);
					b.putInt(8, shot);
					b.putInt(12, channel);
					b.putInt(72, 1000 * shot);
					b.putInt(76, 500);
					b.putInt(80, 100 * channel);
					b.putInt(84, 500);
					b.putShort(114, (short) 10);
					b.putShort(116, (short) 1000);
					out.write(b.array());
					for (int s = 0; s < 10; s++)
						out.writeFloat(0f);
				}
		}
		PreStackDictionary dictionary = new PreStackDictionary();
		dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "PointNumber", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Northing", DataType.Int, DataType.Double, 76, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Northing", DataType.Int, DataType.Double, 84, PreStackDictionary.Modification.None, 1);
		Action_ImportPreStackSegy importer = new Action_ImportPreStackSegy();
		importer.presetDictionary = dictionary;
		importer.parameters.setString("Units", "Meters");
		importer.parameters.setString("Dimension", "2D");
		importer.parameters.setString("ProjectName", "Line1");
		importer.parameters.setString("ParentPath", home.toString());
		ArrayList<String> files = new ArrayList<String>();
		files.add(segy);
		importer.parameters.setList("FileList", files);
		assertTrue(importer.run2(QUIET), importer.name);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");

		// Picks of 100, 200, 300 ms on every trace, except 8000 ms on the last trace.
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		for (long row = 0; row < picks.getRowCount(); row++)
			picks.setFloat(row, pick, row == picks.getRowCount() - 1 ? 8000f : 100f * (row % 3 + 1));

		Action_ExportTomoData export = new Action_ExportTomoData();
		export.outputDir = home.toString();
		assertTrue(export.run2(QUIET));

		assertEquals(2, Files.readAllLines(home.resolve("shot.txt")).size());
		assertEquals(3, Files.readAllLines(home.resolve("rec.txt")).size());
		List<String> lines = Files.readAllLines(home.resolve("picks.txt"));
		assertEquals(7, lines.size());
		assertTrue(lines.get(0).matches("S \\d+ 3"));
		assertTrue(lines.get(4).matches("S \\d+ 2"));
		assertTrue(lines.get(1).matches("T \\d+ 100\\.0"));
		assertTrue(Files.readAllLines(home.resolve("grid.txt")).size() > 2);
	}
}
