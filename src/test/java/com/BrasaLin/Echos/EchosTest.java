/*
 * Exercises the Echos import and export paths against a study folder built on disk. connect
 * creates the folder, a shared library, and the survey and trace files once, then loads the Echos
 * environment, and every test calls it first. importProject drives the wizard's file page to
 * choose the study's file, then runs the V2 import through run, which saves a dictionary that adds
 * an FBP_User field. The export tests build a three-shot geometry keyed like the SHOT model and go
 * through EchosLoader to write values and read them back.
 */
package com.BrasaLin.Echos;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Data.ParamFile;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.Import.Action_ImportPreStackEchos;
import com.BrasaLin.Action.Import.Action_ImportPreStackEchosV2;
import com.BrasaLin.Action.TaskMonitor;
import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_File;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.Windows.wizard.WizardDialog;
import com.BrasaLin.definition.EchosDictTableModel;
import com.BrasaLin.survey.RefractionProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Echos jobs on a stand-in study folder: a new project from Echos traces, and the spreadsheet
 * export and import of shot statics. The environment is loaded as the program loads it, with
 * PG_RELEASE_BRAND from the environment and an empty shared library built here.
 */
public class EchosTest {
	/**
	 * Once root is set, connect returns at once, so the setup runs a single time in the JVM
	 * whichever caller reaches it first.
	 */
	static Path root;

	@BeforeAll
	public static void connect() throws Exception {
		if (root != null) return;
		root = Files.createTempDirectory("echos");
		String brand = System.getenv("PG_RELEASE_BRAND");
		// The library's file name depends on PG_RELEASE_BRAND: one fixed name for "15", and a name
		// carrying the brand otherwise.
		Path library = root.resolve("lib").resolve(brand.equals("15") ? "libXtEchosLib.so" : "libXtEchos_" + brand + ".so");
		Files.createDirectories(library.getParent());
		Path source = Files.writeString(root.resolve("empty.c"), "");
		// gcc builds the shared object from an empty C source, so a library file of the expected
		// name exists under root/lib. The exit code must be 0, which means gcc has to be on the
		// path.
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-o", library.toString(), source.toString()).inheritIO().start().waitFor());
		// The project name, Echos data folder, Echos user and home directory all point into root,
		// and all are set before loadEnvironment is called at the end of connect.
		AppLauncher.setProjectName(root.toString());
		System.setProperty("echos.data", root.resolve("data").toString());
		AppContext.getInstance().setEchosUser("tester");
		AppContext.getInstance().setHomeDirectory(root.resolve("home").toString());

		Path survey = Files.createDirectories(root.resolve("data/P1/S1"));
		// The 7 and 11 written here are the numbers the later tests pass as the line ID and as the
		// file ID to buildXml.
		Files.writeString(survey.resolve("survey.txt"), "type 1\nline 7 101 L101 L101\nfile 11 7 shots.trc\n");
		StringBuilder traces = new StringBuilder("interval 2.0\nkeys ffid:INT shot:INT shtstn:INT shtline:INT shotx:DOUBLE shoty:DOUBLE selev:FLOAT"
				+ " chan:INT recstn:INT recline:INT recx:DOUBLE recy:DOUBLE relev:FLOAT fbp:FLOAT\n");
		// The traces are written shot by shot, so the zero-based trace index is 3(s − 1) + (r −
		// 1): index 4 is shot 2 channel 2, and index 1 is shot 1 channel 2. Shot s sits at easting
		// 5000 + 50s and receiver r at 5000 + 25r. fbp is 10 + |50s − 25r|, so shot 1 with
		// receiver 2 gives 10. Every trace carries the same eight samples after the bar.
		for (int s = 1; s <= 2; s++)
			for (int r = 1; r <= 3; r++)
				traces.append("trace " + (1000 + s) + " " + s + " " + (100 + s) + " 10 " + (5000 + 50 * s) + " 9000 120.5 " + r + " "
						+ (200 + r) + " 20 " + (5000 + 25 * r) + " 9010 121.5 " + (10 + Math.abs(50 * s - 25 * r)) + " | 0 1 2 1 0 -1 -2 -1\n");
		Files.writeString(survey.resolve("shots.trc"), traces);
		Files.writeString(survey.resolve("L101.SHOT"), "Model Model 1 2 3\nSHOT LINE 10 10 10\nSHOT STATION 101 102 103\nSHOT SSTAT 0 0 0\n"
				+ "X COORD 5050 5100 5150\nY COORD 9000 9000 9000\n");
		Files.writeString(survey.resolve("L101.STATION"), "Model Model 1 2 3\nRECEIVER LINE 20 20 20\nRECEIVER STATION 201 202 203\n");

		assertTrue(EchosManager.loadEnvironment(), "" + EchosManager.getLastException());
	}

