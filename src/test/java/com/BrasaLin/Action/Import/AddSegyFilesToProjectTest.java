/*
 * Adds a new single-trace SEG-Y file to an existing project and checks that it adds one shot and
 * one trace. The file is cut from line1.sgy, which importLine1 writes: its 3600 bytes of file
 * headers followed by one 280-byte trace, with two trace header values changed. The action is
 * given the project's own import dictionary and the file list, as the project frame sets them.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project frame's "Add SEG-Y files to existing project", with the parameters the frame sets. */
class AddSegyFilesToProjectTest {

	@TempDir
	Path home;

	/** A last batch of a single trace, here a file of one trace, is added like any other. */
	@Test
	void fileOfOneTraceAddsItsTraceAndShot() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// the first trace of shot 2, given FFID 3 and source x 3000
		byte[] line1 = Files.readAllBytes(home.resolve("line1.sgy"));
		// 3600 + 3*280 skips the first three 280-byte traces, which make up shot 1, so the copied
		// trace is index 3.
		ByteBuffer one = ByteBuffer.allocate(3600 + 280).put(line1, 0, 3600).put(line1, 3600 + 3 * 280, 280);
		// ByteBuffer writes big-endian at these absolute offsets into the copied trace header.
		one.putInt(3600 + 8, 3).putInt(3600 + 72, 3000);
		Files.write(home.resolve("one.sgy"), one.array());

		Action_AddSegyFilesToProject action = new Action_AddSegyFilesToProject();
		action.parameters.setString("DictionaryFile", home.resolve("Line1.xtref/ImportMap.dict").toString());
		action.parameters.setList("FileList", new ArrayList<String>(List.of(home.resolve("one.sgy").toString())));
		// The assertion message is errorMessage, so a failed run shows the action's own reason.
		assertTrue(action.run2(LauncherImportsTest.quiet), action.errorMessage);
		project.setActiveProject("Line1");
		// The project starts with 2 shots and 6 traces, so 3 and 7 show that exactly one of each
		// was added.
		assertEquals(3, project.getShotTable().getRowCount());
		assertEquals(7, project.getPickStore().getTraceCount());
	}
}
