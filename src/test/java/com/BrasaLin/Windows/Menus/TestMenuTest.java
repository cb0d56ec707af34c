/*
 * Clicks the two items of the developer Test menu on a freshly imported project and checks what
 * they print. Standard output is swapped for a buffer only while the items run.
 */
package com.BrasaLin.Windows.Menus;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Batch.BatchTest;
import com.BrasaLin.survey.RefractionProject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Test menu (developer mode): its two items print the project's data path and the grid corners. */
class TestMenuTest {

	@Test
	void itemsPrintTheDataPathAndTheGridExtents(@TempDir Path home) throws Exception {
		RefractionProject project = BatchTest.importLine(home);
		// the survey grid the grid dialog would set around the line
		project.getGrid().addPoint(0, 0, 0);
		project.getGrid().addPoint(2000, 1000, 0);
		TestMenu menu = new TestMenu(new JMenuBar());
		// The console stream is kept so the finally block can restore it even if a click throws;
		// the buffer's stream flushes on every write.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			menu.pathItem.doClick();
			menu.boundsItem.doClick();
		} finally {
			System.setOut(console);
		}
		String text = printed.toString();
		// The printed data path is the project path followed by Data/Line1_data.sgy_wcf.
		assertTrue(text.contains(project.getProjectPath() + "/Data/Line1_data.sgy_wcf"), text);
		assertTrue(text.contains("Bottom left:") && text.contains("Top right:"), text);
	}
}