	/** Imports the study's file into a new project as the launcher's Echos wizard sets the import up; returns the project path. */
	public static String importProject(String projectName) throws Exception {
		connect();
		EchosImportSettings settings = new EchosImportSettings();
		settings.projectName = "P1";
		settings.surveyName = "S1";
		settings.dimension = 1;
		settings.survey = EchosManager.openSurvey("P1", "S1", 1);
		ArrayList<WizardDialog.Page> pages = new ArrayList<WizardDialog.Page>();
		pages.add(new WizardDialog.Page(new Page_EchosWiz_File(settings), "Echos File", "File"));
		WizardDialog wizard = new WizardDialog(pages, "Echos import", 1000, 800);
		wizard.pack();
		((JTable) StackComparisonWidgetTest.find(wizard, c -> c instanceof JTable)).setRowSelectionInterval(0, 0);
		EchosFile chosen = settings.echosFile;
		// as Finish closes the wizard, while the launcher copies its file list into the action
		wizard.dispose();
		// The same file object has to survive dispose, because the action below is built from it.
		assertSame(chosen, settings.echosFile, "closing the wizard reopened the file and rebuilt the file list");
		Action_ImportPreStackEchosV2 action = new Action_ImportPreStackEchosV2(settings.projectName, settings.surveyName, chosen.getFormat());
		action.parameters.setString("Origin", "ECHOS");
		action.parameters.setString("EchosSurvey", settings.projectName);
		action.parameters.setString("EchosHost", settings.surveyName);
		// The Echos project and survey names and the chosen file's line ID go into these
		// parameters. The geometry export test reads the same three back from the project
		// settings.
		action.parameters.setInt("EchosLineID", chosen.getFormat());
		return runImport(action, projectName, settings.fileNames);
	}

	static String runImport(ActionBase action, String projectName, ArrayList<String> files) throws Exception {
		assertTrue(run(action, projectName, files), action.name);
		// The returned path is built from the default path and the project name; it is not
		// something the action reports.
		return AppContext.getDefaultPath() + "/" + projectName + ".xtref";
	}

	static boolean run(ActionBase action, String projectName, ArrayList<String> files) throws Exception {
		// A fresh EchosImportSettings supplies the default dictionary. FBP_User is added mapped to
		// the trace file's fbp key, and the dictionary is saved as XML under root before its path
		// is passed on.
		EchosDictTableModel dictionary = new EchosImportSettings().dictionary;
		dictionary.addEntry("Trace", "FBP_User", "fbp", DataType.Float, DataType.Float, EchosDictTableModel.ModMethod.None, 1);
		dictionary.setFilePath(root.resolve("dictionary").toString());
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", projectName);
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		dictionary.saveXml();
		action.parameters.setString("DictionaryFile", dictionary.getFilePath());
		action.parameters.setList("FileList", files);
		// run2's result is returned unasserted, so callers can check either outcome.
		return action.run2(new TaskMonitor());
	}

	static void assertShotsAndReceivers(String projectPath) {
		RefractionProject project = RefractionProject.getInstance();
		project.load(projectPath, false);
		DataTable shots = project.getShotTable();
		Set<Integer> points = new HashSet<Integer>();
		for (int row = 0; row < shots.getRowCount(); row++)
			points.add(shots.getInt(row, shots.getColumnIndex("PointNumber")));
		// Only stations 101 and 102 appear, because traces exist only for shots 1 and 2. Receiver
		// row 0 at 5025 is receiver 1, at 5000 + 25.
		assertEquals(Set.of(101, 102), points);
		DataTable receivers = project.getReceiverTable();
		assertEquals(3, receivers.getRowCount());
		assertEquals(5025.0, receivers.getDouble(0, receivers.getColumnIndex("Easting")), 1e-6);
	}

