/*
 * Builds a small SEG-Y line byte by byte and imports it into a temporary home with the program's
 * own pre-stack importer. It then exercises the opened project: its path, database and versions,
 * shot edits stored in the database, batch actions, shot loading with offset limits, session pick
 * values, a compressed re-import, digital array forming and the polygon. Every test shares the one
 * project opened in importAndOpen. So a test that changes shot geometry, kill flags or the offset
 * filter puts them back before it ends, as the shot and offset tests do.
 */
package com.BrasaLin.survey;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionStatus;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project made by the program's own SEG-Y import, opened as the project frame opens it. */
public class RefractionProjectTest {

	@TempDir
	static Path home;

	/**
	 * This is the singleton, opened once on Line1; every test reads and changes this same
	 * instance.
	 */
	static RefractionProject project;

	@BeforeAll
	static void importAndOpen() throws Exception {
		// The import has to finish before setActiveProject, because the project it opens is the
		// Line1.xtref folder that the import writes under home.
		importLine1(home);
		project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
	}

	/** Two shots of three channels each, written to a SEG-Y file and imported as project "Line1" under home, the program's home. */
	public static void importLine1(Path home) throws Exception {
		// Each trace has ten samples, all zero except a single 1 at the index equal to its channel
		// number (1 to 3). A trace can therefore be told apart by where its spike sits.
		importLine1(home, 2, 3, (shot, channel) -> {
			float[] samples = new float[10];
			samples[channel] = 1f;
			return samples;
		});
	}

