/*
 * Checks the synthetic 2D model window's velocity model and the shots recorded through it as
 * SEG-Y. The initial model is built by the window's button from its panel values. Shots are
 * written either by calling the model directly or through the window's button into the home
 * folder. The files are then read back byte by byte at standard SEG-Y positions: the 3600-byte
 * file header, then 240-byte trace headers, each followed by 4-byte samples.
 */
package com.BrasaLin.Windows.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The synthetic 2D model window: its model is built from the panel's values, and shot through. */
class Synthetic2DWidgetTest {

	@Test
	void initialModelGoesFromTheTopToTheBottomVelocity() {
		Synthetic2DWidget widget = new Synthetic2DWidget();
		widget.createInitialButton.doClick();
		// Values are indexed [horizontal node][depth node].
		float[][] v = widget.model.getValues();
		// 10000 m by 4000 m in 10 m nodes, from 1500 to the panel's 6000
		assertEquals(1001, v.length);
		assertEquals(401, v[0].length);
		assertEquals(1500f, v[500][0], 0.01f);
		assertEquals(6000f, v[500][400], 0.01f);
		// Velocity depends only on depth: half-way down, at node 200, it is (1500 + 6000) / 2 =
		// 3750.
		assertEquals(3750f, v[0][200], 0.01f);
	}

	@Test
	void shotRecordsHoldTheFirstArrivalsThroughTheModel(@TempDir Path dir) throws Exception {
		VelocityModel2D model = new VelocityModel2D();
		model.createInitial(400, 200, 2000, 2000);
		// a fast layer at 50 to 100 m depth takes over beyond the crossover distance
		model.setLayer(50, 100, 0, 400, 4000);
		String file = dir.resolve("shots.sgy").toString();
		model.shoot(file, 400, 0.5, 50, 400, 7);

		// two shots (x = 0 and 400) of 9 receivers each, 251 samples of 2 ms
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Path.of(file)));
		// The SEG-Y binary header holds the number of samples per trace at byte offset 3220.
		int samples = b.getShort(3220);
		assertEquals(251, samples);
		int size = 240 + 4 * samples;
		// 18 traces make two shots of 9 receivers each.
		assertEquals(3600 + 18 * size, b.capacity());
		for (int i = 0; i < 9; i++) {
			int at = 3600 + i * size;
			// Byte offset 8 of a trace header is the field record number; the first shot is record
			// 7.
			assertEquals(7, b.getInt(at + 8));
			int offset = b.getInt(at + 36);
			assertEquals(50 * i, offset);
			// the wavelet peaks at the first arrival: direct wave, or the head wave along the fast layer
			double head = 1000.0 * offset / 4000 + 2 * 50 * 1000.0 * Math.sqrt(1 / (2000.0 * 2000) - 1 / (4000.0 * 4000));
			double expected = Math.min(1000.0 * offset / 2000, head);
			int peak = 0;
			for (int k = 1; k < samples; k++)
				if (b.getFloat(at + 240 + 4 * k) > b.getFloat(at + 240 + 4 * peak)) peak = k;
			// The peak sample times 2 ms must lie within 10 % of the expected time plus 4 ms.
			assertEquals(expected, 2.0 * peak, 0.1 * expected + 4);
		}
		// The first trace after the 9 of shot 7 belongs to record 8.
		assertEquals(8, b.getInt(3600 + 9 * size + 8));
	}

	@Test
	void createModelWritesTheShotsIntoTheHomeFolder(@TempDir Path home) throws Exception {
		// The home directory decides where the window writes its shot file.
		AppContext.getInstance().setHomeDirectory(home.toString());
		Synthetic2DWidget widget = new Synthetic2DWidget();
		widget.model.createInitial(400, 200, 2000, 2000);
		widget.createShotsButton.doClick();
		// shots every 50 m from shot 1111, receivers every 25 m, 2 s of 2 ms samples
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(home.resolve("Data/Model2D/test.sgy")));
		assertEquals(1001, b.getShort(3220));
		// The first trace header carries record 1111.
		assertEquals(1111, b.getInt(3600 + 8));
	}
}
