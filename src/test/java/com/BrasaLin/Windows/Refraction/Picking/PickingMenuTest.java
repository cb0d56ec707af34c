package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Data.export.FilterOutput;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendWidget_Picks;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendWidget_Traces;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.ensemble.DataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Picking menu jobs on a small imported line (2 shots x 3 receivers, picks at half the offset). */
class PickingMenuTest {

	static volatile int turn;

	/** Acts as the user on each dialog the job opens, in turn: each step gets the next dialog that shows (within 20 s, and until the next call or click ends). */
	@SafeVarargs
	static void user(Consumer<JDialog>... steps) {
		int mine = ++turn;
		// dialogs left showing by earlier runs are not the job's
		Set<Window> seen = new HashSet<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing()) seen.add(w);
		Thread thread = new Thread(() -> {
			int wait = 0;
			for (Consumer<JDialog> step : steps)
				for (JDialog dialog = null; dialog == null; wait++) {
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
					if (wait > 400 || turn != mine) return;
					for (Window w : Window.getWindows())
						if (dialog == null && w instanceof JDialog && w.isShowing() && seen.add(w)) dialog = (JDialog) w;
					JDialog shown = dialog;
					if (shown != null) SwingUtilities.invokeLater(() -> { if (turn == mine) step.accept(shown); });
				}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The step that answers an option pane. */
	static Consumer<JDialog> answer(int option) {
		return dialog -> ((JOptionPane) dialog.getContentPane().getComponent(0)).setValue(option);
	}

	/** The step that picks the file in a file chooser, or runs a pick import/export dialog on it for FBP_User (and closes it, as a failed run leaves it open). */
	static Consumer<JDialog> give(Path file) {
		return dialog -> {
			if (!(dialog instanceof PickImportDialog)) {
				JFileChooser chooser = (JFileChooser) dialog.getContentPane().getComponent(0);
				chooser.setSelectedFile(file.toFile());
				chooser.approveSelection();
				return;
			}
			PickImportDialog pickDialog = (PickImportDialog) dialog;
			pickDialog.fileWidget.setPath(file.toString());
			pickDialog.pickColumnCombo.setSelectedItem("FBP_User");
			pickDialog.importButton.doClick();
			pickDialog.dispose();
		};
	}

	/** Clicks the item on the event thread as the user does, its actions run in batch mode; steps not taken by then are dropped. */
	static void click(AbstractButton item) throws Exception {
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			SwingUtilities.invokeAndWait(item::doClick);
		} finally {
			AppContext.batchMode = batch;
			turn++;
		}
	}

	/** Exports FBP_User with one item, sets every pick to 0, imports the file back with the other and finds every pick as it was. */
	static void assertRoundTrip(Path home, JMenuItem exportItem, JMenuItem importItem) throws Exception {
		Path file = home.resolve("picks.gli");
		user(give(file));
		click(exportItem);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		float[] before = new float[picks.getRowCount()];
		for (int row = 0; row < before.length; row++) {
			before[row] = picks.getFloat(row, pick);
			picks.setFloat(row, pick, 0f);
		}
		picks.flush();
		user(give(file), answer(JOptionPane.OK_OPTION));
		click(importItem);
		picks = RefractionProject.getInstance().getPickStore().getSession();
		for (int row = 0; row < before.length; row++)
			assertEquals(before[row], picks.getFloat(row, pick), 1e-3, "pick " + row);
	}

	@Test
	void importGli3dPutsEachShotsPicksOnThatShot(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportGliItem, menu.importGli3dItem);
	}