	/** The same line with more shots (every 1000 m) or channels (every 100 m), each trace's 1 ms samples given by trace(shot, channel). */
	public static void importLine1(Path home, int shots, int channels, BiFunction<Integer, Integer, float[]> trace) throws Exception {
		// This sets the shared AppContext home to this folder, and the project checks expect
		// Line1.xtref inside it.
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("line1.sgy").toString();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			// The high byte goes at 16 and the low byte at 17 because SEG-Y is big-endian, the
			// same order that ByteBuffer and DataOutputStream use below.
			binary[17] = (byte) 0xE8; binary[16] = 0x03;	// sample interval 1000 us
			// The binary header carries one sample count, taken from the first trace, so trace
			// must return arrays of the same length for every shot and channel.
			int samples = trace.apply(1, 1).length;
			java.nio.ByteBuffer.wrap(binary).putShort(20, (short) samples);	// sample count
			binary[25] = 5;									// IEEE floats
			out.write(binary);
			// Shots sit at x = 1000, 2000, and so on, and receivers at x = 100, 200, and so on,
			// all at y = 500. With two shots and three channels, shot 1 therefore has offsets of
			// 900, 800 and 700 m.
			for (int shot = 1; shot <= shots; shot++)
				for (int channel = 1; channel <= channels; channel++) {
					byte[] header = new byte[240];
					java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header);
					b.putInt(8, shot);							// FFID
					b.putInt(12, channel);						// channel
					b.putInt(72, 1000 * shot);					// source x
					b.putInt(76, 500);							// source y
					b.putInt(80, 100 * channel);				// group x
					b.putInt(84, 500);							// group y
					// These are per-trace copies of the sample count and the 1000 us interval, at
					// SEG-Y bytes 115 and 117.
					b.putShort(114, (short) samples);
					b.putShort(116, (short) 1000);
					out.write(header);
					for (float sample : trace.apply(shot, channel))
						out.writeFloat(sample);
				}
		}
		// Each field maps a header byte offset to a project column. FFID fills the shot point
		// number. The channel word at offset 12 fills both the trace channel and the receiver
		// point number. The integer coordinates become double eastings and northings.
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
		// The import runs headless through run2, with a listener that drops progress; a false
		// result fails the test with the action's name as its message.
		assertTrue(importer.run2(new ProgressListener() {
			public void setProgress(double percent) { }
			public void setMessage(String text) { }
		}), importer.name);
	}

	@Test
	void opensTheImportedProjectWithItsVersionAndTables() {
		assertTrue(project.isOpen());
		assertEquals(home.resolve("Line1.xtref").toString(), project.getProjectPath());
		assertEquals("SQLITE", project.getDatabaseSettings());
		assertTrue(project.listVersions().contains("Default"));
		assertEquals("Default", project.getCurrentVersionName());
		DataTable shots = project.getShotTable();
		DataTable receivers = project.getReceiverTable();
		assertEquals(2, shots.getRowCount());
		assertEquals(3, receivers.getRowCount());
		int easting = receivers.getColumnIndex("Easting");
		// The receivers at x = 100, 200 and 300 sum to 600 whatever order the table holds them in.
		assertEquals(600.0, receivers.getDouble(0, easting) + receivers.getDouble(1, easting) + receivers.getDouble(2, easting), 1e-9);
	}

	@Test
	void versionsAreFoldersOfTheirOwnDatabase() throws Exception {
		// A new version is just a folder under Versions, and listVersions finds it with no further
		// call. Its database starts without the Shot table that Default holds, and the folder
		// stays in the shared home for whichever tests run after.
		java.nio.file.Files.createDirectories(home.resolve("Line1.xtref/Versions/Trial"));
		assertEquals(java.util.List.of("Default", "Trial"), project.listVersions());
		assertFalse(project.getDatabase("Trial").hasTable("Shot"));
		assertTrue(project.getDatabase("Default").hasTable("Shot"));
	}

	@Test
	void movedKilledAndRestoredShotsReachTheDatabase() throws Exception {
		// The edits are read back only after reloadTables. The row is found again by ShotID
		// through the shot filter rather than assumed to stay at 0.
		DataTable shots = project.getShotTable();
		int id = shots.getInt(0, shots.getColumnIndex("ShotID"));
		double easting = shots.getDouble(0, shots.getColumnIndex("Easting"));
		project.moveShot(id, 1234.5, 678.0);
		project.setShotKilled(id, true);
		project.reloadTables();
		int row = project.getShotFilter().getRow(id);
		shots = project.getShotTable();
		assertEquals(1234.5, shots.getDouble(row, shots.getColumnIndex("Easting")), 1e-9);
		assertTrue(shots.getBoolean(row, shots.getColumnIndex("Killed")));
		project.undoShotGeometry(id);
		project.setShotKilled(id, false);
		project.reloadTables();
		// This compares against the easting read before the move, so undoShotGeometry must bring
		// back the imported position, and the kill flag is cleared so the shared project is left
		// as imported.
		assertEquals(easting, project.getShotTable().getDouble(row, shots.getColumnIndex("Easting")), 1e-9);
	}

	@Test
	void runsAQueuedActionInBatchMode() {
		final boolean[] ran = new boolean[1];
		ActionBase action = new ActionBase() {
			@Override
			public boolean run2(ProgressListener parent) {
				ran[0] = true;
				return true;
			}
		};
		action.needsTraceTable = true;
		// batchMode is a static global, so it is saved here and restored in finally, even if
		// runAction throws.
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			project.runAction(action);
		} finally {
			AppContext.batchMode = batch;
		}
		assertTrue(ran[0]);
		assertEquals(ActionStatus.Finished, action.status);
		// The action appears once in the project's action sequence, so runAction records the
		// action as well as running it.
		assertEquals(1, project.getActionSequence().getActionCount());
	}

	@Test
	void aLoadedShotCarriesItsGeometryAndTheInputOffsetLimitsDropItsFarTraces() {
		// The expected 700 implies that row 0 is shot 1, at x 1000, whose offsets are 900, 800 and
		// 700. A 750 maximum leaves only the nearest trace. The filter is switched off in finally
		// because the project is shared.
		DataTable shots = project.getShotTable();
		com.PecosCore.ensemble.DataSet gather = new com.PecosCore.ensemble.DataSet();
		project.loadShot(gather, shots.getInt(0, shots.getColumnIndex("ShotID")), false);
		assertTrue(gather.getHeader().hasColumn("Receiver", "Easting") && gather.getHeader().hasColumn("Trace", "Offset"));
		project.setOffsetFilterOn(true);
		project.setOffsetMaximum(750.0);
		try {
			project.prepareEnsemble(gather);
		} finally {
			project.setOffsetFilterOn(false);
		}
		assertEquals(1, gather.getTraceCount());
		assertEquals(700.0, gather.getTrace(0).getHeader().getDouble(gather.getHeader().getColumnIndex("Trace", "Offset")), 1e-9);
	}

	@Test
	void traceValuesSetInTheSessionSurviveReopeningTheProject() {
		// The value written to trace 4's Scratch column has to be read back after setActiveProject
		// reopens Line1, with no save call in between.
		com.PecosCore.Data.store.PickDataStore.PickDataSession session = project.getPickStore().getSession();
		int column = session.addColumn("Scratch", DataType.Float);
		session.setFloat(4, column, 12.5f);
		project.setActiveProject("Line1");
		session = project.getPickStore().getSession();
		assertEquals(12.5f, session.getFloat(4, session.getColumnIndex("Scratch")), 1e-6);
		com.PecosCore.ensemble.DataSet traces = new com.PecosCore.ensemble.DataSet();
		// Traces read straight from the project must also come with shot geometry and offsets
		// joined into their headers.
		project.readTraces(traces, 0, 6, false);
		assertTrue(traces.getHeader().hasColumn("Shot", "Easting") && traces.getHeader().hasColumn("Trace", "Offset"));
	}

	/** A project whose import kept the seismic in its Traces.bin, 16-bit compressed (the SEG-Y wizard's default). */
	@Test
	void aCompressedProjectLoadsItsSamplesFromItsOwnTraceFile() throws Exception {
		// This re-imports the same SEG-Y as a second project, Packed, using the import map that
		// the first import saved in Line1.xtref. The project is then opened through the
		// constructor, so the shared singleton stays on Line1.
		Action_ImportPreStackSegy action = new Action_ImportPreStackSegy();
		action.presetDictionary = new PreStackDictionary();
		action.presetDictionary.load(home.resolve("Line1.xtref/ImportMap." + PreStackDictionary.EXTENSION).toString());
		action.parameters.setString("ParentPath", home.toString());
		action.parameters.setString("ProjectName", "Packed");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setList("FileList", new ArrayList<String>(java.util.List.of(home.resolve("line1.sgy").toString())));
		action.skipProjectCreation = true;
		assertTrue(action.run2(new ProgressListener() {
			public void setProgress(double percent) { }
			public void setMessage(String text) { }
		}), action.name);
		RefractionProject packed = new RefractionProject(true, "Packed", home.toString());
		DataTable shots = packed.getShotTable();
		com.PecosCore.ensemble.DataSet gather = new com.PecosCore.ensemble.DataSet();
		packed.loadShot(gather, shots.getInt(0, shots.getColumnIndex("ShotID")), true);
		assertEquals(3, gather.getTraceCount());
		// The import band-limits the spikes; each trace still peaks at its channel's sample.
		for (int i = 0; i < 3; i++) {
			float[] samples = gather.getTrace(i).getData().getSamples();
			// The search keeps the first maximum, which must be at the sample index equal to the
			// trace's channel (1 to 3), where importLine1 put the spike.
			int peak = 0;
			for (int k = 1; k < samples.length; k++)
				if (samples[k] > samples[peak]) peak = k;
			assertEquals(gather.getTrace(i).getHeader().getInt(gather.getHeader().getColumnIndex("Trace", "Channel")), peak);
		}
	}

	/** Each trace of shot 1 becomes the mean of the traces of both shots at its receiver and the next one. */
	@Test
	void digitalArrayFormingAveragesNeighbouringShotsAndReceivers() {
		DataTable shots = project.getShotTable();
		com.PecosCore.ensemble.DataSet gather = new com.PecosCore.ensemble.DataSet();
		// The expected values for receiver 1 of shot 1 average four traces: shots 1 and 2 at
		// receivers 1 and 2. Two of them spike at sample 1 and two at sample 2, giving 2 / 4 = 0.5
		// at each and 0 at sample 3.
		project.loadShotWithDaf(shots.getInt(0, shots.getColumnIndex("ShotID")), gather, 3, 3, 1000.0, 0.0, 300000.0);
		assertEquals(3, gather.getTraceCount());
		// Sorting by receiver puts receiver 1 first.
		gather.sort(0, "Trace", "ReceiverID");
		float[] first = gather.getTrace(0).getData().getSamples();
		assertEquals(0.5f, first[1], 1e-6);
		assertEquals(0.5f, first[2], 1e-6);
		assertEquals(0.0f, first[3], 1e-6);
	}

	@Test
	void savesAndReloadsItsPolygon() {
		// This is a 3000 by 1000 rectangle; after reopening, the vertices must match and its
		// centre (1500, 500) must lie inside.
		project.getPolygon().xs = new double[] { 0, 3000, 3000, 0 };
		project.getPolygon().ys = new double[] { 0, 0, 1000, 1000 };
		project.savePolygon();
		project.setActiveProject("Line1");
		assertArrayEquals(new double[] { 0, 3000, 3000, 0 }, project.getPolygon().xs, 1e-9);
		assertArrayEquals(new double[] { 0, 0, 1000, 1000 }, project.getPolygon().ys, 1e-9);
		assertTrue(project.getPolygon().contains(1500, 500));
	}
}
