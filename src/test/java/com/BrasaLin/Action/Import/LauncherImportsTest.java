/*
 * Creates new projects through the import and merge actions, each configured as the launcher's
 * dialogs configure it, then opens each result and counts its shots, receivers and pick records.
 * importGli writes a small GLI text file into the temporary home and imports it; the merge tests
 * import two such projects before combining them. The marine and plug-in tests reuse the SEG-Y
 * line that RefractionProjectTest.importLine1 leaves in home. RefractionProject is fetched as a
 * single instance and switched by name with setActiveProject, so each check reads the project just
 * made.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.util.AppContext;
import com.PecosCore.Data.DataType;
import com.PecosCore.Plugins.PluginManager;
import com.PecosCore.Plugins.PluginRegistry;
import com.PecosCore.io.segy.PreStackDictionary;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_LineNumber;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardState;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New projects from the launcher's GLI and merge choices, with the parameters their dialogs set. */
class LauncherImportsTest {

	@TempDir
	Path home;

	/**
	 * A progress listener that discards both progress and messages. Action_ImportSegyStackTest
	 * also passes it to run2.
	 */
	static final ProgressListener quiet = new ProgressListener() {
		public void setProgress(double percent) { }
		public void setMessage(String text) { }
	};

	/** One GLI file of two shots over three receivers, imported as GliImportDialog sets it up. */
	void importGli(String projectName, int firstEasting) throws Exception {
		// The home directory is set before AppContext.getDefaultPath is used as ParentPath, and
		// the projects end up under the temporary home, where the merge failure test finds
		// Gli2.xtref.
		AppContext.getInstance().setHomeDirectory(home.toString());
		Path gli = home.resolve(projectName + ".gli");
		StringBuilder text = new StringBuilder("# GLI picks\n");
		// Each shot writes one SHOT line followed by three trace lines, giving two shots and six
		// picks. With firstEasting 0, shot 2 sits at easting 2000 and receiver 3 at 300 with the
		// value 30. Both shots reuse receivers 1 to 3 at 100, 200 and 300, which is why three
		// receivers are expected and not six.
		for (int shot = 1; shot <= 2; shot++) {
			text.append(String.format("SHOT %d %d 500 100 4.5 9\n", shot, firstEasting + 1000 * shot));
			for (int r = 1; r <= 3; r++)
				text.append(String.format("trace %d %d 500 100 %d\n", r, firstEasting + 100 * r, 10 * r));
		}
		Files.writeString(gli, text);
		Action_ImportGLI action = new Action_ImportGLI();
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", projectName);
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setList("FileList", new ArrayList<String>(List.of(gli.toString())));
		// action.name is the assertion message, so a failed run reports which action it was.
		assertTrue(action.run2(quiet), action.name);
	}

	@Test
	void gliFileBecomesAProjectOfItsShotsReceiversAndPicks() throws Exception {
		importGli("Gli1", 0);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Gli1");
		assertTrue(project.hasOrigin("GLI"));
		// Two shots, three receivers shared by both shots, and 2 × 3 = 6 pick records, one for
		// each trace line.
		assertEquals(2, project.getShotTable().getRowCount());
		assertEquals(3, project.getReceiverTable().getRowCount());
		assertEquals(6, project.getPickStore().getSession().getRecordCount());
	}

	/** A number that fails to parse ends the last file; the traces read before it stay in the project. */
	@Test
	void gliFileEndingInABadNumberKeepsTheTracesReadBeforeIt() throws Exception {
		importGli("Gli1", 0);
		Path gli = home.resolve("Gli1.gli");
		// The appended line's second number is written with letter O's, so it fails to parse. The
		// six traces read before it still make the project, so the count stays 6 rather than 7.
		Files.writeString(gli, Files.readString(gli) + "trace 4 4OO 500 100 40\n");
		Action_ImportGLI action = new Action_ImportGLI();
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", "Gli2");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setList("FileList", new ArrayList<String>(List.of(gli.toString())));
		// The import still reports success even though its last line is bad.
		assertTrue(action.run2(quiet), action.name);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Gli2");
		assertEquals(6, project.getPickStore().getSession().getRecordCount());
	}

	@Test
	void mergedProjectTakesTheShiftedPointsOfBothProjectsAndSharesTheSameOnes() throws Exception {
		importGli("Gli1", 0);
		// An easting offset of 5000 places Gli2's shots at 6000 and 7000 and its receivers at 5100
		// to 5300, away from Gli1's.
		importGli("Gli2", 5000);
		// as ProjectMergeTableDialog's "launch" builds it; the second project's receivers are shifted, its shots not
		Action_MergeProjects merge = new Action_MergeProjects();
		merge.projectModel = new Action_MergeProjects.ProjectTableModel();
		for (String name : List.of("Gli1", "Gli2")) {
			Action_MergeProjects.ProjectSettings settings = new Action_MergeProjects.ProjectSettings();
			settings.projectName = name;
			// Only Gli2 gets a receiver increment of 100, which moves its receiver points clear of
			// Gli1's and gives 3 + 3 = 6 receivers. Its shots keep their numbers and coincide with
			// Gli1's, leaving 2.
			settings.recPointIncrement = name.equals("Gli2") ? 100 : 0;
			merge.projectModel.projects.add(settings);
		}
		merge.parameters.setString("ParentPath", AppContext.getDefaultPath());
		merge.parameters.setString("ProjectName", "Both");
		merge.parameters.setBoolean("MergeTraceTable", true);
		assertTrue(merge.run2(quiet), merge.name);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Both");
		assertTrue(project.hasOrigin("MERGE"));
		assertEquals(2, project.getShotTable().getRowCount());
		assertEquals(6, project.getReceiverTable().getRowCount());
		// With MergeTraceTable set, the picks of both projects are carried over: 6 + 6 = 12
		// records.
		assertEquals(12, project.getPickStore().getSession().getRecordCount());
	}

