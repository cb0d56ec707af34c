/*
 * Writes a tiny uniform 2000 m/s velocity model into the project's Eikonal2D model folder. It
 * checks first-arrival times along the ground, and that a model name with no file reads as not
 * valid.
 */
package com.BrasaLin.survey.eikonal;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.survey.RefractionProject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A 2000 m/s section running east, 100 m long and 100 m high, stored under a project folder. */
class EikonalModelTest {

	@Test
	void firstArrivalAlongTheGroundIsCountedFromTheDatum(@TempDir Path dir) throws Exception {
		// load points the singleton at the temp folder, so getModelFolder and the model
		// constructor both resolve inside it.
		RefractionProject.getInstance().load(dir.toString(), false);
		// The header line is written as given and followed by 11 rows of eleven 2000 m/s values.
		StringBuilder text = new StringBuilder("0 0 90 10 0 11 11\n");
		for (int c = 0; c < 11; c++)
			text.append("2000 ".repeat(11)).append('\n');
		Files.writeString(Path.of(RefractionProject.getInstance().getModelFolder("Eikonal2D"), "flat"), text);

		EikonalModel model = new EikonalModel("flat");
		assertTrue(model.isValid());
		// 100 m at 2000 m/s takes 50 ms.
		model.computeTravelTimes(-9999, 0, 0, 100, 0, 100);
		assertEquals(50f, model.getTravelTime(-9999, 100, 0, 100), 1e-4);
		// With the last argument at 80 instead of 100, the expected 40 ms is the time for 80 m at
		// 2000 m/s.
		model.computeTravelTimes(-9999, 0, 0, 100, 0, 80);
		assertEquals(40f, model.getTravelTime(-9999, 100, 0, 100), 1e-4);
	}

	@Test
	void missingModelIsNotValid(@TempDir Path dir) {
		RefractionProject.getInstance().load(dir.toString(), false);
		assertFalse(new EikonalModel("none").isValid());
	}
}
