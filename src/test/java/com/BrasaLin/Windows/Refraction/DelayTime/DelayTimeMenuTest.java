/*
 * Clicks the DelayTime menu and drives the windows and dialogs it opens. Some tests use Line1,
 * imported once into the static home; others use the delay-time model line, built under a per-test
 * home by DelayTimeVelocityAnalysisTest. onModelLine switches to the model line, optionally runs
 * the default analysis sequence, runs the test body, and then always restores the batch flag, the
 * home folder and the active Line1 project. The window host is a proxy that builds each widget by
 * name and records it instead of opening it. Modal dialogs block their caller, so helper threads
 * answer or close them: a test registers whenShown, closeWhenShown or answerWhenShown before the
 * click that opens the dialog. Component-search helpers find fields, combos and buttons by type or
 * text.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Refraction.DelayTime.AnalysisMenuTest;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeVelocityAnalysisTest;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ExportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Layer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerAttribute;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LoadDataDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelBuilderDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelSourceType;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.DelayTimeAnalyzer;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.Data.DataTable;
import com.PecosCore.collections.SpatialGrid;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DelayTime menu of the project frame, clicked on a project made by the SEG-Y import. */
class DelayTimeMenuTest {

	/**
	 * One home folder and one imported Line1 serve all tests in the class.
	 */
	@TempDir
	static Path home;

	/** What the frame's window host was asked to open: the widget each item names, built as the frame builds it. */
	static List<Object> opened = new ArrayList<Object>();

