/*
 * Builds a test profile on Line1 and gives the stack window tests a recursive component search;
 * QcMenuTest uses both as well. profileOfLine1 imports and activates the line, then hands over to
 * profileAlong. profileAlong creates a profile file named by the project's profile set and bins
 * the read traces into it. It then saves the profile and reloads the set. The three tests then
 * drive the stack creation tab, the sliding comparison with AGC and the profile ensemble's linear
 * moveout. Each test compares the result with numbers that follow from the line's geometry.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.grid3.ProfileSet;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Parameter.SliderWidget;
import com.PecosCore.util.FileUtils;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** View stacks along profile: its tabs on a profile of the line ("Create new stack", the sliding comparison, the profile ensemble). */
public class StackComparisonWidgetTest {

	/** A profile along the line, bins of 500 m from easting 0 to 2000, saved in the project's profile set; bin 1 holds the three traces of shot 1. */
	public static ProfileLine profileOfLine1(Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		return profileAlong(project);
	}

	/** The same profile on the project's line as it is imported. */
	public static ProfileLine profileAlong(RefractionProject project) throws Exception {
		ProfileSet profiles = project.getProfileSet();
		ProfileLine profile = new ProfileLine(FileUtils.combine(profiles.getFolder(), profiles.nextProfileName()), 0, 500, 2000, 500, 500, 500);
		DataSet traces = new DataSet();
		// All of the project's traces are read into one DataSet before assignTraces bins them into
		// the profile.
		project.readTraces(traces, 0L, 5000, true);
		profile.assignTraces(traces);
		profile.saveProfile();
		// The set is reloaded after the save, so windows that list the set's profiles see the new
		// one.
		profiles.reload();
		return profile;
	}

	/** The first component inside a window that matches, e.g. a profile selector's map. */
	public static Component find(Container parent, Predicate<Component> match) {
		for (Component c : parent.getComponents()) {
			// Depth-first and in component order. A matching component is returned without
			// searching inside it, and a container that does not match is searched recursively.
			// The method returns null when nothing matches, so callers that cast the result fail
			// if the widget is missing.
			Component found = match.test(c) ? c : c instanceof Container ? find((Container) c, match) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void createNewStackSavesAStackTraceForEachBinOfTheProfile(@TempDir Path home) throws Exception {
		ProfileLine profile = profileOfLine1(home);
		Path velocity = home.resolve("velocity.txt");
		// A velocity text file with a single function, loaded into the model of the currently
		// selected velocity version before the stack is created.
		Files.writeString(velocity, "XYVFUNC 1000 500\n0 1500 10 2000\n");

		StackComparisonWidget widget = new StackComparisonWidget();
		// The error count is taken before loading and stacking, so neither step may log an error.
		int errors = ErrorLogger.getInstance().getRowCount();
		widget.velocityFields.getModel(widget.velocityVersionWidget.getSelectedVersion()).loadText(velocity.toString());
		widget.setCurrentProfile(profile);
		widget.stackNameField.setText("Test");
		widget.createStackButton.doClick();

		assertEquals(errors, ErrorLogger.getInstance().getRowCount());
		assertTrue(profile.listStacks().contains("Test"), profile.listStacks().toString());
		assertTrue(profile.getBinCount() > 1);
		assertEquals(profile.getBinCount(), profile.loadStack("Test").getTraceCount());
		// the stack shown in the first plot spans the line's ten 1 ms samples
		widget.updateDisplay(true);
		// Ten samples 1 ms apart span 0 to 9 ms, a y range of 9.
		assertEquals(9.0, widget.stackedDisplay.getPlot(0).getYRange().getRange(), 1e-6);
	}

	/** Sliding stack comparison, "Apply AGC" ticked: the 80 ms window covers the 10 ms traces, so each shown trace's mean magnitude becomes 1. */
	@Test
	void slidingComparisonWithAgcShowsEachTraceBalancedOverItsWindow(@TempDir Path home) throws Exception {
		ProfileLine profile = profileOfLine1(home);
		DataSet gather = new DataSet();
		profile.loadGather(1, gather);
		// The three traces of bin 1 are saved as a stack named Shot1, which the sliding comparison
		// then shows.
		profile.saveStack("Shot1", gather, 0, 1, 10);

		SlidingStackComparisonWidget sliding = new SlidingStackComparisonWidget();
		sliding.setProfile(profile);
		sliding.agcCheckBox.doClick();

		DataSet shown = sliding.imageWidget.stackViews.get(0).traceImage.getDataset();
		assertEquals(3, shown.getTraceCount());
		for (int i = 0; i < shown.getTraceCount(); i++) {
			double sum = 0;
			for (float v : shown.getTrace(i).getData().getSamples())
				sum += Math.abs(v);
			// The window of 80 ms is longer than the 10 ms trace, so AGC scales the whole trace by
			// a single factor. The mean of the absolute values over its 10 samples must then be 1.
			assertEquals(1.0, sum / 10, 1e-4);
		}
	}

	/** Stack profile manager, "Profile ensemble" tab: the linear moveout velocity typed in its slider shifts each trace of the shown gather by offset / velocity. */
	@Test
	void profileEnsembleShowsTheGatherWithTheLinearMoveoutTyped(@TempDir Path home) throws Exception {
		ProfileLine profile = profileOfLine1(home);
		StackProfileManagerWidget manager = new StackProfileManagerWidget();
		// The selected profile is set directly and onChange is called as if the selector had
		// fired, without any user interaction.
		manager.profileSelector.m_selectedProfile = profile;
		manager.onChange(manager.profileSelector, profile);
		// Slider value 1 selects bin 1, which holds the three traces of shot 1.
		manager.traceSlider.setValue(1);
		SliderWidget velocity = (SliderWidget) Arrays.stream(manager.moveoutWorker.createPanel(true).getComponents())
				.filter(c -> c instanceof SliderWidget).findFirst().get();
		JTextField field = (JTextField) Arrays.stream(velocity.getComponents()).filter(c -> c instanceof JTextField).findFirst().get();
		field.setText("2000");
		// postActionEvent fires the field's action listeners as pressing Enter would, so the
		// slider takes the typed 2000.
		field.postActionEvent();

		// channels 1..3 lie 900, 800 and 700 m from shot 1
		DataSet gather = manager.currentEnsemble;
		float[] shifts = new float[gather.getTraceCount()];
		for (int i = 0; i < shifts.length; i++)
			shifts[i] = gather.getTrace(i).getData().getTimeShift();
		Arrays.sort(shifts);
		// Each shift is −offset / velocity, in ms: −900 / 2000 s = −450 ms, then −400 and −350.
		// Sorting removes any dependence on trace order.
		assertArrayEquals(new float[] { -450, -400, -350 }, shifts, 1e-3f);
	}
}
