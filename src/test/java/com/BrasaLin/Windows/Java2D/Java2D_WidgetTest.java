/*
 * Paints plot widgets, with an ExclusionPolygon or the project's stations as layers, into
 * off-screen images. It checks that world points land where the ViewTransform maps them and map
 * back, and that each y axis labels a value at the height the plot draws it. Widgets are sized,
 * then resizeTransform and resetView fit the view to the layers before painting. The multi-basemap
 * tests open the window as the Database menu does, drain the event queue so the nested layouts
 * run, and read the first subplot. Right-button drags zoom to a rectangle and a tiny drag resets
 * the view.
 */
package com.BrasaLin.Windows.Java2D;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.JDBC.MultiBasemapWidget;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.graphics.ColorPalette;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.util.Broadcaster;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A plot widget painting the project polygon as a layer on a basemap view, as the basemap does. */
class Java2D_WidgetTest {

	@Test
	void basemapLayerIsPaintedWhereTheTransformMapsItAndBack() {
		Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
		widget.setSize(300, 200);
		widget.resizeTransform();
		// The layer type is set before the view is fitted, so resetView fits a basemap with equal
		// scales.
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
		// (1500, 5250) is the polygon's centre, so its pixel must fall inside the 300 by 200 image
		// and be filled green.
		int px = t.toPixelX(1500), py = t.toPixelY(5250);
		assertTrue(px > 0 && px < 300 && py > 0 && py < 200);
		assertEquals(Color.GREEN.getRGB(), image.getRGB(px, py));
		// Easting 2030 lies 30 east of the polygon's edge, so that pixel must not be green.
		assertNotEquals(Color.GREEN.getRGB(), image.getRGB(t.toPixelX(2030), t.toPixelY(5250)));
		assertTrue(t.toPixelY(5400) < t.toPixelY(5100));
		// One pixel's width in world units bounds the round trip from world to whole pixels and
		// back.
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
		assertAxisLabelsEachValueAtItsHeight(widget, composite.yAxis, 500, 700);
	}

