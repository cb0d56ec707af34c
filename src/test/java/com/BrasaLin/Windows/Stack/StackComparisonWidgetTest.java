package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.gathers.ProfileLine;
import com.BrasaLin.grid3.ProfileSet;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** View stacks along profile > "Create new stack": the gathers of a profile on the line, stacked with a picked velocity, and shown. */
public class StackComparisonWidgetTest {

	/** Line1 imported under home and opened, with one saved profile along it (0,500 to 2000,500; 500 m bins and search radius). */
	public static ProfileLine profileOnLine1(Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		RefractionProject project = RefractionProject.getInstance();
		project.setActiveProject("Line1");
		ProfileSet profiles = project.getProfileSet();
		ProfileLine profile = new ProfileLine(FileUtils.combine(profiles.getFolder(), profiles.nextProfileName()), 0, 500, 2000, 500, 500, 500);
		DataSet traces = new DataSet();
		project.readTraces(traces, 0L, 5000, true);
		profile.assignTraces(traces);
		profile.saveProfile();
		profiles.reload();
		return profile;
	}

	/** The first component inside a window that matches, e.g. a profile selector's map. */
	public static Component find(Container parent, Predicate<Component> match) {
		for (Component c : parent.getComponents()) {
			Component found = match.test(c) ? c : c instanceof Container ? find((Container) c, match) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void createNewStackSavesAStackTraceForEachBinOfTheProfile(@TempDir Path home) throws Exception {
		ProfileLine profile = profileOnLine1(home);
		Path velocity = home.resolve("velocity.txt");
		Files.writeString(velocity, "XYVFUNC 1000 500\n0 1500 10 2000\n");

		StackComparisonWidget widget = new StackComparisonWidget();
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
		assertEquals(9.0, widget.stackedDisplay.getPlot(0).getYRange().getRange(), 1e-6);
	}
}
