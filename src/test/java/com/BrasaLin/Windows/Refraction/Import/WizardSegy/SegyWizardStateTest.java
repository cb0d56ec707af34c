/*
 * Saves a SegyWizardState into a ParamFile, writes it to disk, loads it into a fresh state and
 * compares each field. It then loads from a ParamFile that no longer holds the keys and checks
 * that load falls back to its own defaults.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.ParamFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SEG-Y wizard's choices kept in a parameter file between sessions. */
class SegyWizardStateTest {

	@TempDir
	Path dir;

	@Test
	void choicesSurviveTheParameterFileAndMissingKeysTakeTheLoadDefaults() throws Exception {
		SegyWizardState state = new SegyWizardState();
		// Angle brackets, an ampersand and quotes must come back from the written file unchanged,
		// as must the space in the second path.
		state.projectName = "Line <7> & \"east\"";
		state.files = new ArrayList<>(List.of("/data/a.sgy", "/data/b c.sgy"));
		// A fractional value compared exactly, so it must come back as the same float.
		state.maxTime = 3500.5f;
		state.isMarine = true;
		state.createCompressed = false;
		ParamFile settings = new ParamFile();
		state.save(settings);
		String path = dir.resolve("params.xml").toString();
		assertTrue(settings.save(path));

		ParamFile read = new ParamFile();
		assertTrue(read.load(path));
		SegyWizardState back = new SegyWizardState();
		back.load(read);
		assertEquals(state.projectName, back.projectName);
		assertEquals(state.files, back.files);
		assertEquals(3500.5f, back.maxTime);
		assertTrue(back.isMarine);
		assertFalse(back.createCompressed);

		// a file without the keys: load falls back to its own defaults, not the field values
		assertFalse(read.load(dir.resolve("missing.xml").toString()));
		back.load(read);
		// The defaults 1000, true and "ERROR" all differ from the values back held before, so a
		// load that kept the old fields would fail here.
		assertEquals(1000f, back.maxTime);
		assertTrue(back.createCompressed);
		assertEquals("ERROR", back.projectName);
	}
}