	/** Opened as the Database menu opens it, each plot fits itself to the stations and the polygon and shows them. */
	@Test
	void multiBasemapShowsTheStationsAndLabelsEachNorthingAtItsHeight(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		// Set on the singleton project before the window opens, so each plot fits itself to the
		// stations and this polygon.
		project.getPolygon().xs = new double[] {0, 3000, 3000, 0};
		project.getPolygon().ys = new double[] {0, 0, 2000, 2000};
		MultiBasemapWidget multi = new MultiBasemapWidget();
		// The window is unregistered at once, so later broadcasts don't reach it.
		Broadcaster.removeListener(multi);
		multi.setSize(1200, 1000);
		multi.doLayout();
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});	// the grid, each plot and its widget lay out on their resize events
		MultiBasemapWidget.SubPlot plot = (MultiBasemapWidget.SubPlot) ((Container) multi.getRightComponent()).getComponent(0);
		assertAxisLabelsEachValueAtItsHeight(plot.plotWidget, plot.yAxis, 500, 1500);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		plot.plotWidget.paintComponent(g);
		g.dispose();
		ViewTransform t = plot.plotWidget.getTransform();
		// Each station is at northing 500, so these three pixels must show a symbol rather than
		// the background colour.
		for (double easting : new double[] {1000, 2000, 100})	// the two shots and a receiver
			assertNotEquals(ColorPalette.background.getRGB(), image.getRGB(t.toPixelX(easting), t.toPixelY(500)));
	}

	/** A text column chosen in a plot's text box labels each station beside its symbol. */
	@Test
	void multiBasemapLabelsTheStationsWithTheChosenTextColumn(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		MultiBasemapWidget multi = new MultiBasemapWidget();
		Broadcaster.removeListener(multi);
		multi.setSize(1200, 1000);
		multi.doLayout();
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
		MultiBasemapWidget.SubPlot plot = (MultiBasemapWidget.SubPlot) ((Container) multi.getRightComponent()).getComponent(0);
		// Both images come from the same plot at the same size, so any pixel that differs was
		// changed by choosing the text column.
		BufferedImage plain = paint(plot.plotWidget);
		plot.textColumnCombo.setSelectedItem("Elevation");
		assertEquals("Elevation", plot.textColumnCombo.getSelectedString());
		BufferedImage labelled = paint(plot.plotWidget);
		int changed = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (plain.getRGB(x, y) != labelled.getRGB(x, y)) changed++;
		assertTrue(changed > 20, "pixels changed by the labels: " + changed);
	}

	/**
	 * Paints onto a fixed 400 by 300 transparent canvas, whatever the widget's size, so two images
	 * of one widget compare pixel for pixel.
	 */
	static BufferedImage paint(Java2D_Widget widget) {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		widget.paintComponent(g);
		g.dispose();
		return image;
	}

	/** Elevations up (TomoVNS and uphole profiles) and times down share the stack's axis code. */
	@Test
	void verticalStackYAxisLabelsEachValueAtItsHeightUpAndDown() {
		Java2D_VerticalStackWidget stack = new Java2D_VerticalStackWidget(1);
		stack.setSize(400, 300);
		stack.layoutChildren();
		Java2D_Widget widget = stack.getWidget(0);
		widget.resizeTransform();
		ExclusionPolygon polygon = new ExclusionPolygon();
		polygon.xs = new double[] {0, 1000, 1000, 0};
		polygon.ys = new double[] {500, 500, 700, 700};
		widget.addElement(polygon, -9999);
		// Normal and Inverted each get a new layer type and a data refresh, and the axis is
		// checked after each one, covering elevations up and times down.
		for (ViewTransform.LayerType type : new ViewTransform.LayerType[] {ViewTransform.LayerType.Normal, ViewTransform.LayerType.Inverted}) {
			stack.setLayerType(type);
			stack.refreshData();
			assertAxisLabelsEachValueAtItsHeight(widget, stack.slots.get(0).yAxis, 500, 700);
		}
	}

	/** Paints the plot, then its y axis, and checks that the axis labels each value at the height the plot draws it. */
	static void assertAxisLabelsEachValueAtItsHeight(Java2D_Widget widget, Java2D_YAxisWidget yAxis, double... values) {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		widget.paintComponent(g);
		yAxis.paintComponent(g);
		g.dispose();
		// The renderer's scale and offset are read only after both paints.
		VerticalAxisRenderer axis = yAxis.renderer;
		ViewTransform t = widget.getTransform();
		assertTrue(t.transformValid());
		for (double value : values)
			assertEquals(t.toPixelY(value), value * axis.scale + axis.offset, 2);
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
		// The drag state is updated before the corners are read, so they come from the fitted view
		// the drag starts from.
		widget.updateDrag();
		ViewTransform t = widget.getTransform();
		double fullSpan = t.getSpanX();
		// The world corners of pixels (50, 20) and (150, 80) are taken before the zoom. Because y
		// grows upward, pixel 80 gives the new y minimum and pixel 20 gives the maximum.
		double x0 = t.toWorldX(50), x1 = t.toWorldX(150), yTop = t.toWorldY(20), yBottom = t.toWorldY(80);

		drag(widget, 50, 20, 150, 80);
		assertEquals(x0, t.getXMin(), 1e-6);
		assertEquals(x1, t.getXMax(), 1e-6);
		assertEquals(yBottom, t.getYMin(), 1e-6);
		assertEquals(yTop, t.getYMax(), 1e-6);

		// A drag of one pixel acts as a click, and the view returns to its full fitted span.
		drag(widget, 100, 50, 101, 50);
		assertEquals(fullSpan, t.getSpanX(), 1e-6);
	}

	/**
	 * Calls the widget's mouse handlers directly with button 3, pressed at the first point and
	 * dragged and released at the second.
	 */
	static void drag(Java2D_Widget w, int x0, int y0, int x1, int y1) {
		w.mousePressed(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON3));
		w.mouseDragged(new MouseEvent(w, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON3));
		w.mouseReleased(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON3));
	}
}
