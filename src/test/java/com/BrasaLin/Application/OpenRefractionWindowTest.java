package com.BrasaLin.Application;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;
import com.BrasaLin.Windows.Refraction.RefractionProjectFrame;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.RefractionProjectTest;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's last step, behind its licence check: the main window on a project the SEG-Y import made. */
class OpenRefractionWindowTest {

	@Test
	void opensTheMainWindowOnTheProjectAndBacksUpItsVersions(@TempDir Path home) throws Exception {
		RefractionProjectTest.importLine1(home);
		Files.createDirectories(home.resolve("Other.xtref"));
		AppContext.getInstance().settings.put("ProjectName", "Other");	// chosen in an earlier project dialog
		JFrame frame = AppLauncher.openRefractionWindow("Line1", null);
		try {
			assertTrue(frame instanceof RefractionProjectFrame);
			assertEquals("Line1", RefractionProject.getInstance().getProjectName());
			assertEquals(1, RefractionProject.getInstance().getRunCount());
			assertTrue(Files.isRegularFile(home.resolve("Line1.xtref/Backups/Auto/Default/geometry.db")));
			JMenuBar bar = frame.getJMenuBar();
			assertEquals("Project", bar.getMenu(0).getText());
			assertEquals("Database", bar.getMenu(1).getText());
		} finally {
			frame.dispose();
		}
	}
}
