/*
 * Runs the pre-stack SEG-Y import as the launcher's wizard runs it with compressed output, then
 * checks the new project's counts. It reuses line1.sgy and the ImportMap dictionary that
 * importLine1 leaves in the temp directory. Setting skipProjectCreation leaves the importer to
 * write the project "Packed" itself.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Windows.Shared.ProgressListener;
import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.util.AppContext;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's SEG-Y wizard with "Create compressed seismic file" (its default): the project is written by the importer. */
class CompressedSegyImportTest {

	@TempDir
	Path home;

	@Test
	void compressedSegyImportWritesTheProjectThroughTheImporter() throws Exception {
		RefractionProjectTest.importLine1(home);
		// as AppLauncher.importSegy sets it up with the wizard's "Create compressed seismic file" and its default times
		Action_ImportPreStackSegy action = new Action_ImportPreStackSegy();
		action.presetDictionary = new PreStackDictionary();
		// Loads the dictionary saved with the Line1 project, so the header mapping matches
		// line1.sgy exactly.
		action.presetDictionary.load(home.resolve("Line1.xtref/ImportMap." + PreStackDictionary.EXTENSION).toString());
		action.parameters.setString("ParentPath", AppContext.getDefaultPath());
		action.parameters.setString("ProjectName", "Packed");
		action.parameters.setString("Dimension", "2D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setList("FileList", new ArrayList<String>(List.of(home.resolve("line1.sgy").toString())));
		// These three fields are set directly, as the wizard does, instead of through parameters.
		action.skipProjectCreation = true;
		action.sampleRate = 2000;
		action.receiverSpacing = 4;
		assertTrue(action.run2(new ProgressListener() {
			public void setProgress(double percent) { }
			public void setMessage(String text) { }
		}), action.name);

		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Packed");
		// hasSeismic shows the importer wrote seismic data. The counts of 2 shots, 3 receivers and
		// 6 traces match line1.sgy's two shots of three channels.
		assertTrue(project.hasSeismic());
		assertEquals(2, project.getShotTable().getRowCount());
		assertEquals(3, project.getReceiverTable().getRowCount());
		assertEquals(6, project.getPickStore().getSession().getRecordCount());
	}
}
