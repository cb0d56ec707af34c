package com.BrasaLin.Windows.Refraction.Tomography;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.tomo.TomoModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 3D Eikonal window's "Export MPI data", on a saved 1000 m/s model under a line imported from SEG-Y. */
class MpiExportTest {

	@Test
	void theFileHoldsTheNodeVelocitiesAfterItsHeader(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		TomoModel model = new TomoModel(0.0, 200.0, 100.0, 100.0, false, false, 1500.0);
		model.setLinearVelocity(1000, 1000);
		model.save("eikonal");
		TomoEikonal3DWidget widget = new TomoEikonal3DWidget();
		widget.m_mpiPathField.setText(home.toString());
		widget.exportMpiData();

		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(home.resolve("tomo.data"))).order(ByteOrder.LITTLE_ENDIAN);
		// magic, version, the two header counts, 5 ints and 7 doubles, then the velocity volume
		int velocities = 16 + 5 * 4 + 7 * 8;
		assertEquals(1000f, file.getFloat(velocities), 1e-2);
		assertEquals(1000f, file.getFloat(velocities + 4), 1e-2);
	}
}
