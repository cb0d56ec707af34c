package com.BrasaLin.Action.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.TraceTable;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.survey.RefractionProject;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The delay-time refractor velocity analysis on the trace table the action runner builds for it. */
public class DelayTimeVelocityAnalysisTest {

	@TempDir
	public Path home;

	/** Samples (1 ms) per trace; each trace holds a spike at its pick time when that lies inside it. */
	public int samples = 10;

	/** The project's length unit. */
	public String units = "Meters";

	public static final ProgressListener QUIET = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** A 2D line of two shots and twelve receivers, imported from SEG-Y, picks on one 2000 m/s refractor. */
	TraceTable lineWithPicks() throws Exception {
		int[] receivers = new int[12];
		for (int channel = 1; channel <= 12; channel++)
			receivers[channel - 1] = 50 * channel;
		return line(new int[] { 0, 650 }, receivers, (shot, receiver) -> Math.abs(receiver - shot) / 2.0);
	}

	/** The delay-time model line: six shots, twenty receivers, V0 800 m/s over 2500 m/s, weathering 10 to 16 m thick. */
	public TraceTable modelLine() throws Exception {
		int[] receivers = new int[20];
		for (int channel = 1; channel <= 20; channel++)
			receivers[channel - 1] = 25 * channel;
		return line(new int[] { 10, 110, 210, 310, 410, 510 }, receivers, (shot, receiver) -> modelDelay(shot) + modelDelay(receiver) + Math.abs(receiver - shot) / 2.5);
	}

	/** The model's delay time (ms) under a station at x. */
	public static double modelDelay(double x) {
		return (10 + 6 * x / 510) * Math.sqrt(1 / (800.0 * 800.0) - 1 / (2500.0 * 2500.0)) * 1000;
	}

	/**
	 * A 2D line imported from SEG-Y (shot s at x shotX[s], channel c at x receiverX[c - 1], all at y 500), every trace
	 * picked at time(shot x, receiver x) ms, one refractor over all offsets in the delay-time model's branches.
	 */
	TraceTable line(int[] shotX, int[] receiverX, java.util.function.DoubleBinaryOperator time) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		String segy = home.resolve("line.sgy").toString();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(segy))) {
			out.write(new byte[3200]);
			byte[] binary = new byte[400];
			binary[17] = (byte) 0xE8; binary[16] = 0x03;
			binary[21] = (byte) samples;
			binary[25] = 5;
			out.write(binary);
			for (int shot = 1; shot <= shotX.length; shot++)
				for (int channel = 1; channel <= receiverX.length; channel++) {
					java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(240);
					b.putInt(8, shot);
					b.putInt(12, channel);
					b.putInt(72, shotX[shot - 1]);
					b.putInt(76, 500);
					b.putInt(80, receiverX[channel - 1]);
					b.putInt(84, 500);
					b.putShort(114, (short) samples);
					b.putShort(116, (short) 1000);
					out.write(b.array());
					for (int s = 0; s < samples; s++)
						out.writeFloat(s == Math.round(time.applyAsDouble(shotX[shot - 1], receiverX[channel - 1])) ? 1f : 0f);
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
		importer.parameters.setString("Units", units);
		importer.parameters.setString("Dimension", "2D");
		importer.parameters.setString("ProjectName", "Line");
		importer.parameters.setString("ParentPath", home.toString());
		ArrayList<String> files = new ArrayList<String>();
		files.add(segy);
		importer.parameters.setList("FileList", files);
		assertTrue(importer.run2(QUIET), importer.name);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line");

		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		for (long row = 0; row < picks.getRowCount(); row++)
			picks.setFloat(row, pick, (float) time.applyAsDouble(shotX[(int) (row / receiverX.length)], receiverX[(int) (row % receiverX.length)]));

		// one refractor over all offsets
		RefractorBranch.BranchLocation location = new RefractorBranch.BranchLocation();
		location.locationX = 300;
		location.locationY = 500;
		RefractorBranch.BranchEntry entry = new RefractorBranch.BranchEntry();
		entry.refractor = 1;
		entry.minOffset = 0;
		entry.maxOffset = 5000;
		location.entries.add(entry);
		ArrayList<RefractorBranch.BranchLocation> locations = new ArrayList<RefractorBranch.BranchLocation>();
		locations.add(location);
		project.getDelayTimeModel().getBranches().addLocations(locations);
		project.getDelayTimeModel().saveBranches();

		TraceTable table = new TraceTable();
		table.monitor = QUIET;
		table.buildTraceTable(home.resolve("work").toString(), false);
		assertEquals(1, table.layerCount);
		return table;
	}

	@Test
	void simpleAnalysisGivesEveryStationTheApparentVelocityOfItsPicks() throws Exception {
		TraceTable table = lineWithPicks();
		Action_DelayTime_SimpleVelocityAnalysis analysis = new Action_DelayTime_SimpleVelocityAnalysis();
		analysis.parameters.setInt("Branch", 1);
		analysis.traceTable = table;
		assertTrue(analysis.run2(QUIET), analysis.errorText);

		float[][] shots = table.sources.getVelocities(), receivers = table.receivers.getVelocities();
		for (float[] station : shots)
			assertEquals(2000f, station[1], 1f);
		for (float[] station : receivers)
			assertEquals(2000f, station[1], 1f);

		// a branch the model does not have stops the action
		analysis.parameters.setInt("Branch", 2);
		assertFalse(analysis.run2(QUIET));
		assertEquals("Branch number not valid", analysis.errorText);
	}

	/** In feet a refractor of 10000 ft/s is plausible: its picks are kept, not rejected as too fast. */
	@Test
	void simpleAnalysisInFeetKeepsTheFastRefractorsPicks() throws Exception {
		units = "Feet";
		int[] receivers = new int[12];
		for (int channel = 1; channel <= 12; channel++)
			receivers[channel - 1] = 50 * channel;
		TraceTable table = line(new int[] { 0, 650 }, receivers, (shot, receiver) -> Math.abs(receiver - shot) / 10.0);
		Action_DelayTime_SimpleVelocityAnalysis analysis = new Action_DelayTime_SimpleVelocityAnalysis();
		analysis.parameters.setInt("Branch", 1);
		analysis.traceTable = table;
		assertTrue(analysis.run2(QUIET), analysis.errorText);
		for (float[] station : table.sources.getVelocities())
			assertEquals(10000f, station[1], 5f);
	}

	@Test
	void gradientMovesTheStationVelocitiesTowardThoseThePicksShow() throws Exception {
		TraceTable table = lineWithPicks();
		Action_DelayTime_SimpleVelocityAnalysis analysis = new Action_DelayTime_SimpleVelocityAnalysis();
		analysis.parameters.setInt("Branch", 1);
		analysis.traceTable = table;
		assertTrue(analysis.run2(QUIET), analysis.errorText);
		// start 10% slow: the picks pull the shots back up, and the grid hands that on to every station
		for (float[][] line : new float[][][] { table.sources.getVelocities(), table.receivers.getVelocities() })
			for (float[] station : line)
				station[1] = 1800f;

		Action_DelayTime_VelocityGradient gradient = new Action_DelayTime_VelocityGradient();
		gradient.traceTable = table;
		assertTrue(gradient.run2(QUIET), gradient.errorText);
		for (float[][] line : new float[][][] { table.sources.getVelocities(), table.receivers.getVelocities() })
			for (float[] station : line)
				assertEquals(1950f, station[1], 10f);
	}
}
