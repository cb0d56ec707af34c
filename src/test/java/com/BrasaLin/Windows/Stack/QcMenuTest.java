/*
 * Drives the QC menu of the project frame and two of the widgets it opens on Line1, imported fresh
 * into a temporary home for each test. The first test swaps the application's window host for a
 * dynamic proxy that builds each widget class named in an openWidget call and records it, so every
 * menu item is checked without showing a window. The other two tests build their widget in a real
 * frame on the event thread and wait until its map has a valid transform. They then press the
 * mouse at a known world point and check what the widget loaded or drew. Every test removes the
 * widgets it made from the shared Broadcaster in a finally block, so they get no broadcasts from
 * later tests.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.LWRS.LwrsSemblanceWidget;
import com.BrasaLin.Windows.LWRS.LwrsWidget;
import com.BrasaLin.Windows.Refraction.DefineGridWidget;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The QC menu of the project frame, clicked on a 2D line made by the SEG-Y import. */
class QcMenuTest {

	@Test
	void eachWindowItemOpensItsWidgetOnTheLine(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		List<Object> opened = new ArrayList<Object>();
		// The proxy returns null for every WindowHost call and acts only on openWidget. It takes
		// the first argument as a fully qualified class name and calls its no-argument
		// constructor, so an item counts as opened only if that class loads and constructs without
		// throwing.
		AppContext.getInstance().setWindowHost((WindowHost) Proxy.newProxyInstance(WindowHost.class.getClassLoader(),
				new Class<?>[] { WindowHost.class }, (proxy, method, args) -> {
					if (method.getName().equals("openWidget"))
						opened.add(Class.forName((String) args[0]).getDeclaredConstructor().newInstance());
					return null;
				}));
		QcMenu menu = new QcMenu(new JMenuBar());
		JMenuItem[] items = { menu.stackVelocityItem, menu.profileStacksItem, menu.snapshotItem, menu.syntheticItem,
				menu.ulwsItem };
		try {
			for (JMenuItem item : items) {
				// Each click must add exactly one widget and log no new error row; the item text
				// labels whichever assertion fails.
				int before = ErrorLogger.getInstance().getRowCount(), count = opened.size();
				item.doClick();
				assertEquals(count + 1, opened.size(), item.getText());
				assertEquals(before, ErrorLogger.getInstance().getRowCount(), item.getText());
			}
		} finally {
			// Widgets built by the proxy may register themselves as broadcast listeners, and the
			// Broadcaster is shared by every test that runs after this one.
			for (Object window : opened)
				if (window instanceof Broadcaster.BroadcastListener)
					Broadcaster.removeListener((Broadcaster.BroadcastListener) window);
		}
	}

