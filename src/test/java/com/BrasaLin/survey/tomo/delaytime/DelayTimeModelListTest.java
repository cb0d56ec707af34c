/*
 * Checks that removing a location by mouse position drops the one drawn closest. The list is
 * painted into an offscreen image first, so its locations have screen positions under the
 * transform.
 */
package com.BrasaLin.survey.tomo.delaytime;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.velocity.DelayTimeModel;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Two picked locations on a 100 x 100 basemap drawn 100 pixels square. */
class DelayTimeModelListTest {

	@Test
	void keyRemovesTheLocationDrawnNearestTheMouse() {
		DelayTimeModelList list = new DelayTimeModelList();
		list.addLocation(10, 10, 500, 50);
		DelayTimeModel first = list.getCurrentModel();
		list.addLocation(90, 90, 510, 50);

		ViewTransform transform = new ViewTransform();
		// The transform maps one pixel to one map unit over 0..100 in both axes.
		transform.setScreenSize(100, 100);
		transform.setXRange(0, 100);
		transform.setYRange(0, 100);
		transform.update();
		PaintContext pc = new PaintContext();
		pc.graphics = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
		pc.transform = transform;
		list.paint(pc, 0);

		// The point (80, 85) is far nearer the second location (90, 90) than the first (10, 10).
		// So the second is removed, and the first one's model becomes current again.
		list.removeNearest(transform.toPixelX(80), transform.toPixelY(85));
		assertEquals(1, list.getLocationCount());
		assertSame(first, list.getCurrentModel());
	}
}