	@BeforeAll
	static void openProject() throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		// Only openWidget is recorded; every other host call is ignored and returns null.
		AppContext.getInstance().setWindowHost((WindowHost) Proxy.newProxyInstance(WindowHost.class.getClassLoader(),
				new Class<?>[] { WindowHost.class }, (proxy, method, args) -> {
					if (method.getName().equals("openWidget"))
						opened.add(Class.forName((String) args[0]).getDeclaredConstructor().newInstance());
					return null;
				}));
	}

	@AfterAll
	static void closeWindows() {
		for (Object window : opened)
			if (window instanceof Broadcaster.BroadcastListener)
				Broadcaster.removeListener((Broadcaster.BroadcastListener) window);
	}

	@Test
	void eachWindowItemOpensItsWidgetOnTheProject() {
		// Each item must add exactly one Swing component to the recorded list.
		DelayTimeMenu menu = new DelayTimeMenu(new JMenuBar());
		JMenuItem[] items = { menu.stackPickerItem, menu.pickErrorHistogramItem, menu.modelBuildingItem,
				menu.importedLayerModelItem, menu.modelProfileItem, menu.weatheringVelocityItem };
		AppContext.batchMode = true;	// the model window warns in a modal box outside batch mode
		try {
			for (JMenuItem item : items) {
				int count = opened.size();
				item.doClick();
				assertEquals(count + 1, opened.size(), item.getText());
				assertTrue(opened.get(count) instanceof JComponent, item.getText());
			}
		} finally {
			AppContext.batchMode = false;
		}
	}

	@Test
	void advancedOptionsItemFlipsTheFlagAndItsLabel() {
		DelayTimeMenu menu = new DelayTimeMenu(new JMenuBar());
		// The flag is flipped twice so that it ends as it started. After each click the check-box
		// state and the "(currently ON/OFF)" label must agree with the flag.
		boolean was = AppContext.showAdvancedOptions;
		menu.advancedOptionsItem.doClick();
		assertEquals(!was, AppContext.showAdvancedOptions);
		assertEquals(AppContext.showAdvancedOptions, menu.advancedOptionsItem.getState());
		assertTrue(menu.advancedOptionsItem.getText().endsWith(AppContext.showAdvancedOptions ? "(currently ON)" : "(currently OFF)"));
		menu.advancedOptionsItem.doClick();
		assertEquals(was, AppContext.showAdvancedOptions);
	}

	/** The showing window of the given type that opened last, or null. */
	static <T extends Window> T showing(Class<T> type) {
		// Because the loop keeps the last match, the window that comes last in Window.getWindows()
		// wins when several of the type are showing.
		T found = null;
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing())
				found = type.cast(window);
		return found;
	}

	/**
	 * Lets test bodies throw checked exceptions, which Runnable cannot.
	 */
	interface Job { void run() throws Exception; }

	/** Runs the job on the delay-time model line, imported under otherHome and, when asked, analysed by the default sequence; Line1 is open again after. */
	static void onModelLine(Path otherHome, boolean analysed, Job job) throws Exception {
		// A throwaway DelayTimeVelocityAnalysisTest is used only to build the model line under the
		// given home.
		DelayTimeVelocityAnalysisTest other = new DelayTimeVelocityAnalysisTest();
		other.home = otherHome;
		onModelLine(other, analysed, job);
	}

	static void onModelLine(DelayTimeVelocityAnalysisTest other, boolean analysed, Job job) throws Exception {
		other.modelLine();
		try {
			// Item 0 of the analysis menu runs the default sequence, giving the model line
			// analysed delay times and velocities before the job runs.
			if (analysed)
				AnalysisMenuTest.click(0);
			job.run();
			// Waiting for an empty task lets every event already queued run first. A window closed
			// in the job therefore saves while the model line is still active.
			SwingUtilities.invokeAndWait(() -> { });	// a closed window saves on its posted close event, still on the model line
		} finally {
			// These resets run even when the job fails, so later tests find the batch flag off and
			// Line1 open under the class's home.
			AppContext.batchMode = false;
			AppContext.getInstance().setHomeDirectory(home.toString());
			RefractionProject.getInstance().setActiveProject("Line1");
		}
	}

	@Test
	void branchAssignmentEditsTheDelayTimeBranchesAndSavesThemWhereTheAnalysisReadsThem() throws Exception {
		DelayTimeMenu menu = new DelayTimeMenu(new JMenuBar());
		RefractionProject project = RefractionProject.getInstance();
		for (JMenuItem item : new JMenuItem[] { menu.branchTracesItem, menu.branchPicksItem }) {
			item.doClick();
			BranchAssignmentDialog dialog = showing(BranchAssignmentDialog.class);
			assertNotNull(dialog, item.getText());
			// Both items edit the very branch model that the project's delay-time model holds, not
			// a copy of it.
			assertSame(project.getDelayTimeModel().getBranches(), dialog.widget.branchModel, item.getText());
			if (item == menu.branchTracesItem) {	// a click on the map loads the gather of the shot nearest to it
				DataTable shots = project.getShotTable();
				// A 25 m minimum separation keeps a branch location left by another test from
				// snapping the click away from the shot.
				dialog.widget.minSeparationField.setText("25");	// no branch location of another test snaps the click away
				dialog.widget.mouseHandler.worldX = shots.getDouble(1, shots.getColumnIndex("Easting"));
				dialog.widget.mouseHandler.worldY = shots.getDouble(1, shots.getColumnIndex("Northing"));
				// Setting the handler's world position and calling onChange does what a map click
				// does. It loads shot row 1's gather, whose three traces carry that shot's ID.
				dialog.widget.onChange(dialog.widget.mouseHandler, null);
				DataSet gather = dialog.widget.pickGathers;
				assertEquals(3, gather.getTraceCount());
				assertEquals(shots.getInt(1, shots.getColumnIndex("ShotID")), gather.getTrace(0).getHeader().getInt(gather.getHeader().getColumnIndex("Trace", "ShotID")));
			}
			if (item == menu.branchPicksItem) {
				RefractorBranch.BranchLocation location = new RefractorBranch.BranchLocation();
				RefractorBranch.BranchEntry entry = new RefractorBranch.BranchEntry();
				entry.refractor = 1;
				entry.maxOffset = 5000;
				location.entries.add(entry);
				ArrayList<RefractorBranch.BranchLocation> locations = new ArrayList<RefractorBranch.BranchLocation>();
				locations.add(location);
				// One location with a single entry, for refractor 1 up to 5000 m offset, is added
				// through the model so the dialog sees it.
				dialog.widget.branchModel.addLocations(locations);
			}
			dialog.dispose();
			// The dispose posts the close event, and this wait lets the close handling save the
			// branches before the next item opens.
			SwingUtilities.invokeAndWait(() -> { });
		}
		// closing saved them to the version's delay-time folder, where the analysis loads its branches
		assertEquals(1, new DelayTimeAnalysis(project.getVersionDirectory() + "/DelayTime", project).getBranches().getBranchCount());
	}

	@Test
	void importTakesTheBranchesAndDelayTimesOfAnotherProjectsAnalysis() throws Exception {
		// The model line is analysed under the same home, so its project folder, Line.xtref, sits
		// beside Line1's. Its first two shots' delays are kept for the comparison.
		AnalysisMenuTest.analysedModelLine(home);
		DataTable analysed = RefractionProject.getInstance().getShotTable();
		String delay = ColumnNames.delayTimeColumn(1);
		double[] delays = { analysed.getDouble(0, analysed.getColumnIndex(delay)), analysed.getDouble(1, analysed.getColumnIndex(delay)) };
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");

		DelayTimeImportDialog dialog = new DelayTimeImportDialog(false);
		dialog.loadProjects();
		dialog.otherProjectCombo.selectItem("Line.xtref");
		assertTrue(dialog.importButton.isEnabled(), dialog.statusLabel.getText());
		dialog.lineNumberRadio.setSelected(true);
		// Matching by line number, the import copies the other project's one branch and its delay
		// times onto Line1's first two shots, within 0.001.
		dialog.importButton.doClick();

		assertEquals(1, project.getDelayTimeModel().getBranches().getBranchCount());
		DataTable shots = project.getShotTable();
		for (int row = 0; row < 2; row++)
			assertEquals(delays[row], shots.getDouble(row, shots.getColumnIndex(delay)), 0.001);
	}

	@Test
	void importedCoordinatesLeaveTheStationsTheOtherProjectLacksWhereTheyAre(@TempDir Path otherHome) throws Exception {
		RefractionProjectTest.importLine1(otherHome);
		onModelLine(otherHome, true, () -> {
			RefractionProject project = RefractionProject.getInstance();
			// Shot 2 is removed from the model line, so it cannot supply coordinates to Line1.
			project.getGeometryDatabase().execute("DELETE FROM SHOT WHERE PointNumber = 2");
			project.setActiveProject("Line1");
			DelayTimeImportDialog dialog = new DelayTimeImportDialog(false);
			dialog.loadProjects();
			dialog.otherProjectCombo.selectItem("Line.xtref");
			dialog.lineNumberRadio.doClick();
			dialog.updateCoordinatesCheck.setSelected(true);
			dialog.importButton.doClick();
			DataTable shots = project.getShotTable();
			// With coordinates updated, shot 1 takes the model line's easting of 10, while shot 2,
			// missing there, keeps 2000.
			assertEquals(10.0, shots.getDouble(0, shots.getColumnIndex("Easting")), 1e-9);	// shot 1 at the other project's place
			assertEquals(2000.0, shots.getDouble(1, shots.getColumnIndex("Easting")), 1e-9);	// shot 2 is not there and stays
		});
	}

	@Test
	void pickHistogramShowsTheErrorsOfTheAnalysisAndKillsTheBadPick(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, false, () -> {
			PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
			int pick = picks.getColumnIndex("FBP_User");
			// One pick is moved 30 ms late before the analysis runs, so the analysis sees one
			// large error.
			picks.setFloat(5, pick, picks.getFloat(5, pick) + 30);	// one pick 30 ms late
			AnalysisMenuTest.click(0);
			AppContext.batchMode = true;
			new DelayTimeMenu(new JMenuBar()).pickErrorHistogramItem.doClick();
			PickHistogramWidget widget = (PickHistogramWidget) opened.get(opened.size() - 1);
			widget.recomputeButton.doClick();
			widget.reloadButton.doClick();
			PickHistogramWidget.Wrapper branch1 = widget.wrappers.get(0);
			assertNotNull(branch1.histogram.data);
			int under5 = 0, total = 0;
			// The first branch's histogram must hold 120 errors, with all but one in its first
			// five bins; the late pick lies beyond them.
			for (int bin = 0; bin < branch1.histogram.data.bins.length; bin++) {
				total += branch1.histogram.data.bins[bin];
				if (bin < 5) under5 += branch1.histogram.data.bins[bin];
			}
			assertEquals(119, under5);
			assertEquals(120, total);

			branch1.maxErrorField.setText("10");
			// Registered before the kill, because the polygon-limit dialog is modal and would
			// block the click until it is closed.
			closeWhenShown(com.BrasaLin.Windows.Refraction.Picking.PolygonLimitDialog.class);	// no polygon limits
			branch1.killButton.doClick();
			// With a 10 ms limit, only the late pick is killed and set to −9999.
			assertEquals(-9999f, picks.getFloat(5, pick));
		});
	}

	/** Closes, from another thread, the first window of the type that shows (a modal one blocks its caller until then); the list gets it. */
	static List<Window> closeWhenShown(Class<? extends Window> type) {
		// Same as whenShown with dispose as the action.
		return whenShown(type, Window::dispose);
	}

	/** Acts on the event thread, from another thread, on the first window of the type that shows; the list gets it. */
	static <T extends Window> List<Window> whenShown(Class<T> type, java.util.function.Consumer<T> action) {
		// A daemon thread polls every 50 ms until a showing window of the type appears. It records
		// the window before acting, which ends the loop, and then runs the action on the event
		// thread and waits for it. Any exception, including the wait being interrupted, ends the
		// thread quietly. Being a daemon, it never keeps the JVM alive, and if no such window ever
		// shows it simply polls until exit. The returned list is empty until the window has been
		// found.
		List<Window> done = new ArrayList<Window>();
		Thread closer = new Thread(() -> {
			try {
				while (done.isEmpty()) {
					Thread.sleep(50);
					T window = showing(type);
					if (window != null) {
						done.add(window);
						SwingUtilities.invokeAndWait(() -> action.accept(window));
					}
				}
			} catch (Exception e) { }
		});
		closer.setDaemon(true);
		closer.start();
		return done;
	}

	/** Answers, from another thread, the next option boxes that show (a modal box blocks its caller until then), in turn. */
	static void answerWhenShown(int... answers) {
		// For each answer in turn, the thread polls every 50 ms for a showing JDialog whose
		// content pane starts with a JOptionPane. It sets that pane's value on the event thread,
		// which closes the option dialog. It then waits until the box is hidden, so the same box
		// is never answered twice.
		Thread answerer = new Thread(() -> {
			try {
				for (int answer : answers) {
					JDialog box = null;
					while (box == null) {
						Thread.sleep(50);
						for (Window window : Window.getWindows())
							if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
								box = (JDialog) window;
					}
					JOptionPane pane = (JOptionPane) box.getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
					while (box.isShowing())
						Thread.sleep(50);
				}
			} catch (Exception e) { }
		});
		answerer.setDaemon(true);
		answerer.start();
	}

	@Test
	void weatheringVelocityExportStoresTheVelocityFieldInTheStationTables() throws Exception {
		new DelayTimeMenu(new JMenuBar()).weatheringVelocityItem.doClick();
		WeatherVelocity_DefineUsingSliceWidget widget = (WeatherVelocity_DefineUsingSliceWidget) opened.get(opened.size() - 1);
		widget.weatheringProfiles.addLocation(1000, 500, 300, 100);	// a profile box dragged on the map
		// The test stores a velocity of 850 in the selected profile. After the export, every shot
		// and receiver must hold 850 in the weathering velocity column.
		widget.weatheringProfiles.getSelected().velocity = 850;
		// Registered before the export click, because the two boxes are modal and appear during
		// it.
		answerWhenShown(JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);	// overwrite, but no elevation update
		widget.exportButton.doClick();

		RefractionProject project = RefractionProject.getInstance();
		project.reloadTables();
		for (DataTable table : new DataTable[] { project.getShotTable(), project.getReceiverTable() })
			for (int row = 0; row < table.getRowCount(); row++)
				assertEquals(850, table.getDouble(row, table.getColumnIndex(ColumnNames.velocityColumn(0))), 0.01);
	}

	@Test
	void griddedSequenceGivesTheModelsVelocityAndDelayTimes(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, false, () -> {
			// Item 1 runs the gridded sequence. Refractor 1's velocity must come out at 2500 ± 50
			// m/s, and its delay times must match the model's within 2.
			whenShown(DelayTimeOptionsDialog2.class, dialog -> dialog.okButton.doClick());	// the dialog's defaults
			AnalysisMenuTest.click(1);
			AnalysisMenuTest.assertColumn(ColumnNames.velocityColumn(1), x -> 2500, 50);
			AnalysisMenuTest.assertColumn(ColumnNames.delayTimeColumn(1), DelayTimeVelocityAnalysisTest::modelDelay, 2);
		});
	}

	@Test
	void constantVelocityItemSetsTheRefractorVelocityOfEveryStation(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, false, () -> {
			// The handler registered next answers the ConstantVelocityDialog that item 6 shows. It
			// sets 2400 for the first refractor, applies it and closes the dialog. Every station
			// then holds 2400.
			AnalysisMenuTest.click(3);	// a linear fit first, which stores the velocity columns
			whenShown(ConstantVelocityDialog.class, dialog -> {
				dialog.velocityFields.get(0).setText("2400");
				dialog.applyButtons.get(0).doClick();
				dialog.closeButton.doClick();
			});
			AnalysisMenuTest.click(6);
			AnalysisMenuTest.assertColumn(ColumnNames.velocityColumn(1), x -> 2400, 0.001);
		});
	}

	/** The first component of the type inside the container. */
	static java.awt.Component find(java.awt.Container container, Class<?> type) {
		// Searches depth first in component order, so the first match found in the tree is
		// returned.
		for (java.awt.Component component : container.getComponents()) {
			if (type.isInstance(component))
				return component;
			java.awt.Component inside = component instanceof java.awt.Container ? find((java.awt.Container) component, type) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	/** Clicks the button of the given text inside the container. */
	static void press(java.awt.Container container, String text) {
		// Clicks every button with that text anywhere in the tree, not only the first one. A
		// matching button is not searched further.
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) component).getText()))
				((javax.swing.JButton) component).doClick();
			else if (component instanceof java.awt.Container)
				press((java.awt.Container) component, text);
		}
	}

	@Test
	void anisotropyAnalysisWritesTheColumnsTheDelayUpdateReadsAndClearZeroesThem(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			// The model-creation dialog raised by item 11 is accepted with its defaults.
			whenShown(com.BrasaLin.Windows.Shared.ModelCreationDialog.class, dialog -> press(dialog, "OK"));
			AnalysisMenuTest.click(11);
			RefractionProject project = RefractionProject.getInstance();
			project.reloadTables();
			// the line runs east-west, so its picks show no anisotropy
			AnalysisMenuTest.assertColumn(ColumnNames.anisotropyAmplitudeColumn(1), x -> 0, 0.5);
			com.BrasaLin.Action.TraceTable stations = new com.BrasaLin.Action.TraceTable();
			stations.monitor = DelayTimeVelocityAnalysisTest.QUIET;
			// Rebuilding the trace table gives source angles that must match each shot row's
			// refractor 1 anisotropy angle. The comparison relies on shot rows and sources being
			// in the same order.
			stations.buildTraceTable(otherHome.resolve("work").toString(), false);
			DataTable shots = project.getShotTable();
			for (int row = 0; row < shots.getRowCount(); row++)
				assertEquals(shots.getDouble(row, shots.getColumnIndex(ColumnNames.anisotropyAngleColumn(1))), stations.sources.getAngles()[row][1], 0.001);

			// Item 12 clears the anisotropy, so every angle must be exactly 0.
			AnalysisMenuTest.click(12);
			AnalysisMenuTest.assertColumn(ColumnNames.anisotropyAngleColumn(1), x -> 0, 0);
		});
	}

	/** The model window as the DelayTime menu opens it. */
	static DelayTimeModelWidget modelWindow() {
		// Without batch mode the widget would warn in a modal box and block; the flag is reset in
		// finally.
		AppContext.batchMode = true;	// it warns in a modal box outside batch mode
		try {
			new DelayTimeMenu(new JMenuBar()).modelBuildingItem.doClick();
		} finally {
			AppContext.batchMode = false;
		}
		// The item only asks the host to open the widget, so the instance comes from the recorded
		// list.
		return (DelayTimeModelWidget) opened.get(opened.size() - 1);
	}

	/** Each station's stored refractor lies as deep as its delay time puts it under its weathering and refractor velocities. */
	static void assertRefractorFitsTheDelayTimes() throws Exception {
		RefractionProject project = RefractionProject.getInstance();
		project.reloadTables();
		for (DataTable table : new DataTable[] { project.getShotTable(), project.getReceiverTable() })
			for (int row = 0; row < table.getRowCount(); row++) {
				double thickness = table.getDouble(row, table.getColumnIndex("Elevation")) - table.getDouble(row, table.getColumnIndex(ColumnNames.elevationColumn(1)));
				double v0 = table.getDouble(row, table.getColumnIndex(ColumnNames.velocityColumn(0)));
				double v1 = table.getDouble(row, table.getColumnIndex(ColumnNames.velocityColumn(1)));
				// Delay (ms) = 1000 × thickness × √(1/v0² − 1/v1²). For example, 10 m of
				// weathering at 800 m/s over a 2500 m/s refractor gives 10000 × √(1.5625e-6 −
				// 1.6e-7), about 11.84 ms. The check allows 0.05 ms.
				assertEquals(table.getDouble(row, table.getColumnIndex(ColumnNames.delayTimeColumn(1))), 1000 * thickness * Math.sqrt(1 / (v0 * v0) - 1 / (v1 * v1)), 0.05);
			}
	}

	@Test
	void modifyModelWizardSetsTheWeatheringVelocityAndMovesTheRefractor(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			DelayTimeModelWidget window = modelWindow();
			// the wizard's first choices: weathering velocity, a constant of 1000 m/s, then the refractor elevations
			whenShown(com.BrasaLin.Windows.wizard.WizardDialog.class, wizard -> {
				press(wizard, "Next >>");
				press(wizard, "Next >>");
				press(wizard, "Finish");
			});
			// modifyModel blocks on the modal wizard until the registered handler presses Finish.
			window.modifyModel();
			AnalysisMenuTest.assertColumn(ColumnNames.velocityColumn(0), x -> 1000, 0.001);
			assertRefractorFitsTheDelayTimes();
		});
	}

	/** A weathering velocity set above the refractor velocity, as the modify wizard hands it on, is stored clamped 30 m/s below it. */
	@Test
	void weatheringVelocityAboveTheRefractorIsStoredClamped(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			ModificationInfo info = new ModificationInfo();
			info.modifyVelocity = true;
			info.method = info.constantLabel;
			info.constantValue = 3000;
			// The refractor is at 2500 m/s, so a constant weathering velocity of 3000 is stored as
			// v1 − 30 = 2470 at every station.
			DelayTimeAnalyzer.getInstance().performFollowUp(info);
			RefractionProject.getInstance().reloadTables();
			for (DataTable table : new DataTable[] { RefractionProject.getInstance().getShotTable(), RefractionProject.getInstance().getReceiverTable() })
				for (int row = 0; row < table.getRowCount(); row++)
					assertEquals(table.getDouble(row, table.getColumnIndex(ColumnNames.velocityColumn(1))) - 30, table.getDouble(row, table.getColumnIndex(ColumnNames.velocityColumn(0))), 1e-6);
		});
	}

	@Test
	void percentShortcutTakesTheWeatheringVelocityFromTheRefractorVelocity(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			DelayTimeModelWidget window = modelWindow();
			whenShown(com.BrasaLin.Windows.Shared.ModelCreationDialog.class, dialog -> {
				((javax.swing.JTextField) find(dialog, javax.swing.JTextField.class)).setText("32");
				press(dialog, "Apply");
			});
			// Selecting the percent shortcut opens the model-creation dialog, which the handler
			// fills with 32 and applies. 0.32 × 2500 = 800 is allowed 150 m/s, because the value
			// is then fitted to the smoothed refractor.
			window.onItemSelected(null, window.percentShortcutLabel);
			// 32 % of 2500 m/s, then fitted to the smoothed refractor
			AnalysisMenuTest.assertColumn(ColumnNames.velocityColumn(0), x -> 800, 150);
			assertRefractorFitsTheDelayTimes();
		});
	}

	@Test
	void recomputedElevationsAndStaticsFollowTheWeatheringVelocity(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			RefractionProject project = RefractionProject.getInstance();
			project.getGeometryDatabase().fillColumn("Shot", ColumnNames.velocityColumn(0), 800);	// the model's weathering velocity
			project.getGeometryDatabase().fillColumn("Receiver", ColumnNames.velocityColumn(0), 800);
			project.reloadTables();
			DelayTimeModelWidget window = modelWindow();
			window.onItemSelected(null, window.recomputeElevationsLabel);
			// The expected weathering thickness grows from 10 m at x = 0 to 16 m at x = 510, and
			// the refractor lies at minus that thickness.
			java.util.function.DoubleUnaryOperator thickness = x -> 10 + 6 * x / 510;
			AnalysisMenuTest.assertColumn(ColumnNames.elevationColumn(1), x -> -thickness.applyAsDouble(x), 0.2);

			// a profile dragged along the line on the profile window's map: V0 over the refractor at its depth
			AppContext.batchMode = true;
			new DelayTimeMenu(new JMenuBar()).modelProfileItem.doClick();
			AppContext.batchMode = false;
			DelayTimeModelProfileWidget profiles = (DelayTimeModelProfileWidget) opened.get(opened.size() - 1);
			// The profile runs from x = 100 to x = 400 at y = 500, and is ended as a full drag:
			// not dragging and not short. Its sample 250 must show 800 over about 2500 m/s at the
			// expected depth.
			profiles.mouseHandler.startWorldX = 100;
			profiles.mouseHandler.currentWorldX = 400;
			profiles.mouseHandler.startWorldY = profiles.mouseHandler.currentWorldY = 500;
			profiles.mouseHandler.dragging = profiles.mouseHandler.shortDrag = false;
			profiles.onChange(profiles.mouseHandler, null);
			DelayTimeModelProfileWidget.InterpolatedProfileLayer profile = profiles.profileStack.layers.get(0);
			assertEquals(800, profile.layerValues[0][250], 1);
			assertEquals(2500, profile.layerValues[1][250], 25);
			assertEquals(-thickness.applyAsDouble(250), profile.layerDepths[1][250], 0.5);

			// the wizard's first choices: both datums at elevation 0, the weathering replaced at the refractor velocity
			whenShown(com.BrasaLin.Windows.wizard.WizardDialog.class, wizard -> {
				for (int page = 1; page < 5; page++)
					press(wizard, "Next >>");
				press(wizard, "Finish");
			});
			// Both datums are at 0 and the weathering is replaced at the refractor velocity, so
			// the static is −1000 × thickness × (1/800 − 1/2500). At x = 0 that is −10 × 0.85 =
			// −8.5 ms.
			window.computeStatics();
			project.reloadTables();
			AnalysisMenuTest.assertColumn("STATICS_Version1", x -> -1000 * thickness.applyAsDouble(x) * (1 / 800.0 - 1 / 2500.0), 0.2);

			// the SEG-Y model: under the stations, 10 m samples of the weathering velocity down to the refractor, then its velocity
			AppContext.batchMode = true;	// the export runs in a runner here, not in a Job tab
			window.segyExportButton.doClick();
			java.io.File model = new java.io.File(project.getProjectPath(), "DelayTimeVelocity.segy");
			int samples, layered = 0;
			try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(model)))) {
				// The sample count is read from bytes 3221–3222 of the binary header. Skipping
				// 3220 + 2 + 378 bytes reaches the first trace at byte 3600.
				in.skipBytes(3220);
				samples = in.readShort();
				in.skipBytes(378);
				// The trace count is derived from the file length: (length − 3600) / (240 + 4 ×
				// samples).
				for (long trace = 0; trace < (model.length() - 3600) / (240 + 4 * samples); trace++) {
					in.skipBytes(240);
					float[] values = new float[samples];
					for (int k = 0; k < samples; k++)
						values[k] = in.readFloat();
					// A trace counts as layered when its top sample is near 800 and its bottom
					// sample is near 2500; at least one trace must be.
					if (Math.abs(values[0] - 800) < 1 && Math.abs(values[samples - 1] - 2500) < 5)
						layered++;
				}
			}
			assertTrue(layered > 0);
		});
	}

	/** Selects the item in each combo box inside the container that lists it. */
	static void select(java.awt.Container container, Object item) {
		// Every combo box in the tree that lists the item gets it selected. Combos that lack the
		// item are left unchanged.
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof JComboBox)
				for (int i = 0; i < ((JComboBox<?>) component).getItemCount(); i++)
					if (item.equals(((JComboBox<?>) component).getItemAt(i)))
						((JComboBox<?>) component).setSelectedItem(item);
			if (component instanceof java.awt.Container)
				select((java.awt.Container) component, item);
		}
	}

	/** Types the new text into each showing text field inside the container that holds the old one. */
	static void type(java.awt.Container container, String old, String text) {
		// Only showing fields are changed, so hidden wizard pages with the same text keep it. A
		// matching field is not searched further.
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof JTextField && component.isShowing() && old.equals(((JTextField) component).getText()))
				((JTextField) component).setText(text);
			else if (component instanceof java.awt.Container)
				type((java.awt.Container) component, old, text);
		}
	}

	/** Loads a layer of the builder's table as its "Load data" cell does: the layer's dialog, its source, type and value or column, Import. */
	static void load(JTable layers, int row, ModelSourceType source, LayerAttribute type, String value) {
		// Column 6 of the builder's table holds the row's Layer. A Function source takes its value
		// in the first text field; other sources take the value as a combo item, such as a column
		// name. The layer's listeners are then told that its data changed.
		Layer layer = (Layer) layers.getValueAt(row, 6);
		LoadDataDialog dialog = new LoadDataDialog(layer);
		select(dialog, source);
		select(dialog, type);
		if (source == ModelSourceType.Function)
			((JTextField) find(dialog, JTextField.class)).setText(value);
		select(dialog, value);
		press(dialog, "Import");
		layer.notifyListeners("LayerData");
		dialog.dispose();
	}

	@Test
	void importedLayerModelIsBuiltFromTheDelayTimesAndItsStaticsAndRefractorExported(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			new DelayTimeMenu(new JMenuBar()).importedLayerModelItem.doClick();
			LayerModelWidget window = (LayerModelWidget) opened.get(opened.size() - 1);
			window.importAsciiButton.doClick();
			assertTrue(opened.get(opened.size() - 1) instanceof com.BrasaLin.Windows.ASCII.AsciiImportWidget);
			// "New model": a 2 m top layer and the weathering below it at 800 m/s, over the analysed refractor and its velocity
			whenShown(ModelBuilderDialog.class, builder -> {
				JTable layers = (JTable) find(builder, JTable.class);
				// Layer 0 is 2 m thick at 800 m/s. Layer 1 is also at 800 m/s, with its base set
				// from refractor 1's delay times.
				load(layers, 0, ModelSourceType.Function, LayerAttribute.Elevation, "-2");
				load(layers, 0, ModelSourceType.Function, LayerAttribute.Velocity, "800");
				load(layers, 1, ModelSourceType.Function, LayerAttribute.Velocity, "800");
				load(layers, 1, ModelSourceType.DelayTimeModel, LayerAttribute.DelayTime, ColumnNames.delayTimeColumn(1));
				press(builder, "Ok");
			});
			window.newModelButton.doClick();
			// "Statics" from the surface to an intermediate datum 50 m down, then up to 0 at 2500 m/s; "Export" of the refractor
			whenShown(com.BrasaLin.Windows.wizard.WizardDialog.class, wizard -> {
				press(wizard, "Next >>");
				// On the wizard's second page, the datum field holding 0 becomes −50; on the third
				// page, the velocity field holding 1000 becomes 2500.
				type(wizard, "0", "-50");
				press(wizard, "Next >>");
				type(wizard, "1000", "2500");
				press(wizard, "Next >>");
				press(wizard, "Finish");
			});
			window.staticsButton.doClick();
			whenShown(ExportDialog.class, dialog -> {
				dialog.sourceCombo.setSelectedItem("Layer 2 : Elevation");
				press(dialog, "Ok");
			});
			window.exportButton.doClick();

			RefractionProject project = RefractionProject.getInstance();
			project.reloadTables();
			DataTable receivers = project.getReceiverTable();
			for (int row = 0; row < receivers.getRowCount(); row++) {
				double v1 = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.velocityColumn(1)));
				double delay = receivers.getDouble(row, receivers.getColumnIndex(ColumnNames.delayTimeColumn(1)));
				// The refractor elevation is the delay formula inverted with the 800 m/s
				// weathering. The static is then checked with an example: for a refractor at −10 m
				// over 2500 m/s, −1000 × (10/800 + 40/2500) + 1000 × 50/2500 = −28.5 + 20 = −8.5
				// ms.
				double refractor = -0.001 * delay / Math.sqrt(1 / (800.0 * 800.0) - 1 / (v1 * v1));
				assertEquals(refractor, receivers.getDouble(row, receivers.getColumnIndex("IMB_Elevation_1")), 0.01);
				assertEquals(-1000 * (-refractor / 800 + (50 + refractor) / v1) + 1000 * 50 / 2500.0, receivers.getDouble(row, receivers.getColumnIndex("STATICS_Version1")), 0.01);
			}
		});
	}

	@Test
	void delayTimeStacksTakeEveryPickedTraceAtItsStationsDelay(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			AppContext.batchMode = true;
			new DelayTimeMenu(new JMenuBar()).stackPickerItem.doClick();
			SolutionStacksWidget stacks = (SolutionStacksWidget) opened.get(opened.size() - 1);
			stacks.createButton.doClick();
			DataTable shots = RefractionProject.getInstance().getShotTable();
			for (Object stack : stacks.shotStacks.values()) {
				SolutionStacksWidget.StackData shot = (SolutionStacksWidget.StackData) stack;
				// Every stack must have the fold of its picked traces and the delay time of its
				// station, within 0.001.
				assertEquals(20, shot.fold);	// each shot's twenty channels
				int row = RefractionProject.getInstance().getShotFilter().getRow(shot.id);
				assertEquals(shots.getDouble(row, shots.getColumnIndex(ColumnNames.delayTimeColumn(1))), shot.delay, 0.001);
			}
			for (Object stack : stacks.recStacks.values())
				assertEquals(6, ((SolutionStacksWidget.StackData) stack).fold);	// each receiver in six shots
		});
	}

	@Test
	void restackingAShotRewritesItsStackDividedByFoldAndKeepsTheFile(@TempDir Path otherHome) throws Exception {
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = otherHome;
		// 250 samples make the traces long enough to hold every pick's spike.
		line.samples = 250;	// the spikes of every pick lie inside the traces
		onModelLine(line, true, () -> {
			AppContext.batchMode = true;
			new DelayTimeMenu(new JMenuBar()).stackPickerItem.doClick();
			SolutionStacksWidget stacks = (SolutionStacksWidget) opened.get(opened.size() - 1);
			stacks.createButton.doClick();
			SolutionStacksWidget.StackData shot = stacks.shotStacks.values().get(0);
			float[] created = shot.samples.clone();
			// Restacking the shot must succeed and give back the created samples within 1e-4. This
			// holds only if the rebuilt stack is divided by its fold again.
			assertTrue(stacks.restackShot(shot.id));
			assertArrayEquals(created, shot.samples, 1e-4f);
			// the stack file still holds every shot, the restacked one as created
			SpatialGrid<?> saved = stacks.loadStacks(stacks.shotStackFile);
			assertEquals(stacks.shotStacks.size(), saved.size());
			assertArrayEquals(created, ((SolutionStacksWidget.StackData) saved.get(shot.id)).samples, 1e-4f);
		});
	}

	@Test
	void branchTracesShiftEveryTraceByItsDemeanedDelayTimes(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> {
			new DelayTimeMenu(new JMenuBar()).branchTracesItem.doClick();
			BranchAssignmentDialog dialog = showing(BranchAssignmentDialog.class);
			dialog.widget.mouseHandler.worldX = 210;	// the third shot's gather
			dialog.widget.mouseHandler.worldY = 500;
			dialog.widget.onChange(dialog.widget.mouseHandler, null);
			// Index 2 of the delay-shift combo shifts every trace by its branch 1 delay.
			dialog.widget.delayShiftCombo.setSelectedIndex(2);	// "Shift all using branch 1 delay times"
			dialog.dispose();
			DataSet gather = dialog.widget.pickGathers;
			int delay = gather.getHeaders().findField("Receiver", ColumnNames.delayTimeColumn(1));
			double sum = 0;
			for (int i = 0; i < gather.getTraceCount(); i++) {
				// each trace moves up by its receiver's delay over the first's (one shot), the shifts around their mean
				assertEquals(gather.getTrace(0).getHeader().getDouble(delay) - gather.getTrace(i).getHeader().getDouble(delay),
						gather.getTrace(i).getStartTime() - gather.getTrace(0).getStartTime(), 1e-3);
				sum += gather.getTrace(i).getStartTime();
			}
			assertEquals(20, gather.getTraceCount());
			// All twenty traces are shifted around their mean, so their start times add up to 0
			// within 0.01.
			assertEquals(0, sum, 0.01);
		});
	}

	/** Paints the branch window's trace plot, then drags on it with the left button from (offset, time) x1, t1 to x2, t2. */
	static void drag(BranchAssignmentWidget widget, double x1, double t1, double x2, double t2) {
		Java2D_Widget plot = widget.branchDisplay.getWidget();
		// The plot is given a fixed 600 × 400 size and painted once off screen before any mouse
		// event is sent.
		plot.setSize(600, 400);
		plot.resizeTransform();
		Graphics2D g = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB).createGraphics();
		plot.paintComponent(g);
		g.dispose();
		// The transform is read after resizing, so the event pixels match the plot's current view.
		ViewTransform view = plot.getTransform();
		plot.mousePressed(new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(x1), view.toPixelY(t1), 1, false, MouseEvent.BUTTON1));
		plot.mouseDragged(new MouseEvent(plot, MouseEvent.MOUSE_DRAGGED, 0, 0, view.toPixelX(x2), view.toPixelY(t2), 0, false, MouseEvent.BUTTON1));
		plot.mouseReleased(new MouseEvent(plot, MouseEvent.MOUSE_RELEASED, 0, 0, view.toPixelX(x2), view.toPixelY(t2), 1, false, MouseEvent.BUTTON1));
	}

	/** Loads shot 1003's gather into the branch window as a click on the map loads it. */
	static void showShot1003(BranchAssignmentWidget widget) {
		widget.mouseHandler.worldX = 310;
		widget.mouseHandler.worldY = 500;
		widget.onChange(widget.mouseHandler, null);
	}

	/** The traces of the branch window's gather at 110 and 285 m. */
	static Trace[] tracesAt110And285(BranchAssignmentWidget widget) {
		DataSet gather = widget.pickGathers;
		int offset = gather.getHeaders().findField("Trace", "Offset");
		Trace[] ends = new Trace[2];
		for (int i = 0; i < gather.getTraceCount(); i++) {
			// Offsets are compared exactly with 110.0 and 285.0. The trace at 110 goes into slot 0
			// and the one at 285 into slot 1; a slot stays null if no trace has that offset.
			int end = List.of(110.0, 285.0).indexOf(gather.getTrace(i).getHeader().getDouble(offset));
			if (end >= 0)
				ends[end] = gather.getTrace(i);
		}
		return ends;
	}

	/** Asserts that the first branch entry of the selected location holds the two traces' recorded FBP_User picks. */
	static void assertEntryHoldsTheRecordedPicks(BranchAssignmentWidget widget, Trace[] ends) {
		int pick = widget.pickGathers.getHeaders().findField("Trace", "FBP_User");
		RefractorBranch.BranchEntry entry = widget.branchModel.getSelectedLocation().entries.get(0);
		// The entry's minimum time must be the 110 m trace's recorded pick and its maximum the 285
		// m trace's, each within 1 ms.
		assertEquals(ends[0].getHeader().getDouble(pick), entry.minTime, 1);
		assertEquals(ends[1].getHeader().getDouble(pick), entry.maxTime, 1);
	}

	/** On shot 1003's traces flattened by the interactive delay model, a branch dragged from the first break at 285 m to the one at 110 m stores their recorded times. */
	@Test
	void branchDraggedOnTheInteractiveDelayModelStoresTheRecordedPickTimes(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, false, () -> SwingUtilities.invokeAndWait(() -> {	// on the event thread, where the open window also paints the traces
			new DelayTimeMenu(new JMenuBar()).branchTracesItem.doClick();
			BranchAssignmentDialog dialog = showing(BranchAssignmentDialog.class);
			BranchAssignmentWidget widget = dialog.widget;
			showShot1003(widget);
			drag(widget, 50, 49, 650, 289);
			widget.interactiveDelayCheckBox.doClick();
			Trace[] ends = tracesAt110And285(widget);
			int pick = widget.pickGathers.getHeaders().findField("Trace", "FBP_User");
			// The traces are shown shifted, so each end is dragged at the recorded pick plus that
			// trace's time shift. The drag runs from 285 m back to 110 m, yet the entry must still
			// store the unshifted times.
			drag(widget, 285, ends[1].getHeader().getDouble(pick) + ends[1].getData().getTimeShift(), 110, ends[0].getHeader().getDouble(pick) + ends[0].getData().getTimeShift());
			assertEntryHoldsTheRecordedPicks(widget, ends);
			dialog.dispose();
		}));
	}

	/** With linear moveout at 2500 m/s on, a branch dragged along shot 1003's picks as shown, 1000*offset/2500 ms earlier, stores their recorded times. */
	@Test
	void branchDraggedWithLinearMoveoutStoresTheRecordedPickTimes(@TempDir Path otherHome) throws Exception {
		onModelLine(otherHome, true, () -> SwingUtilities.invokeAndWait(() -> {
			new DelayTimeMenu(new JMenuBar()).branchPicksItem.doClick();
			BranchAssignmentDialog dialog = showing(BranchAssignmentDialog.class);
			BranchAssignmentWidget widget = dialog.widget;
			widget.lmoSlider.setValue(2500);
			widget.lmoSlider.setChecked(true);
			showShot1003(widget);
			Trace[] ends = tracesAt110And285(widget);
			int pick = widget.pickGathers.getHeaders().findField("Trace", "FBP_User");
			// At 2500 m/s, linear moveout draws the 110 m pick 1000 × 110 / 2500 = 44 ms earlier
			// and the 285 m pick 114 ms earlier. That is where the drag must start and end.
			drag(widget, 110, ends[0].getHeader().getDouble(pick) - 44, 285, ends[1].getHeader().getDouble(pick) - 114);
			assertEntryHoldsTheRecordedPicks(widget, ends);
			dialog.dispose();
		}));
	}

	@Test
	void advancedOptionsMakeTheDefaultSequenceAskForItsOptionsFirst() throws Exception {
		DelayTimeMenu menu = new DelayTimeMenu(new JMenuBar());
		menu.advancedOptionsItem.doClick();
		// Registered before the click, because the options dialog is modal. Closing it cancels the
		// sequence, and the flag is turned back off in finally.
		List<Window> asked = closeWhenShown(DelayTimeOptionsDialog.class);	// closing it cancels the run
		try {
			menu.analysisMenu.defaultSequenceItem.doClick();
		} finally {
			menu.advancedOptionsItem.doClick();
		}
		assertEquals(1, asked.size());
	}

	@Test
	void correctionDialogsStoreTheChosenMethodsOnOkay() {
		RefractionProject project = RefractionProject.getInstance();
		WaterBottomCorrectionDialog water = new WaterBottomCorrectionDialog();
		// Choosing the second water-bottom method with 1480 m/s and pressing OK must store both
		// values in the project.
		water.waterRadioPanel.setSelectedIndex(1);
		water.waterVelocityField.setText("1480");
		water.okButton.doClick();
		assertTrue(water.confirmed);
		assertEquals(1480.0, project.getWaterVelocity(), 0.001);
		assertEquals(1, com.BrasaLin.refraction.WaterBottomCorrection.toIndex(project.getWaterBottomMethod()));

		UpholeCorrectionDialog uphole = new UpholeCorrectionDialog();
		uphole.upholeRadioPanel.setSelectedIndex(1);
		// The second uphole choice is stored as JustUseUpholeTime.
		uphole.okButton.doClick();
		assertEquals(UpholeMode.JustUseUpholeTime, project.getUpholeMethod());
	}
}
