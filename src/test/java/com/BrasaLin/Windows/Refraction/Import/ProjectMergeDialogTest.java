package com.BrasaLin.Windows.Refraction.Import;

import static org.junit.jupiter.api.Assertions.*;

import com.BrasaLin.Action.Import.Action_MergeProjects;
import com.PecosCore.util.AppContext;

import java.awt.Window;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The merge dialog enables its launch button once projects are chosen and a valid name is typed, in either order. */
class ProjectMergeDialogTest {

	@Test
	void nameTypedAfterTheSelectionEnablesLaunch(@TempDir Path home) throws Exception {
		AppContext.getInstance().setHomeDirectory(home.toString());
		home.resolve("LineA").toFile().mkdir();
		home.resolve("LineB").toFile().mkdir();
		boolean[] enabled = new boolean[1];
		// the user, once the modal dialog shows: both lines, then the name, then launch (or cancel
		// when launch stays disabled)
		Timer user = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof ProjectMergeDialog && w.isShowing()) {
					ProjectMergeDialog dialog = (ProjectMergeDialog) w;
					((Timer) e.getSource()).stop();
					dialog.projectList.setSelectedIndices(new int[] { dialog.projectNames.indexOf("LineA"), dialog.projectNames.indexOf("LineB") });
					dialog.projectNameWidget.setProjectName("Merged1");
					enabled[0] = dialog.launchButton.isEnabled();
					(enabled[0] ? dialog.launchButton : dialog.cancelButton).doClick();
				}
		});
		user.start();
		ProjectMergeDialog dialog = new ProjectMergeDialog();
		user.stop();

		assertTrue(enabled[0]);
		assertEquals(1, dialog.getResult().getActionCount());
		Action_MergeProjects merge = (Action_MergeProjects) dialog.getResult().getAction(0);
		assertEquals("Merged1", merge.parameters.getString("ProjectName"));
		assertEquals(List.of("LineA", "LineB"), merge.parameters.getList("ProjectList"));
	}
}