	@Test
	void newProjectFromEchosHoldsTheImportedTraceHeaders() throws Exception {
		assertShotsAndReceivers(importProject("FromEchos"));
	}

	/** The earlier action reads no traces yet; its file list holds indices of the survey's file records. */
	@Test
	void earlierImportActionTakesIndicesOfTheSurveysFileRecords() throws Exception {
		connect();
		ArrayList<String> files = new ArrayList<String>();
		files.add("1");
		Action_ImportPreStackEchos beyond = new Action_ImportPreStackEchos("P1", "S1", 7);
		// The survey file holds a single file record, so index 1 lies past it, and the action
		// fails with its name set to the message.
		assertFalse(run(beyond, "FromEchosV1", files));
		assertEquals("Invalid Echos file specified", beyond.name);
		// record 0 holds six traces: the list is taken, and the project name is checked next
		files.set(0, "0");
		Action_ImportPreStackEchos first = new Action_ImportPreStackEchos("P1", "S1", 7);
		assertFalse(run(first, "X", files));
		assertEquals("m_projectName name not valid", first.name);
	}

	/** Traces read by index from the study's file reach the ensemble, with the dictionary's headers and their samples. */
	@Test
	void tracesReadByIndexReachTheEnsembleWithTheirHeadersAndSamples() throws Exception {
		connect();
		XtParadigmTraceFile file = TraceFileXml.openTraceFile(TraceFileXml.buildXml(11, "shots.trc", "S1", "P1", 7, 1));
		DataSet ensemble = new DataSet();
		assertTrue(TraceFileXml.readTraces(file, new EchosDictTableModel("Flatirons", true), ensemble, new long[] {4, 1}, 2, true, true, new float[8]));
		assertEquals(2, ensemble.size());
		int shot = ensemble.getSchema().getColumnIndex("Shot", "PointIndex"), channel = ensemble.getSchema().getColumnIndex("Trace", "Channel");
		// the fifth trace of the file is shot 2's second channel, the second trace shot 1's
		assertEquals(2, ensemble.getTrace(0).getHeader().getInt(shot));
		assertEquals(2, ensemble.getTrace(0).getHeader().getInt(channel));
		assertEquals(1, ensemble.getTrace(1).getHeader().getInt(shot));
		// The samples are the values after the bar in shots.trc, and the 2.0 interval comes from
		// the file's interval line.
		assertArrayEquals(new float[] {0, 1, 2, 1, 0, -1, -2, -1}, ensemble.getTrace(1).getData().copySamples(new float[8]));
		assertEquals(2.0f, ensemble.getTrace(1).getData().getSampleInterval());
	}

	/** The Echos user stored at the launcher is the user Echos works as. */
	@Test
	void echosWorksAsTheStoredUser() throws Exception {
		connect();
		assertEquals("tester", EposUser.getCurrentUser());
	}

	/** Three shots keyed as the SHOT model keys them: model index, line 10, stations 101..103. */
	static DataTable shotGeometry() {
		DataTable geometry = new MemoryDataTable();
		for (String column : new String[] {"ShotID", "PointIndex", "LineNumber", "PointNumber"})
			geometry.addColumn(column, DataType.Int);
		for (int i = 0; i < 3; i++) {
			int row = geometry.addRow();
			geometry.setInt(row, 0, 1 + i);
			geometry.setInt(row, 1, 1 + i);
			geometry.setInt(row, 2, 10);
			geometry.setInt(row, 3, 101 + i);
		}
		return geometry;
	}

