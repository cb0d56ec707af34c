/*
 * A ClickConsumer for button 1 is installed on a fitted plot. A control-press at pixel (40, 30)
 * must notify its listener exactly once with the consumer as source, set only the control flag,
 * and record the world point that the transform gives for that pixel.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A click handler on a plot, as the basemap installs its pick handler: a control-click reports control, not shift or alt, at the clicked world point. */
class ClickConsumerTest {

	@Test
	void controlClickIsReportedAsControlAtTheWorldPoint() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(200, 100);
		widget.resizeTransform();
		ExclusionPolygon polygon = new ExclusionPolygon();
		polygon.xs = new double[] {0, 100, 100, 0};
		polygon.ys = new double[] {0, 0, 50, 50};
		// The polygon gives the view a world extent to fit, so the clicked pixel maps to a defined
		// world point.
		widget.addElement(polygon, -9999);
		widget.resetView();
		ClickConsumer pick = new ClickConsumer(MouseEvent.BUTTON1);
		ArrayList<Object> sources = new ArrayList<Object>();
		pick.addListener((source, argument) -> sources.add(source));
		widget.addEventHandler(pick);

		// Only a press is sent, so the notification and the recorded values come from the press
		// alone.
		widget.mousePressed(new MouseEvent(widget, MouseEvent.MOUSE_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, 40, 30, 1, false, MouseEvent.BUTTON1));

		assertEquals(1, sources.size());
		assertSame(pick, sources.get(0));
		assertTrue(pick.ctrlDown);
		assertFalse(pick.shiftDown);
		assertFalse(pick.altDown);
		assertEquals(widget.getTransform().toWorldX(40), pick.worldX, 1e-9);
		assertEquals(widget.getTransform().toWorldY(30), pick.worldY, 1e-9);
	}
}
