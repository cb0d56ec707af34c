/*
 * Drives the project-name widget through one sequence of names against a fresh temporary home
 * directory, checking what validateName returns and the text it leaves in the status or path
 * label. The home directory is set on the shared AppContext before the widget is built. The
 * accepted name's folder is created last, so the same name is then refused because its path
 * exists.
 */
package com.BrasaLin.Windows.Refraction;

import static org.junit.jupiter.api.Assertions.*;

import com.PecosCore.util.AppContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A new project's name is checked against the naming rules and the projects already in the home directory. */
class ProjectNameSelectionWidgetTest {

	@Test
	void nameIsRefusedForItsCharactersItsStartOrAnExistingProject() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		AppContext.getInstance().setHomeDirectory(home);
		ProjectNameSelectionWidget widget = new ProjectNameSelectionWidget(2, ProjectNameSelectionWidget.ProjectType.Geometry);

		widget.setProjectName("Line 7");
		assertFalse(widget.validateName());
		assertEquals("Spaces and special characters other than '-' and '_' are not allowed", widget.statusLabel.getText());

		widget.setProjectName("_Line7");
		assertFalse(widget.validateName());
		assertEquals("Name must start with a letter or number", widget.statusLabel.getText());

		widget.setProjectName("Line-7_b");
		assertTrue(widget.validateName());
		assertEquals(home + "/Line-7_b", widget.pathLabel.getText());

		// Same name as the accepted one, now with its folder present under home, so only the
		// existing-path rule can refuse it.
		new File(home, "Line-7_b").mkdir();
		assertFalse(widget.validateName());
		assertEquals("Project path already exists", widget.statusLabel.getText());
	}
}
