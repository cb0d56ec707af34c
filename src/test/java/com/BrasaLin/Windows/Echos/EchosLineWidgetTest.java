/*
 * Builds a temporary study folder holding two surveys, each listing one line, and loads the Echos
 * environment on it. The test then enters the line page several times with different survey
 * choices. Each entry must leave exactly one listed line, that of the chosen survey, so entering
 * the page replaces the list rather than adding to it.
 */
package com.BrasaLin.Windows.Echos;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Echos.EchosManager;
import com.PecosCore.util.AppContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The line list of the Echos wizards' line page, on a stand-in study folder of two surveys. The
 * environment is loaded as EchosTest loads it, in a folder of this class's own.
 */
class EchosLineWidgetTest {

	@Test
	void enteringThePageForTheSameSurveyAgainOrAnotherOneReplacesTheListedLines() throws Exception {
		Path root = Files.createTempDirectory("echoslines");
		String brand = System.getenv("PG_RELEASE_BRAND");
		// The library's file name depends on the release brand: brand 15 uses libXtEchosLib.so,
		// any other brand libXtEchos_ followed by the brand.
		Path library = Files.createDirectories(root.resolve("lib")).resolve(brand.equals("15") ? "libXtEchosLib.so" : "libXtEchos_" + brand + ".so");
		Path source = Files.writeString(root.resolve("empty.c"), "");
		// Compiles an empty C file into a shared library at that path; the test needs gcc on the
		// path and fails unless it exits with 0.
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-o", library.toString(), source.toString()).inheritIO().start().waitFor());
		AppLauncher.setProjectName(root.toString());
		System.setProperty("echos.data", root.resolve("data").toString());
		AppContext.getInstance().setEchosUser("tester");
		Files.writeString(Files.createDirectories(root.resolve("data/P1/S1")).resolve("survey.txt"), "type 1\nline 7 101 L101 L101\n");
		Files.writeString(Files.createDirectories(root.resolve("data/P2/S2")).resolve("survey.txt"), "type 1\nline 8 102 L102 L102\n");
		// The failure message carries the environment's last exception.
		assertTrue(EchosManager.loadEnvironment(), "" + EchosManager.getLastException());

		EchosSelection state = new EchosSelection();
		// The page holds the same selection object, so the fields set below are read when
		// enterPage runs.
		Page_EchosLine page = new Page_EchosLine(state);
		state.lineName = "P1";
		state.surveyName = "S1";
		for (int index = 0; index < 2; index++) {	// another survey index reopens the same survey
			state.surveyIndex = index;
			page.enterPage();
			assertEquals(1, page.lineWidget.tableData.getRowCount());
			// ID 7 here, and ID 8 and name L102 below, come from the line entries written to the
			// two survey.txt files.
			assertEquals(7, page.lineWidget.getSelectedId());
		}
		state.lineName = "P2";
		state.surveyName = "S2";
		page.enterPage();
		assertEquals(1, page.lineWidget.tableData.getRowCount());
		assertEquals("L102", page.lineWidget.getSelectedName());
		assertEquals(8, page.lineWidget.getSelectedId());
	}
}
