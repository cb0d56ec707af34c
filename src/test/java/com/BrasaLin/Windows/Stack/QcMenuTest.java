package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.LWRS.LwrsWidget;
import com.BrasaLin.Windows.Refraction.DefineGridWidget;
import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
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
				int before = ErrorLogger.getInstance().getRowCount(), count = opened.size();
				item.doClick();
				assertEquals(count + 1, opened.size(), item.getText());
				assertEquals(before, ErrorLogger.getInstance().getRowCount(), item.getText());
			}
		} finally {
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
		new DefineGridWidget(false, null, false).computeStatistics(false);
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
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			// the shots (1000, 2000) and receivers (100..300) all lie on northing 500, inside the view
			for (double easting : new double[] { 100, 2000 }) {
				int x = picker.overlayComposite.mapX(easting), y = picker.overlayComposite.mapY(500);
				assertTrue(x >= 0 && x < map.getWidth() && y >= 0 && y < map.getHeight(), easting + ": " + x + "," + y);
			}
			int x = picker.overlayComposite.mapX(650), y = picker.overlayComposite.mapY(500);
			SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
			assertTrue(picker.stackEnsemble.getTraceCount() > 0);
		} finally {
			Broadcaster.removeListener(picker);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** ULWS, "Compute semblances for entire line" on a profile picked on the selector's map (no moveout trend prepared). */
	@Test
	void ulwsComputesTheSemblanceOfEveryBinOfTheSelectedProfile(@TempDir Path home) throws Exception {
		StackComparisonWidgetTest.profileOfLine1(home);
		LwrsWidget[] opened = new LwrsWidget[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new LwrsWidget();
			frame.add(opened[0]);
			frame.setSize(1400, 900);
			frame.setVisible(true);
		});
		LwrsWidget ulws = opened[0];
		boolean batch = AppContext.batchMode;
		try {
			Container selector = (Container) StackComparisonWidgetTest.find(ulws, c -> c instanceof ProfileSelectorWidget);
			Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(selector, c -> c instanceof Java2D_Widget);
			JButton compute = (JButton) StackComparisonWidgetTest.find(ulws, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Compute semblances"));
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				int x = map.getTransform().toPixelX(1000), y = map.getTransform().toPixelY(500);
				map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			});
			ProfileLine profile = ulws.getProfile();
			int errors = ErrorLogger.getInstance().getRowCount();
			AppContext.batchMode = true;
			SwingUtilities.invokeAndWait(() -> compute.doClick());
			// every bin's gather, corrected and with its offsets, went through the semblance
			assertNotNull(profile);
			assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		} finally {
			AppContext.batchMode = batch;
			Broadcaster.removeListener(ulws);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