	@Test
	void spreadsheetExportWritesTheSolutionStaticsThatTheImportReadsBack() throws Exception {
		connect();
		DataTable geometry = shotGeometry();
		DataTable solution = new MemoryDataTable();
		solution.addColumn("ShotID", DataType.Int);
		solution.addColumn("Static", DataType.Double);
		for (int i = 0; i < 3; i++) {
			solution.addRow();
			// The solution rows run in reverse shot order, ShotID 3, 2, 1 with statics 4.5, 5.5,
			// 6.5. Only a match by ShotID, not by row order, gives the values checked below.
			solution.setInt(i, 0, 3 - i);
			solution.setDouble(i, 1, 4.5 + i);
		}

		IntQuad export = EchosLoader.fillSolutionValues(geometry, solution, SurveyLayout.createShotLayout(), "P1", "L101", "S1");
		// The three geometry rows show up as 3 in crosslineMin; crosslineMax stays 0.
		assertEquals(3, export.crosslineMin);
		assertEquals(0, export.crosslineMax);

		DataTable imported = new MemoryDataTable();
		imported.addColumn("ShotID", DataType.Int);
		for (int i = 0; i < 3; i++)
			imported.setInt(imported.addRow(), 0, 1 + i);
		IntQuad counts = EchosLoader.assignKeyedAttributes(geometry, imported, SurveyLayout.createShotLayout(), "P1", "L101", "S1");
		assertEquals(3, counts.crosslineMin);
		int statics = imported.getColumnIndex("Static");
		// shot 1 had 6.5 in the solution, shot 3 had 4.5
		assertEquals(6.5, imported.getDouble(0, statics), 1e-6);
		assertEquals(4.5, imported.getDouble(2, statics), 1e-6);

		// a key the Echos model doesn't hold is refused
		SurveyLayout unknown = SurveyLayout.createShotLayout();
		// The layout's second column is replaced with a key name the SHOT model does not hold.
		unknown.getColumns().set(1, new ColumnInfo("LineNumber", "SHOT", "NOSUCH"));
		assertThrows(Exception.class, () -> EchosLoader.assignKeyedAttributes(geometry, imported, unknown, "P1", "L101", "S1"));
	}

	/** Export geometry changes, on the Echos line the imported project names: how far each shot moved. */
	@Test
	void geometryExportWritesHowFarEachShotMovedOnTheProjectsLine() throws Exception {
		RefractionProject project = RefractionProject.getInstance();
		project.load(importProject("ForGeometryExport"), false);
		ParamFile settings = project.getProjectSettings();
		String echosProject = settings.getString("EchosSurvey"), echosSurvey = settings.getString("EchosHost");
		// The line value is looked up from the stored line ID in the survey that the project
		// settings name.
		String line = EchosManager.findLineValue(settings.getInt("EchosLineID"), EchosManager.openSurvey(echosProject, echosSurvey, 1));
		DataTable geometry = shotGeometry();
		DataTable solution = new MemoryDataTable();
		solution.addColumn("ShotID", DataType.Int);
		solution.addColumn("Easting", DataType.Double);
		solution.addColumn("Northing", DataType.Double);
		for (int i = 0; i < 3; i++) {
			solution.addRow();
			solution.setInt(i, 0, 1 + i);
			// shot 1 moved 3 east and 4 north of where Echos has it
			solution.setDouble(i, 1, 5050 + 50 * i + (i == 0 ? 3 : 0));
			solution.setDouble(i, 2, 9000 + (i == 0 ? 4 : 0));
		}
		assertEquals(3, EchosLoader.updateDistances(geometry, solution, SurveyLayout.createShotLayout(), echosProject, line, echosSurvey).crosslineMin);

		SurveyLayout moved = SurveyLayout.createShotLayout();
		// The MOVEDFL attribute is read back into a DistanceMoved column, so the check sees what
		// updateDistances wrote.
		moved.getStaticColumns().set(0, new ColumnInfo("DistanceMoved", "SHOT", "MOVEDFL"));
		EchosLoader.assignKeyedAttributes(geometry, solution, moved, echosProject, line, echosSurvey);
		int distance = solution.getColumnIndex("DistanceMoved");
		assertEquals(5.0, solution.getDouble(0, distance), 1e-4);
		assertEquals(0.0, solution.getDouble(1, distance), 1e-4);
	}
}
