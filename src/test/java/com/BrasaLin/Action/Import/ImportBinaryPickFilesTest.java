package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binary pick import as the launcher's dialog sets it up: all three input files are required. */
class ImportBinaryPickFilesTest {

	@TempDir
	Path dir;

	@Test
	void missingPickFileStopsTheImportBeforeAnyProjectIsCreated() throws Exception {
		Path input = Files.createDirectories(dir.resolve("input"));
		Files.write(input.resolve("shot.dat"), new byte[72]);
		Files.write(input.resolve("rec.dat"), new byte[72]);

		Action_ImportBinaryPickFiles action = new Action_ImportBinaryPickFiles();
		action.parameters.setString("Decimation", "1");
		action.parameters.setString("ParentPath", dir.toString());
		action.parameters.setString("ProjectName", "Picks");
		action.parameters.setString("Dimension", "3D");
		action.parameters.setString("Units", "Meters");
		action.parameters.setString("Directory", input.toString());

		assertFalse(action.run2(null));
		assertEquals("Files not present", action.name);
		assertTrue(action.complete);
		assertFalse(Files.exists(dir.resolve("Picks.xtref")));
	}
}
