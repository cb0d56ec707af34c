package com.BrasaLin.Windows.Refraction.Picking;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Refraction.DelayTime.AnalysisMenuTest;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeVelocityAnalysisTest;
import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyMoveoutTrend;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker_Snap;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PickAverage;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictedDelayTime;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ShiftUserPicks;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_AzimuthSelector;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.Windows.Java2D.Geometry.TracePlot;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Stack.StackComparisonWidgetTest;
import com.BrasaLin.refraction.UpholeCorrector.UpholeMode;
import com.BrasaLin.survey.PickerKeyBindings;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.BrasaLin.survey.VelocityPicker;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A picker plot lays its traces out in columns; the picker's keys and clicks act on the traces from the one under the cursor. */
class PickerWindowTest {

	DataSet gather = new DataSet();
	Java2D_Widget widget = new Java2D_Widget(new ColorScale(64));
	CursorTrackHandler cursor = new CursorTrackHandler();
	int shot, receiver, pick;

	void plot(int hidden) {
		shot = gather.getHeader().addColumn("Shot", "ShotID", DataType.Int);
		receiver = gather.getHeader().addColumn("Receiver", "ReceiverID", DataType.Int);
		gather.getHeader().addColumn("Trace", "Inline", DataType.Int);
		gather.getHeader().addColumn("Trace", "Crossline", DataType.Int);
		pick = gather.getHeader().addColumn("Trace", "FBP_User", DataType.Float);
		for (int i = 0; i < 4; i++) {
			Trace t = gather.addTrace();
			t.getHeader().setValue(shot, 7);
			t.getHeader().setValue(receiver, 100 + i);
			t.getHeader().setDouble(pick, 10);
			t.setSamples(new float[] {0, 1, -1, 0.5f, 0}, 5);
		}
		if (hidden >= 0) gather.getTrace(hidden).state.visible = false;
		widget.setSize(400, 200);
		widget.resizeTransform();
		ExclusionPolygon frame = new ExclusionPolygon();
		frame.xs = new double[] {-0.5, 3.5, 3.5, -0.5};
		frame.ys = new double[] {0, 0, 20, 20};
		widget.addElement(frame, -9999);
		TracePlot traces = new TracePlot();
		traces.setDataSet(gather);
		widget.addElement(traces, -9999);
		widget.resetView();
		Graphics2D g = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
		widget.paintComponent(g);
		g.dispose();
		widget.addEventHandler(cursor);
	}

	/** The picker windows stop listening, as the frame's closing of its windows has them; else they save their gathers into the next test's project. */
	@AfterEach
	void closePickers() {
		Broadcaster.getInstance().removeAllListeners();
	}

	void moveTo(double x) {
		ViewTransform view = widget.getTransform();
		widget.mouseMoved(new MouseEvent(widget, MouseEvent.MOUSE_MOVED, 0, 0, view.toPixelX(x), view.toPixelY(5), 0, false));
	}

	/** Line1 of the project test: each channel's trace holds one spike, at as many milliseconds as its channel number. */
	@Test
	void thresholdPresetPicksTheSpikesAndItsBatchPickerStoresThemForEveryShot(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		picker.onItemSelected(picker.defaultsButton, picker.autoPickLabel);
		DataSet picked = picker.pickEnsemble;
		int tap = picked.getSchema().getFieldIndex("Trace", "FBP_TAP");
		int channel = picked.getSchema().getFieldIndex("Trace", "Channel");
		assertEquals(3, picked.size());
		for (int i = 0; i < 3; i++)
			assertEquals(picked.getTrace(i).getHeader().getDouble(channel), picked.getTrace(i).getHeader().getDouble(tap), 0.5);

		// the threshold picker, selected in the sequence, runs over the whole project from its batch button (the polygon question closed unanswered)
		picker.workerSequence.selectWorker(2);
		JButton start = null;
		for (Component c : ((JPanel) ((JTabbedPane) picker.workerSequence.getWorker(2).getEditorComponent()).getComponentAt(0)).getComponents())
			if (c instanceof JButton b) start = b;
		clickInBatchMode(start);
		PickDataSession picks = project.getPickStore().getSession();
		int stored = picks.getColumnIndex("FBP_TAP");
		assertEquals(6, picks.getRowCount());
		for (long row = 0; row < 6; row++)
			assertEquals(picks.getInt(row, picks.getColumnIndex("Channel")), picks.getFloat(row, stored), 0.5);
	}