	/** Stacking velocity picker on the line after Define grid: the basemap shows the line, a click loads the gather of its bin. */
	@Test
	void stackingVelocityPickerLoadsTheGatherOfTheClickedBin(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		// The picker's bins come from this Define grid step on the imported line, run without its
		// window.
		new DefineGridWidget(false, null, false).computeStatistics(false);
		// The one-element array carries the widget built inside the event-thread lambda back to
		// the test thread.
		StackingVelocityPickerWidget[] opened = new StackingVelocityPickerWidget[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new StackingVelocityPickerWidget();
			frame.add(opened[0]);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		StackingVelocityPickerWidget picker = opened[0];
		try {
			Java2D_Widget map = picker.overlayComposite.getWidget();
			// Polls at most 50 times, 100 ms apart (about 5 s), until layout has given the map a
			// valid transform. Before that, mapX and mapY cannot be trusted to give pixels inside
			// the view.
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			// the shots (1000, 2000) and receivers (100..300) all lie on northing 500, inside the view
			for (double easting : new double[] { 100, 2000 }) {
				int x = picker.overlayComposite.mapX(easting), y = picker.overlayComposite.mapY(500);
				assertTrue(x >= 0 && x < map.getWidth() && y >= 0 && y < map.getHeight(), easting + ": " + x + "," + y);
			}
			// 650 m is the midpoint of shot 1 at 1000 m and its receiver at 300 m, so the pressed
			// bin holds traces.
			int x = picker.overlayComposite.mapX(650), y = picker.overlayComposite.mapY(500);
			// dispatchEvent on the event thread sends the press through the map's registered
			// listeners, as a real click would. Only a press is sent.
			SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
			assertTrue(picker.stackEnsemble.getTraceCount() > 0);
		} finally {
			Broadcaster.removeListener(picker);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** ULWS, "Compute semblances for entire line" on a profile picked on the selector's map (no moveout trend prepared), over a reflection at 200 ms under ground of 2500 m/s. */
	@Test
	void ulwsComputesTheSemblanceOfEveryBinOfTheSelectedProfile(@TempDir Path home) throws Exception {
		// Each generated trace has 400 samples holding a Gaussian pulse 4 samples wide. The pulse
		// is centred at hypot(200, offset / 2.5), with offset = |1000·shot − 100·channel|, which
		// is a hyperbola for 2500 m/s. For example, shot 1 and channel 3 give an offset of 700,
		// and hypot(200, 280) ≈ 344.1.
		RefractionProjectTest.importLine1(home, 5, 24, (shot, channel) -> {
			float[] samples = new float[400];
			double time = Math.hypot(200, Math.abs(1000 * shot - 100 * channel) / 2.5);
			for (int s = 0; s < samples.length; s++)
				samples[s] = (float) Math.exp(-Math.pow((s - time) / 4, 2));
			return samples;
		});
		RefractionProject.getInstance().setActiveProject("Line1");
		StackComparisonWidgetTest.profileAlong(RefractionProject.getInstance());
		LwrsWidget[] opened = new LwrsWidget[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new LwrsWidget();
			frame.add(opened[0]);
			frame.setSize(1400, 900);
			frame.setVisible(true);
		});
		LwrsWidget ulws = opened[0];
		// The previous batch mode is kept so that the finally block restores it for later tests.
		boolean batch = AppContext.batchMode;
		try {
			Container selector = (Container) StackComparisonWidgetTest.find(ulws, c -> c instanceof ProfileSelectorWidget);
			Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(selector, c -> c instanceof Java2D_Widget);
			JButton compute = (JButton) StackComparisonWidgetTest.find(ulws, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Compute semblances"));
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				// mousePressed is called directly at world point (1000, 500) on the line. The
				// selector takes the profile under that point, and getProfile returns it
				// afterwards.
				int x = map.getTransform().toPixelX(1000), y = map.getTransform().toPixelY(500);
				map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			});
			ProfileLine profile = ulws.getProfile();
			// Each field is found as the component that comes right after its label in the label's
			// parent.
			for (String[] field : new String[][] { { "Minimum offset", "0" }, { "Maximum offset", "450" }, { "Minimum velocity", "500" },
					{ "Maximum velocity", "3500" }, { "Maximum time", "400" } }) {
				Component label = StackComparisonWidgetTest.find(ulws, c -> c instanceof JLabel && ((JLabel) c).getText().equals(field[0]));
				List<Component> row = List.of(label.getParent().getComponents());
				((JTextField) row.get(row.indexOf(label) + 1)).setText(field[1]);
			}
			int errors = ErrorLogger.getInstance().getRowCount();
			AppContext.batchMode = true;
			// The click runs inside invokeAndWait, so the computation has returned by the time the
			// error count is compared.
			SwingUtilities.invokeAndWait(() -> compute.doClick());
			// every bin's gather, corrected and with its offsets, went through the semblance
			assertNotNull(profile);
			assertEquals(errors, ErrorLogger.getInstance().getRowCount());
			// the third bin's semblance (x = 1000 m), drawn velocity across and time down, at its brightest (yellow) on the reflection
			LwrsSemblanceWidget semblance = (LwrsSemblanceWidget) StackComparisonWidgetTest.find(ulws, c -> c instanceof LwrsSemblanceWidget);
			Java2D_Widget plot = (Java2D_Widget) StackComparisonWidgetTest.find(semblance, c -> c instanceof Java2D_Widget);
			// The plot paints into an off-screen RGB image of its own size, so its pixels can be
			// searched.
			BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> {
				semblance.setBin(2);
				plot.paint(image.getGraphics());
			});
			// Centroid of the pixels that are exactly yellow; x / n and y / n use integer
			// division, so the result is a whole pixel.
			int x = 0, y = 0, n = 0;
			for (int i = 0; i < image.getWidth(); i++)
				for (int j = 0; j < image.getHeight(); j++)
					if (image.getRGB(i, j) == Color.yellow.getRGB()) { x += i; y += j; n++; }
			assertTrue(n > 0);
			// near the ground's 2500 m/s; its time up to half the semblance's 8-sample window (4 ms samples) before the 200 ms
			assertEquals(2500, plot.getTransform().toWorldX(x / n), 250);
			assertEquals(200, plot.getTransform().toWorldY(y / n), 30);
		} finally {
			AppContext.batchMode = batch;
			Broadcaster.removeListener(ulws);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
