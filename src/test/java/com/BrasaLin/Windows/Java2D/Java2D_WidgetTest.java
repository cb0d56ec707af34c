package com.BrasaLin.Windows.Java2D;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** A plot widget painting the project polygon as a layer on a basemap view, as the basemap does. */
class Java2D_WidgetTest {

	@Test
	void basemapLayerIsPaintedWhereTheTransformMapsItAndBack() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(300, 200);
		widget.resizeTransform();
		widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);

		ExclusionPolygon polygon = new ExclusionPolygon();
		polygon.xs = new double[] {1000, 2000, 2000, 1000};
		polygon.ys = new double[] {5000, 5000, 5500, 5500};
		polygon.fillColor = Color.GREEN;
		widget.addElement(polygon, -9999);
		widget.resetView();

		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		widget.paintComponent(g);
		g.dispose();

		ViewTransform t = widget.getTransform();
		assertTrue(t.transformValid());
		// one scale on both axes, y up
		assertEquals(t.getXScale(), -t.getYScale(), 1e-9);
		int px = t.toPixelX(1500), py = t.toPixelY(5250);
		assertTrue(px > 0 && px < 300 && py > 0 && py < 200);
		assertEquals(Color.GREEN.getRGB(), image.getRGB(px, py));
		assertNotEquals(Color.GREEN.getRGB(), image.getRGB(t.toPixelX(2100), t.toPixelY(5250)));
		assertTrue(t.toPixelY(5400) < t.toPixelY(5100));
		double pixelSize = 1.0 / t.getXScale();
		assertEquals(1500, t.toWorldX(px), pixelSize);
		assertEquals(5250, t.toWorldY(py), pixelSize);
	}

	@Test
	void compositeYAxisLabelsEachNorthingAtItsHeightOnTheMap() {
		Java2D_SimpleComposite composite = new Java2D_SimpleComposite(true);
		composite.setSize(400, 300);
		composite.layoutChildren();
		Java2D_Widget widget = composite.getWidget();
		widget.resizeTransform();
		widget.getTransform().setLayerType(ViewTransform.LayerType.Basemap);
		ExclusionPolygon polygon = new ExclusionPolygon();
		polygon.xs = new double[] {1000, 2000, 2000, 1000};
		polygon.ys = new double[] {500, 500, 700, 700};
		widget.addElement(polygon, -9999);
		widget.resetView();

		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		widget.paintComponent(g);
		composite.yAxis.paintComponent(g);
		g.dispose();

		VerticalAxisRenderer axis = composite.yAxis.renderer;
		ViewTransform t = widget.getTransform();
		for (double northing : new double[] {500, 700})
			assertEquals(t.toPixelY(northing), northing * axis.scale + axis.offset, 2);
	}

	@Test
	void rightButtonDragZoomsToTheRectangleAndAClickResetsTheView() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(200, 100);
		widget.resizeTransform();
		ExclusionPolygon polygon = new ExclusionPolygon();
		polygon.xs = new double[] {0, 100, 100, 0};
		polygon.ys = new double[] {0, 0, 50, 50};
		widget.addElement(polygon, -9999);
		widget.resetView();
		widget.updateDrag();
		ViewTransform t = widget.getTransform();
		double fullSpan = t.getSpanX();
		double x0 = t.toWorldX(50), x1 = t.toWorldX(150), yTop = t.toWorldY(20), yBottom = t.toWorldY(80);

		drag(widget, 50, 20, 150, 80);
		assertEquals(x0, t.getXMin(), 1e-6);
		assertEquals(x1, t.getXMax(), 1e-6);
		assertEquals(yBottom, t.getYMin(), 1e-6);
		assertEquals(yTop, t.getYMax(), 1e-6);

		drag(widget, 100, 50, 101, 50);
		assertEquals(fullSpan, t.getSpanX(), 1e-6);
	}

	static void drag(Java2D_Widget w, int x0, int y0, int x1, int y1) {
		w.mousePressed(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON3));
		w.mouseDragged(new MouseEvent(w, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON3));
		w.mouseReleased(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON3));
	}
}