	/**
	 * The delay-time preset: on Line1, which has no delay-time branches, it picks each trace's spike without an error; on the
	 * model line after the default analysis, whose traces hold a spike at their pick time, the shifts flatten the first breaks
	 * on time 0, where the picker takes them, in the window and from its batch button for every trace of the line.
	 */
	@Test
	void delayTimePresetPicksTheFirstBreaksWithoutAnAnalysisAndAfterOne(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		int errors = ErrorLogger.getInstance().getRowCount();
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		picker.onItemSelected(picker.defaultsButton, picker.delayTimeLabel);
		DataSet picked = picker.pickEnsemble;
		for (int i = 0; i < picked.size(); i++)
			assertEquals(picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "Channel")), picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_PickT")), 1e-6);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		closePickers();

		modelLine(home);
		AnalysisMenuTest.click(0);
		picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		picker.onItemSelected(picker.defaultsButton, picker.delayTimeLabel);
		picked = picker.pickEnsemble;
		assertEquals(20, picked.size());
		for (int i = 0; i < picked.size(); i++)
			assertEquals(picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_User")), picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_PickT")), 0.5);

		picker.workerSequence.selectWorker(2);
		JButton start = null;
		for (Component c : ((JPanel) picker.workerSequence.getWorker(2).getEditorComponent()).getComponents())
			if (c instanceof JButton b && b.getText().startsWith("Start batch")) start = b;
		clickInBatchMode(start);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		assertEquals(120, picks.getRowCount());
		for (long row = 0; row < 120; row++)
			assertEquals(picks.getFloat(row, picks.getColumnIndex("FBP_User")), picks.getFloat(row, picks.getColumnIndex("FBP_PickT")), 0.5);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
	}

	/** Clicks a batch button as a batch run does, closing the dialogs it opens (the polygon question) unanswered. */
	static void clickInBatchMode(JButton start) {
		Timer closer = new Timer(200, e -> { for (Window w : Window.getWindows()) if (w.isShowing()) w.dispose(); });
		boolean batch = AppContext.batchMode;
		AppContext.batchMode = true;
		closer.start();
		try {
			start.doClick();
		} finally {
			closer.stop();
			AppContext.batchMode = batch;
		}
	}

	/** The model line (1 ms samples, a spike at each trace's first break, t = delays + offset / 2500 m/s). */
	static void modelLine(Path home) throws Exception {
		DelayTimeVelocityAnalysisTest line = new DelayTimeVelocityAnalysisTest();
		line.home = home;
		line.samples = 250;
		line.modelLine();
	}

	/** Sets every FBP_User pick of the store to no pick; returns the store's session. */
	static PickDataSession clearUserPicks() throws Exception {
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		for (long row = 0; row < picks.getRowCount(); row++) picks.setFloat(row, picks.getColumnIndex("FBP_User"), -9999f);
		picks.flush();
		return picks;
	}

	/** The model line, its moveout trend of 2500 m/s set. */
	static void modelLineWithItsMoveoutTrend(Path home) throws Exception {
		modelLine(home);
		VelocityPicker trend = RefractionProject.getInstance().getVelocityPicker();
		trend.addLocation(300, 500);
		trend.setPickedVelocities(2, new float[] {0, 2500}, new float[] {0, 1000});
	}

	/** The model's first break (ms) of the trace in a gather's row. */
	static double firstBreak(DataSet gather, int i) {
		double shot = gather.getTrace(i).getHeader().getDouble(gather.getSchema().getFieldIndex("Shot", "Easting"));
		double receiver = gather.getTrace(i).getHeader().getDouble(gather.getSchema().getFieldIndex("Receiver", "Easting"));
		return Math.round(DelayTimeVelocityAnalysisTest.modelDelay(shot) + DelayTimeVelocityAnalysisTest.modelDelay(receiver) + Math.abs(receiver - shot) / 2.5);
	}

	/** Runs the picker's sequence (the workers given, a low-pass, then its pickers) on its gather and gives each pick column's values. */
	static float[][] sequencePicks(BasicPickWidget_V2 picker, EnsembleWorker... first) {
		EnsembleWorker threshold = new EnsembleWorker_ThresholdPicker(), snap = new EnsembleWorker_AmpOnsetPicker_Snap();
		threshold.parameters.setBoolean("Deviation", true);
		snap.parameters.setString("Name", "FBP_Back1");
		picker.workerSequence.clearWorkers();
		for (EnsembleWorker worker : first)
			picker.workerSequence.addWorker(worker, false);
		for (EnsembleWorker worker : new EnsembleWorker[] {new EnsembleWorker_ButterworthLowPass(), threshold, new EnsembleWorker_AmpOnsetPicker(), new EnsembleWorker_ShiftUserPicks(), snap})
			picker.workerSequence.addWorker(worker, false);
		picker.reloadSelected(true);
		DataSet gather = picker.pickEnsemble;
		String[] columns = {"FBP_TAP", "FBP_AMP", "FBP_User", "FBP_Back1"};
		float[][] picks = new float[columns.length][gather.size()];
		for (int c = 0; c < columns.length; c++)
			for (int i = 0; i < gather.size(); i++)
				picks[c][i] = gather.getTrace(i).getHeader().getFloat(gather.getSchema().getFieldIndex("Trace", columns[c]));
		return picks;
	}

	/**
	 * The pickers of the sequence store the same picks on the gather the moveout trend flattens as on the gather as recorded: the
	 * traces' own times, also after a selector that copies the flattened traces.
	 */
	@Test
	void sequencePickersStoreTheSamePicksUnderTheMoveoutAsWithout(@TempDir Path home) throws Exception {
		modelLineWithItsMoveoutTrend(home);
		RefractionProject.getInstance().getVelocityPicker().save(RefractionProject.getInstance().getVelocityPickerFile());
		// a larger spike at 200 ms on the first shot's eleventh trace: its threshold pick is mended from its neighbours'
		try (RandomAccessFile segy = new RandomAccessFile(home.resolve("line.sgy").toFile(), "rw")) {
			segy.seek(3600 + 10 * 1240 + 240 + 4 * 200);
			segy.writeFloat(2f);
		}
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		float[][] recorded = sequencePicks(picker), flattened = sequencePicks(picker, new EnsembleWorker_ApplyMoveoutTrend());
		float[][] copied = sequencePicks(picker, new EnsembleWorker_ApplyMoveoutTrend(), new EnsembleWorker_AzimuthSelector());
		for (int c = 0; c < recorded.length; c++) {
			assertArrayEquals(recorded[c], flattened[c], 1e-3f, "column " + c);
			assertArrayEquals(recorded[c], copied[c], 1e-3f, "column " + c + " after the selector");
		}
	}

	/** The amplitude onset picker, set to minimize trace-to-trace deviations, mends the pick that an early spike drew off its neighbours' trend. */
	@Test
	void ampOnsetPickerMinimizingDeviationsMendsAPickOffItsNeighboursTrend(@TempDir Path home) throws Exception {
		modelLineWithItsMoveoutTrend(home);
		RefractionProject.getInstance().getVelocityPicker().save(RefractionProject.getInstance().getVelocityPickerFile());
		// a larger spike at 5 ms on the first shot's eleventh trace, long before its first break
		try (RandomAccessFile segy = new RandomAccessFile(home.resolve("line.sgy").toFile(), "rw")) {
			segy.seek(3600 + 10 * 1240 + 240 + 4 * 5);
			segy.writeFloat(2f);
		}
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		EnsembleWorker amplitude = new EnsembleWorker_AmpOnsetPicker();
		amplitude.parameters.setBoolean("Deviation", true);
		picker.workerSequence.clearWorkers();
		picker.workerSequence.addWorker(amplitude, false);
		picker.reloadSelected(true);
		DataSet gather = picker.pickEnsemble;
		for (int i = 0; i < gather.size(); i++)
			assertEquals(firstBreak(gather, i), gather.getTrace(i).getHeader().getFloat(gather.getSchema().getFieldIndex("Trace", "FBP_AMP")), 3.0, "trace " + i);
	}

	/** The input picks chosen in the pick-average panel are kept in its parameters, and a copy of the worker shows them chosen again. */
	@Test
	void pickAverageKeepsTheInputPicksChosenInItsPanel(@TempDir Path home) throws Exception {
		modelLine(home);
		EnsembleWorker_PickAverage average = new EnsembleWorker_PickAverage();
		JList<?> picks = (JList<?>) StackComparisonWidgetTest.find(average.getPanel(), c -> c instanceof JList);
		assertTrue(picks.getModel().getSize() >= 2);
		picks.setSelectedIndices(new int[] {0, picks.getModel().getSize() - 1});
		((JButton) StackComparisonWidgetTest.find(average.getPanel(), c -> c instanceof JButton && "Apply options".equals(((JButton) c).getText()))).doClick();
		JList<?> copied = (JList<?>) StackComparisonWidgetTest.find(average.createInstance().getPanel(), c -> c instanceof JList);
		assertEquals(picks.getSelectedValuesList(), copied.getSelectedValuesList());
		assertEquals(2, copied.getSelectedValuesList().size());
	}

	/** A key pick on the flattened gather lands on the first breaks and is stored at the traces' own times. */
	@Test
	void keyPickUnderTheMoveoutStoresTheTracesOwnTimes(@TempDir Path home) throws Exception {
		modelLineWithItsMoveoutTrend(home);
		PickDataSession picks = clearUserPicks();
		Picker picker = new Picker();
		picker.onItemSelected(picker.defaultsButton, picker.autoPickLabel);
		picker.paint();
		DataSet gather = picker.pickEnsemble;
		picker.cursor(0, 20, KeyEvent.VK_D);
		picks = RefractionProject.getInstance().getPickStore().getSession();
		for (int i = 0; i < gather.size(); i++)
			assertEquals(firstBreak(gather, i), picks.getFloat(gather.getTrace(i).getHeader().getLong(gather.getSchema().getFieldIndex("Trace", "TraceIndex")), picks.getColumnIndex("FBP_User")), 1.0);
	}

	/** The predicted delay-time module, added to the picker's sequence after the default analysis, predicts the first breaks of the model line. */
	@Test
	void predictedDelayTimeModuleGivesTheFirstBreaksAfterTheAnalysis(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		picker.workerSequence.addWorker(new EnsembleWorker_PredictedDelayTime(), false);
		picker.reloadSelected(true);
		DataSet picked = picker.pickEnsemble;
		assertEquals(20, picked.size());
		for (int i = 0; i < picked.size(); i++)
			assertEquals(picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_User")), picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_PredDelayTime")), 0.5);
	}

	/** With the raypath uphole correction, a shot buried below the refractor takes its own delay time off the predicted first breaks. */
	@Test
	void predictedDelayTimeOfAShotBelowTheRefractorTakesOffItsDelayTime(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setUpholeMethod(UpholeMode.SoftwareDeterminesBest);
		project.getGeometryDatabase().fillColumn("Shot", "UpholeTime", 20);
		project.getGeometryDatabase().fillColumn("Shot", "PointDepth", 30);
		project.reloadTables();
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		picker.workerSequence.addWorker(new EnsembleWorker_PredictedDelayTime(), false);
		picker.reloadSelected(true);
		DataSet picked = picker.pickEnsemble;
		double shotX = picked.getTrace(0).getHeader().getDouble(picked.getSchema().getFieldIndex("Shot", "Easting"));
		for (int i = 0; i < picked.size(); i++)
			assertEquals(picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_User")) - DelayTimeVelocityAnalysisTest.modelDelay(shotX), picked.getTrace(i).getHeader().getDouble(picked.getSchema().getFieldIndex("Trace", "FBP_PredDelayTime")), 0.5);
	}

	/** Each shot the picker opens stores its geometry error, on a line with none stored yet; opening the next shot keeps the first one's. */
	@Test
	void geometryErrorOfEachOpenedShotStaysInTheDatabase(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		RefractionProject project = RefractionProject.getInstance();
		project.getGeometryDatabase().dropColumn("Shot", "GeomErr_Dist");
		project.reloadTables();
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		double first = 0;
		for (int row = 0; row < 2; row++) {
			picker.shotNavigation.selectById(project.getShotTable().getInt(row, project.getShotTable().getColumnIndex("ShotID")));
			picker.selectShot();
			DataTable stored = project.getGeometryDatabase().queryTable("Shot", "SELECT * FROM Shot ORDER BY ShotID", 0);
			if (row == 0) first = stored.getDouble(0, stored.getColumnIndex("GeomErr_Dist"));
			assertEquals(first, stored.getDouble(0, stored.getColumnIndex("GeomErr_Dist")), 0.0);
		}
		assertTrue(first > 0.1);
	}

	/** The model presets plot against a header: saved with the picker's options, they bring the next picker of that number up on it without an error. */
	@Test
	void presetSavedWithThePickerOptionsOpensThePickerAgainWithoutErrors(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		BasicPickWidget_V2 picker = new BasicPickWidget_V2();
		picker.setNumber(1);
		int errors = ErrorLogger.getInstance().getRowCount();
		picker.onItemSelected(picker.defaultsButton, picker.threeDLabel);
		picker.saveOptions();
		new BasicPickWidget_V2().setNumber(1);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
	}

	@Test
	void nearestShotReceiverIsTheVisibleTraceUnderTheCursor() {
		plot(2);
		assertTrue(gather.getTrace(3).display.visible);
		assertFalse(gather.getTrace(2).display.visible);
		moveTo(3.1);
		PickerKeyBindings.notifyNearestShotReceiver(this, gather, cursor.traceIndex);
		assertEquals(103, Broadcaster.getSelectedReceiverId());
		assertEquals(7, Broadcaster.getSelectedShotId());
		// The hidden trace is passed over for its nearest visible neighbour, the earlier one on a tie.
		moveTo(2);
		PickerKeyBindings.notifyNearestShotReceiver(this, gather, cursor.traceIndex);
		assertEquals(101, Broadcaster.getSelectedReceiverId());
	}

	/** The shot/receiver picker window as the frame opens it, on the first shot of an imported line (picks at 2, 3 and 4 ms), its trace plot painted. */
	static class Picker extends BasicPickWidget_V2 {
		Java2D_Widget plot;

		Picker() {
			setNumber(1);
			RefractionProject project = RefractionProject.getInstance();
			shotNavigation.selectById(project.getShotTable().getInt(0, project.getShotTable().getColumnIndex("ShotID")));
			selectShot();
			paint();
		}

		/** Paints the trace plot, as the window does after each load. */
		void paint() {
			plot = ensembleDisplay.getPlot(0);
			plot.setSize(600, 400);
			plot.resizeTransform();
			Graphics2D g = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB).createGraphics();
			plot.paintComponent(g);
			g.dispose();
		}

		/** Moves the cursor to (trace, time) on the plot, then presses the key there when one is given. */
		void cursor(double trace, double time, int key) {
			ViewTransform view = plot.getTransform();
			plot.mouseMoved(new MouseEvent(plot, MouseEvent.MOUSE_MOVED, 0, 0, view.toPixelX(trace), view.toPixelY(time), 0, false));
			if (key != 0) plot.keyPressed(new KeyEvent(plot, KeyEvent.KEY_PRESSED, 0, 0, key, (char) key));
		}

		/** The picker's map, sized as on screen. */
		Java2D_Widget map() {
			Java2D_Widget map = getBasemap().getBasemap().getWidget();
			map.setSize(300, 300);
			map.resizeTransform();
			return map;
		}
	}

	/** The geometry correction panel on the gather of a shot moved 30 m off the model line: "Move to suggested location" moves that shot back, and no receiver. */
	@Test
	void moveToSuggestedLocationOnAShotGatherMovesTheShot(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		RefractionProject project = RefractionProject.getInstance();
		project.moveShot(1002, 240, 500);
		Picker picker = new Picker();
		picker.shotNavigation.selectById(1002);
		picker.selectShot();
		((JButton) StackComparisonWidgetTest.find(picker.geometryCorrection, c -> c instanceof JButton b && b.getText().startsWith("Move"))).doClick();
		assertEquals(210, project.getShotTable().getDouble(2, project.getShotTable().getColumnIndex("Easting")), 10);
		assertEquals(25, project.getReceiverTable().getDouble(0, project.getReceiverTable().getColumnIndex("Easting")), 1e-9);
	}

	static PickDataSession lineWithEarlyPicks(Path home) throws Exception {
		PickDataSession picks = BatchTest.importLine(home).getPickStore().getSession();
		for (long row = 0; row < picks.getRowCount(); row++) picks.setFloat(row, picks.getColumnIndex("FBP_User"), 2f + row % 3);
		picks.flush();
		return picks;
	}

	@Test
	void killRightKeyInThePickerWindowKillsThePicksFromTheCursorTraceOnInTheStore(@TempDir Path home) throws Exception {
		lineWithEarlyPicks(home);
		new Picker().cursor(1, 5, KeyEvent.VK_S);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		float[] expected = {2, -9999, -9999, 2, 3, 4};
		for (int row = 0; row < expected.length; row++)
			assertEquals(expected[row], picks.getFloat(row, picks.getColumnIndex("FBP_User")), 1e-6);
	}

	@Test
	void pickerBasemapFollowingTheCursorKeepsTheGatherInView(@TempDir Path home) throws Exception {
		lineWithEarlyPicks(home);
		Picker picker = new Picker();
		Java2D_Widget map = picker.map();
		picker.cursor(1, 5, 0);
		// centred on the gather (the shot at easting 1000, its receivers at 100 to 300), all in view
		ViewTransform view = map.getTransform();
		assertEquals(600, (view.getXMin() + view.getXMax()) / 2, 1e-6);
		assertTrue(view.getXMin() < 100 && view.getXMax() > 1000, view.getXMin() + " to " + view.getXMax());
	}

	/** The black pixels of a plot painted at 300 x 400: the filled wiggles of the traces it draws. */
	static int wiggles(Java2D_Widget plot) {
		plot.setSize(300, 400);
		plot.resizeTransform();
		BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		plot.paintComponent(g);
		g.dispose();
		int black = 0;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 400; y++)
				if (image.getRGB(x, y) == 0xff000000) black++;
		return black;
	}

	/** Multi-panel profile picker, its saved options loaded as the frame opens it: a profile put in panel 1 with key 1 on the map is drawn there. */
	@Test
	void multiPanelProfilePickerDrawsTheProfilePutInItsFirstPanel(@TempDir Path home) throws Exception {
		StackComparisonWidgetTest.profileOfLine1(home);
		RefractionProject.getInstance().getProjectSettings().setInt("OffsetBinSize", 1000);
		BasicPickWidget_MultipleProfilePanel panel = new BasicPickWidget_MultipleProfilePanel();
		panel.setNumber(1);
		Java2D_Widget map = (Java2D_Widget) StackComparisonWidgetTest.find(panel.profileSelector, c -> c instanceof Java2D_Widget);
		map.setSize(300, 300);
		map.resizeTransform();
		ViewTransform view = map.getTransform();
		map.mouseMoved(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, view.toPixelX(1000), view.toPixelY(500), 0, false));
		map.keyPressed(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
		assertEquals(3, panel.slots.get(0).displayPicks.getTraceCount());
		assertTrue(wiggles(panel.stackedDisplay.getPlot(0)) > 0);
	}

	/** General shot/receiver stacks: "Create stacks" over all offsets draws the shot stacks it made. */
	@Test
	void generalStacksDrawTheStacksTheyCreate(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject.getInstance().setActiveProject("Line1");
		Java2D_Widget[] plot = new Java2D_Widget[1];
		new SolutionsStackWidget_General() {
			{
				minOffsetField.setText("0");
				maxOffsetField.setText("5000");
				createButton.doClick();
				plot[0] = stackDisplay.getPlot(0);
			}
		};
		assertTrue(wiggles(plot[0]) > 0);
	}

	@Test
	void killRightKeyRemovesThePicksFromTheCursorTraceOnAndHiddenOnesOnRequest() {
		plot(3);
		moveTo(2);
		widget.keyPressed(new KeyEvent(widget, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_S, 's'));
		PickerKeyBindings keys = PickerKeyBindings.getInstance();
		keys.pickHiddenTraces = false;
		assertTrue(keys.handleCursor(cursor, gather, null, widget.getTransform(), true));
		for (int i = 0; i < 4; i++)
			assertEquals(i == 2 ? -9999 : 10, gather.getTrace(i).getHeader().getDouble(pick), 1e-6);
		assertTrue(keys.picksDirty);
		// With "pick hidden traces" on, the trace the selection hides is edited too.
		keys.pickHiddenTraces = true;
		assertTrue(keys.handleCursor(cursor, gather, null, widget.getTransform(), true));
		keys.pickHiddenTraces = false;
		assertEquals(-9999, gather.getTrace(3).getHeader().getDouble(pick), 1e-6);
		assertEquals(10, gather.getTrace(1).getHeader().getDouble(pick), 1e-6);
	}

	/** Left mouse action changed on the picker's controls and back: one Right key press still steps one shot. */
	@Test
	void rightKeyStepsOneShotAfterTheMouseActionIsChangedAndBack(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home, 5, 3, (shot, channel) -> new float[10]);
		RefractionProject.getInstance().setActiveProject("Line1");
		Picker picker = new Picker();
		picker.pickerGizmo.leftActionCombo.setSelectedItem("AddSinglePick");
		picker.pickerGizmo.leftActionCombo.setSelectedItem("AddRight");
		picker.cursor(1, 5, KeyEvent.VK_RIGHT);
		assertEquals(1001, picker.shotIndex);
	}

	/** "Drag the shot" on the picker's map: the gather's shot is at the pointer during the drag, as after the drop. */
	@Test
	void shotDraggedOnThePickerMapIsAtThePointerInTheGather(@TempDir Path home) throws Exception {
		lineWithEarlyPicks(home);
		Picker picker = new Picker();
		Java2D_Widget map = picker.map();
		picker.getBasemap().mouseModeCombo.setSelectedItem("Drag the shot");
		ViewTransform view = map.getTransform();
		map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, view.toPixelX(1000), view.toPixelY(500), 1, false, MouseEvent.BUTTON1));
		map.mouseDragged(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, 0, view.toPixelX(1150), view.toPixelY(500), 0, false, MouseEvent.BUTTON1));
		double pointer = view.toWorldX(view.toPixelX(1150));
		assertEquals(pointer, picker.dataset.getTrace(0).getHeader().getDouble(picker.dataset.getSchema().getFieldIndex("Shot", "Easting")), 1e-6);
		map.mouseReleased(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, 0, 0, view.toPixelX(1150), view.toPixelY(500), 1, false, MouseEvent.BUTTON1));
		assertEquals(pointer, picker.dataset.getTrace(0).getHeader().getDouble(picker.dataset.getSchema().getFieldIndex("Shot", "Easting")), 1e-6);
	}

	/** A pen stroke on the picker's plot from trace 1 to trace 3, released at the given time, the modifier keys held. */
	static void penStroke(Picker picker, double time, int modifiers) {
		picker.paint();
		ViewTransform view = picker.plot.getTransform();
		int y = view.toPixelY(time);
		picker.plot.mousePressed(new MouseEvent(picker.plot, MouseEvent.MOUSE_PRESSED, 0, modifiers, view.toPixelX(1), y, 1, false, MouseEvent.BUTTON1));
		picker.plot.mouseDragged(new MouseEvent(picker.plot, MouseEvent.MOUSE_DRAGGED, 0, modifiers, view.toPixelX(3), y, 0, false, MouseEvent.BUTTON1));
		picker.plot.mouseReleased(new MouseEvent(picker.plot, MouseEvent.MOUSE_RELEASED, 0, modifiers, view.toPixelX(3), y, 1, false, MouseEvent.BUTTON1));
	}

	/** Left mouse action "PenMode" on the model line, its picks cleared: a stroke picks the trace it ends on at the release time, with Shift removes that pick. */
	@Test
	void penStrokePicksTheTraceItEndsOnAndWithShiftRemovesItsPick(@TempDir Path home) throws Exception {
		modelLine(home);
		PickDataSession picks = clearUserPicks();
		Picker picker = new Picker();
		picker.pickerGizmo.leftActionCombo.setSelectedItem("PenMode");
		try {
			DataSet gather = picker.pickEnsemble;
			penStroke(picker, firstBreak(gather, 3), 0);
			picks = RefractionProject.getInstance().getPickStore().getSession();
			for (long row = 0; row < picks.getRowCount(); row++)
				assertEquals(row == 3 ? firstBreak(gather, 3) : -9999, picks.getFloat(row, picks.getColumnIndex("FBP_User")), 0.5, "row " + row);
			penStroke(picker, firstBreak(gather, 3), InputEvent.SHIFT_DOWN_MASK);
			picks = RefractionProject.getInstance().getPickStore().getSession();
			assertEquals(-9999, picks.getFloat(3, picks.getColumnIndex("FBP_User")), 1e-6);
		} finally {
			picker.pickerGizmo.leftActionCombo.setSelectedItem("AddRight");
		}
	}

	/** Picks saved from the picker window (killed from the cursor trace on) leave its display column FBP_PriorPick with no pick (-9999) in the trace table's rows outside the gather, not a pick at 0 ms. */
	@Test
	void savedPickLeavesThePriorPickColumnWithoutPicksOutsideTheGather(@TempDir Path home) throws Exception {
		lineWithEarlyPicks(home);
		new Picker().cursor(1, 5, KeyEvent.VK_S);
		PickDataSession picks = RefractionProject.getInstance().getPickStore().getSession();
		for (int row = 3; row < 6; row++)
			assertEquals(-9999, picks.getFloat(row, picks.getColumnIndex("FBP_PriorPick")), 1e-6);
	}

	/** Two picker windows on one shot: the picks saved in one (killed from the cursor trace on) are taken by the other, without an exception. */
	@Test
	void pickSavedInOnePickerWindowIsTakenByTheOther(@TempDir Path home) throws Exception {
		lineWithEarlyPicks(home);
		Picker other = new Picker();
		int errors = ErrorLogger.getInstance().getRowCount();
		Picker picker = new Picker();
		picker.cursor(1, 5, KeyEvent.VK_S);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		int pick = other.dataset.getHeader().getColumnIndex("Trace", "FBP_User");
		assertEquals(picker.dataset.getTrace(1).getHeader().getDouble(pick), other.dataset.getTrace(1).getHeader().getDouble(pick), 1e-6);
	}

	/** The delay-time preset with offset on the x axis: the mouse moved over the traces near offset 100, past the gather's twenty trace indices, logs nothing. */
	@Test
	void delayTimePresetOnTheOffsetAxisTakesMouseMovesWithoutAnError(@TempDir Path home) throws Exception {
		AnalysisMenuTest.analysedModelLine(home);
		Picker picker = new Picker();
		picker.onItemSelected(picker.defaultsButton, picker.delayTimeLabel);
		picker.axisSelector.headerAxisRadio.doClick();
		picker.paint();
		int errors = ErrorLogger.getInstance().getRowCount();
		picker.cursor(100, 0, 0);
		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
	}
}
