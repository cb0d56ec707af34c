package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.core.tomo.SurfaceTracker;
import com.BrasaLin.survey.tomo.TomoModel;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 3D Eikonal window's "Interpolate inside polygon", which hands its polygon and the current model to the tracker. */
class InterpolatePolygonTest {

	@Test
	void aPolygonAroundTheWholeModelHasNothingToFillFromAndLeavesItAsItWas(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		// rays have reached every node, so every column is filled down to its bottom level
		for (float[][] plane : model.getInputData())
			for (float[] column : plane)
				java.util.Arrays.fill(column, 1f);
		ExclusionPolygon all = new ExclusionPolygon();
		all.xs = new double[] { -1e7, 1e7, 1e7, -1e7 };
		all.ys = new double[] { -1e7, -1e7, 1e7, 1e7 };
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new SurfaceTracker().track(all, model));
		assertEquals(1.0f, model.getModelData()[0][0][0], 1e-6);
	}
}