	/** A project whose picks can't be read (its trace table is gone) leaves the merge incomplete, and the run says so. */
	@Test
	void mergeOfAProjectThatCannotBeReadFails() throws Exception {
		importGli("Gli1", 0);
		importGli("Gli2", 5000);
		Path traceTable = home.resolve("Gli2.xtref/TraceTable");
		// The directory has to be emptied before Files.delete can remove it. try-with-resources
		// closes the listing stream.
		try (var files = Files.list(traceTable)) {
			for (Path file : files.toList())
				Files.delete(file);
		}
		Files.delete(traceTable);
		Action_MergeProjects merge = new Action_MergeProjects();
		merge.projectModel = new Action_MergeProjects.ProjectTableModel();
		for (String name : List.of("Gli1", "Gli2")) {
			Action_MergeProjects.ProjectSettings settings = new Action_MergeProjects.ProjectSettings();
			settings.projectName = name;
			merge.projectModel.projects.add(settings);
		}
		merge.parameters.setString("ParentPath", AppContext.getDefaultPath());
		merge.parameters.setString("ProjectName", "Both");
		// Both the false return and the failed flag are checked, so the failure must show up in
		// both places.
		assertFalse(merge.run2(quiet));
		assertTrue(merge.failed);
	}

	@Test
	void marine2DImportMakesAProjectOfTheLine() throws Exception {
		RefractionProjectTest.importLine1(home);	// leaves home/line1.sgy: two shots on y=500, receivers at x=100,200,300
		PreStackDictionary dictionary = new PreStackDictionary();
		// Each field maps a trace header byte offset to a shot or trace attribute. The offsets are
		// the standard SEG-Y positions for the field record, the channel, and the source and group
		// X and Y. The coordinates are stored as Int in the file and taken into the project as
		// Double.
		dictionary.addField("Shot", "PointNumber", DataType.Int, DataType.Int, 8, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Trace", "Channel", DataType.Int, DataType.Int, 12, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Easting", DataType.Int, DataType.Double, 72, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Shot", "Northing", DataType.Int, DataType.Double, 76, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Easting", DataType.Int, DataType.Double, 80, PreStackDictionary.Modification.None, 1);
		dictionary.addField("Receiver", "Northing", DataType.Int, DataType.Double, 84, PreStackDictionary.Modification.None, 1);
		String dictionaryFile = home.resolve("marine." + PreStackDictionary.EXTENSION).toString();
		dictionary.save(dictionaryFile);
		// as AppLauncher.importMarine2D sets it up from the wizard
		Action_ImportPreStackSegy_Marine2D action = new Action_ImportPreStackSegy_Marine2D();
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", "Marine");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setString("DictionaryFile", dictionaryFile);
		action.parameters.setList("FileList", new ArrayList<String>(List.of(home.resolve("line1.sgy").toString())));
		assertTrue(action.run2(quiet), action.name);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Marine");
		assertEquals(2, project.getShotTable().getRowCount());
		assertEquals(3, project.getReceiverTable().getRowCount());
		assertEquals(6, project.getPickStore().getSession().getRecordCount());
	}

	@Test
	void pluginImportMakesAProjectOfWhatThePluginReads() throws Exception {
		RefractionProjectTest.importLine1(home);	// leaves home/line1.sgy: two shots on y=500, receivers at x=100,200,300
		// the test plug-in, found on the class path, chosen as a launcher button chooses it; the action as AppLauncher.importPlugin sets it up from its wizard
		PluginRegistry registry = PluginRegistry.getInstance();
		// The plug-ins are loaded, TestPlugin is selected by name, and only then is initPlugin
		// called. The action below is built from getActivePlugin.
		registry.loadPlugins();
		PluginManager.getInstance().selectPlugin("TestPlugin");
		registry.initPlugin();
		SegyWizardState state = new SegyWizardState();
		state.files = new ArrayList<String>(List.of(home.resolve("line1.sgy").toString()));
		// the wizard's scan page reads the file to its end
		Page_PluginWiz_LineNumber scan = new Page_PluginWiz_LineNumber(state);
		((JButton) StackComparisonWidgetTest.find(scan, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Begin scan"))).doClick();
		assertNotNull(StackComparisonWidgetTest.find(scan, c -> c instanceof JLabel && ((JLabel) c).getText().equals("2 shots, 3 receivers, 6 traces")));
		Action_ImportPreStackPlugin action = new Action_ImportPreStackPlugin(registry.getActivePlugin());
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", "Plugin");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setList("FileList", state.files);
		assertTrue(action.run2(quiet), action.name);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Plugin");
		assertEquals(2, project.getShotTable().getRowCount());
		assertEquals(3, project.getReceiverTable().getRowCount());
		assertEquals(6, project.getPickStore().getSession().getRecordCount());
		// The TraceCount stored in the project settings must also agree with the six traces
		// imported.
		assertEquals(6, project.getProjectSettings().getInt("TraceCount", 0));
	}
}
