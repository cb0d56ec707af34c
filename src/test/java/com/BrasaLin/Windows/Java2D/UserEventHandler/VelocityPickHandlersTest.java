/*
 * Drives the trend and velocity-path pickers with synthetic mouse moves and presses, not with a
 * shown window. Each test builds a plot whose view spans 0–6000 m of offset and 0–2000 ms of time,
 * installs one picker on it, and then moves and presses in world units. The move and press helpers
 * turn those units into pixels through the plot's current transform, so the plot must be built
 * before they are called. Both tests check that a segment is valid only when it is faster than the
 * one before it, and that pressing twice on the same point adds nothing.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.Data.ParamFile;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** The velocity pickers on an offset-time plot, as the GLI model dialog and the interactive delay-time model install them: each segment must be faster than the one before it. */
class VelocityPickHandlersTest {

	/**
	 * Pick points in (offset m, time ms): (1000, 500) then (3000, 1000) is 2000 m in 500 ms, so
	 * 4000 m/s. The next segment to (5500, 1500) is 2500 m in 500 ms, so 5000 m/s, which is faster
	 * and therefore accepted.
	 */
	@Test
	void trendTakesAFasterSegmentAndRefusesARepeatedPress() {
		ParamFile settings = RefractionProject.getInstance().getProjectSettings();
		int refractors = settings.getInt("RefractorCount");
		// The settings object is shared by the whole project, so the test raises the refractor
		// count to 3 only for its own run and puts the old count back in the finally block.
		settings.setInt("RefractorCount", 3);
		try {
			Java2D_Widget widget = plot();
			TrendHandler trend = new TrendHandler();
			widget.addEventHandler(trend);
			click(widget, 1000, 500);
			click(widget, 3000, 1000);
			// 5000 m/s after 4000 m/s, though only 3667 m/s from the origin
			move(widget, 5500, 1500);
			assertTrue(trend.isValid(), trend.getMessage());
			click(widget, 5500, 1500);
			assertEquals(3, trend.getPointCount());
			// A second press on the last point would make a zero-length segment. The point count
			// stays at 3 and the trend is reported invalid.
			press(widget, 5500, 1500);
			assertEquals(3, trend.getPointCount());
			assertFalse(trend.isValid());
		} finally {
			settings.setInt("RefractorCount", refractors);
		}
	}

	@Test
	void pathRefusesARepeatedClickSoASlowerSegmentStaysRefused() {
		Java2D_Widget widget = plot();
		VelocityPathConsumer path = new VelocityPathConsumer();
		widget.addEventHandler(path);
		// The origin counts as the start of the path, so the first segment to (1000, 500) is 1000
		// m in 500 ms, or 2000 m/s. The repeated press then adds no point.
		click(widget, 1000, 500);
		press(widget, 1000, 500);
		assertEquals(1, path.getPointCount());
		// 1000 m/s after 2000 m/s
		move(widget, 2000, 1500);
		assertFalse(path.getValid());
		assertEquals("Velocity must increase", path.getMessage());
	}

	/**
	 * Builds a 1200 × 400 pixel plot whose view is fitted to a 6000 × 2000 frame polygon. That fit
	 * lets every point the tests use map to a pixel inside the plot.
	 */
	static Java2D_Widget plot() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(1200, 400);
		widget.resizeTransform();
		ExclusionPolygon frame = new ExclusionPolygon();
		frame.xs = new double[] {0, 6000, 6000, 0};
		frame.ys = new double[] {0, 0, 2000, 2000};
		widget.addElement(frame, -9999);
		widget.resetView();
		return widget;
	}

	/** Moves to the point, then presses there. */
	static void click(Java2D_Widget w, double offset, double time) {
		move(w, offset, time);
		press(w, offset, time);
	}

	/**
	 * Reads the transform on every call, so the pixel position follows whatever view the plot has
	 * at that moment.
	 */
	static void move(Java2D_Widget w, double offset, double time) {
		ViewTransform t = w.getTransform();
		w.mouseMoved(new MouseEvent(w, MouseEvent.MOUSE_MOVED, 0, 0, t.toPixelX(offset), t.toPixelY(time), 0, false));
	}

	/**
	 * Sends a one-click press with the left button at the pixel for the given offset and time.
	 */
	static void press(Java2D_Widget w, double offset, double time) {
		ViewTransform t = w.getTransform();
		w.mousePressed(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, 0, 0, t.toPixelX(offset), t.toPixelY(time), 1, false, MouseEvent.BUTTON1));
	}
}
