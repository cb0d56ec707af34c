package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TomoVNS window's statics, computed through the model it opens. */
class TomoVNSWidgetTest {

	@Test
	void staticsRunThroughTheModelToTheDatumsAndAddTheShotResidual(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		ModelGrid model = new ModelGrid(0, 50, ModelGrid.createNodeSpacing(300, 10, 50), true, false, 1500);
		model.setLinearVelocity(2000, 2000);
		DataTable shots = project.getShotTable();
		int shotId = shots.getInt(0, shots.getColumnIndex("ShotID"));
		SpatialGrid<ModelGrid.Residual> residuals = new SpatialGrid<ModelGrid.Residual>();
		ModelGrid.Residual residual = new ModelGrid.Residual(shotId);
		residual.delay = 2.5;
		residuals.put(residual, shotId);
		model.shotResiduals = residuals;
		model.save("flat");

		// opens the model; the defaults take the intermediate datum at -200, the final at 2000, 10000 m/s below it
		TomoVNSWidget widget = new TomoVNSWidget();
		widget.computeStatics();

		shots = project.getShotTable();
		int statics = shots.getColumnIndex("STATICS_TomoVNS");
		// 200 m at 2000 m/s down, then 2200 m up at 10000 m/s
		assertEquals(-100.0 + 220.0 + 2.5, shots.getDouble(0, statics), 0.5);
		assertEquals(-100.0 + 220.0, shots.getDouble(1, statics), 0.5);
		DataTable receivers = project.getReceiverTable();
		assertEquals(-200.0, receivers.getDouble(0, receivers.getColumnIndex("DatumInt_TomoVNS")), 1e-6);
	}
}
