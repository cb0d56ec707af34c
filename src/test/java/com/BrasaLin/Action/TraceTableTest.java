package com.BrasaLin.Action;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeVelocityAnalysisTest;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.RefractionProject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace table the action runner builds before the delay-time actions. */
class TraceTableTest {

	@Test
	void aShotTableWithoutItsElevationColumnFailsTheBuildInsteadOfGivingHalfFilledStations(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		TraceTable table = new TraceTable();
		table.monitor = DelayTimeVelocityAnalysisTest.QUIET;
		// a project with no refractor branches yet still builds its table
		table.buildTraceTable(home.resolve("work").toString(), false);
		assertEquals(0, table.layerCount);
		assertEquals(3, table.receivers.eastings.length);

		project.getGeometryDatabase().dropColumn("Shot", "Elevation");
		assertThrows(RuntimeException.class, () -> table.buildTraceTable(home.resolve("work").toString(), false));
	}
}
