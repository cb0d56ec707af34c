/*
 * Installs a CursorTrackHandler on a plot fitted to a 20-wide, 500-high layer. A mouse move only
 * records hovering and the trace under the cursor, with no notification. Pressing k then notifies
 * once, clears hovering, and records the view's x range as the zoom start and end and its y range
 * as the time limits.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The picker's key handler on a plot: a move only tracks the trace under the cursor; a key press notifies with the view's trace and time range, as the kill-outside-zoom keys read them. */
class CursorTrackHandlerTest {

	@Test
	void keyPressReportsTheTraceUnderTheCursorAndTheVisibleRange() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(200, 100);
		widget.resizeTransform();
		ExclusionPolygon traces = new ExclusionPolygon();
		traces.xs = new double[] {0, 20, 20, 0};
		traces.ys = new double[] {0, 0, 500, 500};
		widget.addElement(traces, -9999);
		widget.resetView();
		CursorTrackHandler cursor = new CursorTrackHandler();
		ArrayList<Object> sources = new ArrayList<Object>();
		cursor.addListener((source, argument) -> sources.add(source));
		widget.addEventHandler(cursor);
		ViewTransform view = widget.getTransform();
		// World x 7.2 lies inside trace 7, and y 250 is halfway down the layer.
		int x = view.toPixelX(7.2), y = view.toPixelY(250);

		widget.mouseMoved(new MouseEvent(widget, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		assertTrue(sources.isEmpty());
		assertTrue(cursor.hovering);
		assertEquals(7, cursor.traceIndex);

		widget.keyPressed(new KeyEvent(widget, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_K, 'k'));
		assertEquals(1, sources.size());
		assertFalse(cursor.hovering);
		assertEquals(view.getXMin(), cursor.zoomStart, 1e-9);
		assertEquals(view.getXMax(), cursor.zoomEnd, 1e-9);
		assertEquals(view.getYMin(), cursor.timeMin, 1e-9);
		assertEquals(view.getYMax(), cursor.timeMax, 1e-9);
		// After resetView the view covers the whole layer, so the reported zoom spans at least 0
		// to 20.
		assertTrue(cursor.zoomStart <= 0 && cursor.zoomEnd >= 20);
	}
}