	@Test
	void importByCoordinatesPutsEachShotsPicksOnThatShot(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportAsciiItem, menu.importAsciiItem);
	}

	@Test
	void combinedLinePointExportReadsBackThroughItsImport(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		assertRoundTrip(home, menu.exportCombinedLinePointItem, menu.importCombinedLinePointItem);
	}

	@Test
	void gliExportsWithoutADrawnPolygonWriteEveryPick(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickingMenu menu = new PickingMenu(new JMenuBar());
		// "Apply polygon limit" is answered Yes should it be asked
		user(give(home.resolve("lpi.txt")), answer(JOptionPane.YES_OPTION));
		click(menu.exportGliLinePointItem);
		assertEquals(6, Files.readAllLines(home.resolve("lpi.txt")).stream().filter(l -> l.startsWith("trace")).count());
		user(give(home.resolve("gli")), answer(JOptionPane.YES_OPTION));
		click(menu.exportGliBinaryItem);
		assertEquals(6 * 12, Files.size(home.resolve("gli/pick.dat")));
	}

	@Test
	void binaryGliOfAllProjectsExportsOnlyTheProjectFolders(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		user(give(home.resolve("out")));
		Files.createDirectories(home.resolve("out"));
		click(new PickingMenu(new JMenuBar()).exportGliBinaryAllItem);
		try (java.util.stream.Stream<Path> exported = Files.list(home.resolve("out"))) {
			assertEquals(java.util.List.of(home.resolve("out/Line1")), exported.toList());
		}
		assertEquals(6 * 12, Files.size(home.resolve("out/Line1/pick.dat")));
		assertFalse(Files.exists(home.resolve("Jobs/Versions")));
	}

	static JButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			JButton found = c instanceof JButton && text.equals(((JButton) c).getText()) ? (JButton) c
					: c instanceof Container ? button((Container) c, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void syntheticBinaryGliWritesTheDialogsSurveyWithPicksKeyedByStationIds(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		// the default survey: 1000 shots, 2000 receivers, 500 receivers a shot
		user(dialog -> {
			button(dialog, "Select").doClick();
			button(dialog, "Okay").doClick();
		}, give(home.resolve("synthetic")));
		click(new PickingMenu(new JMenuBar()).exportSyntheticGliItem);
		assertEquals(1000 * 72, Files.size(home.resolve("synthetic/shot.dat")));
		assertEquals(2000 * 72, Files.size(home.resolve("synthetic/rec.dat")));
		ByteBuffer picks = ByteBuffer.wrap(Files.readAllBytes(home.resolve("synthetic/pick.dat"))).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer shots = ByteBuffer.wrap(Files.readAllBytes(home.resolve("synthetic/shot.dat"))).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1000 * 500 * 12, picks.capacity());
		assertEquals(shots.getInt(4), picks.getInt(0));
		assertEquals(shots.getInt(72 * 999 + 4), picks.getInt(12 * 500 * 999));
	}

	@Test
	void energyInATimeWindowFillsTheNamedTraceColumn(@TempDir Path home) throws Exception {
		// each trace's one spike lies at its channel's time in ms
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		PickingMenu menu = new PickingMenu(new JMenuBar());
		// with the name cleared the button does nothing; the dialog opens again with the field as it was left
		user(dialog -> {
			EnergyPickDialog energy = (EnergyPickDialog) dialog;
			energy.traceColumnField.setText("");
			energy.createPickColumnButton.doClick();
			energy.cancelButton.doClick();
		});
		click(menu.energyItem);
		user(dialog -> {
			EnergyPickDialog energy = (EnergyPickDialog) dialog;
			energy.traceColumnField.setText("Energy1");
			energy.maxTimeField.setText("1.2");
			energy.createPickColumnButton.doClick();
			energy.dispose();
		});
		click(menu.energyItem);
		PickDataSession traces = project.getPickStore().getSession();
		assertEquals(-1, traces.getColumnIndex(""));
		int energy = traces.getColumnIndex("Energy1"), channel = traces.getColumnIndex("Channel");
		for (long row = 0; row < traces.getRowCount(); row++)
			assertEquals(traces.getInt(row, channel) == 1 ? 100 : 0, traces.getFloat(row, energy), 1e-3);
	}

	@Test
	void pickMathWritesTheSumIntoTheOutputColumnAndTellsThePickers(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getPickData();
		int pick = picks.getColumnIndex("FBP_User");
		float[] before = new float[picks.getRowCount()];
		for (int row = 0; row < before.length; row++) before[row] = (float) picks.getValue(row, pick);
		Set<Broadcaster.BroadcastEvent> heard = new HashSet<Broadcaster.BroadcastEvent>();
		Broadcaster.BroadcastListener listener = (event, source, data) -> heard.add(event);
		Broadcaster.getInstance().addListener(listener);
		// FBP_User + 1 * FBP_User into FBP_User, confirmed; the done message answered, then the dialog closed
		user(dialog -> {
			PickMathDialog math = (PickMathDialog) dialog;
			math.column1Combo.setSelectedItem("FBP_User");
			math.column2Combo.setSelectedItem("FBP_User");
			math.outputColumnCombo.setSelectedItem("FBP_User");
			math.scalarField.setText("1");
			math.copyColumnButton.doClick();
			math.dispose();
		}, answer(JOptionPane.OK_OPTION), answer(JOptionPane.OK_OPTION));
		try {
			click(new PickingMenu(new JMenuBar()).pickMathItem);
		} finally {
			Broadcaster.removeListener(listener);
		}
		for (int row = 0; row < before.length; row++)
			assertEquals(before[row] > 0 ? 2 * before[row] : 0, picks.getValue(row, pick), 1e-3);
		assertTrue(heard.contains(Broadcaster.BroadcastEvent.PicksChanged));
	}

	/** Clicks the item of the frame's menus whose text starts so and gives the picker window it opens, one not yet in opened. */
	static BasicPickWidget_V2 openPicker(JFrame frame, String text, Set<Component> opened) throws Exception {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (Component item : bar.getMenu(m).getMenuComponents())
				if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith(text))
					SwingUtilities.invokeAndWait(((JMenuItem) item)::doClick);
		BasicPickWidget_V2 picker = (BasicPickWidget_V2) StackComparisonWidgetTest.find(frame.getContentPane(), c -> c instanceof BasicPickWidget_V2 && !opened.contains(c));
		opened.add(picker);
		Broadcaster.removeListener(picker);
		return picker;
	}

	/** The offsets of the traces a picker shows, each checked against its pick (half the offset, as the line was picked). */
	static java.util.List<Double> shown(DataSet traces) {
		int offset = traces.getSchema().getFieldIndex("Trace", "Offset"), pick = traces.getSchema().getFieldIndex("Trace", "FBP_User");
		java.util.List<Double> offsets = new java.util.ArrayList<Double>();
		for (int i = 0; i < traces.getTraceCount(); i++) {
			offsets.add(traces.getTrace(i).getHeader().getDouble(offset));
			assertEquals(offsets.get(i) / 2, traces.getTrace(i).getHeader().getDouble(pick), 1e-3);
		}
		return offsets;
	}

	@Test
	void offsetPickersOpenInTheirModesOnA3dLine(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home, "3D");
		// a profile along the line, as the stack windows save one
		StackComparisonWidgetTest.profileAlong(project);
		JFrame frame = com.BrasaLin.Application.AppLauncher.openRefractionWindow("Line1", null);
		Set<Component> opened = new HashSet<Component>();
		try {
			BasicPickWidget_V2 offset = openPicker(frame, "New picker window - offset plane (", opened);
			assertEquals(BasicPickWidget_V2.WidgetMode.OffsetBins, offset.getMode());
			// bins of 1000 m: the second holds the second shot's traces, 1700 to 1900 m
			SwingUtilities.invokeAndWait(() -> {
				offset.offsetBinNavigation.binSizeField.setText("1000");
				offset.offsetBinNavigation.binButton.doClick();
				offset.nextOffsetBinButton.doClick();
			});
			assertEquals(java.util.List.of(1900.0, 1800.0, 1700.0), shown(offset.dataset));

			BasicPickWidget_V2 profile = openPicker(frame, "New picker window - offset plane using 2D profiles", opened);
			assertEquals(BasicPickWidget_V2.WidgetMode.OffsetBinUsingProfile, profile.getMode());
			BasicPickWidget_V2 inlineCrossline = openPicker(frame, "New picker window - offset plane using inlines", opened);
			assertEquals(BasicPickWidget_V2.WidgetMode.OffsetBinUsingInlineCrossline, inlineCrossline.getMode());
			// neither loads the first shot's gather
			assertEquals(0, profile.dataset.getTraceCount() + inlineCrossline.dataset.getTraceCount());

			// the profile clicked on its map, then the bin of 800 - 850 m (bins of 50 m): the first shot's middle trace, with its pick
			Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(profile.profileSelector, c -> c instanceof Java2D_Widget);
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				ViewTransform view = map.getTransform();
				map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(1000), view.toPixelY(500), 1, false, MouseEvent.BUTTON1));
				profile.offsetProfileNavigation.profileTable.setRowSelectionInterval(16, 16);
			});
			assertEquals(java.util.List.of(800.0), shown(profile.dataset));
			// and the next bin with a trace, 900 - 950 m: the first shot's far trace, with its pick
			SwingUtilities.invokeAndWait(() -> profile.offsetProfileNavigation.profileTable.setRowSelectionInterval(18, 18));
			assertEquals(java.util.List.of(900.0), shown(profile.dataset));

			// the midpoint bin of the second shot's far trace (inline 42, crossline 20) clicked on the basemap; bins of 100 m
			// overlapping by 25 %: the inline's 1800 - 1900 m bin holds that trace, the crossline's the two of the shot in it
			OffsetBinInlineCrosslineNavigationWidget navigation = inlineCrossline.inlineCrosslineNavigation;
			Java2D_Widget basemap = (Java2D_Widget) StackComparisonWidgetTest.find(inlineCrossline.getBasemap(), c -> c instanceof Java2D_Widget);
			for (int i = 0; i < 50 && !basemap.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				ViewTransform view = basemap.getTransform();
				double x = project.getGrid().getX(42, 20), y = project.getGrid().getY(42, 20);
				basemap.mousePressed(new MouseEvent(basemap, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(x), view.toPixelY(y), 1, false, MouseEvent.BUTTON1));
				basemap.mouseReleased(new MouseEvent(basemap, MouseEvent.MOUSE_RELEASED, 0, 0, view.toPixelX(x), view.toPixelY(y), 1, false, MouseEvent.BUTTON1));
				navigation.binTable.setRowSelectionInterval(24, 24);
			});
			assertEquals(java.util.List.of(1900.0), shown(inlineCrossline.dataset));
			SwingUtilities.invokeAndWait(() -> {
				navigation.domainCombo.setSelectedIndex(1);
				navigation.binTable.setRowSelectionInterval(24, 24);
			});
			assertEquals(java.util.List.of(1900.0, 1800.0), shown(inlineCrossline.dataset));
			// its 825 - 925 m bin holds the first shot's far trace, binned before the larger offsets
			SwingUtilities.invokeAndWait(() -> navigation.binTable.setRowSelectionInterval(11, 11));
			assertEquals(java.util.List.of(900.0), shown(inlineCrossline.dataset));
		} finally {
			AppContext.getInstance().pickerMode = "Standard";
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void offsetBinsOverlappingByMoreThanHalfHoldEveryTraceInTheirRange(@TempDir Path home) throws Exception {
		BatchTest.importLine(home, "3D");
		// crossline 20 holds all six traces, 700 to 900 and 1700 to 1900 m; bins of 100 m overlapping by 80 % start every 20 m
		OffsetBinInlineCrosslineNavigationWidget navigation = new OffsetBinInlineCrosslineNavigationWidget();
		navigation.overlapField.setText("80");
		navigation.setLocation(42, 20, false);
		for (OffsetBinInlineCrosslineNavigationWidget.OffsetBin bin : navigation.crosslineModel.bins) {
			long inRange = java.util.stream.DoubleStream.of(700, 800, 900, 1700, 1800, 1900).filter(o -> bin.minOffset <= o && o <= bin.maxOffset).count();
			assertEquals(inRange, bin.count, "bin from " + bin.minOffset);
		}
	}

	@Test
	void offsetPlanePickerDefinesAPolygonOnItsMap(@TempDir Path home) throws Exception {
		BatchTest.importLine(home, "3D");
		JFrame frame = com.BrasaLin.Application.AppLauncher.openRefractionWindow("Line1", null);
		try {
			PickerBasemapWidget basemap = openPicker(frame, "New picker window - offset plane (", new HashSet<Component>()).getBasemap();
			SwingUtilities.invokeAndWait(() -> basemap.mouseModeCombo.setSelectedItem("Define the polygon"));
			assertNotNull(basemap.polygonHandler);
		} finally {
			AppContext.getInstance().pickerMode = "Standard";
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void coordinateImportStoppedByABadRowLeavesTheDialogOpen(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		Path file = home.resolve("picks.txt");
		Files.write(file, java.util.List.of("1000 500 100 500 450", "1000 500 200 500 x"));
		boolean[] open = { false };
		user(dialog -> {
			PickImportDialog pickDialog = (PickImportDialog) dialog;
			pickDialog.fileWidget.setPath(file.toString());
			pickDialog.pickColumnCombo.setSelectedItem("FBP_User");
			pickDialog.importButton.doClick();
			open[0] = pickDialog.isDisplayable() && !pickDialog.completed;
			pickDialog.dispose();
		}, answer(JOptionPane.OK_OPTION));
		click(new PickingMenu(new JMenuBar()).importAsciiItem);
		assertTrue(open[0]);
	}

	/** The traces trend widget as its dialog builds it, with its map, gather and pick handler at hand. */
	static class TracesTrend extends LinearMoveoutTrendWidget_Traces {
		TracesTrend() {
			super(false);
		}

		/** Presses "Load plot" on the "Velocity at offset" tab and tells whether its plot has a view. */
		boolean loadsVelocityPlot() {
			Container tab = (Container) tabbedPane.getComponentAt(1);
			button(tab, "Load plot").doClick();
			Java2D_Widget plot = ((Java2D_SimpleComposite) tab.getComponent(1)).getWidget();
			plot.setSize(300, 200);
			plot.resizeTransform();
			return plot.getTransform().transformValid();
		}

		/** Presses "Load plot" on a trend tab and gives the range of the values its plot maps. */
		com.PecosCore.util.Extent loadPlot(int tab) {
			Container panel = (Container) tabbedPane.getComponentAt(tab);
			button(panel, "Load plot").doClick();
			return ((Java2D_SimpleComposite) panel.getComponent(1)).getWidget().getDataRange();
		}

		/** Clicks the map at (x, y), commits the polyline (offset, time) picked on the gather and gives the gather's shot easting. */
		double pick(double x, double y, float[] offsets, float[] times) {
			Java2D_Widget map = basemapView.getWidget();
			map.setSize(300, 200);
			map.resizeTransform();
			ViewTransform view = map.getTransform();
			map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(x), view.toPixelY(y), 1, false, MouseEvent.BUTTON1));
			pickHandler.committedCount = offsets.length;
			pickHandler.committedXs = offsets;
			pickHandler.committedYs = times;
			onChange(pickHandler, null);
			assertEquals(3, gatherSelection.getTraceCount());
			return gatherSelection.getTrace(0).getHeader().getDouble(gatherSelection.getHeader().getColumnIndex("Shot", "Easting"));
		}

		/** Paints the map, rests the mouse at (x, y) and presses "r", as its hint says to remove the nearest location. */
		void pressR(double x, double y) {
			Java2D_Widget map = basemapView.getWidget();
			map.paint(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics());
			ViewTransform view = map.getTransform();
			map.mouseMoved(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, view.toPixelX(x), view.toPixelY(y), 0, false));
			map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_R, 'r'));
		}
	}

	@Test
	void moveoutTrendFromTracesLoadsTheClickedShotAndExportsItsTrend(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		TracesTrend trend = new TracesTrend();
		assertEquals(2000, trend.pick(2000, 500, new float[] {0, 2000}, new float[] {0, 1000}));
		trend.exportCsv(home.resolve("trend.csv").toString());
		// the location where the map was clicked, to a pixel, then its picks
		java.util.List<String> lines = Files.readAllLines(home.resolve("trend.csv"));
		assertTrue(lines.get(0).matches("Location,(199\\d|20\\d\\d),\\d+,2"), lines.get(0));
		assertEquals(java.util.List.of("0,0", "2000,1000"), lines.subList(1, 3));
		assertTrue(trend.loadsVelocityPlot());

		// "r" over the location removes it, so the trend exports nothing
		trend.pressR(2000, 500);
		trend.exportCsv(home.resolve("trend.csv").toString());
		assertEquals(java.util.List.of(), Files.readAllLines(home.resolve("trend.csv")));
	}

	/** The trend's tabs map, at the default offset of 100 m, its velocity (2000 m/s) and its time there (50 ms). */
	@Test
	void moveoutTrendTabsMapTheTrendsVelocityAndTimeAtTheOffset(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		TracesTrend trend = new TracesTrend();
		trend.pick(2000, 500, new float[] {0, 2000}, new float[] {0, 1000});
		com.PecosCore.util.Extent velocity = trend.loadPlot(1), time = trend.loadPlot(2);
		assertEquals(2000, velocity.getMin(), 1);
		assertEquals(2000, velocity.getMax(), 1);
		assertEquals(50, time.getMin(), 0.5);
		assertEquals(50, time.getMax(), 0.5);
	}

	/** The picks trend widget as its dialog builds it, with its map, pick handler and kill controls at hand. */
	static class PicksTrend extends LinearMoveoutTrendWidget_Picks {
		/** Clicks the map at (x, y), commits the polyline (offset, time) picked on the picks and kills the picks outside the zone. */
		void kill(double x, double y, float[] offsets, float[] times, String zone) throws Exception {
			Java2D_Widget map = locationPanel.getWidget();
			map.setSize(300, 200);
			map.resizeTransform();
			ViewTransform view = map.getTransform();
			map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(x), view.toPixelY(y), 1, false, MouseEvent.BUTTON1));
			pickEventHandler.committedCount = offsets.length;
			pickEventHandler.committedXs = offsets;
			pickEventHandler.committedYs = times;
			onChange(pickEventHandler, null);
			acceptanceZoneField.setText(zone);
			user(answer(JOptionPane.YES_OPTION), answer(JOptionPane.OK_OPTION));
			click(killPicksButton);
		}
	}

	@Test
	void moveoutTrendFromPicksKillsThePicksOutsideItsZone(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		picks.setFloat(0, pick, picks.getFloat(0, pick) + 100);
		picks.flush();
		float[] before = new float[picks.getRowCount()];
		for (int row = 0; row < before.length; row++) before[row] = picks.getFloat(row, pick);
		// the trend of the picks (half the offset), 40 ms either side
		new PicksTrend().kill(2000, 500, new float[] {700, 1900}, new float[] {350, 950}, "40");
		picks = project.getPickStore().getSession();
		for (int row = 0; row < before.length; row++)
			assertEquals(row == 0 ? -9999 : before[row], picks.getFloat(row, pick), 1e-3, "pick " + row);
	}

	/** The general shot/receiver stacks window, with its stack controls and shown stacks at hand. */
	static class GeneralStacks extends SolutionsStackWidget_General {
		void create() {
			minOffsetField.setText("0");
			maxOffsetField.setText("5000");
			createButton.doClick();
		}

		/** The fold of each stack shown, in display order. */
		java.util.List<Integer> folds() {
			java.util.List<Integer> folds = new java.util.ArrayList<Integer>();
			for (int i = 0; i < gather.getTraceCount(); i++)
				folds.add(gather.getTrace(i).getHeader().getInt(gather.getHeaderMap().getColumn("Trace", "Count")));
			return folds;
		}
	}

	@Test
	void generalStacksAreWrittenAndShownAgainWhenTheWindowReopens(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		new GeneralStacks().create();
		assertTrue(Files.size(home.resolve("Line1.xtref/GeneralShotrecStacks/Stack.shot")) > 0);
		assertTrue(Files.size(home.resolve("Line1.xtref/GeneralShotrecStacks/Stack.rec")) > 0);
		GeneralStacks reopened = new GeneralStacks();
		// each shot stack holds the shot's three traces
		assertEquals(java.util.List.of(3, 3), reopened.folds());
	}

	@Test
	void computeFoldCountsTracesPicksAndOffsetsPerShot(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		PickDataSession picks = project.getPickStore().getSession();
		int shotOfFirst = picks.getInt(0, picks.getColumnIndex("ShotID"));
		picks.setFloat(0, picks.getColumnIndex("FBP_User"), -9999f);
		picks.flush();
		PickingMenu menu = new PickingMenu(new JMenuBar());
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		try {
			menu.computeFoldItem.doClick();
		} finally {
			AppContext.batchMode = batch;
		}
		DataTable shots = project.getShotTable();
		int row = project.getShotFilter().getRow(shotOfFirst);
		assertEquals(3, shots.getInt(row, shots.getColumnIndex("Fold")));
		assertEquals(2, shots.getInt(row, shots.getColumnIndex("PickCount")));
		assertEquals(700, shots.getDouble(row, shots.getColumnIndex("MinOffset")), 1e-6);
		assertEquals(900, shots.getDouble(row, shots.getColumnIndex("MaxOffset")), 1e-6);
		DataTable receivers = project.getReceiverTable();
		assertEquals(2, receivers.getInt(0, receivers.getColumnIndex("Fold")));
	}

	@Test
	void killPicksInsideOffsetRangeSetsOnlyThoseToNoPick(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		PickDataSession picks = project.getPickStore().getSession();
		int pick = picks.getColumnIndex("FBP_User");
		// as the offset-range Kill picks dialog sets it up for FBP_User, 750 to 900 m
		FilterOutput filter = new FilterOutput();
		filter.index = pick;
		filter.useRange = true;
		filter.minRange = 750;
		filter.maxRange = 900;
		filter.process(picks, new KillPicksDialog(true));
		int killed = 0;
		for (long row = 0; row < picks.getRowCount(); row++) {
			float value = picks.getFloat(row, pick);
			if (value == -9999f) killed++;
			else assertTrue(value < 375 || value > 450, "pick " + value);
		}
		assertEquals(2, killed);
	}

	/** Kill picks inside an offset range with a picker window open: the picker takes the broadcast that names no changed set without an exception. */
	@Test
	void killPicksInsideOffsetRangeWithAPickerOpenLogsNoException(@TempDir Path home) throws Exception {
		BatchTest.importLine(home);
		PickerWindowTest.Picker picker = new PickerWindowTest.Picker();
		int errors = ErrorLogger.getInstance().getRowCount();
		user(dialog -> {
			KillPicksDialog kill = (KillPicksDialog) dialog;
			kill.killButton.doClick();
			kill.closeButton.doClick();
		}, answer(JOptionPane.OK_OPTION));
		try {
			click(new PickingMenu(new JMenuBar()).killOffsetItem);
		} finally {
			Broadcaster.removeListener(picker);
		}
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
	}

	/** Multi-panel profile display: a saved profile put in panel 1 with key 1 shows its first offset bin (0 - 1000 m), ">>" its second. */
	@Test
	void multiPanelProfileDisplayShowsTheOffsetBinOfTheProfileInEachPanel(@TempDir Path home) throws Exception {
		StackComparisonWidgetTest.profileAlong(BatchTest.importLine(home));
		RefractionProject.getInstance().getProjectSettings().setInt("OffsetBinSize", 1000);

		BasicPickWidget_MultipleProfilePanel[] opened = new BasicPickWidget_MultipleProfilePanel[1];
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			opened[0] = new BasicPickWidget_MultipleProfilePanel();
			frame.add(opened[0]);
			frame.setSize(1400, 900);
			frame.setVisible(true);
		});
		BasicPickWidget_MultipleProfilePanel panel = opened[0];
		try {
			Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(panel.profileSelector, c -> c instanceof Java2D_Widget);
			for (int i = 0; i < 50 && !map.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				int x = map.getTransform().toPixelX(1000), y = map.getTransform().toPixelY(500);
				map.mouseMoved(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
				map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
			});
			// the first shot's three traces, 700 to 900 m, over the line's ten 1 ms samples
			assertEquals(3, panel.slots.get(0).displayPicks.getTraceCount());
			assertEquals(9.0, panel.stackedDisplay.getPlot(0).getYRange().getRange(), 1e-6);
			// the second shot's three traces with their picks
			SwingUtilities.invokeAndWait(button(panel.profileSelector, ">>")::doClick);
			assertEquals(java.util.List.of(1700.0, 1800.0, 1900.0), shown(panel.slots.get(0).pickSet));
		} finally {
			Broadcaster.removeListener(panel);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** 2D Offset Picker, bins of 1000 m (one shot's traces each): after the Left mouse action is changed and back, one Right key press steps one bin. */
	@Test
	void offset2DPickerStepsOneBinPerRightKeyAfterTheMouseActionIsChangedAndBack(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home, 4, 3, (shot, channel) -> new float[10]);
		JFrame frame = com.BrasaLin.Application.AppLauncher.openRefractionWindow("Line1", null);
		try {
			JMenuBar bar = frame.getJMenuBar();
			for (int m = 0; m < bar.getMenuCount(); m++)
				for (Component item : bar.getMenu(m).getMenuComponents())
					if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals("New picker window - 2D Offset Picker"))
						SwingUtilities.invokeAndWait(((JMenuItem) item)::doClick);
			Offset2DPickWidget picker = (Offset2DPickWidget) StackComparisonWidgetTest.find(frame.getContentPane(), c -> c instanceof Offset2DPickWidget);
			Broadcaster.removeListener(picker);
			SwingUtilities.invokeAndWait(() -> {
				picker.binNavigation.binSizeField.setText("1000");
				picker.binNavigation.binButton.doClick();
			});
			Java2D_Widget plot = picker.stackedDisplay.getPlot(0);
			for (int i = 0; i < 50 && !plot.getTransform().transformValid(); i++) Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				picker.pickerGizmo.leftActionCombo.setSelectedItem("AddSinglePick");
				picker.pickerGizmo.leftActionCombo.setSelectedItem("AddRight");
				plot.keyPressed(new KeyEvent(plot, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, (char) KeyEvent.VK_RIGHT));
			});
			assertEquals(1, picker.binNavigation.binTable.getTable().getSelectedRow());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
